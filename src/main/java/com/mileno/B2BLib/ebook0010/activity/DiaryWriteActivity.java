/*
 * Screen for writing a new diary entry or editing an existing one. onCreate looks up the book from
 * the BOOK_ID extra and the entry from DIARY_ID; a found entry switches on edit mode, otherwise a
 * blank DiaryEntry is filled in on save. saveDiary validates the input, writes the row through
 * DbController and sets the activity result. In service mode it then sends the entry to
 * B2bApiClient.setBookDiary with the handler, which finishes the screen; outside service mode it
 * finishes at once. Back opens a save-or-discard prompt, while the cancel menu discards directly.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtils;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.DiaryEntry;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.util.UUID;

public class DiaryWriteActivity extends BaseActivity {
	
	/**
	 * True only when DIARY_ID named an entry found in the database. It keeps the book fixed and
	 * chooses between update and insert.
	 */
	boolean isEdit;
	
	TextView titleView;
	Button selectButton;
	EditText contentEdit;
	
	private DbController diaryDatabase;
	private PreferenceStore syncSettings;

	private Book bookInfo;
	private DiaryEntry diary;
	
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			if(  requestCode == 100 ) {
				if( data.hasExtra( "BOOK_ID" ) ) {
					diaryDatabase.open();
					// A book picked on another screen replaces the current one; -1 is the default
					// if the extra has no long value.
					bookInfo = diaryDatabase.findBookById( data.getLongExtra("BOOK_ID", -1) );
					diaryDatabase.closeDatabase();
					
					bindViews();
				}
			}
		
			break;
		}
	}
	
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.activity_diary_write );
		
		diaryDatabase = new DbController(this);
		syncSettings = new PreferenceStore(this);
		
		// -1 marks a missing book id. Only ids of 0 or above are looked up, so bookInfo can stay
		// null for a new entry until a book is picked.
		long bookId = getIntent().getLongExtra("BOOK_ID", -1);
		String diaryId = getIntent().getStringExtra("DIARY_ID");
		
		Log.i( "SRman", "DiaryWriteAct[79] BookID[" + bookId +"]" );
		diaryDatabase.open();
		if( bookId >= 0 ) {
			bookInfo = diaryDatabase.findBookById(bookId);
		}
		
		if( !StringUtils.isEmpty(diaryId) ) {
			diary = diaryDatabase.findDiaryById(diaryId);
		}
		diaryDatabase.closeDatabase();
		
		Log.i( "SRman", "DiaryWriteAct[89] bookInfo[" + bookInfo +"]" );
		
		// Edit mode depends on the lookup succeeding, not just on DIARY_ID being present, so an
		// unknown id behaves like a new entry.
		isEdit = diary != null;
		
		if( !isEdit ) {
			diary = new DiaryEntry();
		}
		
		titleView = (TextView) findViewById(R.id.textview_title);
		selectButton = (Button) findViewById( R.id.button_select );
		contentEdit = (EditText) findViewById( R.id.edittext );
		
		bindViews();
	}
	
	@Override
	protected Dialog onCreateDialog( final int id, final Bundle bundle ) {
		switch( id ) {
		case 0:
			return new AlertDialog.Builder( this )
					.setMessage( R.string.message_empty_book )
					.setPositiveButton( R.string.confirm, null )
					.create();
		case 1:
			return new AlertDialog.Builder( this )
					.setMessage( R.string.message_empty_contents )
					.setPositiveButton( R.string.confirm, null ).create();
		case 2:
			return new AlertDialog.Builder( this )
					.setMessage( R.string.message_confirm_save )
					.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( final DialogInterface dialog, final int which ) {
							saveDiary();
						}
					} )
					.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( final DialogInterface dialog, final int which ) {
							cancelWrite();
						}
					} )
					.create();
		// Needs a bundle carrying the message text under set_diary_failed; confirming closes the
		// screen.
		case 3:
			return new AlertDialog.Builder( this )
					.setMessage( bundle.getString("set_diary_failed"))
					.setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( final DialogInterface dialog, final int which ) {
							finish(); 
						}
					} )
					.create();
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		getMenuInflater().inflate( R.menu.activity_diary_write, menu );
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		switch( item.getItemId() ) {
		case R.id.menu_cancel:
			cancelWrite();
			return true;
		case R.id.menu_complete:
			saveDiary();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
		switch ( keyCode ) {
		case KeyEvent.KEYCODE_BACK:
			// Back never closes the screen directly. The prompt's yes runs saveDiary, which may
			// show a validation dialog instead, and no discards through cancelWrite.
			showDialog( 2 );
			return true;
		}
		return false;
	}
	
	private void cancelWrite() {
		setResult( RESULT_CANCELED );
		finish();
	}
	
	private void bindViews() {
		// Existing contents are filled in only when a book was also loaded.
		if( bookInfo != null ) {
			titleView.setText( bookInfo.getTitle() );
			
			if( isEdit ) {
				contentEdit.setText( diary.getContents() );
			}
		}
		
		if( isEdit ) {
			// In edit mode the book cannot change, so the select button is hidden.
			selectButton.setVisibility( View.INVISIBLE );
		} else {
			selectButton.setVisibility( View.VISIBLE );
			selectButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( final View v ) {
					AppNavigator.openSearch( DiaryWriteActivity.this, 90 );
				}
			} );
		}
	}

	private void saveDiary() {
		
		// Checks run in order: a missing book shows dialog 0 before the contents are checked, and
		// empty contents show dialog 1. Nothing is saved in either case.
		if( bookInfo == null ) {
			showDialog( 0 );
		} else if( StringUtils.isEmpty( contentEdit.getText().toString() ) ) {
			showDialog( 1 );
		} else {
			
			// New entries get their identity once, here: a random UUID, type 0, the book, the
			// creation time, and a group key derived from that time with DiaryEntry.GROUP_FORMAT,
			// which DiaryMain uses to load a month. Insert flag 0 keeps the entry out of
			// DiaryMain's pending query until the handler sets it to 1.
			if( ! isEdit ) {
				diary.setUuid( UUID.randomUUID().toString() );
				diary.setBookId( bookInfo.getBookId() );
				diary.setType( 0 );
				diary.setBookTitle( bookInfo.getTitle() );
				diary.setCreatedTime( DateUtil.now() );
				diary.setGroupKey( DateUtil.formatWith( DiaryEntry.GROUP_FORMAT, diary.getCreatedTime() ) );
				diary.setInsertFlag(0);
			}
			
			diary.setContents( contentEdit.getText().toString() );
			// Contents and update time change on every save, new or edited.
			diary.setUpdatedTime( DateUtil.now() );
			
			if( isEdit ) {
				diaryDatabase.open();
				diaryDatabase.updateDiary( diary );
				diaryDatabase.closeDatabase();

				Intent intent = new Intent();
				// The DIARY_ID extra lets DiaryDetailInfoActivity reload the edited entry.
				intent.putExtra("DIARY_ID", diary.getDiaryId());
				setResult( RESULT_OK, intent );
			} else {
				diaryDatabase.open();
				diaryDatabase.insertDiary(diary);
				diaryDatabase.closeDatabase();

				setResult( RESULT_OK );
			}
			
			// The result is set before syncing, so it still stands when the handler finishes the
			// screen later.
			try {
				if( syncSettings.isServiceMode() ) {
					new B2bApiClient(this).setBookDiary(handler, diary, bookInfo, isEdit, false);
				} else {
					finish();
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Passed to setBookDiary. What 0 and 1 both set the result again and finish; other values are
	 * ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			case 0:
			case 1:
				if (isEdit ) {
					Intent intent = new Intent();
					intent.putExtra("DIARY_ID", diary.getDiaryId());
					setResult( RESULT_OK, intent );
				} else {
					setResult( RESULT_OK );
				}
				
				// For what 1 the row is updated with insert flag 1, which
				// DiaryMain.loadListEntries later selects and sends to syncBookDiaries.
				if( msg.what == 1 ) {
					diary.setInsertFlag(1);
					diaryDatabase.open();
					diaryDatabase.updateDiary( diary );
					diaryDatabase.closeDatabase();
				}
				
				finish();
				break;
			default:
				break;
			}
		}
	};
}
