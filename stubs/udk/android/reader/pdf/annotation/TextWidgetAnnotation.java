// Stand-in for the PDF engine's udk.android.reader.pdf.annotation.TextWidgetAnnotation (proprietary engine, not served):
// a kind of annotation the engine files test for; the stand-in makes none of them.
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public class TextWidgetAnnotation extends Annotation {
    public TextWidgetAnnotation(PDF pdf, int page, double[] pgPts, int refNo) {
        super(pdf, page, pgPts, refNo);
    }
}
