/*
 * Diary home screen with two views: a month calendar whose marked days list that day's entries,
 * and a flat list of entries. On the calendar path, loadMonthEntries queries one month's group
 * from DbController, buckets the rows by day of month into entriesByDay and marks those days;
 * showDayEntries then copies one bucket into dayEntries for dayAdapter. On the list path, locally
 * flagged entries go to B2bApiClient.syncBookDiaries. The handler then runs loadBooks on message
 * 100 and rebuilds listEntries from the database on message 200. The chosen view is stored in
 * PreferenceStore and restored in onCreate.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.adapter.DiaryAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.DiaryEntry;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;
import com.mileno.B2BLib.ebook0010.widget.CalendarView;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DiaryMain extends BaseActivity {
	
	/**
	 * Built in onCreate because it needs localized year and month words from string resources.
	 */
	private DateTimeFormatter monthFormatter;

	private Button prevButton;
	private Button nextButton;

	private TextView monthTitle;

	private DbController diaryDatabase;
	
	private View calendarContainer;
	
	private CalendarView calendar;
	private ListView calendarList;
	private DiaryAdapter dayAdapter;
	/**
	 * Day key from getDayOfMonth() mapped to that day's entries for the shown month. A key is present only for
	 * days with at least one entry.
	 */
	private HashMap<Integer, ArrayList<DiaryEntry>> entriesByDay;
	/**
	 * The list owned by dayAdapter. It is cleared and refilled in place, never replaced, so the
	 * adapter keeps seeing the same list.
	 */
	private ArrayList<DiaryEntry> dayEntries;
	private PreferenceStore syncSettings;
	
	private View listContainer;
	/**
	 * Owned by listAdapter and, like dayEntries, only cleared and refilled in place.
	 */
	private ArrayList<DiaryEntry> listEntries;
	private DiaryAdapter listAdapter;
	private ListView entryListView;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			// When a child screen opened with request code 90 or 91 returns RESULT_OK, the month
			// buckets, the selected day and the list are all rebuilt.
			if (requestCode == 90 || requestCode == 91) {
				// Order matters: loadMonthEntries must refill entriesByDay before showDayEntries
				// reads it.
				loadMonthEntries(calendar.getCurrentDate());
				showDayEntries(calendar.getCurrentDate());
				
				loadListEntries();
			}

			break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("SRman", "DiaryMain");

		setContentView(R.layout.fragment_diary);
		
		diaryDatabase = new DbController(this);
		syncSettings = new PreferenceStore(this);
		
		calendarContainer = findViewById(R.id.layout_diary_calendar);
		monthTitle = (TextView) findViewById(R.id.textview_month);
		prevButton = (Button) findViewById(R.id.button_prev);
		nextButton = (Button) findViewById(R.id.button_next);
		calendar = (CalendarView) findViewById(R.id.calendar);
		calendarList = (ListView) findViewById(R.id.listview_in_diary_calendar);
		dayEntries = new ArrayList<DiaryEntry>();
		entriesByDay = new HashMap<Integer, ArrayList<DiaryEntry>>();
		dayAdapter = new DiaryAdapter(this, dayEntries);
		
		DateTimeFormatterBuilder monthFormatBuilder = new DateTimeFormatterBuilder();
    	monthFormatBuilder.appendYear(4, 4);
    	// Output shape: a four-digit year, the year word and a space, then the month with no zero
    	// padding (3, not 03), followed by the month word and a trailing space.
    	monthFormatBuilder.appendLiteral(getString(R.string.year) + " ");
    	monthFormatBuilder.appendMonthOfYear(1);
    	monthFormatBuilder.appendLiteral(getString(R.string.month) + " ");
    	
    	monthFormatter = monthFormatBuilder.toFormatter();
    	
    	listContainer = findViewById(R.id.layout_diary_list); 
		entryListView = (ListView) findViewById(R.id.listview_in_diary_list);
		listEntries = new ArrayList<DiaryEntry>();
		listAdapter = new DiaryAdapter(this, listEntries);
		
		// setupList also runs the first loadListEntries, so a logged-in user in service mode
		// starts syncing as soon as the screen is created.
		setupCalendar();
		setupList();

		// The stored flag means the calendar is shown, so it is negated into isList;
		// updateViewMode then writes the same choice back.
		updateViewMode(!syncSettings.isDiaryCalendarShow());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.fragment_diary, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_write:
			AppNavigator.openDiaryWriteForBookId(this, 0);
			return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		calendar.setCurrentDate(null);
	}

	/**
	 * Reads from the month loaded last. For example, the 7th uses key 7, and if no entry was
	 * created on the 7th, dayEntries stays empty.
	 */
	private void showDayEntries(final LocalDate date) {
		dayEntries.clear();
		
		final int key = date.getDayOfMonth();
		
		if (entriesByDay.containsKey(key)) {
			dayEntries.addAll(entriesByDay.get(key));
		}
		
		dayAdapter.notifyDataSetChanged();
	}

	private void loadMonthEntries(final LocalDate date) {
		// Buckets and markers are reset first so days from the previous month do not carry over.
		entriesByDay.clear();
		calendar.hideAllMarkers();

		// The date becomes start-of-day text first, since both the title and the group key are
		// formatted from that string through DateUtil.
		final String dateText = DateUtil.format( date.toDateTimeAtStartOfDay() );
		
		monthTitle.setText(DateUtil.formatWith(monthFormatter, dateText));

		diaryDatabase.open();
		// Entries are selected by a group key in DiaryEntry.GROUP_FORMAT, the same format
		// DiaryWriteActivity stores on new entries. They are then bucketed by created time below.
		final ArrayList<DiaryEntry> entries = diaryDatabase
				.getDiariesByGroup(DateUtil.formatWith(
						DiaryEntry.GROUP_FORMAT, dateText));
		diaryDatabase.closeDatabase();
		
		ArrayList<DiaryEntry> list;

		for (final DiaryEntry diary : entries) {
			// The bucket key is the created day: an entry created on the 7th joins key 7. The
			// first entry for a day creates its list and shows the marker, so each day is marked
			// once.
			final int key = DateUtil.parseDate(diary.getCreatedTime()).getDayOfMonth();
			
			list = entriesByDay.get(key);
			
			if (list == null) {
				list = new ArrayList<DiaryEntry>();
				entriesByDay.put(key, list);
				
				calendar.showMarkerAt(key);
			}
			
			list.add(diary);
		}
	}

	/**
	 * Books with product value 4 are left out of the request to requestBookDiaries.
	 */
	private void loadBooks() {
		diaryDatabase.open();
		final ArrayList<Book> books = diaryDatabase.queryBooks(null,
				"product!= 4", null, null, null, null);
		diaryDatabase.closeDatabase();
		
		new B2bApiClient(this).requestBookDiaries(handler, books);
	}

	private void setupCalendar() {
		
		calendarList.setAdapter(dayAdapter);
		calendarList.setItemsCanFocus(false);
		calendarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				final DiaryEntry diaryEntry = dayAdapter
						.getItem(position);
				AppNavigator.openDiaryDetail(DiaryMain.this, diaryEntry);
			}
		});
		
		// Selecting a day only refilters the loaded buckets; changing month requeries the
		// database.
		calendar.setCalendarListener(new CalendarView.CalendarListener() {
			@Override
			public void onDateSelected(final CalendarView view, final LocalDate date) {
				showDayEntries(date);
			}
			
			@Override
			public void onMonthChanged(final CalendarView view, final LocalDate date, final boolean byUser) {
				loadMonthEntries(date);
			}
		});
		
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar.previousMonth();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar.nextMonth();
			}
		});
	}
	
	private void setupList() {
		listAdapter.setMode( 1 );

		entryListView.setAdapter(listAdapter);
		entryListView.setItemsCanFocus(false);
		entryListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position, final long id) {
						final DiaryEntry diaryEntry = listAdapter
								.getItem(position);
						AppNavigator.openDiaryDetail(DiaryMain.this, diaryEntry);
					}
				});
		
		loadListEntries();
	}
	
	/**
	 * When logged out, the list is emptied and nothing is synced. In service mode, rows with
	 * delete flag 1 or insert flag 1 are sent to syncBookDiaries, newest first; the list itself is
	 * refilled only when the handler gets message 200. Outside service mode the list is left as it
	 * is.
	 */
	private void loadListEntries() {
		try {
			if( ! syncSettings.isLoggedIn() ) {
				listEntries.clear();
				listAdapter.notifyDataSetChanged();
				return;
			}
			
			if (syncSettings.isServiceMode()) {
				diaryDatabase.open();
				final ArrayList<DiaryEntry> list = diaryDatabase.queryDiaries(null,
						"diary_delete_flag = 1" + " or "
								+ "diary_insert_flag = 1", null, null, null,
						"created_time DESC");
				diaryDatabase.closeDatabase();
				new B2bApiClient(this).syncBookDiaries(handler, list);
			} 
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * isList true shows the list and stores calendar-shown as false. INVISIBLE keeps both
	 * containers' layout space in place.
	 */
	private void updateViewMode( final boolean isList ) {
		if( isList ) {
			syncSettings.setDiaryCalendarShow(false);
			calendarContainer.setVisibility(View.INVISIBLE);
			listContainer.setVisibility(View.VISIBLE);
		} else {
			syncSettings.setDiaryCalendarShow(true);
			calendarContainer.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Passed to syncBookDiaries and requestBookDiaries. Message 100 continues with loadBooks,
	 * message 200 refreshes the list, and other values are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 100:
				loadBooks();
				break;
			case 200:
				diaryDatabase.open();
				// Every row without delete flag 1 is shown, newest created first, so entries
				// marked for server deletion stay hidden.
				final ArrayList<DiaryEntry> list = diaryDatabase.queryDiaries(null,
						"diary_delete_flag!= 1", null, null, null,
						"created_time DESC");
				diaryDatabase.closeDatabase();
				listEntries.clear();
				listEntries.addAll(list);
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
}
