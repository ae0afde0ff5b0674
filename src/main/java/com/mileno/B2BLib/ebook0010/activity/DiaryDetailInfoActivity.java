/*
 * Shows one stored diary entry with its book, and lets the user edit, delete, share or open the
 * book. onCreate loads the entry and its book from DbController by the DIARY_ID extra, then
 * bindViews fills the views and wires the buttons. After an edit returns, only updateDiaryInfo is
 * rerun. Deletion removes the local row first, then in service mode hands the entry to
 * B2bApiClient with the shared handler, whose message decides whether the row stays gone or comes
 * back flagged for a later sync. Each database use is bracketed by open and closeDatabase.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.DefaultValues;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.DiaryEntry;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;
import com.mileno.B2BLib.ebook0010.widget.BookImageView;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DiaryDetailInfoActivity extends BaseActivity {

	/**
	 * Formats the entry's update time as a four-digit year, dot, two-digit month, dot, two-digit
	 * day, then 24-hour hours and minutes.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat
			.forPattern("yyyy. MM. dd HH:mm");

	TextView titleView;
	TextView authorView;
	TextView timeView;
	TextView contentsView;
	BookImageView coverImage;

	private Button viewButton;
	private Button shareButton;
	private Button deleteButton;
	private Button twitterButton;

	private DbController diaryDatabase;
	private PreferenceStore syncSettings;

	private Book bookInfo;
	private DiaryEntry diary;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			// Only a returned DIARY_ID extra triggers a reload; DiaryWriteActivity adds it when an
			// existing entry is saved. The entry is reread by its own id, so the edited text and
			// update time replace the stale copy.
			if (requestCode == 90 && data.hasExtra("DIARY_ID")) {
				diaryDatabase.open();
				diary = diaryDatabase
						.findDiaryById(diary.getDiaryId());
				diaryDatabase.closeDatabase();
				
				updateDiaryInfo();
				
				// Passes RESULT_OK on so the screen that opened this one can refresh too.
				setResult(RESULT_OK);
			}

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diary_detail_info);

		diaryDatabase = new DbController(this);
		syncSettings = new PreferenceStore(this);

		// Without an id there is nothing to show, so the screen closes before touching the
		// database.
		final String diaryId = getIntent().getStringExtra("DIARY_ID");

		if (com.mileno.B2BLib.ebook0010.common.StringUtils.isEmpty(diaryId)) {
			finish();
			return;
		}

		diaryDatabase.open();
		diary = diaryDatabase.findDiaryById(diaryId);
		// The book lookup relies on the entry having been found; both reads share one open
		// session.
		bookInfo = diaryDatabase.findBookById(diary.getBookId());
		diaryDatabase.closeDatabase();

		coverImage = (BookImageView) findViewById(R.id.imageview);
		titleView = (TextView) findViewById(R.id.textview_title);
		authorView = (TextView) findViewById(R.id.textview_author);
		timeView = (TextView) findViewById(R.id.textview_time);
		contentsView = (TextView) findViewById(R.id.textview_contents);
		viewButton = (Button) findViewById(R.id.button_view);
		shareButton = (Button) findViewById(R.id.button_share);
		twitterButton = (Button) findViewById(R.id.button_twitter);
		deleteButton = (Button) findViewById(R.id.button_delete);

		// Views must be looked up before this call, since bindViews writes into all of them.
		bindViews();
	}

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		// Fallback dialog for any id other than 0. Id 1 fills in its message below; other ids get
		// only the title and confirm button.
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setPositiveButton(R.string.confirm, null).create();

		switch (id) {
		case 0:
			// Delete confirmation. The dialog is dismissed before deleteDiary runs, since
			// deleteDiary may finish the activity.
			return new AlertDialog.Builder(this)
					.setMessage(R.string.message_confirm_delete)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
									deleteDiary();
								}
							}).setNegativeButton(R.string.no, null).create();
		case 1:
			alertDialog.setMessage(getText(R.string.message_book_canceled));
			break;
		}

		return alertDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_diary_detail_info, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_modify:
			// Edits go through the write screen, and its result comes back in onActivityResult.
			AppNavigator.openDiaryWriteForBookAndDiary(this, bookInfo, diary);
			return true;
		case R.id.menu_delete:
			showDialog(0);
			return true;
		}
		return false;
	}

	private void bindViews() {
		coverImage.bind(bookInfo, true, false);

		titleView.setText(bookInfo.getTitle());
		authorView.setText(bookInfo.getAuthor());

		updateDiaryInfo();

		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				// Books with product value 4 are not opened; dialog 1 shows the canceled-book
				// message instead. DiaryMain.loadBooks filters out the same value.
				if (bookInfo.getProduct() == 4) {
					showDialog(1);
				} else {
					AppNavigator.openBook(DiaryDetailInfoActivity.this, handler,
							bookInfo);
				}
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The static DefaultValues fields are written before navigating, so after the tap
				// they hold this book's share data and title as global state.
				DefaultValues.shareInfo = bookInfo.getShareInfo();
				DefaultValues.shareTitle = bookInfo.getTitle();
				AppNavigator.shareBook(DiaryDetailInfoActivity.this, DefaultValues.shareInfo);
			}
		});

		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				DefaultValues.shareInfo = bookInfo.getShareInfo();
				DefaultValues.shareTitle = bookInfo.getTitle();
				AppNavigator.openTwitterScreen(DiaryDetailInfoActivity.this,
						bookInfo);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showDialog(0);
			}
		});
	}

	/**
	 * Fills only the parts an edit can change, which is why onActivityResult calls this alone
	 * instead of bindViews.
	 */
	private void updateDiaryInfo() {
		timeView.setText(DateUtil.formatWith(DATE_FORMAT, diary.getUpdatedTime()));
		contentsView.setText(diary.getContents());
	}

	/**
	 * The local delete comes first, so the entry is gone from this device before any server reply.
	 * In local-only mode the screen simply closes.
	 */
	private void deleteDiary() {
		diaryDatabase.open();
		diaryDatabase.deleteDiary(diary.getDiaryId());
		diaryDatabase.closeDatabase();

		try {
			if (syncSettings.isServiceMode()) {
				new B2bApiClient(this).removeBookDiary(handler, diary,
						bookInfo, false);
			} else {
				finish();
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Passed to removeBookDiary and AppNavigator.openBook. Only what 0 and 1 are handled, and both
	 * end by returning RESULT_OK and closing; other values are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			switch (msg.what) {
			case 0:
			case 1:
				if (msg.what == 0) {
					diaryDatabase.open();
					// For what 0 the entry's row is deleted by id.
					diaryDatabase.deleteDiary(diary.getDiaryId());
					diaryDatabase.closeDatabase();
				} else {
					// For what 1 the entry returns as a row with delete flag 1.
					// DiaryMain.loadListEntries selects such rows and sends them to
					// syncBookDiaries.
					diary.setDeleteFlag(1);
					diaryDatabase.open();
					diaryDatabase.insertDiary(diary); // the row was removed before the request
					diaryDatabase.closeDatabase();
				}

				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	};
}
