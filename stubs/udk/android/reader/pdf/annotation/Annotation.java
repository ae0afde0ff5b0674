// Stand-in for the PDF engine's udk.android.reader.pdf.annotation.Annotation (proprietary engine, not served):
// an annotation of a page (PDFBox's PDAnnotation), with only the members the engine files call.
package udk.android.reader.pdf.annotation;

import android.graphics.PointF;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.selection.PDFPageSelection;

public class Annotation extends PDFPageSelection {
    /** How a selected annotation is being changed; the stand-in offers no transform handles. */
    public enum TransformingType {
    }

    private final int refNo;

    public Annotation(PDF pdf, int page, double[] pgPts, int refNo) {
        super(pdf, page, pgPts);
        this.refNo = refNo;
    }

    public int getRefNo() {
        return refNo;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isReadonly() {
        return false;
    }

    public int getAlpha() {
        return 255;
    }

    public boolean isQuizToggleLayer() {
        return false;
    }

    public boolean isQuizToggleLayerDisabled() {
        return false;
    }

    public boolean isQuizToggleLayerKnowledgeTap() {
        return false;
    }

    public TransformingType hitTestTransformCursor(PointF point, float zoom) {
        return null;
    }

    public boolean isForceDirectImmediateDrawOnSelected() {
        return false;
    }

    public boolean isBitmapLookupTimePredraw() {
        return false;
    }

    public boolean tempForceProhibitBitmapLookupTimePredraw() {
        return false;
    }
}
