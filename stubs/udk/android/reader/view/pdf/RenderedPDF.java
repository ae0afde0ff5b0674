// Stand-in for the PDF engine's udk.android.reader.view.pdf.RenderedPDF (proprietary engine, not served):
// where the current page stands on the view (its top left) and how big it is drawn at the current zoom.
package udk.android.reader.view.pdf;

import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

public class RenderedPDF {
    private final PDFView pdfView;
    private final PDF pdf;
    private final RenderedSurface surface;
    private float x, y;
    private boolean prohibitPreRendering;

    RenderedPDF(PDFView pdfView, PDF pdf, RenderedSurface surface) {
        this.pdfView = pdfView;
        this.pdf = pdf;
        this.surface = surface;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZoom() {
        return pdf.getZoom();
    }

    public float width() {
        return pdf.isOpened() ? pdf.getPageWidth(pdf.getPage(), pdf.getZoom()) : 0;
    }

    public float height() {
        return pdf.isOpened() ? pdf.getPageHeight(pdf.getPage(), pdf.getZoom()) : 0;
    }

    public float bottom() {
        return y + height();
    }

    public RectF getBounds() {
        return new RectF(x, y, x + width(), y + height());
    }

    public int getCurrentPage() {
        return pdf.getPage();
    }

    public GlobalConfigurationService getMultiplConfigurationService() {
        return pdf.getMultiplConfigurationService();
    }

    public boolean innerWidthForSurface() {
        return width() <= surface.width;
    }

    public boolean innerHeightForSurface() {
        return height() <= surface.height;
    }

    public boolean isEbookMode() {
        return GlobalConfigurationService.getInstance().isEbookMode();
    }

    public boolean isFirstPage() {
        return pdf.getPage() == 1;
    }

    public boolean isLastPage() {
        return pdf.getPage() == pdf.getPageCount();
    }

    /** The page is drawn no bigger than its fitted size. */
    public boolean isInnerOfBasicZoom() {
        return pdf.getZoom() <= pdfView.basicZoom(pdf.getPage()) * 1.001f;
    }

    public boolean nowSwapRenderPage() {
        return false;
    }

    public void requestRendering() {
        pdfView.postInvalidate();
    }

    public void swapRenderPage(int page, float zoom, boolean preRender) {
        requestRendering();
    }

    public void setProhibitPreRendering(boolean prohibit) {
        prohibitPreRendering = prohibit;
    }

    /** A view x to an x on the page drawn at the current zoom. */
    public float rsX2pdfX(float x) {
        return x - this.x;
    }

    public float rsY2pdfY(float y) {
        return y - this.y;
    }

    /** A page smaller than the view on an axis is centred on it (when asked); else it is kept covering the view. */
    public void adjustMoveForBounds(boolean centreX, boolean centreY) {
        x = place(x, width(), surface.width, centreX);
        y = place(y, height(), surface.height, centreY);
    }

    private static float place(float position, float size, float room, boolean centre) {
        if (size <= room) return centre ? (room - size) / 2 : Math.max(0, Math.min(position, room - size));
        return Math.max(room - size, Math.min(position, 0));
    }

    public int adjustTargetPage(int page, int target) {
        return Math.max(1, Math.min(target, pdf.getPageCount()));
    }
}
