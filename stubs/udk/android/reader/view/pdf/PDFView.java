// Stand-in for the PDF engine's udk.android.reader.view.pdf.PDFView (proprietary engine, not served): the view that
// shows a PDF one page at a time. PDF (on Apache PDFBox) does the page work; the engine's own InteractionService
// and TextSelectionService are created here, and every touch passes through InteractionService as in the engine.
package udk.android.reader.view.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.Link;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationListener;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.LinkAnnotation;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.view.pdf.pagecurl.PageCurlingService;
import udk.android.reader.view.pdf.scrap.ScrapService;
import udk.android.util.LogUtil;

public class PDFView extends View implements PDFListener, ZoomListener, TextSelectionListener, AnnotationListener {
    public enum SmartNavDirection {TOP, BOTTOM, LEFT, RIGHT}

    public interface OnPreLinkTappedListener {
        /** True when the viewer has handled the link itself. */
        boolean onPreLinkTapped(Link link);
    }

    private final PDF pdf = new PDF();
    private final GlobalConfigurationService config = GlobalConfigurationService.getInstance();
    private final RenderedSurface renderedSurface = new RenderedSurface();
    private final InteractionState interactionState = new InteractionState();
    private final ImageSelectionService imageSelectionService = new ImageSelectionService();
    private final ScrapService scrapService = new ScrapService();
    private final RenderedPDF renderedPdf;
    private final ZoomService zoomService;
    private final AnimationService animationService;
    private final PageCurlingService pageCurlingService;
    private final TextSelectionService textSelectionService;
    private final InteractionService interactionService;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private PDFViewListener listener;
    private OnPreLinkTappedListener preLinkTappedListener;
    private boolean contextMenuActivated;
    private int foldingPage;
    private Bitmap pageBitmap;
    private int bitmapPage;
    private float bitmapZoom;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderedPdf = new RenderedPDF(this, pdf, renderedSurface);
        zoomService = new ZoomService(this);
        animationService = new AnimationService(this);
        pageCurlingService = new PageCurlingService(this);
        textSelectionService = new TextSelectionService(this);
        interactionService = new InteractionService(this);
        pdf.addListener(this);
        zoomService.addListener(this);
        textSelectionService.addListener(this);
        pdf.getAnnotationService().addListener(this);
    }

    // ---- what the viewer calls

    public void setPDFViewListener(PDFViewListener listener) {
        this.listener = listener;
    }

    public void setOnPreLinkTappedListener(OnPreLinkTappedListener listener) {
        this.preLinkTappedListener = listener;
    }

    /** Opens the file at the page (1 when the page is not in it). */
    public void openPDF(String path, int page) {
        try {
            pdf.open(path);
            opened(page);
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    /** Opens the PDF the stream reads; the length is a hint PDFBox does not need. */
    public void openPDF(InputStream in, int length) {
        try {
            pdf.open(in);
            opened(1);
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    private void opened(int page) {
        if (page > 1 && pdf.isValidPage(page)) pdf.setPage(page);
        fitPage();
        if (listener != null) listener.onOpenCompleted(newEvent());
    }

    public boolean isOpened() {
        return pdf.isOpened();
    }

    public void closePDF() {
        pdf.close();
        pageBitmap = null;
        postInvalidate();
    }

    /** The stand-in plays no media. */
    public void mediaStop() {
    }

    public void page(int page) {
        if (pdf.isValidPage(page) && page != pdf.getPage()) pdf.setPage(page);
    }

    public int getPage() {
        return pdf.getPage();
    }

    public int getPageCount() {
        return pdf.getPageCount();
    }

    public void nextPage() {
        int page = pdf.getPage();
        page(renderedPdf.adjustTargetPage(page, page + (config.get_DOUBLE_PAGE_VIEWING() ? 2 : 1)));
    }

    public void prevPage() {
        int page = pdf.getPage();
        page(renderedPdf.adjustTargetPage(page, page - (config.get_DOUBLE_PAGE_VIEWING() ? 2 : 1)));
    }

    /** Direction 2 reads right to left, any other left to right. */
    public void setBookDirection(int direction, boolean refresh) {
        pdf.setBookReadDirectionR2L(direction == 2);
        if (refresh) postInvalidate();
    }

    public String getOutline() {
        return pdf.getOutline();
    }

    public TextSearchService getTextSearchService() {
        return pdf.getTextSearchService();
    }

    public boolean isDoublePageViewing() {
        return config.get_DOUBLE_PAGE_VIEWING();
    }

    public void setDoublePageViewing(boolean doublePageViewing) {
        config.setDoublePageViewing(doublePageViewing);
        postInvalidate();
    }

    public boolean isDoublePageCoverExists() {
        return config.get_DOUBLE_PAGE_COVER_EXISTS();
    }

    public void setDoublePageCoverExists(boolean coverExists) {
        config.setDoublePageCoverExists(coverExists);
    }

    // ---- what the engine files call

    PDF getPDF() {
        return pdf;
    }

    ZoomService getZoomService() {
        return zoomService;
    }

    RenderedSurface getRenderedSurface() {
        return renderedSurface;
    }

    RenderedPDF getRenderedPDF() {
        return renderedPdf;
    }

    InteractionState getInteractionState() {
        return interactionState;
    }

    InteractionService getInteractionService() {
        return interactionService;
    }

    TextSelectionService getTextSelectionService() {
        return textSelectionService;
    }

    ImageSelectionService getImageSelectionService() {
        return imageSelectionService;
    }

    AnimationService getAnimationService() {
        return animationService;
    }

    public PageCurlingService getPageFoldingService() {
        return pageCurlingService;
    }

    ScrapService getScrapService() {
        return scrapService;
    }

    /** The zoom at which the page fits the view as the fitting mode says. */
    float basicZoom(int page) {
        if (!pdf.isOpened() || renderedSurface.width == 0 || renderedSurface.height == 0) return 1f;
        float byWidth = renderedSurface.width / (float) pdf.getPageWidth(page, 1f);
        float byHeight = renderedSurface.height / (float) pdf.getPageHeight(page, 1f);
        int mode = config.getFittingMode();
        return mode == 1 ? byWidth : mode == 2 ? byHeight : Math.min(byWidth, byHeight);
    }

    /** Shows the current page fitted, at its top and centred where it is smaller than the view. */
    private void fitPage() {
        pdf.setZoom(basicZoom(pdf.getPage()));
        renderedPdf.setY(0);
        renderedPdf.adjustMoveForBounds(true, true);
        postInvalidate();
    }

    /** Shows the page at the zoom with its top left at the rectangle's. */
    void updateDirectly(int page, float zoom, RectF rect) {
        if (page != pdf.getPage()) pdf.setPage(page);
        pdf.setZoom(zoom);
        renderedPdf.setX(rect.left);
        renderedPdf.setY(rect.top);
        postInvalidate();
    }

    /** A tap near an edge: the side ones turn the page, the top and bottom ones scroll a page taller than the view. */
    boolean smartNav(SmartNavDirection direction) {
        int page = pdf.getPage();
        float y = renderedPdf.getY();
        if (direction == SmartNavDirection.LEFT || direction == SmartNavDirection.RIGHT) {
            if ((direction == SmartNavDirection.RIGHT) != pdf.isBookReadDirectionR2L()) nextPage();
            else prevPage();
            return page != pdf.getPage();
        }
        renderedPdf.setY(y + renderedSurface.height * 0.9f * (direction == SmartNavDirection.TOP ? 1 : -1));
        renderedPdf.adjustMoveForBounds(true, true);
        postInvalidate();
        return y != renderedPdf.getY();
    }

    boolean consumeSingleTap(MotionEvent e) {
        if (!contextMenuActivated) return false;
        deactivateContextMenu();
        return true;
    }

    boolean isContextMenuActivated() {
        return contextMenuActivated;
    }

    /** The stand-in's context menu has no items; it only takes the next tap. */
    void activateContextMenu(float x, float y) {
        contextMenuActivated = true;
    }

    void deactivateContextMenu() {
        contextMenuActivated = false;
    }

    boolean isTextSelected() {
        return textSelectionService.hasSelection();
    }

    boolean isAreaSelectionExists() {
        return false;
    }

    void onDownInFreeTextAnnotation(MotionEvent e, FreeTextAnnotation annotation) {
    }

    void onScrollLockChanged() {
        postInvalidate();
    }

    void onInteractionFinished(boolean byAnimation) {
        post(new Runnable() {
            public void run() {
                if (listener != null) listener.onViewUpdated(newEvent());
            }
        });
    }

    /** Continuous (seamless) view is not drawn by the stand-in: one page is shown. */
    void activatePageAt(MotionEvent e, Runnable after, boolean notify) {
    }

    /** Two-page view is not drawn by the stand-in: the current page is shown. */
    void checkAndActivateCurrentPageInDoublePageView(float x) {
    }

    void prepareFoldingPage(int page) {
        foldingPage = page;
    }

    public int getFoldingPage() {
        return foldingPage;
    }

    void fireSingleTapped(PDFViewEvent event) {
        if (listener != null) listener.onSingleTapUp(event);
    }

    void fireDoubleTapped(PDFViewEvent event) {
        if (listener != null) listener.onDoubleTapUp(event);
    }

    void fireLongPressed(PDFViewEvent event) {
        if (listener != null) listener.onLongPress(event);
    }

    private PDFViewEvent newEvent() {
        PDFViewEvent event = new PDFViewEvent();
        event.page = pdf.getPage();
        event.zoom = pdf.getZoom();
        return event;
    }

    // ---- the view

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return interactionService.handleTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        renderedSurface.width = w;
        renderedSurface.height = h;
        if (pdf.isOpened()) fitPage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF000000 | config.getDefaultBackgroundColor24());
        if (!pdf.isOpened()) return;
        int page = pdf.getPage();
        float zoom = pdf.getZoom();
        if (pageBitmap == null || bitmapPage != page || bitmapZoom != zoom) {
            try {
                pageBitmap = pdf.render(page, zoom);
                bitmapPage = page;
                bitmapZoom = zoom;
            } catch (IOException e) {
                LogUtil.e(e);
                return;
            }
        }
        float x = renderedPdf.getX(), y = renderedPdf.getY();
        canvas.drawBitmap(pageBitmap, x, y, paint);
        List<QuadrangleSelection> selections = textSelectionService.getSelections();
        paint.setColor(0x553399FF);
        if (selections != null) {
            for (QuadrangleSelection selection : selections) {
                RectF area = selection.area(zoom);
                area.offset(x, y);
                canvas.drawRect(area, paint);
            }
        }
        if (config.isLinkHighlight()) {
            paint.setColor(0x330000FF);
            for (Annotation annotation : pdf.getAnnotationService().getAnnotationsFromCached(page)) {
                RectF area = annotation.area(zoom);
                area.offset(x, y);
                canvas.drawRect(area, paint);
            }
        }
        paint.setColor(Color.BLACK);
    }

    // ---- the engine's events

    @Override
    public void onStatusChanged(PDFEvent event) {
        if (!event.pageEvented) return;
        fitPage();
        if (listener != null) listener.onPageChanged(newEvent());
    }

    @Override
    public void onAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent) {
        if (!(event.current instanceof LinkAnnotation)) return;
        Link link = ((LinkAnnotation) event.current).getLink();
        if (preLinkTappedListener != null && preLinkTappedListener.onPreLinkTapped(link)) return;
        PDFViewEvent viewEvent = newEvent();
        viewEvent.link = link;
        viewEvent.motionEvent = motionEvent;
        if (listener != null) listener.onLinkTapped(viewEvent);
        if (!LibConfiguration.USE_DEFAULT_LINK_ACTION) return;
        if (link.isForPage()) page(link.getDestPage());
        else getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getDestURI())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onAnnotationAppearenceChanged(AnnotationEvent event) {
        postInvalidate();
    }

    @Override
    public void onZoomEnd(ZoomEvent event) {
        if (listener != null) listener.onZoomChanged(newEvent());
    }

    @Override
    public void onColumnFitActivated(Object event) {
        if (listener != null) listener.onColumnFitActivated(newEvent());
    }

    @Override
    public void onColumnFitDeactivated(Object event) {
        if (listener != null) listener.onColumnFitDeactivated(newEvent());
    }

    @Override
    public void onTextSelectionActivated(Object event) {
        postInvalidate();
    }

    @Override
    public void onTextSelectionDeactivated(Object event) {
        postInvalidate();
    }

    @Override
    public void onColumnFitTargetChanged(Object event) {
        postInvalidate();
    }

    @Override
    public void onNoSelectableTextInPage(Object event) {
    }

    @Override
    public void onNeedLoadingStart() {
    }

    @Override
    public void onNeedLoadingEnd() {
    }

    @Override
    public void onOpen(PDFEvent event) {
    }

    @Override
    public void onStatusChanging(PDFEvent event) {
    }

    @Override
    public void onPDFReady(PDFEvent event) {
    }

    @Override
    public void onMemoryLack(PDFEvent event) {
    }

    @Override
    public void onClose(PDFEvent event) {
    }

    @Override
    public void onZoomActivated(ZoomEvent event) {
    }

    @Override
    public void onBeforeZoomEnd(ZoomEvent event) {
    }
}
