package udk.android.reader.view.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import udk.android.reader.pdf.Link;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;

/** The PDF viewer's engine jobs, called as PdfViewerActivity calls them, on a PDF made with PDFBox. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class) // the engine needs none of the app
public class PdfEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pdfViewOpensTurnsPagesAndGivesOutlineSearchAndLinks() throws Exception {
        PDFView view = new PDFView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 612, 792); // the page's size: drawn at zoom 1
        final List<Link> links = new ArrayList<Link>();
        view.setOnPreLinkTappedListener(new PDFView.OnPreLinkTappedListener() {
            public boolean onPreLinkTapped(Link link) {
                links.add(link);
                return true;
            }
        });
        view.openPDF(makePdf(folder.newFile("book.pdf")).getPath(), 1);

        assertEquals(3, view.getPageCount());
        view.nextPage();
        view.nextPage();
        view.nextPage();
        assertEquals(3, view.getPage());
        view.prevPage();
        assertEquals(2, view.getPage());
        view.page(1);

        assertEquals("<outlines><outline page=\"1\" title=\"One &amp; only\" open=\"1\">"
                + "<outline page=\"2\" title=\"Two\" open=\"0\"></outline></outline>"
                + "<outline page=\"3\" title=\"Three\" open=\"0\"></outline></outlines>", view.getOutline());

        final List<Integer> found = new ArrayList<Integer>();
        final CountDownLatch finished = new CountDownLatch(1);
        view.getTextSearchService().addListener(new TextSearchListener() {
            public void onTextSearchStarted(TextSearchEvent e) {
            }

            public void onTextSearchedInPage(TextSearchEvent e) {
                found.add(e.page);
            }

            public void onTextSearchFinished(TextSearchEvent e) {
                finished.countDown();
            }

            public void onTextSearchDisposed(TextSearchEvent e) {
            }
        });
        view.getTextSearchService().startSearch("NEEDLE", false, false, 0);
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        assertEquals("[2, 3]", found.toString());

        tap(view, 150, 72); // the URI link (top of page 1)
        tap(view, 150, 152); // the link to page 3
        assertEquals("https://example.org/book", links.get(0).getDestURI());
        assertTrue(links.get(1).isForPage());
        assertEquals(3, links.get(1).getDestPage());

        Bitmap screen = Bitmap.createBitmap(612, 792, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        assertEquals(0xFFFF0000, screen.getPixel(50, 742)); // the red square PDFBox drew at the page's bottom left
    }

    private static void tap(PDFView view, float x, float y) throws InterruptedException {
        Thread.sleep(350); // the engine tells a double tap by the wall clock
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // past the double-tap wait
    }

    /** Three pages (text, "needle" on 2 and 3), an outline, a URI link at the top of page 1 and a link to page 3 below it. */
    public static File makePdf(File file) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            String[] texts = {"First page", "Second page with a needle", "Third page, the Needle again"};
            for (String text : texts) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(font, 14);
                    content.newLineAtOffset(50, 400);
                    content.showText(text);
                    content.endText();
                    content.setNonStrokingColor(1f, 0f, 0f);
                    content.addRect(0, 0, 100, 100);
                    content.fill();
                }
            }
            PDAnnotationLink uri = new PDAnnotationLink();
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
