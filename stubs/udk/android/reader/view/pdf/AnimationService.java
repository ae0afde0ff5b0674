// Stand-in for the PDF engine's udk.android.reader.view.pdf.AnimationService (proprietary engine, not served): a fling moves the page at once (no animation).
package udk.android.reader.view.pdf;

public class AnimationService {
    private final PDFView pdfView;

    AnimationService(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    public boolean isActivated() {
        return false;
    }

    public void cancelAllAnimation() {
    }

    /** Moves the page by a tenth of a second of the fling's speed. */
    public void startMove(float velocityX, float velocityY) {
        RenderedPDF rendered = pdfView.getRenderedPDF();
        rendered.setX(rendered.getX() + velocityX / 10);
        rendered.setY(rendered.getY() + velocityY / 10);
        rendered.adjustMoveForBounds(false, false);
        rendered.requestRendering();
    }
}
