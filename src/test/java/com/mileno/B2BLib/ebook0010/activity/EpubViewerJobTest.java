/*
 * Tests EpubViewerActivity on a book of two chapters of three pages each, which the @Before
 * downloads through the library page and opens from the shelf. Robolectric's WebView runs no
 * script, so the tests play the page script: bridge passes JSON to a page view's onCallback,
 * answer replies to its last namo.executeFunction call, and idle advances the main looper. page,
 * ttsPage, tts and chunks carry that script's state between calls. open builds the viewer and
 * finishes its page counting; close destroys it and releases EpubFactory, so a test that closes
 * must open again.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mitabex.epub.EpubFactory;
import com.mitabex.epub.EpubReader;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.dialog.MessageDialog;
import com.mileno.B2BLib.ebook0010.dialog.SearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.SubmenuDialog;
import com.mileno.B2BLib.ebook0010.dialog.ViewerSettingsDialog;
import com.mileno.B2BLib.ebook0010.dialog.TtsTimerDialog;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.TocItem;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import libraryserver.LibraryServer;

/** The EPUB viewer's jobs on a plain two-chapter EPUB downloaded through the library page and tapped on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class EpubViewerJobTest extends ServerTest {
	/**
	 * Rebuilt by every open(); close() destroys whichever controller is current.
	 */
	private ActivityController<EpubViewerActivity> controller;
	private EpubViewerActivity activity;
	/**
	 * The intent the shelf started, kept so open() can rebuild the viewer on the same book.
	 */
	private Intent viewer;
	/**
	 * Matches the bookidx 1 that the download command asks for.
	 */
	private long bookId = 1;
	/** The page script's state on the left page: the page showing; TTS's chunks, the page it began on, the next chunk. */
	private int page, ttsPage, tts;
	/**
	 * Filled only by the TTS test; answer() reads it when replying to TTS calls.
	 */
	private List<String> chunks;

	@Before
	public void downloadPlainEpubAndTapItOnTheShelf() throws Exception {
		// Reports a connected Wi-Fi network to the app's ConnectivityManager before the download.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		PreferenceStore prefs = signIn("reader1", "pass1234");
		MyLibraryActivity library = Robolectric.buildActivity(MyLibraryActivity.class).setup().get();
		readingListAnswered(library);
		WebView web = library.findViewById(R.id.webview);
		// Feeds the library WebView's client a downloadEBook command for bookidx 1, as URL-encoded
		// JSON, the way a link on the library page reaches the app.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, command(get(server.baseUrl() + "/apps/mylibrary.html?auth_key=" + prefs.getAuthKey()), "downloadEBook%7B%22bookidx%22%3A%221%22"));
		confirm(library.getString(R.string.message_download_done));
		// A second library screen, opened with MY_INDEX 1, lists the downloaded book; the wait
		// allows for its list filling after setup.
		MyLibraryActivity shelf = Robolectric.buildActivity(MyLibraryActivity.class, new Intent().putExtra("MY_INDEX", 1)).setup().get();
		ListView list = shelf.findViewById(R.id.mylib_listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// getView builds the only row, and its view button starts the viewer; that intent is kept
		// in viewer.
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_view).performClick();
		viewer = waitForStarted(shelf);
		open();
		// The cover image is set before any page has loaded.
		assertNotNull("cover", ((ImageView) activity.findViewById(R.id.imageview_cover)).getDrawable());
	}

	/** Opens the viewer on the book; the number of page views that counted its pages. */
	private int open() throws Exception {
		controller = Robolectric.buildActivity(EpubViewerActivity.class, viewer).setup();
		activity = controller.get();
		// The page counts come from the page server, or, when it has none, from hidden page views.
		List<View> counting = views(activity.getWindow().getDecorView(), "PageView");
		// Here && binds tighter than ||. The loop keeps waiting while there is no reader, or while
		// it has no page count and no hidden page view has appeared yet. 500 rounds of 20 ms give
		// it ten seconds.
		for (int i = 0; i < 500 && (reader() == null || reader().getPageCount() == 0 && counting.isEmpty()); i++) {
			Thread.sleep(20);
			idle();
			counting = views(activity.getWindow().getDecorView(), "PageView");
		}
		assertNotNull("the book opens", reader());
		// Robolectric's WebView runs no script: the hidden page views are answered as the page script would.
		for (View v : counting) {
			// Each hidden page view reports three pages, so two chapters make the 6 checked below.
			View web = webView(v);
			bridge(web, "{\"callbackName\":\"onLoaded\",\"pageCount\":3}");
			// Chapter 2's TOC sub-entry: the view is asked for the page its element lies on.
			if (lastScript(web).contains("calculateFragmentPages")) answer(web);
		}
		// Two chapters of three pages each. The return value is 0 when the page server supplied
		// every count.
		assertEquals(6, reader().getPageCount());
		return counting.size();
	}

	@After
	public void close() {
		// Also called inside tests before they reopen; the @After run then closes the viewer that
		// open() built.
		controller.pause().stop().destroy();
		// Releases the shared EPUB engine, so the next open or test starts without one.
		EpubFactory.release();
	}

	/**
	 * Page 4 lies in chapter index 1, which holds book pages 4 to 6. Pausing stores that chapter
	 * index, "1", as the book's last position, and a reopened viewer goes back to it.
	 */
	@Test
	public void positionIsSavedOnLeavingAndRestoredOnReopening() throws Exception {
		activity.onPageSelected(4f);
		idle();
		assertEquals(1, reader().getCurrentChapter());
		showPage();
		controller.pause();
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		assertEquals("1", db.findBookById(bookId).getLastPosition());
		db.closeDatabase();
		// Reopening returns to the saved chapter.
		controller.stop().destroy();
		open();
		assertEquals(1, reader().getCurrentChapter());
	}

	@Test
	public void pageCountsGoToThePageServerAndComeBackWhereTheViewerHasNone() throws Exception {
		close();
		// Deleting the app's database drops what the viewer stored locally, so the reopened viewer
		// has no counts of its own. Zero counting views shows that the counts the first open
		// uploaded came back from the page server.
		RuntimeEnvironment.getApplication().deleteDatabase("namo_epub_library.db");
		assertEquals("page views counting", 0, open());
	}

	@Test
	public void pageServerCountsWithAChapterNotYetCountedAreFinishedByThePageViews() throws Exception {
		// Reaches LibraryServer's private library field and its pageData map by reflection. The
		// wait makes sure the first open's upload has arrived before the map is changed.
		Field library = LibraryServer.class.getDeclaredField("library");
		library.setAccessible(true);
		Field data = library.getType().getDeclaredField("pageData");
		data.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, String> stored = (Map<String, String>) data.get(library.get(server));
		waitFor(() -> !stored.isEmpty());
		close();
		RuntimeEnvironment.getApplication().deleteDatabase("namo_epub_library.db");
		// The page server's counts for this layout leave chapter 2 not yet counted (-1), as another device may send them.
		for (Map.Entry<String, String> e : stored.entrySet()) {
			// Each value is Base64 of text that starts with the per-chapter counts; "[3, 3]"
			// becomes "[3, -1]", leaving chapter 2 uncounted.
			String counts = new String(Base64.getDecoder().decode(e.getValue()), StandardCharsets.UTF_8);
			e.setValue(Base64.getEncoder().encodeToString(counts.replaceFirst("^\\[3, 3\\]", "[3, -1]").getBytes(StandardCharsets.UTF_8)));
		}
		// Three views count this time, against none when the server's counts are complete.
		assertEquals("page views counting", 3, open());
	}

	@Test
	public void leavingWhileThePageServerIsAskedForANewFontSizesCountsIgnoresItsLateAnswer() throws Exception {
		showPage();
		openStyleDialog().findViewById(R.id.button_set_font_size_plus).performClick();
		// Left before the page server has answered for the new layout.
		controller.pause().stop().destroy();
		// About a second of idling (50 × 20 ms) lets the late answer arrive after the viewer is
		// gone. open() then asserts that the next viewer still opens with six pages.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			idle();
		}
		open();
	}

	@Test
	public void aFullscreenVideoIsClosedAndToldWhenTheViewerIsLeft() throws Exception {
		WebView left = (WebView) showPage();
		View video = new View(activity);
		boolean[] told = new boolean[1];
		// onShowCustomView hands the viewer a fullscreen view, plus a callback that records being
		// told to hide it.
		shadowOf(left).getWebChromeClient().onShowCustomView(video, () -> told[0] = true);
		ViewGroup layer = activity.findViewById(R.id.v_layout_video);
		assertTrue(layer.indexOfChild(video) >= 0);
		controller.pause().stop().destroy();
		// Two seconds of looper time let any delayed teardown work run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(told[0]);
		assertEquals(-1, layer.indexOfChild(video));
		// Reopened so the @After close has a live viewer to tear down.
		open();
	}

	@Test
	public void aBookPageAskingForTheDeviceLocationIsRefused() throws Exception {
		WebView left = (WebView) showPage();
		// The origin is the scheme and authority of the first spine page's URL, as the book's own
		// page would ask.
		Uri page = Uri.parse(reader().getDocument().getBook().getSpine().getPages().get(0).getItem().getUrl());
		Boolean[] allowed = new Boolean[1];
		// The callback records the allow flag; FALSE rather than null proves the prompt was
		// answered.
		shadowOf(left).getWebChromeClient().onGeolocationPermissionsShowPrompt(page.getScheme() + "://" + page.getAuthority() + "/", (origin, allow, retain) -> allowed[0] = allow);
		assertEquals(Boolean.FALSE, allowed[0]);
	}

	@Test
	public void coverFadesOnFirstPageEdgeTapsTurnPagesAcrossTheChapterEndSliderAndUndo() throws Exception {
		// Chapter 0 holds pages 1 to 3 and chapter 1 holds pages 4 to 6. A tap at 0.9 of the width
		// is the right edge, and 0.1 is the left.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_cover).getVisibility());
		View left = showPage();
		assertEquals(View.GONE, activity.findViewById(R.id.layout_cover).getVisibility());
		// Right-edge taps go through the chapter's three pages into the next chapter; left-edge taps come back.
		for (int i = 2; i <= 3; i++) {
			tap(left, 0.9f);
			answer(left);
			assertEquals(i, reader().getPage());
		}
		// The third right tap passes chapter 0's last page, so chapter 1's page loads and must be
		// shown again.
		tap(left, 0.9f);
		showPage();
		assertEquals(1, reader().getCurrentChapter());
		assertEquals(4, reader().getPage());
		tap(left, 0.1f);
		showPage();
		assertEquals(0, reader().getCurrentChapter());
		assertEquals(3, reader().getPage());
		tap(left, 0.1f);
		answer(left);
		assertEquals(2, reader().getPage());
		SeekBar seek = activity.findViewById(R.id.seek_page);
		assertTrue(seek.isEnabled());
		// 3 × (10000 / 6) = 4998, three sixths of the slider's range, which lands on page 4.
		seek.setProgress(3 * (10000 / 6));
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		showPage();
		assertEquals(4, reader().getPage());
		View undo = activity.findViewById(R.id.button_undo_page);
		assertEquals(View.VISIBLE, undo.getVisibility());
		// Undo returns to page 2, where the slider jump began.
		undo.performClick();
		showPage();
		assertEquals(2, reader().getPage());
	}

	@Test
	public void searchListsResultsAndJumpsButBlankQueryIsNotSearched() throws Exception {
		activity.findViewById(R.id.button_topmenu_search).performClick();
		idle();
		View dialog = activity.getSupportFragmentManager().findFragmentByTag(SearchDialog.TAG).getView();
		EditText input = dialog.findViewById(R.id.edittext_keyword);
		ViewGroup viewer = activity.findViewById(R.id.v_layout_viewer);
		int children = viewer.getChildCount();
		// A query of spaces leaves the viewer's child count unchanged, because no search view is
		// added.
		input.setText("  ");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals(children, viewer.getChildCount());
		input.setText("정원");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		// The search adds its own hidden page view at index 0, which is answered as the script
		// would, once per chapter.
		View searchView = viewer.getChildAt(0);
		// Each string closes the startCfi value and adds an endCfi field, so every result carries
		// both; one result is found per chapter.
		for (String cfi : new String[] {"/4/2/1:3\",\"endCfi\":\"/4/2/1:5", "/4/4/1:10\",\"endCfi\":\"/4/4/1:12"}) {
			callback(searchView, "{\"callbackName\":\"onLoaded\",\"pageCount\":3}");
			callback(searchView, "{\"callbackName\":\"onSearched\",\"results\":[{\"page\":1,\"startCfi\":\"" + cfi + "\",\"text\":\"정원\"}]}");
		}
		ListView list = dialog.findViewById(R.id.listview_search);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("검색 결과 2건", ((TextView) dialog.findViewById(R.id.text_search_result)).getText().toString());
		// The second result lies in chapter 2, so choosing it moves the reader to chapter index 1.
		list.performItemClick(list, 1, 1);
		idle();
		assertEquals(1, reader().getCurrentChapter());
	}

	@Test
	public void styleChangesAreSavedAndCancelRevertsThem() throws Exception {
		View left = showPage();
		View dialog = openStyleDialog();
		dialog.findViewById(R.id.button_set_font_size_plus).performClick();
		dialog.findViewById(R.id.radio_set_line_spacing3).performClick();
		idle();
		// One plus step takes the font size to 1.25, and the third spacing choice gives a line
		// height of 1.6; both reach the page through its last script.
		assertTrue(lastScript(left), lastScript(left).contains("\"fontSize\":1.25") && lastScript(left).contains("\"lineHeight\":1.6"));
		dialog.findViewById(R.id.radio_set_background_color2).performClick();
		idle();
		assertTrue(lastScript(left), lastScript(left).contains("changeTheme"));
		// Brightness starts at its default while none is saved, and moves the screen's at once.
		SeekBar bright = dialog.findViewById(R.id.seek_set_brightness);
		// 150 is the default while no brightness is saved; 204 of 255 gives a window brightness of
		// 0.8.
		assertEquals(150, bright.getProgress());
		bright.setProgress(204);
		assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		// Positive saves the font size and spacing on the book, and the theme and brightness in
		// the preferences.
		dialog.findViewById(R.id.button_positive).performClick();
		idle();
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		Book book = db.findBookById(bookId);
		db.closeDatabase();
		assertEquals(1.25f, book.getFontSize(), 0);
		assertEquals(1.6f, book.getLineSpacing(), 0);
		assertEquals(1, new PreferenceStore(activity).getEpubViewerTheme());
		assertEquals(204, new PreferenceStore(activity).getSettingDisplayBright());
		dialog = openStyleDialog();
		dialog.findViewById(R.id.button_set_font_size_plus).performClick();
		((SeekBar) dialog.findViewById(R.id.seek_set_brightness)).setProgress(51);
		idle();
		// A second plus step reaches 1.5; cancel then restores 1.25 and the saved brightness.
		assertTrue(lastScript(left), lastScript(left).contains("\"fontSize\":1.5"));
		dialog.findViewById(R.id.button_negative).performClick();
		idle();
		assertTrue(lastScript(left), lastScript(left).contains("\"fontSize\":1.25"));
		assertEquals(204, new PreferenceStore(activity).getSettingDisplayBright());
		assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		// Cancel still returns to the opening brightness when the viewer was left and came back in between.
		dialog = openStyleDialog();
		((SeekBar) dialog.findViewById(R.id.seek_set_brightness)).setProgress(51);
		// Leaving and returning while the dialog is still open must not lose the brightness it
		// started from.
		controller.pause().stop().restart().start().resume();
		idle();
		dialog.findViewById(R.id.button_negative).performClick();
		idle();
		assertEquals(204, new PreferenceStore(activity).getSettingDisplayBright());
		assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	/**
	 * The TTS button enters TTS mode. A back key sent to the style dialog, down then up, must
	 * leave TTS mode without also closing the viewer.
	 */
	@Test
	public void backOnTheStyleDialogInTtsModeLeavesTtsModeOnceAndTheViewerStaysOpen() throws Exception {
		showPage();
		activity.findViewById(R.id.button_topmenu_tts).performClick();
		idle();
		openStyleDialog();
		android.app.Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG)).getDialog();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.layout_tts_menu).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void ttsSpeaksTheChapterChunkAfterChunkAcrossItsPagesAtItsSpeed() throws Exception {
		View left = showPage();
		// The script's chunks: the chapter's text nodes as served, trimmed, blank ones left out.
		chunks = new ArrayList<String>();
		// The first spine page's HTML as the server serves it; splitting the part after <body on
		// tags yields its text nodes.
		String served = get(reader().getDocument().getBook().getSpine().getPages().get(0).getItem().getUrl());
		for (String text : served.substring(served.indexOf("<body")).split("<[^>]*>")) {
			if (!text.trim().isEmpty()) chunks.add(text.trim());
		}
		// Three chunks, one per page of the first chapter, as answer() lays them out.
		assertEquals(3, chunks.size());
		activity.findViewById(R.id.button_topmenu_tts).performClick();
		idle();
		answer(left);
		// The activity's private TextToSpeech, read by reflection; its shadow records the spoken
		// text and holds the progress listener.
		TextToSpeech speech = (TextToSpeech) field("tts");
		for (int i = 1; i < chunks.size(); i++) {
			// A page's chunk spoken: the next one lies on the next page, to which the viewer turns.
			shadowOf(speech).getUtteranceProgressListener().onDone("");
			idle();
			// Each step runs four calls, traced in answer(). startTTS replies _STOP_ because the
			// next chunk lies ahead, and nextTTS replies with empty text. changePage then turns
			// one page, and startTTS on the new page speaks that page's chunk.
			for (String call : new String[] {"startTTS", "nextTTS", "changePage", "startTTS"}) {
				assertTrue(lastScript(left), lastScript(left).contains("\"" + call + "\""));
				answer(left);
			}
		}
		assertEquals(chunks, shadowOf(speech).getSpokenTextList());
		// After the chapter's last chunk the viewer goes on to the next chapter.
		shadowOf(speech).getUtteranceProgressListener().onDone("");
		idle();
		answer(left);
		assertEquals(1, reader().getCurrentChapter());
		float speed = new PreferenceStore(activity).getViewerTtsSetSpeed();
		// The faster button adds 0.2 to the stored speed and shows the new value with one decimal.
		activity.findViewById(R.id.button_tts_speed_fast).performClick();
		assertEquals(String.format("%.1f", speed + 0.2f), ((TextView) activity.findViewById(R.id.text_tts_speed)).getText().toString());
		assertEquals(speed + 0.2f, new PreferenceStore(activity).getViewerTtsSetSpeed(), 0.001f);
	}

	@Test
	public void linksOpenOutsideOrInWebPopupAndNoteRefsInNoteRefPopup() throws Exception {
		WebView left = (WebView) showPage();
		WebViewClient client = shadowOf(left).getWebViewClient();
		// An outside link starts an activity on that URL.
		client.shouldOverrideUrlLoading(left, request("http://example.com/a"));
		assertEquals("http://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
		String page = reader().getDocument().getBook().getSpine().getPages().get(0).getItem().getUrl();
		// A file next to the chapter, extra.html, opens in the in-app link popup instead.
		client.shouldOverrideUrlLoading(left, request(page.replace("chapter1.xhtml", "extra.html")));
		idle();
		assertTrue(((PopupWindow) field("linkPopup")).isShowing());
		// A tap: the page script's hit test answers with the note reference and its note.
		View spread = (View) left.getParent();
		// A tap at a quarter of the width and half the height of the spread. Its hit test is
		// answered directly as a note reference, not through answer().
		spread.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, spread.getWidth() / 4f, spread.getHeight() / 2f, 0));
		spread.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, spread.getWidth() / 4f, spread.getHeight() / 2f, 0));
		bridge(left, "{\"callbackName\":\"onHitTested\",\"nodeName\":\"namo_noteref\",\"hasLink\":true,\"attributes\":{\"href\":\"#n1\",\"note\":\"<p>Note</p>\"},\"rect\":{\"left\":0.1,\"top\":0.1,\"right\":0.2,\"bottom\":0.2}}");
		PopupWindow note = (PopupWindow) field("notePopup");
		assertTrue(note.isShowing());
		// The note loaded: its height script reports the note's height, which the popup takes below its close button.
		WebView noteView = note.getContentView().findViewById(R.id.webview_noteref);
		shadowOf(noteView).getWebViewClient().onPageFinished(noteView, page);
		idle();
		// When the note page finishes, the popup loads a javascript: URL that reports the page's
		// height through the pubtree interface.
		assertTrue(shadowOf(noteView).getLastLoadedUrl(), shadowOf(noteView).getLastLoadedUrl().startsWith("javascript:window.pubtree.setWindowHeight("));
		Object pubtree = shadowOf(noteView).getJavascriptInterface("pubtree");
		Method setHeight = pubtree.getClass().getMethod("setWindowHeight", float.class);
		setHeight.setAccessible(true);
		// Calls setWindowHeight(100) directly, as the script would; the 100 is in dp and is
		// converted with the display density.
		setHeight.invoke(pubtree, 100f);
		idle();
		int height = Math.round(100 * activity.getResources().getDisplayMetrics().density);
		// At density 1, the expected height is the close button's height plus 100 pixels.
		assertEquals(note.getContentView().findViewById(R.id.button_close).getHeight() + height, note.getHeight());
	}

	/**
	 * A bookmark is set on chapter 0's first page, and the TOC's sub-entry jumps to book page 5,
	 * chapter 2's second page, where a second bookmark is set. Both bookmarks lead back to their
	 * pages. One is then removed by the toggle and the other by delete-all.
	 */
	@Test
	public void submenuTocJumpsAndBookmarksAreListedJumpedToRemovedAndAllDeleted() throws Exception {
		View toggle = activity.findViewById(R.id.toggle_topmenu_bookmark);
		showPage();
		toggle.performClick();
		ListView list = openSubmenu(R.id.radio_submenu_toc);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("2장 별빛", ((TocItem) list.getAdapter().getItem(1)).getTitle());
		// The sub-entry lies on chapter 2's 2nd page; a bookmark added there lists and returns to that page.
		list.performItemClick(list, 2, 2);
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(SubmenuDialog.TAG));
		assertEquals(1, reader().getCurrentChapter());
		View left = showPage();
		answer(left);
		// answer() puts the sub-entry's id on chapter page 2, so the reader lands on book page 5.
		assertEquals(5, reader().getPage());
		toggle.performClick();
		list = openSubmenu(R.id.radio_submenu_bookmark);
		// The earlier bookmark is row 0, and the new one on page 5 is row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(5, ((Bookmark) list.getAdapter().getItem(1)).getPage());
		list.performItemClick(list, 1, 1);
		idle();
		answer(left);
		assertEquals(5, reader().getPage());
		// The toggle shows as selected while the current page holds a bookmark.
		assertTrue(toggle.isSelected());
		list = openSubmenu(R.id.radio_submenu_bookmark);
		list.performItemClick(list, 0, 0);
		idle();
		assertEquals(0, reader().getCurrentChapter());
		showPage();
		// The toggle on the bookmarked page removes it; the list shows the other one.
		assertTrue(toggle.isSelected());
		toggle.performClick();
		list = openSubmenu(R.id.radio_submenu_bookmark);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, bookmarks().get(0).getSpineIndex());
		((View) list.getParent()).findViewById(R.id.button_delete_all).performClick();
		idle();
		activity.getSupportFragmentManager().findFragmentByTag("bookmark_delete_all").getView().findViewById(R.id.button_positive).performClick();
		idle();
		assertEquals(0, bookmarks().size());
		assertEquals(0, list.getAdapter().getCount());
	}

	/** The contents button's dialog on the given tab, its list. */
	private ListView openSubmenu(int tab) {
		// The submenu dialog must be open before its tab is pressed; its list then shows that
		// tab's items.
		activity.findViewById(R.id.toggle_topmenu_sub).performClick();
		idle();
		View dialog = activity.getSupportFragmentManager().findFragmentByTag(SubmenuDialog.TAG).getView();
		dialog.findViewById(tab).performClick();
		return dialog.findViewById(R.id.list_submenu);
	}

	/** A tap at the given share of the spread's width, on plain text as the page script's hit test answers. */
	private void tap(View left, float share) throws Exception {
		View spread = (View) left.getParent();
		float x = spread.getWidth() * share, y = spread.getHeight() / 2f;
		// Down and up 50 ms apart at the same point make one short tap; answer() then replies to
		// the hitTest the viewer sends.
		spread.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		spread.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		answer(left);
	}

	private View openStyleDialog() {
		activity.findViewById(R.id.toggle_topmenu_style).performClick();
		idle();
		return activity.getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG).getView();
	}

	/** The spread's left page, loaded: its script counts three pages and answers the engine's changePage. */
	private View showPage() throws Exception {
		// The first SpreadView's child 0 is the left page.
		View left = ((ViewGroup) views(activity.getWindow().getDecorView(), "SpreadView").get(0)).getChildAt(0);
		// Resetting ttsPage makes the next startTTS count chunks from the page it starts on.
		ttsPage = 0;
		bridge(left, "{\"callbackName\":\"onLoaded\",\"pageCount\":3}");
		answer(left);
		// Two seconds of looper time let delayed work, such as hiding the cover, finish.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		return left;
	}

	/**
	 * Answers the page's last namo.executeFunction call with the callback default.js sends for it: pages counted from
	 * 1, a tap on plain text, TTS going on from its last chunk on a chapter whose chunks lie a page each.
	 */
	private void answer(View web) throws Exception {
		// Strips namo.executeFunction( and ); so that the call's argument parses as JSON.
		JSONObject call = new JSONObject(lastScript(web).replaceFirst("namo\\.executeFunction\\((.*)\\);", "$1"));
		String name = call.getString("functionName");
		JSONObject back = new JSONObject();
		if (name.equals("calculateFragmentPages")) {
			// A null id is page 1; the one id that chapter 2 holds lies on its 2nd page.
			JSONObject asked = call.getJSONObject("fragments"), pages = new JSONObject();
			for (Iterator<String> groups = asked.keys(); groups.hasNext();) {
				String group = groups.next();
				JSONArray ids = asked.getJSONArray(group), at = new JSONArray();
				// For example, fragments {"ch":[null,"n1"]} are answered with pages {"ch":[1,2]}.
				for (int i = 0; i < ids.length(); i++) at.put(ids.isNull(i) ? 1 : 2);
				pages.put(group, at);
			}
			back.put("callbackName", "onFragmentPagesCalculated").put("pages", pages);
		} else if (name.equals("changePage")) {
			// Pages here are counted within the chapter and clamped to 1..3, so a request for page
			// 4 is answered with 3.
			page = Math.max(1, Math.min(call.getInt("page"), 3));
			back.put("callbackName", "onPageChanged").put("page", page).put("pageCountShowing", 1).put("columnDirection", 0).put("videoRects", new JSONArray());
		} else if (name.equals("hitTest")) {
			back.put("callbackName", "onHitTested").put("nodeName", "p").put("hasClickable", false).put("hasLink", false).put("attributes", new JSONObject());
		} else {
			// A startTTS on a new page restarts from that page's chunk; page 2 sets tts to 1.
			if (name.equals("startTTS") && ttsPage != page) {
				ttsPage = page;
				tts = page - 1;
			}
			// Chunk tts lies on page tts+1. On page 1 with tts 1, startTTS answers _STOP_ and
			// nextTTS answers empty text. Once tts passes the last chunk, startTTS answers
			// _THE_END_.
			boolean onPage = tts < chunks.size() && tts + 1 <= page;
			String text = name.equals("nextTTS") ? (onPage ? chunks.get(tts++) : "") : tts >= chunks.size() ? "_THE_END_" : onPage ? chunks.get(tts++) : "_STOP_";
			back.put("callbackName", "onTTSChanged").put("state", "play").put("text", text);
		}
		// The call's checksum is copied back when the call carries one.
		if (call.has("checksum")) back.put("checksum", call.get("checksum"));
		bridge(web, back.toString());
	}

	private static String lastScript(View web) {
		// String.valueOf turns a missing script into "null", so contains checks fail rather than
		// throw.
		return String.valueOf(shadowOf((WebView) web).getLastEvaluatedJavascript());
	}

	private static WebResourceRequest request(final String url) {
		// Every method of the proxy returns the parsed Uri, which fits getUrl; a method with any
		// other return type would fail.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
	}

	private Object field(String name) throws Exception {
		// Reads a private field of the viewer activity by reflection.
		Field f = EpubViewerActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(activity);
	}

	/**
	 * Without a page loaded first, the toggle bookmarks chapter index 0, and a second press
	 * removes the bookmark.
	 */
	@Test
	public void bookmarkIsAddedListedAndRemoved() throws Exception {
		View toggle = activity.findViewById(R.id.toggle_topmenu_bookmark);
		toggle.performClick();
		assertEquals(1, bookmarks().size());
		assertEquals(0, bookmarks().get(0).getSpineIndex());
		assertTrue(toggle.isSelected());
		toggle.performClick();
		assertEquals(0, bookmarks().size());
		assertFalse(toggle.isSelected());
	}

	/**
	 * With hour 0 saved and no minute picked, start is refused with a message dialog and the clock
	 * stays hidden. With one minute set, the clock shows 00:00:59 right after starting.
	 */
	@Test
	public void ttsTimerRefusesZeroMinutesAndCountsASecondATickAcrossPauseAndPlay() throws Exception {
		showPage();
		activity.findViewById(R.id.button_topmenu_tts).performClick();
		idle();
		new PreferenceStore(activity).setViewerTtsTimerHour(0);
		activity.findViewById(R.id.button_topmenu_clock).performClick();
		idle();
		Fragment timer = activity.getSupportFragmentManager().findFragmentByTag(TtsTimerDialog.TAG);
		timer.getView().findViewById(R.id.button_tts_start).performClick();
		idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));
		assertEquals(View.GONE, activity.findViewById(R.id.text_topmenu_tts).getVisibility());
		// A minute: one second a tick, also when reading is paused and played again within the second.
		((TimePicker) timer.getView().findViewById(R.id.timepicker_tts)).setCurrentMinute(1);
		timer.getView().findViewById(R.id.button_tts_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView clock = activity.findViewById(R.id.text_topmenu_tts);
		// The first tick runs at once on idle, so 59 seconds remain.
		assertEquals("00:00:59", clock.getText().toString());
		View play = activity.findViewById(R.id.toggle_tts_play_pause);
		play.performClick();
		play.performClick();
		// One second later the clock reads 58, so the pause and play in between neither added nor
		// skipped a tick.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("00:00:58", clock.getText().toString());
	}

	private List<Bookmark> bookmarks() {
		// A fresh controller each time reads the stored bookmarks for book 1.
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		List<Bookmark> list = db.getBookmarksByBook(bookId);
		db.closeDatabase();
		return list;
	}

	private EpubReader reader() throws Exception {
		return (EpubReader) field("reader");
	}

	private static void idle() {
		// Advances the main looper by 500 ms, running anything posted or delayed within that time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	private static void callback(View pageView, String json) throws Exception {
		bridge(webView(pageView), json);
	}

	private static View webView(View pageView) throws Exception {
		// Page views hold their WebView in a private field named webView.
		Field f = pageView.getClass().getDeclaredField("webView");
		f.setAccessible(true);
		return (View) f.get(pageView);
	}

	private static void bridge(Object web, String json) throws Exception {
		// onCallback(String) is the page views' script bridge. Calling it stands in for the page
		// script, and the idle runs whatever it posted.
		Method m = web.getClass().getMethod("onCallback", String.class);
		m.setAccessible(true);
		m.invoke(web, json);
		idle();
	}

	private static List<View> views(View root, String simpleName) {
		// A depth-first search, root included, in child order, so get(0) gives the first match in
		// the tree.
		List<View> found = new ArrayList<View>();
		if (root.getClass().getSimpleName().equals(simpleName)) found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), simpleName));
		}
		return found;
	}
}
