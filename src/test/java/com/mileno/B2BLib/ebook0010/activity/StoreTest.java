package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends ServerTest {

	@Test
	public void storeMainPageLoadsFromTheServerAndItsCommandsRun() throws Exception {
		PreferenceStore prefs = signIn("reader1", "pass1234");
		MainWebViewActivity store = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
		String url = shadowOf(store.webView).getLastLoadedUrl();
		// The page URL is the server base plus /apps/main2.html, with the stored auth key and
		// client code pantos as query parameters.
		assertEquals(server.baseUrl() + "/apps/main2.html?auth_key=" + prefs.getAuthKey() + "&client_code=pantos", url);
		// without the server setting the page, with its auth key, is asked for over https
		System.clearProperty("ebook.server");
		MainWebViewActivity direct = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
		assertTrue(shadowOf(direct.webView).getLastLoadedUrl().startsWith("https://"));
		// Restored at once so the rest of this test still reaches the local server.
		System.setProperty("ebook.server", server.baseUrl());
		// Robolectric's WebView renders nothing, so the page is fetched directly and its links are
		// fed to the client by hand.
		String page = get(url);
		WebViewClient client = shadowOf(store.webView).getWebViewClient();

		client.shouldOverrideUrlLoading(store.webView, command(page, "gotoMylibrary"));
		assertEquals(MyLibraryActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

		// An alertMessage command carries a JSON object whose message is shown verbatim; two
		// different texts check that each alert comes from its own command.
		client.shouldOverrideUrlLoading(store.webView, "b2bapp://alertMessage(" + "{\"message\":\"이미 대출한 도서입니다.\"})");
		waitForAlert("이미 대출한 도서입니다.");
		client.shouldOverrideUrlLoading(store.webView, "b2bapp://alertMessage(" + "{\"message\":\"대출 가능한 권수를 넘었습니다.\"})");
		waitForAlert("대출 가능한 권수를 넘었습니다.");

		// the setting popup's logout asks about signing out, back with no page history asks about leaving
		client.shouldOverrideUrlLoading(store.webView, command(page, "gotoSetting"));
		// gotoSetting opens a popup window, not an activity, so its logout button is reached
		// through the latest popup's content view; that tap only asks the question.
		shadowOf(store.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.button_logout).performClick();
		waitForAlert(store.getString(R.string.message_logout));
		// With no page history in the WebView, back asks before leaving, and confirming finishes
		// the activity.
		store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm(store.getString(R.string.message_confirm_finish));
		assertTrue(store.isFinishing());
	}

	@Test
	public void previewDownloadsTheBookAndOpensItsViewer() throws Exception {
		PreferenceStore prefs = signIn("reader1", "pass1234");
		MainWebViewActivity store = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
		// The detail page for E0001 supplies the preview command, named goPreivew in the page and
		// matched as it stands.
		String detail = get(server.baseUrl() + "/apps/bookdetailview.html?auth_key=" + prefs.getAuthKey() + "&bookcode=E0001");
		shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, command(detail, "goPreivew"));
		Intent viewer = waitForStarted(store);
		assertEquals(EpubViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the stored book's local row id, which is 1 for the first book in this
		// test's fresh database.
		assertEquals(1L, viewer.getLongExtra("BOOK_ID", -1));
		DbController db = new DbController(store);
		db.open();
		Book book = db.findBookById(1);
		db.closeDatabase();
		// The file path is the failure message; the download must be non-empty and stored under
		// preview/E0001 in the app files path.
		assertTrue(book.getFilePath(), book.getFile().length() > 0);
		assertEquals(new File(AppNavigator.getFilesPath(store), "preview/E0001"), book.getFile().getParentFile());

		// a second preview opens too
		detail = get(server.baseUrl() + "/apps/bookdetailview.html?auth_key=" + prefs.getAuthKey() + "&bookcode=E0002");
		shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, command(detail, "goPreivew"));
		// A second preview from the same store screen starts the PDF viewer this time.
		assertEquals(PdfViewerActivity.class.getName(), waitForStarted(store).getComponent().getClassName());
	}

	@Test
	public void signOutRevokesTheDeviceWipesTheLibraryAndOpensTheLoginScreen() throws Exception {
		PreferenceStore prefs = signIn("reader1", "pass1234");
		MainWebViewActivity store = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
		File bookFolder = new File(AppNavigator.getFilesPath(store), "E0001");
		// A book folder is planted in the files path so the test can see sign-out delete it;
		// mkdirs returns false if the folder already exists.
		assertTrue(bookFolder.mkdirs() && new File(bookFolder, "book.epub").createNewFile());
		// Kept before sign-out so the server can be asked about this key afterwards.
		String key = prefs.getAuthKey();

		// On this screen the setting button goes straight to the logout question.
		store.findViewById(R.id.setting).performClick();
		confirm(store.getString(R.string.message_logout));
		Intent next = waitForStarted(store);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Signing out clears the login, removes book folders and starts the login screen.
		assertFalse(prefs.isLoggedIn());
		assertFalse(bookFolder.exists());
		// the server no longer knows the key
		assertTrue(get(server.baseUrl() + "/apps/get_book_info_all_list.html?auth_key=" + key).contains("<result_code>401</result_code>"));
	}
}
