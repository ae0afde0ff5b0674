// Stand-in for the PDF engine's udk.android.reader.view.pdf.ZoomService (proprietary engine, not served):
// pinch and double-tap zoom of the current page, and zoom to a given place.
package udk.android.reader.view.pdf;

import android.graphics.RectF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.pdf.PDF;
import udk.android.util.DrawUtil;

public class ZoomService {
    /** The surface the page is drawn on. */
    public final RenderedSurface surface;
    private final PDFView pdfView;
    private final List<ZoomListener> listeners = new CopyOnWriteArrayList<ZoomListener>();
    private volatile boolean activated;

    ZoomService(PDFView pdfView) {
        this.pdfView = pdfView;
        this.surface = pdfView.getRenderedSurface();
    }

    public void addListener(ZoomListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ZoomListener listener) {
        listeners.remove(listener);
    }

    public boolean isActivated() {
        return activated;
    }

    /** A pinch starts. */
    public void activate(int pointers) {
        activated = true;
        for (ZoomListener listener : listeners) listener.onZoomActivated(new ZoomEvent());
    }

    /** A pinch ends: the zoom changes by the ratio of the two fingers' distances, around their middle. */
    public void finishZoom() {
        InteractionState s = pdfView.getInteractionState();
        float ratio = DrawUtil.distance(s.px1, s.py1, s.px2, s.py2) / DrawUtil.distance(s.fx1, s.fy1, s.fx2, s.fy2);
        activated = false;
        if (ratio > 0 && !Float.isInfinite(ratio)) zoomAround(pdfView.getPDF().getZoom() * ratio, (s.fx1 + s.fx2) / 2, (s.fy1 + s.fy2) / 2);
    }

    /** A double tap: between the fitted zoom and twice that, the tapped point staying in place. */
    public void zoomAt(float x, float y) {
        PDF pdf = pdfView.getPDF();
        float basic = pdfView.basicZoom(pdf.getPage());
        zoomAround(pdf.getZoom() > basic * 1.01f ? basic : basic * 2, x, y);
    }

    private void zoomAround(float zoom, float x, float y) {
        PDF pdf = pdfView.getPDF();
        RenderedPDF rendered = pdfView.getRenderedPDF();
        float ratio = zoom / pdf.getZoom();
        float left = x - (x - rendered.getX()) * ratio, top = y - (y - rendered.getY()) * ratio;
        apply(zoom, new RectF(left, top, left + pdf.getPageWidth(pdf.getPage(), zoom), top + pdf.getPageHeight(pdf.getPage(), zoom)), false);
    }

    /** Draws the current page at the zoom, its top left at the rectangle's; the scroll locks stay. */
    public void zoomTo(float zoom, RectF startRect) {
        apply(zoom, startRect, true);
    }

    private void apply(float zoom, RectF startRect, boolean keepScrollLocks) {
        ZoomEvent event = new ZoomEvent();
        event.zoom = zoom;
        event.dontChangeScrollLockState = keepScrollLocks;
        for (ZoomListener listener : listeners) listener.onBeforeZoomEnd(event);
        pdfView.updateDirectly(pdfView.getPDF().getPage(), zoom, startRect);
        for (ZoomListener listener : listeners) listener.onZoomEnd(event);
    }

    /** The zoom a page is drawn at. */
    public float getPageZoom(int page) {
        PDF pdf = pdfView.getPDF();
        return page == pdf.getPage() ? pdf.getZoom() : pdfView.basicZoom(page);
    }
}
