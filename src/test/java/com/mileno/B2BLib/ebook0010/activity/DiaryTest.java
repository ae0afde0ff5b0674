/*
 * Drives the diary screens under Robolectric against a local LibraryServer, then checks both the
 * phone's database and what the server holds. setUp starts the server, registers the device, saves
 * its auth key and stores book 1. Each test then seeds notes with entry, builds screens with
 * Robolectric and clicks them, and follows each started intent into the next screen. Every
 * database access opens and closes the shared DbController around itself. waitFor pumps the main
 * looper while background saving and syncing finish, and tearDown stops whichever server is
 * current.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.DiaryEntry;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import libraryserver.LibraryServer;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

	/**
	 * Replaced when a test calls startServer again, so tearDown always stops the latest one.
	 */
	private LibraryServer server;
	private DbController db;
	private Book book;

	@Before
	public void setUp() throws Exception {
		// Runs first, so the server URL property and the auth key are set before any screen is
		// built.
		startServer();
		// Every test and entry() reuse this controller, and each access wraps itself in its own
		// open and closeDatabase pair.
		db = new DbController(RuntimeEnvironment.getApplication());
		book = new Book();
		// Index 1 is the book id that entry(), serverNotes() and the intent checks all use.
		book.setBookIdx(1);
		book.setBookCode("E0001");
		book.setComCode("Y2BK");
		book.setBookName("별빛 아래의 정원");
		book.setAuthor("김하늘");
		book.setFormat("epub");
		book.setBookImage("garden.png");
		book.setLendDate(DateUtil.now());
		book.setReturnDueDate("9999-12-31 23:59:59");
		db.open();
		db.insertBook(book);
		db.closeDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void calendarMarksDaysWithEntriesListsADaysEntriesAndMovesMonths() throws Exception {
		LocalDate today = LocalDate.now();
		// Day 15 exists in every month, and minusMonths(1) always lands in the previous month. For
		// example, today 2024-03-31 gives 2024-02-15.
		LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(15);
		entry(today, "첫 노트");
		entry(today, "둘째 노트");
		entry(lastMonth, "지난달 노트");
		DiaryMain main = Robolectric.buildActivity(DiaryMain.class).setup().get();
		TextView month = main.findViewById(R.id.textview_month);
		ListView dayList = main.findViewById(R.id.listview_in_diary_calendar);

		// Checks only that the header holds the month number followed by the month label, for
		// example "3" plus that string.
		assertTrue(month.getText().toString().contains(today.getMonthOfYear() + main.getString(R.string.month)));
		List<View> marked = markedCells(main);
		// The two notes on today share one marked cell, while the list, opened on today, shows
		// both of them.
		assertEquals(1, marked.size());
		assertEquals(String.valueOf(today.getDayOfMonth()), ((TextView) marked.get(0).findViewById(R.id.textview)).getText());
		assertEquals(2, dayList.getAdapter().getCount());

		main.findViewById(R.id.button_prev).performClick();
		assertTrue(month.getText().toString().contains(lastMonth.getMonthOfYear() + main.getString(R.string.month)));
		marked = markedCells(main);
		assertEquals(1, marked.size());
		assertEquals("15", ((TextView) marked.get(0).findViewById(R.id.textview)).getText());
		// Tapping the marked cell fills the list with that day's notes only.
		marked.get(0).performClick();
		assertEquals(1, dayList.getAdapter().getCount());
		assertEquals("지난달 노트", ((DiaryEntry) dayList.getAdapter().getItem(0)).getContents());

		// Next goes back to today's month, which again has exactly one marked day.
		main.findViewById(R.id.button_next).performClick();
		assertTrue(month.getText().toString().contains(today.getMonthOfYear() + main.getString(R.string.month)));
		assertEquals(1, markedCells(main).size());
	}

	@Test
	public void entryOpensInDetailWithItsBookAndViewShareTwitterBuildTheirIntents() throws Exception {
		entry(LocalDate.now(), "노트");
		// The cover path joins the files path, the book's folder, the MD5 hex of its image key and
		// its extension. The detail screen then finds a small PNG there to use as imageview_book's
		// background.
		File cover = new File(AppNavigator.getFilesPath(RuntimeEnvironment.getApplication()) + book.getFolderName()
				+ File.separator + B2bApiClient.md5Hex(book.getImageKey()) + "." + book.getExtension());
		cover.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cover)) {
			Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DiaryDetailInfoActivity detail = openFirstEntry();

		assertEquals("별빛 아래의 정원", ((TextView) detail.findViewById(R.id.textview_title)).getText());
		assertEquals("김하늘", ((TextView) detail.findViewById(R.id.textview_author)).getText());
		assertEquals("노트", ((TextView) detail.findViewById(R.id.textview_contents)).getText());
		assertNotNull(detail.findViewById(R.id.imageview_book).getBackground());

		detail.findViewById(R.id.button_view).performClick();
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		// The viewer intent names EpubViewerActivity and carries the book index under BOOK_ID.
		assertEquals(EpubViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1L, viewer.getLongExtra("BOOK_ID", -1));

		detail.findViewById(R.id.button_share).performClick();
		// Share starts a wrapping intent whose EXTRA_INTENT holds the ACTION_SEND intent; its text
		// ends with the book code query.
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("bookcd=E0001"));

		detail.findViewById(R.id.button_twitter).performClick();
		// TwitterCon is built from the intent the twitter button started, and it at once starts
		// its own VIEW intent. getQueryParameter decodes the text back to the title, a space, and
		// the code.
		Activity twitter = Robolectric.buildActivity(TwitterCon.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		Intent tweet = shadowOf(twitter).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertTrue(tweet.getData().toString().startsWith("https://twitter.com/intent/tweet?text="));
		assertEquals("별빛 아래의 정원 E0001", tweet.getData().getQueryParameter("text"));
	}

	@Test
	public void newEntryIsWrittenForABookPickedFromTheLibraryAndSentToTheServer() throws Exception {
		DiaryMain main = Robolectric.buildActivity(DiaryMain.class).setup().get();
		// The write menu item starts DiaryWriteActivity for a result, and that intent is passed on
		// to build the write screen.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_write));
		DiaryWriteActivity write = Robolectric.buildActivity(DiaryWriteActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

		// With no book chosen, completing stops at the empty-book message before the text is
		// checked.
		write.onOptionsItemSelected(new RoboMenuItem(R.id.menu_complete));
		assertEquals(write.getString(R.string.message_empty_book), shownDialogMessage(write));

		write.findViewById(R.id.button_select).performClick();
		Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, pick).setup().get();
		// SearchActivity's list is the first child of its content view, and picking row 0 chooses
		// the only stored book.
		ListView books = (ListView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		books.performItemClick(null, 0, 0);
		// receiveResult hands the search screen's result intent back to the write screen as the
		// answer to its picking request, which fills in the title.
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals("별빛 아래의 정원", ((TextView) write.findViewById(R.id.textview_title)).getText());

		write.onOptionsItemSelected(new RoboMenuItem(R.id.menu_complete));
		// With a book chosen but no text, completing stops at the empty-contents message.
		assertEquals(write.getString(R.string.message_empty_contents), shownDialogMessage(write));

		((EditText) write.findViewById(R.id.edittext)).setText("새 노트");
		write.onOptionsItemSelected(new RoboMenuItem(R.id.menu_complete));
		// Saving and sending run off the main thread, and the screen finishes once they are done,
		// so the checks below wait for that.
		waitFor(write::isFinishing);
		db.open();
		// Notes are grouped by their yyyy-MM month key, as entry() also sets it.
		ArrayList<DiaryEntry> stored = db.getDiariesByGroup(LocalDate.now().toString("yyyy-MM"));
		db.closeDatabase();
		assertEquals(1, stored.size());
		assertEquals("새 노트", stored.get(0).getContents());
		// An insert flag of 0 marks the note as sent; the failed-sync test finds unsent notes by
		// flag 1.
		assertEquals(0, stored.get(0).getDiaryInsertFlag());
		// The server's reply lists the book's notes as XML, with one diary_id element each.
		assertTrue(serverNotes().contains("<diary_id>" + stored.get(0).getDiaryId() + "</diary_id>"));
	}

	@Test
	public void entryIsEditedAndDeletedAfterItsConfirmDialog() throws Exception {
		DiaryEntry entry = entry(LocalDate.now(), "노트");
		DiaryDetailInfoActivity detail = openFirstEntry();

		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_modify));
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		DiaryWriteActivity write = Robolectric.buildActivity(DiaryWriteActivity.class, edit).setup().get();
		EditText text = write.findViewById(R.id.edittext);
		assertEquals("노트", text.getText().toString());
		text.setText("고친 노트");
		write.onOptionsItemSelected(new RoboMenuItem(R.id.menu_complete));
		waitFor(write::isFinishing);
		// The write screen's result is delivered to the detail screen, which then shows the new
		// text.
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(write).getResultIntent());
		assertEquals("고친 노트", ((TextView) detail.findViewById(R.id.textview_contents)).getText());
		assertTrue(serverNotes().contains("<draft>고친 노트</draft>"));

		detail.findViewById(R.id.button_delete).performClick();
		assertEquals(detail.getString(R.string.message_confirm_delete), shownDialogMessage(detail));
		// shownDialogMessage showed the confirm dialog, so it is the latest AlertDialog, and its
		// positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(detail::isFinishing);
		db.open();
		assertNull(db.findDiaryById(entry.getDiaryId()));
		db.closeDatabase();
		// After the deletion, the note's id no longer appears anywhere in the server's reply.
		assertTrue(!serverNotes().contains(entry.getDiaryId()));
	}

	/**
	 * With the server down, a new note and a deletion both fail to send and stay flagged in the
	 * database: one by diary_insert_flag, one by diary_delete_flag, two rows in all. A fresh
	 * server then gets a note directly, and one calendar open must send both pending changes and
	 * store that note.
	 */
	@Test
	public void failedSyncIsKeptAndSentByTheNextOneWhichAlsoFetchesTheServersNotes() throws Exception {
		DiaryEntry doomed = entry(LocalDate.now(), "지울 노트");
		server.stop();
		DiaryWriteActivity write = Robolectric.buildActivity(DiaryWriteActivity.class,
				new Intent().putExtra("BOOK_ID", 1L)).setup().get();
		((EditText) write.findViewById(R.id.edittext)).setText("못 보낸 노트");
		write.onOptionsItemSelected(new RoboMenuItem(R.id.menu_complete));
		waitFor(write::isFinishing);
		// Built straight from a DIARY_ID extra, without going through the calendar.
		DiaryDetailInfoActivity detail = Robolectric.buildActivity(DiaryDetailInfoActivity.class,
				new Intent().putExtra("DIARY_ID", doomed.getDiaryId())).setup().get();
		detail.findViewById(R.id.button_delete).performClick();
		// Called only to create and show the confirm dialog, so the next line can find it.
		shownDialogMessage(detail);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(detail::isFinishing);
		db.open();
		ArrayList<DiaryEntry> pending = db.queryDiaries(null, "diary_insert_flag = 1 or diary_delete_flag = 1", null, null, null, null);
		db.closeDatabase();
		assertEquals(2, pending.size());

		// A new server, with a fresh registration and auth key saved by startServer.
		startServer();
		// Adds a note for book 1 straight on the server, as another device would; the create_date
		// is written URL-ready.
		api("set_book_diary", "auth_key=" + new PreferenceStore(RuntimeEnvironment.getApplication()).getAuthKey()
				+ "&book_id=1&diary_id=from-server&diary_type=note&draft=server&create_date=2024-03-05+10:00:00");
		// Opening the calendar starts the sync. The wait ends once no row is flagged and the
		// server's note is stored.
		Robolectric.buildActivity(DiaryMain.class).setup();
		waitFor(() -> {
			db.open();
			boolean done = db.queryDiaries(null, "diary_insert_flag = 1 or diary_delete_flag = 1", null, null, null, null).isEmpty()
					&& db.findDiaryById("from-server") != null;
			db.closeDatabase();
			return done;
		});
		String notes = serverNotes();
		assertTrue(notes.contains("<draft>못 보낸 노트</draft>"));
		assertTrue(!notes.contains(doomed.getDiaryId()));
	}

	/**
	 * Three books each have one note waiting on the server. The calendar is opened five times, and
	 * each time it must end with exactly three stored notes, each under its own book id.
	 */
	@Test
	public void everyFirstOpenStoresEachBooksServerNoteOnceUnderItsOwnBook() throws Exception {
		String authKey = new PreferenceStore(RuntimeEnvironment.getApplication()).getAuthKey();
		for (long id = 1; id <= 3; id++) {
			// The one Book object is reused; only its index and code change before each insert.
			book.setBookIdx(id);
			book.setBookCode("E000" + id);
			db.open();
			db.insertBook(book);
			db.closeDatabase();
			api("set_book_diary", "auth_key=" + authKey + "&book_id=" + id + "&diary_id=note" + id
					+ "&diary_type=note&draft=n&create_date=2024-03-05+10:00:00");
		}
		// Counts every stored note, whatever its book or flags.
		Callable<Integer> stored = () -> {
			db.open();
			int count = db.queryDiaries(null, null, null, null, null, null).size();
			db.closeDatabase();
			return count;
		};
		// The replies arrive all at once; each of five first opens (the local notes dropped before the next) must keep them apart.
		for (int open = 0; open < 5; open++) {
			Robolectric.buildActivity(DiaryMain.class).setup();
			// A count of three means each server note was stored once; a duplicate or a lost reply
			// would fail this wait.
			waitFor(() -> stored.call() == 3);
			db.open();
			for (long id = 1; id <= 3; id++) {
				assertEquals(id, db.findDiaryById("note" + id).getBookId());
				db.deleteDiary("note" + id);
			}
			db.closeDatabase();
		}
	}

	/**
	 * Starts a server on LibraryServer.DATA_DIR and points the app at it through the ebook.server
	 * system property. It then registers this device for reader1 and saves user id 1 with the
	 * returned key.
	 */
	private void startServer() throws Exception {
		server = LibraryServer.start(LibraryServer.DATA_DIR);
		System.setProperty("ebook.server", server.baseUrl());
		String reply = api("register_device.html", "user_id=reader1&user_pw=pass1234&device_id=diary-test");
		PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
		prefs.setLoginedUserId(1);
		// The (?s) flag lets .* cross line breaks, so the whole reply collapses to the text inside
		// auth_key. A reply without that element is kept unchanged.
		prefs.setAuthKey(reply.replaceAll("(?s).*<auth_key>(.*)</auth_key>.*", "$1"));
	}

	private String api(String name, String query) throws Exception {
		// The query is appended as given, so callers must pass it already URL-encoded. The body is
		// read whole and decoded as UTF-8.
		try (InputStream in = new URL(server.baseUrl() + "/apps/" + name + "?" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private String serverNotes() throws Exception {
		// Reads book 1's notes with the current auth key, so after a restart it uses the new key.
		return api("get_book_diary", "book_id=1&auth_key=" + new PreferenceStore(RuntimeEnvironment.getApplication()).getAuthKey());
	}

	/**
	 * Stores a note for book 1 on the given day, at the current time of day, with the month key
	 * the calendar groups by. A fresh UUID keeps repeated calls apart.
	 */
	private DiaryEntry entry(LocalDate day, String text) {
		DiaryEntry diary = new DiaryEntry();
		diary.setUuid(UUID.randomUUID().toString());
		diary.setBookId(1);
		diary.setBookTitle(book.getTitle());
		diary.setContents(text);
		diary.setCreatedTime(DateUtil.format(day.toDateTimeAtCurrentTime()));
		diary.setUpdatedTime(diary.getCreatedTime());
		diary.setGroupKey(day.toString("yyyy-MM"));
		db.open();
		db.insertDiary(diary);
		db.closeDatabase();
		return diary;
	}

	/**
	 * Builds a calendar, which opens on today, and taps the first row of its day list. It then
	 * builds the detail screen from the intent that tap started for a result.
	 */
	private DiaryDetailInfoActivity openFirstEntry() {
		DiaryMain main = Robolectric.buildActivity(DiaryMain.class).setup().get();
		ListView dayList = main.findViewById(R.id.listview_in_diary_calendar);
		dayList.performItemClick(null, 0, 0);
		return Robolectric.buildActivity(DiaryDetailInfoActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	/**
	 * The calendar view's children are week rows, each holding day cells; a cell counts as marked
	 * when its imageview is VISIBLE.
	 */
	private static List<View> markedCells(Activity main) {
		ViewGroup calendar = main.findViewById(R.id.calendar);
		List<View> marked = new ArrayList<View>();
		for (int w = 0; w < calendar.getChildCount(); w++) {
			ViewGroup week = (ViewGroup) calendar.getChildAt(w);
			for (int d = 0; d < week.getChildCount(); d++) {
				if (week.getChildAt(d).findViewById(R.id.imageview).getVisibility() == View.VISIBLE) marked.add(week.getChildAt(d));
			}
		}
		return marked;
	}

	/** Robolectric's showDialog(id) calls onCreateDialog(int) only; Android calls onCreateDialog(int, Bundle), as here. */
	private static String shownDialogMessage(Activity activity) {
		// Takes the id from the last showDialog and passes null arguments. It shows the dialog so
		// ShadowAlertDialog records it as the latest, then reads its message; a dialog that is not
		// an AlertDialog would fail the cast.
		Dialog dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
				ClassParameter.from(int.class, shadowOf(activity).getLastShownDialogId()), ClassParameter.from(Bundle.class, null));
		dialog.show();
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Runs up to 200 rounds of a 50 ms sleep and a looper idle, about ten seconds. The sleep
		// lets background threads move on, and the idle runs what they posted to the main thread.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last check after the loop, so a timeout fails here rather than later.
		assertTrue(done.call());
	}
}
