/*
 * Drives MyLibraryActivity under Robolectric against the library server. A user signs in, commands
 * are taken from the served library pages and handed to the activity's WebView client as if
 * tapped, and the outcomes are checked in the book database, the files path and the started
 * activities. Each test signs in first and keeps the returned PreferenceStore in prefs, which
 * page() needs for the auth key, so page() only works after signIn. stored() puts a book in the
 * store directly when a test needs it already downloaded, and book() reads rows back.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.File;
import java.net.URLEncoder;

import libraryserver.LibraryServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends ServerTest {

	private PreferenceStore prefs;

	/**
	 * Builds MyLibraryActivity through create, start and resume with MY_INDEX as an extra; the
	 * tests use 0 for the opening screen and 1 for the list of stored books, the index the
	 * activity asks for itself after a download.
	 */
	private MyLibraryActivity open(int index) {
		return Robolectric.buildActivity(MyLibraryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyLibraryActivity.class).putExtra("MY_INDEX", index)).setup().get();
	}

	private void click(MyLibraryActivity library, String link) {
		WebView web = library.findViewById(R.id.webview);
		// Hands the link straight to the WebView client's shouldOverrideUrlLoading, which is how
		// the activity receives a page's commands; no page is loaded into the WebView.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
	}

	/** On Wi-Fi, so that a download does not first ask about mobile data. */
	@Before
	public void onWifi() {
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private String page(String name) throws Exception {
		// Joins with & when the name already carries a query, so "return_book.html?book_id=2"
		// becomes ".../apps/return_book.html?book_id=2&auth_key=...", while a bare name gets
		// "?auth_key=". Some calls are made only for their effect on the server, as with
		// return_book.html and lend.html.
		return get(server.baseUrl() + "/apps/" + name + (name.contains("?") ? "&" : "?") + "auth_key=" + prefs.getAuthKey());
	}

	private static Book book(long id) {
		// A fresh connection per read sees rows the activity has written since; a null result
		// means the id has no row, which the tests use to show a book is gone.
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		Book book = db.findBookById(id);
		db.closeDatabase();
		return book;
	}

	/** A downloaded book as the library stores it: its row, and its folder under the files path. */
	private static File stored(long id, String code) throws Exception {
		Book book = new Book();
		book.setBookIdx(id);
		book.setBookCode(code);
		book.setComCode("Y2BK");
		book.setFormat("epub");
		// A due date far in the past, so a later date after a sync shows the server's date
		// replaced it.
		book.setReturnDueDate("2000-01-01 00:00:00.0");
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		db.insertBook(book);
		db.closeDatabase();
		File folder = new File(AppNavigator.getFilesPath(RuntimeEnvironment.getApplication()), code);
		// Both the folder and an empty book.epub inside it must be created; mkdirs returns false
		// for an existing folder, so each code can be stored only once per test.
		assertTrue(folder.mkdirs() && new File(folder, "book.epub").createNewFile());
		return folder;
	}

	private static ListView listed(MyLibraryActivity library, int count) {
		ListView list = library.findViewById(R.id.mylib_listview);
		// The list fills asynchronously, so this waits until the adapter holds exactly count rows.
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	@Test
	public void downloadStoresTheBookAndItsCoverListsItAndATapOpensItsViewer() throws Exception {
		prefs = signIn("reader1", "pass1234");
		MyLibraryActivity library = open(0);
		readingListAnswered(library);
		// The download command for bookidx 1, as the served library page offers it.
		String link = command(page("mylibrary.html"), "downloadEBook%7B%22bookidx%22%3A%221%22");
		click(library, link);
		confirm(library.getString(R.string.message_download_done));

		Book book = book(1);
		File folder = new File(AppNavigator.getFilesPath(library), "E0001");
		// The stored file must be as long as the server's garden.epub, which shows the whole file
		// arrived.
		assertEquals(new File(LibraryServer.DATA_DIR, "uploadFiles/books/garden.epub").length(), book.getFile().length());
		assertEquals(folder, book.getFile().getParentFile());
		// The cover is saved next to the book, named by the MD5 hex of its URL plus ".epub", and
		// it may land after the done message, hence the wait.
		File cover = new File(folder, B2bApiClient.md5Hex(server.baseUrl() + "/uploadFiles/covers/garden.png") + ".epub");
		waitFor(cover::isFile);

		// After a download the activity starts itself again with MY_INDEX 1; open(1) then builds
		// that screen.
		Intent reopened = shadowOf(library).getNextStartedActivity();
		assertEquals(1, reopened.getIntExtra("MY_INDEX", 0));
		MyLibraryActivity shelf = open(1);
		View row = listed(shelf, 1).getAdapter().getView(0, null, shelf.findViewById(R.id.mylib_listview));
		assertNotNull("cover", row.findViewById(R.id.imageview_book).getBackground());
		// Lays the row out 320 pixels wide with free height so the image views get real sizes;
		// before layout their widths are zero.
		row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 320, row.getMeasuredHeight());
		ImageView badge = row.findViewById(R.id.imageview_new);
		// The badge drawable's bounds mapped through its image matrix give the size it is drawn
		// at, which must stay under half the cover's width.
		RectF drawn = new RectF(badge.getDrawable().getBounds());
		badge.getImageMatrix().mapRect(drawn);
		assertTrue("the new-book badge leaves the cover in sight", drawn.width() < row.findViewById(R.id.imageview_book).getWidth() / 2);

		row.findViewById(R.id.button_view).performClick();
		Intent viewer = waitForStarted(shelf);
		assertEquals(EpubViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1L, viewer.getLongExtra("BOOK_ID", -1));
	}

	/** Answers a failed download's alerts: the server's code with the book's contentsPv, then the failure; the progress is gone. */
	private void failed(MyLibraryActivity library, String file) {
		confirm("[code = 403] [contentsPv = " + server.baseUrl() + "/uploadFiles/preview/" + file + "] " + library.getString(R.string.message_pakage_error));
		confirm(library.getString(R.string.message_download_fail));
		waitFor(() -> !library.downloadDialog.isShowing());
	}

	@Test
	public void downloadsOfBooksNoLongerLentEachShowTheServersCodeAndALentBookStillDownloads() throws Exception {
		prefs = signIn("reader1", "pass1234");
		MyLibraryActivity library = open(0);
		String page = page("mylibrary.html");
		// Book 2 is returned on the server after the page was fetched, so the page still offers
		// its download but the server refuses it.
		page("return_book.html?book_id=2");
		click(library, command(page, "downloadEBook%7B%22bookidx%22%3A%222%22"));
		failed(library, "data_world.pdf");
		// Book 1 is returned the same way, and its download fails with its own preview file.
		page("return_book.html?book_id=1");
		click(library, command(page, "downloadEBook%7B%22bookidx%22%3A%221%22"));
		failed(library, "garden.epub");
		// A refused download leaves no row behind.
		assertNull(book(2));
		// book data whose size is not a number downloads nothing, and leaves the next download free
		click(library, command(page, "downloadEBook%7B%22bookidx%22%3A%222%22").replaceFirst("(filesize%22%3A%22)\\d+", "$1"));

		// Lending E0001 again makes it downloadable; the command is taken from a freshly fetched
		// page so it matches the new loan.
		page("lend.html?bookcode=E0001");
		click(library, command(page("mylibrary.html"), "downloadEBook"));
		confirm(library.getString(R.string.message_download_done));
		assertNotNull(book(1));
	}

	private static String encoded(String text) throws Exception {
		// URLEncoder writes spaces as "+", so they are turned into "%20" for the encoded text to
		// match inside the alert link.
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	}

	@Test
	public void eachPageAlertShowsItsOwnMessage() throws Exception {
		prefs = signIn("reader1", "pass1234");
		MyLibraryActivity library = open(0);
		String alert = command(page("bookdetailview.html?bookcode=E0001"), "alertMessage");
		click(library, alert);
		confirm("이미 대출한 도서입니다.");
		// The same alert link with its message swapped, to show the second alert shows its own
		// text and not the first one's.
		click(library, alert.replace(encoded("이미 대출한 도서입니다."), encoded("대출 가능한 권수를 넘었습니다.")));
		confirm("대출 가능한 권수를 넘었습니다.");
	}

	@Test
	public void syncDropsTheBookTheServerNoLongerLendsWithItsFolder() throws Exception {
		prefs = signIn("reader1", "pass1234");
		File kept = stored(1, "E0001");
		File returned = stored(2, "E0002");
		MyLibraryActivity library = open(1);
		// Both stored books are listed before the sync.
		listed(library, 2);
		// Book 2 is returned on the server only, so the sync has a difference to find.
		page("return_book.html?book_id=2");

		click(library, command(page("mylibrary.html"), "updateLibrary"));
		listed(library, 1);
		assertNull(book(2));
		assertFalse(returned.exists());
		assertTrue(kept.exists());
		// the kept book's due date is the server's
		assertTrue(book(1).getDueDate(), book(1).getDueDate().compareTo("2000-01-01 00:00:00.0") > 0);
	}

	@Test
	public void deleteRemovesTheBookAndItsFolder() throws Exception {
		prefs = signIn("reader1", "pass1234");
		File folder = stored(1, "E0001");
		MyLibraryActivity library = open(1);
		listed(library, 1);

		// The updateMyLibrary command on the return page deletes book 1 here and starts the
		// library screen again.
		click(library, command(page("return_book.html?book_id=1"), "updateMyLibrary"));
		assertNull(book(1));
		assertFalse(folder.exists());
		assertEquals(MyLibraryActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
	}
}
