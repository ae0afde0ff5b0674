// Stand-in for the PDF engine's udk.android.reader.pdf.selection.RectangleSelection (proprietary engine, not served):
// a rectangle of a page given by two corners.
package udk.android.reader.pdf.selection;

import udk.android.reader.pdf.PDF;

public class RectangleSelection extends PDFPageSelection {
    public RectangleSelection(PDF pdf, int page, double[] pgPts) {
        super(pdf, page, pgPts);
    }
}
