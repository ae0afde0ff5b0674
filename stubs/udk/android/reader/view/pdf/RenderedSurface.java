// Stand-in for the PDF engine's udk.android.reader.view.pdf.RenderedSurface (proprietary engine, not served): the size of the view the pages are drawn on.
package udk.android.reader.view.pdf;

public class RenderedSurface {
    public int width;
    public int height;
}
