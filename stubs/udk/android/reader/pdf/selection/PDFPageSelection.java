// Stand-in for the PDF engine's udk.android.reader.pdf.selection.PDFPageSelection (proprietary engine, not served):
// an area of a page, kept as points in PDF user space (x, y pairs).
package udk.android.reader.pdf.selection;

import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

public class PDFPageSelection {
    protected final PDF pdf;
    private final int page;
    private final double[] pgPts;

    public PDFPageSelection(PDF pdf, int page, double[] pgPts) {
        this.pdf = pdf;
        this.page = page;
        this.pgPts = pgPts;
    }

    public int getPage() {
        return page;
    }

    public double[] getPgPts() {
        return pgPts;
    }

    /** The bounds of the points on the page drawn at the zoom, in pixels from the page's top left. */
    public RectF area(float zoom) {
        int[] pts = pdf.devPts(page, zoom, pgPts);
        RectF area = new RectF(pts[0], pts[1], pts[0], pts[1]);
        for (int i = 2; i + 1 < pts.length; i += 2) area.union(pts[i], pts[i + 1]);
        return area;
    }

    public boolean hitTest(float zoom, float x, float y) {
        return area(zoom).contains(x, y);
    }

    /** Distance from the point to the area; 0 inside it. */
    public float distance(float zoom, float x, float y) {
        RectF a = area(zoom);
        float dx = Math.max(Math.max(a.left - x, 0), x - a.right);
        float dy = Math.max(Math.max(a.top - y, 0), y - a.bottom);
        return (float) Math.hypot(dx, dy);
    }
}
