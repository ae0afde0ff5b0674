// Stand-in for the PDF engine's udk.android.reader.pdf.selection.QuadrangleSelection (proprietary engine, not served):
// four corners (top left, top right, bottom right, bottom left) of a piece of selected text.
package udk.android.reader.pdf.selection;

import udk.android.reader.pdf.PDF;

public class QuadrangleSelection extends PDFPageSelection {
    public QuadrangleSelection(PDF pdf, int page, double[] pgPts) {
        super(pdf, page, pgPts);
    }
}
