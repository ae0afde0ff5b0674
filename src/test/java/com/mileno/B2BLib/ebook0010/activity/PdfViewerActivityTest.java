/*
 * Opens PdfViewerActivity under Robolectric on a three-page PDF that PDFBox writes into a
 * temporary folder, then drives its menus, taps, slider, dialogs and links, checking the PDFView's
 * page and opened state. Every test goes through open(), which builds a controller and keeps
 * activity and pdfView for the assertions; tests that need stored reading state or bookmarks first
 * insert a library book row under BOOK_ID. The main looper is idled by hand after each action
 * whose effect is posted, and tap() waits real time between taps so that they are not read as
 * double taps. Settings, bookmarks and the last page must outlive a destroy, which several tests
 * check by opening twice.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.dialog.PdfSettingDialog;
import com.mileno.B2BLib.ebook0010.dialog.PdfSearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.PdfSubmenuDialog;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.viewer.ExpandLayout;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import udk.android.reader.view.pdf.PDFView;

/** The PDF viewer's jobs, through PdfViewerActivity, on a PDF made with PDFBox. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w612dp-h792dp") // the page is shown at zoom 1, at the top
public class PdfViewerActivityTest extends ServerTest { // bookmarks and reading state are sent to the library server
    /**
     * Row id of the library book that storeLibraryBook writes and storedBookmarks reads.
     */
    private static final long BOOK_ID = 7001;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File pdf;
    /**
     * Replaced on every open(), so after a second open these fields point at the new activity and
     * view.
     */
    private ActivityController<PdfViewerActivity> controller;
    private PdfViewerActivity activity;
    private PDFView pdfView;

    @Before
    public void setUp() throws Exception {
        // A fresh PDF for each test; the rule deletes the folder afterwards.
        pdf = makePdf(folder.newFile("book.pdf"));
    }

    @Test
    public void signedInOpensFromViewIntentKeepsNoBookmarkAndLeavesCleanly() {
        signIn("reader1", "pass1234");
        openFromView();
        assertTrue(pdfView.isOpened());
        // Pages are counted from 1, and the viewer starts on the first.
        assertEquals(3, pdfView.getPageCount());
        assertEquals(1, pdfView.getPage());
        activity.findViewById(R.id.toggle_topmenu_bookmark).performClick(); // not a library book: no bookmark
        assertEquals(View.GONE, activity.findViewById(R.id.image_bookmark).getVisibility());
        // The contents dialog's bookmark tab shows its empty text because nothing was stored.
        Dialog contents = showDialog(R.id.toggle_topmenu_sub, PdfSubmenuDialog.TAG);
        contents.findViewById(R.id.radio_submenu_bookmark).performClick();
        assertEquals(View.VISIBLE, contents.findViewById(R.id.text_empty).getVisibility());
        activity.findViewById(R.id.button_topmenu_back).performClick();
        // After back, the rest of the lifecycle runs; by then the view must have released the
        // document.
        controller.pause().stop().destroy();
        assertTrue(activity.isFinishing());
        assertFalse(pdfView.isOpened());
        assertNull(resolve(new Intent(Intent.ACTION_VIEW) // the viewer reads a file path only
                .setDataAndType(Uri.parse("content://files/book.pdf"), "application/pdf")));
    }

    @Test
    public void libraryBookGoesThroughDrmPathWhereRefusedLicenceKeepsCover() throws Exception {
        // A file that starts with XSYNCPKG instead of a PDF header, whose licence the DRM path
        // refuses, so the cover stays up.
        File packaged = folder.newFile("packaged.pdf");
        try (FileOutputStream out = new FileOutputStream(packaged)) {
            out.write("XSYNCPKG and the sealed content".getBytes(StandardCharsets.US_ASCII));
        }
        storeLibraryBook(packaged);
        open(new Intent(Intent.ACTION_MAIN).putExtra("BOOK_ID", BOOK_ID)); // a start with no data takes the DRM path
        assertFalse(pdfView.isOpened());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_cover).getVisibility());
    }

    @Test
    public void outerQuartersTurnPagesAndCentreShowsMenus() throws Exception {
        openFromView();
        // 0.9 of the width falls in the right outer quarter and turns forward; 0.1 falls in the
        // left one and turns back.
        tap(pdfView.getWidth() * 0.9f);
        assertEquals(2, pdfView.getPage());
        tap(pdfView.getWidth() * 0.1f);
        assertEquals(1, pdfView.getPage());
        ExpandLayout topMenu = activity.findViewById(R.id.expand_topmenu);
        tap(pdfView.getWidth() * 0.5f); // the menus shown at the start hide
        assertFalse(topMenu.isExpanded());
        // A second centre tap shows both menus again without changing the page.
        tap(pdfView.getWidth() * 0.5f);
        assertTrue(topMenu.isExpanded());
        assertTrue(((ExpandLayout) activity.findViewById(R.id.expand_bottommenu)).isExpanded());
        assertEquals(1, pdfView.getPage());
    }

    @Test
    public void sliderJumpsAndUndoReturns() {
        openFromView();
        SeekBar seek = activity.findViewById(R.id.seek_page);
        seek.setProgress(seek.getMax()); // dragged to the end
        // setProgress from code does not call onStopTrackingTouch, so it is called here to make
        // the viewer jump as at the end of a drag.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(3, pdfView.getPage());
        View undo = activity.findViewById(R.id.button_undo_page);
        // The jump offers an undo button that returns to the page before it.
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        idle();
        assertEquals(1, pdfView.getPage());
    }

    @Test
    public void tableOfContentsListsOutlineAndJumps() {
        openFromView();
        Dialog dialog = showDialog(R.id.toggle_topmenu_sub, PdfSubmenuDialog.TAG);
        ListView list = dialog.findViewById(R.id.list_submenu);
        // Two sits under One in the outline yet is listed as row 1, so nested items are listed in
        // outline order; row 2 is Three, on page 3.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Two", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.item_text_content)).getText().toString());
        list.performItemClick(null, 2, 0);
        idle();
        assertEquals(3, pdfView.getPage());
    }

    @Test
    public void bookmarkIsAddedListedJumpedToDeletedAndAllDeleted() throws Exception {
        openLibraryBook(pdf);
        ToggleButton bookmark = activity.findViewById(R.id.toggle_topmenu_bookmark);
        // page() moves the view; the toggle then acts on the current page.
        pdfView.page(2);
        idle();
        bookmark.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_bookmark).getVisibility());
        assertEquals(1, storedBookmarks());
        pdfView.page(3);
        idle();
        bookmark.performClick();
        assertEquals(2, storedBookmarks());
        bookmark.performClick(); // page 3 again: its bookmark goes
        assertEquals(1, storedBookmarks());

        Dialog dialog = showDialog(R.id.toggle_topmenu_sub, PdfSubmenuDialog.TAG);
        dialog.findViewById(R.id.radio_submenu_bookmark).performClick();
        ListView list = dialog.findViewById(R.id.list_submenu);
        // Only page 2's bookmark is left, so row 0 jumps there.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(2, pdfView.getPage());

        pdfView.page(3);
        idle();
        // A second bookmark on page 3, so delete-all has more than one to remove.
        bookmark.performClick();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog = showDialog(R.id.toggle_topmenu_sub, PdfSubmenuDialog.TAG); // offline, the store alone
        dialog.findViewById(R.id.radio_submenu_bookmark).performClick();
        dialog.findViewById(R.id.button_delete_all).performClick();
        idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bookmark_delete_all"))
                .getDialog().findViewById(R.id.button_positive).performClick();
        idle();
        assertEquals(0, storedBookmarks());
        // The marker for the current page is hidden once its bookmark is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.image_bookmark).getVisibility());
    }

    @Test
    public void searchFindsPagesAndTooShortQueryGetsMessage() throws Exception {
        openFromView();
        Dialog dialog = showDialog(R.id.button_topmenu_search, PdfSearchDialog.TAG);
        EditText keyword = dialog.findViewById(R.id.edittext_keyword);
        keyword.setText("a");
        // A one-letter keyword is refused with a toast before any search runs.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals("키워드를 길게 입력해 주세요.", ShadowToast.getTextOfLatestToast());

        keyword.setText("needle");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = dialog.findViewById(R.id.listview_search);
        // Results arrive off the main thread, so this polls up to 300 rounds of 100 ms, about 30
        // seconds, idling the looper each round so they can post.
        for (int i = 0; i < 300 && results.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        // "needle" is on page 2 and "Needle" on page 3, so two results mean the match ignores
        // case.
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("본문 검색", ((TextView) dialog.findViewById(R.id.text_search_title)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.text_search_result)).getText().toString().contains("2"));
        // Row 1, the second result, is on page 3.
        results.performItemClick(null, 1, 1);
        idle();
        assertEquals(3, pdfView.getPage());
    }

    @Test
    public void brightnessAndOrientationLockAreKept() {
        openFromView();
        Dialog dialog = showDialog(R.id.toggle_topmenu_style, PdfSettingDialog.TAG);
        SeekBar brightness = dialog.findViewById(R.id.seek_set_brightness);
        assertEquals(150, brightness.getProgress()); // nothing stored yet
        brightness.setProgress(204);
        // The window brightness follows the seek bar out of 255: 204 / 255 = 0.8.
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        // The positive button keeps the value; the lock toggle is switched off on the screen
        // itself.
        dialog.findViewById(R.id.button_positive).performClick();
        ((ToggleButton) activity.findViewById(R.id.toggle_lock_screen)).setChecked(false);
        controller.pause().stop().destroy();

        // A new activity must show the kept brightness and lock state.
        openFromView();
        dialog = showDialog(R.id.toggle_topmenu_style, PdfSettingDialog.TAG);
        assertEquals(204, ((SeekBar) dialog.findViewById(R.id.seek_set_brightness)).getProgress());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggle_lock_screen)).isChecked());
    }

    @Test
    public void uriLinkOpensOutsideOnceAndPageLinkJumps() throws Exception {
        openFromView();
        // With 792 points of height, the link's 700 to 740 up from the bottom is 52 to 92 down
        // from the top, so (150, 72) is its middle.
        tap(150, 72); // the link at the top of page 1
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/book", started.getDataString());
        // The tap started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 620 to 660 up is 132 to 172 down, so y 152 is the middle of the page-3 link.
        tap(150, 152); // the link to page 3 below it
        assertEquals(3, pdfView.getPage());
    }

    @Test
    public void rotationReleasesTheBookAndTheNewScreenOpensIt() {
        openFromView();
        PDFView before = pdfView;
        // recreate destroys the activity, as a rotation does, and builds a new one on the same
        // intent.
        controller.recreate();
        idle();
        assertFalse(before.isOpened());
        assertTrue(((PDFView) controller.get().findViewById(R.id.pdfview)).isOpened());
    }

    @Test
    public void leavingSavesPageAndReopeningReturns() throws Exception {
        openLibraryBook(pdf);
        // Page 3 is the page shown when the activity is destroyed.
        pdfView.page(3);
        idle();
        controller.pause().stop().destroy();
        openLibraryBook(pdf);
        assertEquals(3, pdfView.getPage());
    }

    /** As another app opens a PDF file, through the manifest's filter. */
    private void openFromView() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        // The manifest's filter must route a file URI of type application/pdf to this activity.
        assertEquals(PdfViewerActivity.class.getName(), resolve(view));
        open(view);
    }

    private static String resolve(Intent intent) {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return found == null ? null : found.activityInfo.name;
    }

    private void open(Intent intent) {
        // The class is set directly so the controller builds the viewer with this intent's data
        // and extras.
        intent.setClass(RuntimeEnvironment.getApplication(), PdfViewerActivity.class);
        controller = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
        activity = controller.get();
        // The viewer's opening work is posted to the main looper, so the view is looked up only
        // after idling.
        idle();
        pdfView = activity.findViewById(R.id.pdfview);
    }

    /** A library book opened from its file, so that its reading state is kept in the stored book. */
    private void openLibraryBook(File file) {
        storeLibraryBook(file);
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("BOOK_ID", BOOK_ID));
    }

    private void storeLibraryBook(File file) {
        DbController db = new DbController(RuntimeEnvironment.getApplication());
        db.open();
        // Inserted once; later calls change only the file path, so a reopen keeps the stored
        // reading state and bookmarks.
        if (db.findBookById(BOOK_ID) == null) {
            Book book = new Book();
            book.setBookIdx(BOOK_ID);
            book.setBookCode("E0002");
            book.setComCode("Y2BK");
            book.setBookName("PDF");
            book.setFormat("pdf");
            book.setFilePath(file.getPath());
            db.insertBook(book);
        } else {
            Book book = db.findBookById(BOOK_ID);
            book.setFilePath(file.getPath());
            db.updateBook(book);
        }
        db.closeDatabase();
    }

    private int storedBookmarks() {
        // A fresh connection, so bookmark rows the activity has written are counted.
        DbController db = new DbController(RuntimeEnvironment.getApplication());
        db.open();
        int count = db.getBookmarksByBook(BOOK_ID).size();
        db.closeDatabase();
        return count;
    }

    private Dialog showDialog(int button, String tag) {
        // The click commits a dialog fragment that only appears after idling; a missing fragment
        // fails with the tag as its message.
        activity.findViewById(button).performClick();
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    private void tap(float x) throws InterruptedException {
        tap(x, pdfView.getHeight() / 2f);
    }

    private void tap(float x, float y) throws InterruptedException {
        Thread.sleep(350); // the engine tells a double tap by the wall clock
        long t = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart, make a single tap.
        pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // past the double-tap wait
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Three pages (text, "needle" on 2 and 3), an outline, a URI link at the top of page 1 and a link to page 3 below it. */
    private static File makePdf(File file) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            String[] texts = {"First page", "Second page with a needle", "Third page, the Needle again"};
            for (String text : texts) {
                // US Letter is 612 by 792 points, the same as the w612dp-h792dp screen, so one
                // point is one dp at zoom 1.
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(font, 14);
                    // Text 400 points up from the bottom, below both links near the top.
                    content.newLineAtOffset(50, 400);
                    content.showText(text);
                    content.endText();
                }
            }
            PDAnnotationLink uri = new PDAnnotationLink();
            // x 50 to 250, y 700 to 740, counted up from the page's bottom edge.
            uri.setRectangle(new PDRectangle(50, 700, 200, 40));
            PDActionURI action = new PDActionURI();
            action.setURI("https://example.org/book");
            uri.setAction(action);
            PDAnnotationLink goTo = new PDAnnotationLink();
            goTo.setRectangle(new PDRectangle(50, 620, 200, 40));
            goTo.setAction(new PDActionGoTo());
            ((PDActionGoTo) goTo.getAction()).setDestination(destination(doc.getPage(2)));
            doc.getPage(0).getAnnotations().add(uri);
            doc.getPage(0).getAnnotations().add(goTo);

            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            PDOutlineItem one = item("One & only", doc.getPage(0));
            outline.addLast(one);
            // Two is nested under One, and openNode marks One as open.
            one.addLast(item("Two", doc.getPage(1)));
            one.openNode();
            outline.addLast(item("Three", doc.getPage(2)));
            doc.save(file);
        }
        return file;
    }

    private static PDPageFitDestination destination(PDPage page) {
        PDPageFitDestination dest = new PDPageFitDestination();
        dest.setPage(page);
        return dest;
    }

    private static PDOutlineItem item(String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(destination(page));
        return item;
    }
}
