package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mitabex.epub.EpubFactory;
import com.mitabex.epub.EpubReader;
import androidx.fragment.app.Fragment;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.dialog.MessageDialog;
import com.mileno.B2BLib.ebook0010.dialog.TtsTimerDialog;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.TocItem;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The EPUB viewer's jobs on a plain two-chapter EPUB from the library, opened by BOOK_ID. */
@RunWith(RobolectricTestRunner.class)
public class EpubViewerJobTest {
	private ActivityController<EpubViewerActivity> controller;
	private EpubViewerActivity activity;
	private long bookId = 31;

	@Before
	public void openPlainEpubFromTheLibrary() throws Exception {
		// Offline, so the engine counts the pages itself rather than asking the page server.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book31.epub");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			entry(out, "mimetype", "application/epub+zip");
			entry(out, "META-INF/container.xml", "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container' version='1.0'><rootfiles>"
				+ "<rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>");
			entry(out, "OEBPS/content.opf", "<package xmlns='http://www.idpf.org/2007/opf' xmlns:dc='http://purl.org/dc/elements/1.1/' version='3.0' unique-identifier='uid'>"
				+ "<metadata><dc:identifier id='uid'>urn:v</dc:identifier><dc:title>T</dc:title><dc:language>ko</dc:language></metadata><manifest>"
				+ "<item id='nav' href='nav.xhtml' media-type='application/xhtml+xml' properties='nav'/>"
				+ "<item id='c1' href='c1.xhtml' media-type='application/xhtml+xml'/><item id='c2' href='c2.xhtml' media-type='application/xhtml+xml'/>"
				+ "</manifest><spine><itemref idref='c1'/><itemref idref='c2'/></spine></package>");
			entry(out, "OEBPS/nav.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml' xmlns:epub='http://www.idpf.org/2007/ops'><body><nav epub:type='toc'><ol>"
				+ "<li><a href='c1.xhtml'>One</a></li><li><a href='c2.xhtml'>Two</a></li></ol></nav></body></html>");
			entry(out, "OEBPS/c1.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>Hello apple</p></body></html>");
			entry(out, "OEBPS/c2.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>apple pie</p></body></html>");
		}
		Book book = new Book();
		book.setBookIdx((int) bookId);
		book.setBookCode("B31");
		book.setComCode("Y2BK");
		book.setBookName("책");
		book.setFormat("epub");
		book.setFilePath(file.getPath());
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		db.insertBook(book);
		db.closeDatabase();
		// Robolectric's Toast refuses a null text, where a device shows an empty one.
		new PreferenceStore(RuntimeEnvironment.getApplication()).setDrmResultMessage("");
		controller = Robolectric.buildActivity(EpubViewerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EpubViewerActivity.class).putExtra("BOOK_ID", bookId)).setup();
		activity = controller.get();
		for (int i = 0; i < 300 && reader() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertNotNull("the book opens", reader());
		idle();
		// Robolectric's WebView runs no script: the hidden page views are answered as the page script would.
		for (View v : views(activity.getWindow().getDecorView(), "PageView")) {
			callback(v, "{\"callbackName\":\"onLoaded\",\"pageCount\":3}");
		}
		assertEquals(6, reader().getPageCount());
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		EpubFactory.release();
	}

	@Test
	public void pageTurnsTocJumpsAndPositionIsSavedOnLeaving() throws Exception {
		activity.onPageSelected(4f);
		idle();
		assertEquals(1, reader().getCurrentChapter());
		activity.onTocSelected(new TocItem(reader().getDocument().getBook().getNavigationDocument().getToc().getNavPoints().get(0), false));
		idle();
		assertEquals(0, reader().getCurrentChapter());
		activity.onTocSelected(new TocItem(reader().getDocument().getBook().getNavigationDocument().getToc().getNavPoints().get(1), false));
		idle();
		controller.pause();
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		assertEquals("1", db.findBookById(bookId).getLastPosition());
		db.closeDatabase();
		controller.resume();
	}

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

	@Test
	public void ttsTimerRefusesZeroMinutes() throws Exception {
		new PreferenceStore(activity).setViewerTtsTimerHour(0);
		activity.findViewById(R.id.button_topmenu_clock).performClick();
		idle();
		Fragment timer = activity.getSupportFragmentManager().findFragmentByTag(TtsTimerDialog.TAG);
		timer.getView().findViewById(R.id.button_tts_start).performClick();
		idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));
		assertEquals(View.GONE, activity.findViewById(R.id.text_topmenu_tts).getVisibility());
	}

	private List<Bookmark> bookmarks() {
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		List<Bookmark> list = db.getBookmarksByBook(bookId);
		db.closeDatabase();
		return list;
	}

	private EpubReader reader() throws Exception {
		Field f = EpubViewerActivity.class.getDeclaredField("reader");
		f.setAccessible(true);
		return (EpubReader) f.get(activity);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	private static void callback(View pageView, String json) throws Exception {
		Field f = pageView.getClass().getDeclaredField("webView");
		f.setAccessible(true);
		Object web = f.get(pageView);
		Method m = web.getClass().getMethod("onCallback", String.class);
		m.setAccessible(true);
		m.invoke(web, json);
		idle();
	}

	private static List<View> views(View root, String simpleName) {
		List<View> found = new ArrayList<View>();
		if (root.getClass().getSimpleName().equals(simpleName)) found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), simpleName));
		}
		return found;
	}

	private static void entry(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes("utf-8"));
		out.closeEntry();
	}
}
