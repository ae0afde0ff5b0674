/*
 * Robolectric tests that drive the EPUB engine from EpubFactory on a two-chapter EPUB 3 written
 * into the cache directory. Setup builds a ResourceProvider over the zip field, creates and runs
 * the provider, and parses the file as b1 through a loader, waiting on the main looper for its
 * listener. The tests then read the stored book from the provider's library database, fetch pages,
 * the viewer script and byte ranges over HTTP from the provider acting as a local server, and
 * drive an EpubViewManager by feeding it page-script callbacks as JSON. The events list is shared
 * by the loader listener and the reader's listener proxy.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.model.TextChangeRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Engine jobs on a small EPUB 3 made here: parse through the factory, serve it, read it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EpubEngineJobTest {
    private Context context;
    /**
     * Read by the ResourceProvider on every open; parse() replaces it with the file just parsed,
     * and tearDown closes it.
     */
    private ZipFile zip;
    /**
     * Also used as an EpubLocalServer and as the holder of an EpubLibraryDatabase, through casts
     * in the tests.
     */
    private EpubProvider provider;
    private final EpubOptions options = new EpubOptions();
    /**
     * Names of listener calls; parse() clears it and waits for its first entry.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void parseThroughFactory() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "book.epub");
        // try-with-resources closes the zip, writing its central directory, before the file is
        // opened for reading.
        try (ZipOutputStream out = epub(file)) {
            // Manifest: the nav document, c1, c2 and a stylesheet; spine: c1 then c2, which become
            // pages 0 and 1.
            entry(out, "OEBPS/content.opf", "<package xmlns='http://www.idpf.org/2007/opf' xmlns:dc='http://purl.org/dc/elements/1.1/' version='3.0' unique-identifier='uid'>"
                + "<metadata><dc:identifier id='uid'>urn:x</dc:identifier><dc:title>T</dc:title><dc:language>ko</dc:language></metadata><manifest>"
                + "<item id='nav' href='nav.xhtml' media-type='application/xhtml+xml' properties='nav'/>"
                + "<item id='c1' href='c1.xhtml' media-type='application/xhtml+xml'/><item id='c2' href='c2.xhtml' media-type='application/xhtml+xml'/>"
                + "<item id='css' href='s.css' media-type='text/css'/></manifest><spine><itemref idref='c1'/><itemref idref='c2'/></spine></package>");
            entry(out, "OEBPS/nav.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml' xmlns:epub='http://www.idpf.org/2007/ops'><body><nav epub:type='toc'><ol>"
                + "<li><a href='c1.xhtml'>One</a></li><li><a href='c2.xhtml#s'>Two</a></li></ol></nav></body></html>");
            entry(out, "OEBPS/c1.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>1</title></head><body><p>Hello apple</p></body></html>");
            entry(out, "OEBPS/c2.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>2</title></head><body><p id='s'>apple pie</p></body></html>");
            // Ten digits, so each byte's offset is its own digit and range replies can be read off
            // directly.
            entry(out, "OEBPS/s.css", "0123456789");
        }
        ResourceProvider resources = new ResourceProvider() {
            @Override
            public ResourceStream open(String path) {
                // Zip entry names carry no leading slash, so a leading slash on a request path is
                // dropped.
                final ZipEntry e = zip.getEntry(path.startsWith("/") ? path.substring(1) : path);
                if (e == null) return null;
                try {
                    final InputStream in = zip.getInputStream(e);
                    return new ResourceStream() {
                        @Override public long length() { return e.getSize(); }
                        @Override public int read() throws java.io.IOException { return in.read(); }
                        @Override public int read(byte[] b, int o, int l) throws java.io.IOException { return in.read(b, o, l); }
                    };
                } catch (Exception ex) {
                    // A failure to open gives null, the same as a missing entry.
                    return null;
                }
            }
        };
        // The served page must link namoepubviewer/css/custom.css, which is checked below.
        options.customCssFile = "custom.css";
        TaskListener library = EpubFactory.getInstance(context, null);
        provider = EpubFactory.createProvider(context, resources, library, options);
        // Run once here, before the loader parses with it and the tests request pages from it.
        provider.run();
        parse("b1", file);
    }

    private void parse(String id, File file) throws Exception {
        zip = new ZipFile(file);
        events.clear();
        // Only a failure or a success adds an event, so the wait below ends on either, and the
        // failure text carries the exception.
        EpubFactory.createLoader(context, id, file.getPath(), provider, EpubLoader.ParseMode.NORMAL).setLoadListener(new EpubLoader.LoaderListener() {
            public void onLoadStarted(EpubLoader l) { }
            public void onDocumentReady(EpubLoader l, EpubBook b) { }
            public void onLoadFailed(EpubLoader l, EpubException e) { events.add("failed " + e); }
            public void onLoadSuccess(EpubLoader l, EpubBook b) { events.add("parsed"); }
        });
        // At most 200 × 20 ms = 4 s, idling the main looper so that listener calls posted there
        // run.
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[parsed]", events.toString());
    }

    @After
    public void tearDown() throws Exception {
        // The provider is cleared and the factory released before the zip that the provider reads
        // is closed.
        provider.clear();
        EpubFactory.release();
        zip.close();
    }

    /** A zip with the mimetype and a container pointing at OEBPS/content.opf. */
    private static ZipOutputStream epub(File file) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        entry(out, "mimetype", "application/epub+zip");
        entry(out, "META-INF/container.xml", "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container' version='1.0'><rootfiles>"
            + "<rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>");
        return out;
    }

    @Test
    public void epub2WithNcxIsParsedThroughTheFactory() throws Exception {
        // parse() will overwrite the field, so setUp's zip is closed first.
        zip.close();
        File file = new File(context.getCacheDir(), "book2.epub");
        try (ZipOutputStream out = epub(file)) {
            entry(out, "OEBPS/content.opf", "<package xmlns='http://www.idpf.org/2007/opf' xmlns:dc='http://purl.org/dc/elements/1.1/' version='2.0' unique-identifier='uid'>"
                + "<metadata><dc:identifier id='uid'>urn:y</dc:identifier><dc:title>T2</dc:title><dc:language>ko</dc:language></metadata><manifest>"
                + "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/><item id='c1' href='text/c1.xhtml' media-type='application/xhtml+xml'/>"
                + "</manifest><spine toc='ncx'><itemref idref='c1'/></spine></package>");
            entry(out, "OEBPS/toc.ncx", "<?xml version='1.0' encoding='utf-8'?>"
                + "<!DOCTYPE ncx PUBLIC '-//NISO//DTD ncx 2005-1//EN' 'http://www.daisy.org/z3986/2005/ncx-2005-1.dtd'><ncx xmlns='http://www.daisy.org/z3986/2005/ncx/' version='2005-1'><navMap><navPoint id='p1' playOrder='1'>"
                + "<navLabel><text>One</text></navLabel><content src='text/c1.xhtml'/></navPoint></navMap></ncx>");
            entry(out, "OEBPS/text/c1.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>Hi</p></body></html>");
        }
        parse("b2", file);
        EpubBook book = ((EpubLibraryDatabase) provider.getLibrary()).findEpub("b2");
        assertEquals("urn:y", book.getBook().getUniqueId());
        assertEquals("One", book.getBook().getNavigationDocument().getToc().getNavPoints().get(0).getTitle());
        // The NCX's text/c1.xhtml is resolved against the OPF's folder, OEBPS, which gives
        // OEBPS/text/c1.xhtml.
        assertEquals("OEBPS/text/c1.xhtml", book.getBook().getNavigationDocument().getToc().getNavPoints().get(0).getHref());
    }

    private static void entry(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes("utf-8"));
        out.closeEntry();
    }

    /**
     * Plain HTTP GET: code[0] receives the status, a Range header is sent when one is given, and
     * the body comes back as UTF-8 (the error body when the status is 400 or above).
     */
    private static String get(String url, String range, int[] code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        code[0] = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream on an error status, so the error stream is
        // read instead; that stream may be null, which the loop checks.
        try (InputStream in = code[0] < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] b = new byte[4096];
            for (int n; in != null && (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out.toString("utf-8");
    }

    @Test
    public void parsedBookIsStoredAndServedWithScriptStylesFormInputsAndRanges() throws Exception {
        EpubLibraryDatabase db = (EpubLibraryDatabase) provider.getLibrary();
        EpubBook book = db.findEpub("b1");
        // One spine page per itemref: c1 and c2.
        assertEquals(2, book.getBook().getSpine().getPages().size());
        assertEquals("Two", book.getBook().getNavigationDocument().getToc().getNavPoints().get(1).getTitle());
        // The user fills an input 'answer' in each chapter; PageWebView stores what the page script reports (onTextChanged).
        for (Book.EpubSection.EpubPage p : book.getBook().getSpine().getPages()) {
            TextChangeRecord typed = new TextChangeRecord();
            // Each record is keyed by the book's and the itemref's database ids, so each chapter
            // keeps its own value.
            typed.setEpubDbId(book.getDbId());
            typed.setItemrefDbId(p.getDbId());
            typed.setId("answer");
            typed.setValue("typed in " + p.getIdref());
            db.saveTextInput(typed);
        }

        EpubLocalServer server = (EpubLocalServer) provider;
        // The book is loaded into the server before any of its URLs are resolved or requested.
        server.loadPublication(book);
        int[] code = new int[1];
        // c1 is asked for with nel_ii=0 and c2 with nel_ii=1, matching their places in the spine.
        String page = get(server.resolveUrl("OEBPS/c1.xhtml") + "?nel_ii=0", null, code);
        assertEquals(200, code[0]);
        // The chapter must come back with the viewer's script and the custom stylesheet linked in.
        assertTrue(page, page.contains("namoepubviewer/javascript/default.js") && page.contains("namoepubviewer/css/custom.css") && page.contains("Hello apple"));
        assertTrue(page, page.contains("typed in c1"));
        page = get(server.resolveUrl("OEBPS/c2.xhtml") + "?nel_ii=1", null, code);
        assertTrue(page, page.contains("typed in c2") && !page.contains("typed in c1"));
        // toAssetUrl serves the viewer's bundled script, which must define executeFunction.
        String script = get(server.toAssetUrl("/namoepubviewer/javascript/default.js"), null, code);
        assertTrue(code[0] == 200 && script.contains("executeFunction"));
        // bytes=2-5 is inclusive, offsets 2 to 5 of 0123456789, giving 2345; bytes=-3 means the
        // last three bytes, 789.
        assertEquals("2345", get(server.resolveUrl("OEBPS/s.css"), "bytes=2-5", code));
        assertEquals("789", get(server.resolveUrl("OEBPS/s.css"), "bytes=-3", code));
        get(server.resolveUrl("OEBPS/missing.xhtml"), null, code);
        // A path with no zip entry must answer 404.
        assertEquals(404, code[0]);
    }

    private void settle(View content) {
        // Advances the main looper's clock by 500 ms so that posted and delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The page script's answer, as a page would send it through the bridge. */
    private void callback(View content, PageWebView page, String json) {
        // Called directly, then settled, so whatever the reader posts in reply has run before the
        // test checks.
        page.onCallback(json);
        settle(content);
    }

    private String lastScript(PageWebView page) {
        // The last script run on that view, as Robolectric's shadow records it; String.valueOf
        // turns a missing script into the text null.
        return String.valueOf(shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void readerGoesToPagesTocEntriesAndSavedPositionSearchesAndRestyles() throws Exception {
        // Offline, so the page counts are made here rather than asked of the page server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EpubViewManager reader = (EpubViewManager) EpubFactory.createReader(context, "b1", provider, options);
        android.app.Activity activity = org.robolectric.Robolectric.setupActivity(android.app.Activity.class);
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        final List<String> found = new ArrayList<>();
        // Every ReaderListener method lands here: its name goes to events, and search calls also
        // go to found. Search start and finish are recorded by name, and each progress call as
        // args[1]/args[2]:number of results. A boolean method answers false, and any other method
        // answers null.
        EpubReader.ReaderListener listener = (EpubReader.ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {EpubReader.ReaderListener.class}, (proxy, method, args) -> {
                events.add(method.getName());
                if (method.getName().equals("onSearchProgress")) found.add(args[1] + "/" + args[2] + ":" + ((List<?>) args[3]).size());
                if (method.getName().matches("onSearchStarted|onSearchFinished")) found.add(method.getName());
                return method.getReturnType() == boolean.class ? false : null;
            });
        assertTrue(reader.attachViews(content, new FrameLayout(context), listener, "u", null, null));
        settle(content);
        // The hidden page views count three pages in each item; the TOC fragment #s lies on page 2 of c2.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof PageView) {
                PageView v = (PageView) content.getChildAt(i);
                if (!v.hasPage()) continue;
                // Page index 1 is c2, the item that holds the TOC fragment.
                boolean second = v.getPage().getIndex() == 1;
                callback(content, v.webView, "{\"callbackName\":\"onLoaded\",\"pageCount\":3}");
                // The view is checked again after the onLoaded callback has been handled.
                if (second && v.hasPage()) callback(content, v.webView, "{\"callbackName\":\"onFragmentPagesCalculated\",\"pages\":{\"toc\":[2]}}");
            }
        }
        // Two items of three pages each: 6.
        assertEquals(6, reader.getPageCount());

        SpreadView spread = null;
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof SpreadView) spread = (SpreadView) content.getChildAt(i);
        // Taken as the left page; the later callbacks go to it.
        PageWebView left = (PageWebView) spread.getChildAt(0);
        // Pages run 0 to 2 in c1 and 3 to 5 in c2, so page 5 is c2's page index 2, the number the
        // script is then told.
        assertTrue(reader.goToPage(5));
        settle(content);
        callback(content, left, "{\"callbackName\":\"onLoaded\",\"pageCount\":3}");
        assertTrue(lastScript(left), lastScript(left).contains("\"page\":2"));
        callback(content, left, "{\"callbackName\":\"onPageChanged\",\"page\":2,\"pageCountShowing\":1}");
        // The 3 pages of c1 plus page 2 of c2 give 5.
        assertEquals(5, reader.getPage());
        // The TOC entry for c2#s was put on c2's page 2, so global page 5 maps to Two.
        assertEquals("Two", reader.getTocItemAt(reader.getPage()).getTitle());

        assertTrue(reader.jumpToAnchor("OEBPS/c2.xhtml#s"));
        settle(content);
        // The anchor makes the reader ask the page script for the pages of fragment s.
        assertTrue(lastScript(left), lastScript(left).contains("calculateFragmentPages") && lastScript(left).contains("\"s\""));
        reader.previousPage();
        callback(content, left, "{\"callbackName\":\"onPageChanged\",\"page\":1,\"pageCountShowing\":1}");
        // Back one page: c2's page 1 is global page 3 + 1 = 4.
        assertEquals(4, reader.getPage());
        assertTrue(reader.canGoBack());

        // The position is saved as each page loads, and a new reader opens there.
        EpubViewManager second = (EpubViewManager) EpubFactory.createReader(context, "b1", provider, options);
        FrameLayout content2 = new FrameLayout(activity);
        // The second reader gets its own 600 by 800 layout beside the first.
        activity.addContentView(content2, new FrameLayout.LayoutParams(600, 800));
        second.attachViews(content2, new FrameLayout(context), listener, "u", null, null);
        settle(content2);
        assertTrue(second.restoreState());
        // Chapter index 1 is c2, where the first reader last stood.
        assertEquals(1, second.getCurrentChapter());

        reader.search("apple");
        settle(content);
        // The search's PageView is expected to be content's first child.
        PageView searchView = (PageView) content.getChildAt(0);
        callback(content, searchView.webView, "{\"callbackName\":\"onLoaded\",\"pageCount\":3}");
        // Once the item has loaded, the reader asks the page script to search.
        assertTrue(lastScript(searchView.webView), lastScript(searchView.webView).contains("\"functionName\":\"search\""));
        // c1 reports one match, at offsets 6 to 11 of Hello apple.
        callback(content, searchView.webView, "{\"callbackName\":\"onSearched\",\"results\":[{\"page\":1,\"startCfi\":\"/4/2/1:6\",\"endCfi\":\"/4/2/1:11\",\"text\":\"Hello apple\",\"start\":6,\"end\":11}]}");
        callback(content, searchView.webView, "{\"callbackName\":\"onLoaded\",\"pageCount\":3}");
        callback(content, searchView.webView, "{\"callbackName\":\"onSearched\",\"results\":[]}");
        // Progress came as item 1 of 2 with one result, then item 2 of 2 with none, between start
        // and finish.
        assertEquals("[onSearchStarted, 1/2:1, 2/2:0, onSearchFinished]", found.toString());

        EpubOptions.FontSettings bigger = new EpubOptions.FontSettings();
        bigger.fontSize = 2;
        // Only the font settings are given; the other four arguments are null.
        reader.initialize(bigger, null, null, null, null);
        settle(content);
        // The new size reaches the page as a changeStyle script.
        assertTrue(lastScript(left), lastScript(left).contains("changeStyle") && lastScript(left).contains("\"fontSize\":2"));
        // Theme index 1 and a text colour override NoDecorations, and the colour must reach the
        // page in a changeTheme script.
        reader.setDecorations(new EpubOptions.NoDecorations() {
            @Override public int getThemeIndex() { return 1; }
            @Override public String getTextColor() { return "#3E3E3E"; }
        });
        settle(content);
        assertTrue(lastScript(left), lastScript(left).contains("changeTheme") && lastScript(left).contains("#3E3E3E"));
    }
}
