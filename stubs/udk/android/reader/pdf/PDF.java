// Stand-in for the PDF engine's udk.android.reader.pdf.PDF (proprietary engine, not served): an open document
// and its current page and zoom. The page work hands on to Apache PDFBox: loading, page sizes, rendering into an
// android Bitmap, the outline, the text and its word boxes (PDFTextStripper) and the links (PDAnnotationLink).
// Points: "pg" points are PDF user space (y up); "dev" points are pixels from the page's top left at a zoom.
package udk.android.reader.pdf;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.LinkAnnotation;
import udk.android.reader.pdf.quiz.QuizService;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.reader.view.pdf.GlobalConfigurationService;
import udk.android.util.LogUtil;

public class PDF {
    /** A word of a page: its text and each character's box (page units from the top left). */
    private static class Word {
        final StringBuilder text = new StringBuilder();
        final List<RectF> boxes = new ArrayList<RectF>();
    }

    private PDDocument document;
    private PDFRenderer renderer;
    private int page = 1;
    private float zoom = 1f;
    private boolean readDirectionR2L;
    private final List<PDFListener> listeners = new CopyOnWriteArrayList<PDFListener>();
    private final Map<Integer, List<Word>> words = new HashMap<Integer, List<Word>>();
    private final Map<Integer, String> texts = new HashMap<Integer, String>();
    private final AnnotationService annotationService = new AnnotationService(this);
    private final QuizService quizService = new QuizService();
    private final TextSearchService textSearchService = new TextSearchService(this);

    public void addListener(PDFListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PDFListener listener) {
        listeners.remove(listener);
    }

    public void open(String path) throws IOException {
        open(Loader.loadPDF(new File(path)));
    }

    public void open(InputStream in) throws IOException {
        open(Loader.loadPDF(new RandomAccessReadBuffer(in)));
    }

    private void open(PDDocument loaded) {
        synchronized (this) {
            close();
            document = loaded;
            renderer = new PDFRenderer(loaded);
            page = 1;
        }
        PDFEvent event = new PDFEvent();
        event.page = page;
        for (PDFListener listener : listeners) listener.onOpen(event);
    }

    public void close() {
        synchronized (this) {
            if (document == null) return;
            textSearchService.dispose();
            try {
                document.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
            document = null;
            renderer = null;
            words.clear();
            texts.clear();
            annotationService.clear();
        }
        for (PDFListener listener : listeners) listener.onClose(new PDFEvent());
    }

    public boolean isOpened() {
        return document != null;
    }

    public boolean isClosedOrReadyForClose() {
        return document == null;
    }

    public synchronized int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public boolean isValidPage(int page) {
        return page >= 1 && page <= getPageCount();
    }

    public int getPage() {
        return page;
    }

    /** Makes the page current and tells the listeners of the change. */
    public void setPage(int page) {
        PDFEvent event = new PDFEvent();
        event.page = page;
        event.pageEvented = true;
        for (PDFListener listener : listeners) listener.onStatusChanging(event);
        this.page = page;
        for (PDFListener listener : listeners) listener.onStatusChanged(event);
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public boolean isBookReadDirectionR2L() {
        return readDirectionR2L;
    }

    public void setBookReadDirectionR2L(boolean readDirectionR2L) {
        this.readDirectionR2L = readDirectionR2L;
    }

    /** Education PDFs (quizzes) are the engine's own format; PDFBox documents are plain. */
    public boolean isEdupdf() {
        return false;
    }

    public GlobalConfigurationService getMultiplConfigurationService() {
        return GlobalConfigurationService.getInstance();
    }

    /** In two-page view the left page is the even one when a cover page stands alone, else the odd one. */
    public boolean isLeftInDoublePageView(int page) {
        boolean left = (page % 2 == 0) == getMultiplConfigurationService().get_DOUBLE_PAGE_COVER_EXISTS();
        return left != readDirectionR2L;
    }

    public boolean isLeftInDoublePageView() {
        return isLeftInDoublePageView(page);
    }

    public AnnotationService getAnnotationService() {
        return annotationService;
    }

    public QuizService getQuizService() {
        return quizService;
    }

    public TextSearchService getTextSearchService() {
        return textSearchService;
    }

    private synchronized PDRectangle box(int page) {
        return document.getPage(page - 1).getCropBox();
    }

    public int getPageWidth(int page, float zoom) {
        return Math.round(box(page).getWidth() * zoom);
    }

    public int getPageHeight(int page, float zoom) {
        return Math.round(box(page).getHeight() * zoom);
    }

    public int[] devPts(int page, float zoom, double[] pgPts) {
        PDRectangle box = box(page);
        int[] dev = new int[pgPts.length];
        for (int i = 0; i + 1 < pgPts.length; i += 2) {
            dev[i] = (int) Math.round((pgPts[i] - box.getLowerLeftX()) * zoom);
            dev[i + 1] = (int) Math.round((box.getUpperRightY() - pgPts[i + 1]) * zoom);
        }
        return dev;
    }

    public double[] pgPts(int page, float zoom, int[] devPts) {
        PDRectangle box = box(page);
        double[] pg = new double[devPts.length];
        for (int i = 0; i + 1 < devPts.length; i += 2) {
            pg[i] = devPts[i] / zoom + box.getLowerLeftX();
            pg[i + 1] = box.getUpperRightY() - devPts[i + 1] / zoom;
        }
        return pg;
    }

    /** The page drawn by PDFBox at the zoom (1 = 72 dpi), its pixels copied into an android Bitmap. */
    public synchronized Bitmap render(int page, float zoom) throws IOException {
        BufferedImage image = renderer.renderImage(page - 1, zoom, ImageType.RGB);
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The outline as XML: a root element holding <outline page="" title="" open=""> elements, nested. */
    public synchronized String getOutline() {
        if (document == null || document.getDocumentCatalog().getDocumentOutline() == null) return null;
        StringBuilder xml = new StringBuilder("<outlines>");
        appendOutline(xml, document.getDocumentCatalog().getDocumentOutline());
        return xml.append("</outlines>").toString();
    }

    private void appendOutline(StringBuilder xml, PDOutlineNode node) {
        for (PDOutlineItem item : node.children()) {
            int target = 0;
            try {
                PDPage dest = item.findDestinationPage(document);
                target = dest == null ? 0 : document.getPages().indexOf(dest) + 1;
            } catch (IOException e) {
                LogUtil.e(e);
            }
            xml.append("<outline page=\"").append(target).append("\" title=\"").append(escape(item.getTitle()))
                    .append("\" open=\"").append(item.isNodeOpen() ? 1 : 0).append("\">");
            appendOutline(xml, item);
            xml.append("</outline>");
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The links of a page, for AnnotationService. */
    public synchronized List<Annotation> loadAnnotations(int page) {
        List<Annotation> list = new ArrayList<Annotation>();
        try {
            for (PDAnnotation annotation : document.getPage(page - 1).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) continue;
                Link link = toLink((PDAnnotationLink) annotation);
                PDRectangle r = annotation.getRectangle();
                if (link == null || r == null) continue;
                double[] pts = {r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()};
                list.add(new LinkAnnotation(this, page, pts, list.size() + 1, link));
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        return list;
    }

    private Link toLink(PDAnnotationLink annotation) throws IOException {
        PDAction action = annotation.getAction();
        if (action instanceof PDActionURI) return new Link(((PDActionURI) action).getURI(), 0);
        PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : annotation.getDestination();
        if (dest instanceof PDNamedDestination) {
            dest = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        }
        if (!(dest instanceof PDPageDestination)) return null;
        PDPageDestination pageDest = (PDPageDestination) dest;
        int index = pageDest.getPage() != null ? document.getPages().indexOf(pageDest.getPage()) : pageDest.getPageNumber();
        return index < 0 ? null : new Link(null, index + 1);
    }

    /** The page's text as PDFTextStripper gives it. */
    public String getText(int page) {
        loadText(page);
        return texts.get(page);
    }

    private synchronized List<Word> loadText(final int page) {
        List<Word> list = words.get(page);
        if (list != null || document == null) return list;
        final List<Word> found = new ArrayList<Word>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) throws IOException {
                    Word word = null;
                    for (TextPosition tp : positions) {
                        if (tp.getUnicode().trim().isEmpty()) {
                            word = null;
                            continue;
                        }
                        if (word == null) found.add(word = new Word());
                        word.text.append(tp.getUnicode());
                        float top = tp.getYDirAdj() - tp.getHeightDir();
                        for (int i = 0; i < tp.getUnicode().length(); i++) {
                            word.boxes.add(new RectF(tp.getXDirAdj(), top, tp.getXDirAdj() + tp.getWidthDirAdj(), tp.getYDirAdj()));
                        }
                    }
                    super.writeString(text, positions);
                }
            };
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            texts.put(page, stripper.getText(document));
        } catch (IOException e) {
            LogUtil.e(e);
            texts.put(page, "");
        }
        words.put(page, found);
        return found;
    }

    public int getWordCount(int page) {
        List<Word> list = loadText(page);
        return list == null ? 0 : list.size();
    }

    /** The place in the text nearest to a point given in pixels at the zoom; null on a page with no text. */
    public CaretPosition findCaretPos(int page, float zoom, float x, float y) {
        List<Word> list = loadText(page);
        if (list == null || list.isEmpty()) return null;
        float px = x / zoom, py = y / zoom;
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            RectF bounds = bounds(list.get(i), 0, list.get(i).boxes.size());
            float dx = Math.max(Math.max(bounds.left - px, 0), px - bounds.right);
            float dy = Math.max(Math.max(bounds.top - py, 0), py - bounds.bottom);
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        List<RectF> boxes = list.get(best).boxes;
        int charIndex = 0;
        while (charIndex < boxes.size() && boxes.get(charIndex).centerX() < px) charIndex++;
        return new CaretPosition(best, charIndex);
    }

    private static RectF bounds(Word word, int from, int to) {
        RectF area = new RectF(word.boxes.get(from));
        for (int i = from + 1; i < to; i++) area.union(word.boxes.get(i));
        return area;
    }

    /** One quadrangle for each word (or part of one) from p1 to p2, in either order. */
    public List<QuadrangleSelection> getHighlightInRange(int page, CaretPosition p1, CaretPosition p2) {
        List<QuadrangleSelection> result = new ArrayList<QuadrangleSelection>();
        List<Word> list = loadText(page);
        if (list == null || p1 == null || p2 == null) return result;
        if (p1.wordIndex > p2.wordIndex || (p1.wordIndex == p2.wordIndex && p1.charIndex > p2.charIndex)) {
            CaretPosition p = p1;
            p1 = p2;
            p2 = p;
        }
        PDRectangle box = box(page);
        for (int w = p1.wordIndex; w <= Math.min(p2.wordIndex, list.size() - 1); w++) {
            Word word = list.get(w);
            int from = w == p1.wordIndex ? Math.min(p1.charIndex, word.boxes.size()) : 0;
            int to = w == p2.wordIndex ? Math.min(p2.charIndex, word.boxes.size()) : word.boxes.size();
            if (to <= from) continue;
            RectF a = bounds(word, from, to);
            float left = box.getLowerLeftX() + a.left, right = box.getLowerLeftX() + a.right;
            float top = box.getUpperRightY() - a.top, bottom = box.getUpperRightY() - a.bottom;
            result.add(new QuadrangleSelection(this, page, new double[]{left, top, right, top, right, bottom, left, bottom}));
        }
        return result;
    }

    public List<QuadrangleSelection> getHighlightInRange(CaretPosition p1, CaretPosition p2) {
        return getHighlightInRange(page, p1, p2);
    }

    public String getTextInRange(int page, CaretPosition p1, CaretPosition p2) {
        List<Word> list = loadText(page);
        StringBuilder text = new StringBuilder();
        if (list == null) return "";
        if (p1.wordIndex > p2.wordIndex || (p1.wordIndex == p2.wordIndex && p1.charIndex > p2.charIndex)) {
            CaretPosition p = p1;
            p1 = p2;
            p2 = p;
        }
        for (int w = p1.wordIndex; w <= Math.min(p2.wordIndex, list.size() - 1); w++) {
            String word = list.get(w).text.toString();
            int from = w == p1.wordIndex ? Math.min(p1.charIndex, word.length()) : 0;
            int to = w == p2.wordIndex ? Math.min(p2.charIndex, word.length()) : word.length();
            if (to <= from) continue;
            if (text.length() > 0) text.append(' ');
            text.append(word, from, to);
        }
        return text.toString();
    }

    /** The stand-in finds one column on a page: the bounds of all its words. */
    public List<TextColumn> getTextColumnListSL(int page) {
        List<TextColumn> columns = new ArrayList<TextColumn>();
        List<Word> list = loadText(page);
        if (list == null || list.isEmpty()) return columns;
        RectF area = bounds(list.get(0), 0, list.get(0).boxes.size());
        for (Word word : list) area.union(bounds(word, 0, word.boxes.size()));
        double[] pts = pgPts(page, 1f, new int[]{(int) area.left, (int) area.top, (int) Math.ceil(area.right), (int) Math.ceil(area.bottom)});
        columns.add(new TextColumn(page, 0, 0, new RectangleSelection(this, page, pts)));
        return columns;
    }

    public synchronized int getTextColumnRotationSL(int page, int flowIndex, int columnIndex) {
        return document.getPage(page - 1).getRotation();
    }

    public List<TextParagraph> getTextParagraphList(TextColumn column) {
        return new ArrayList<TextParagraph>();
    }

    /** The stand-in finds no image blocks. */
    public List<RectangleSelection> getImageBlockList(int page) {
        return new ArrayList<RectangleSelection>();
    }
}
