// Stand-in for the PDF engine's udk.android.reader.view.pdf.pagecurl.PageCurlingService (proprietary engine, not served):
// no curl is drawn; starting a curl turns to the prepared page at once.
package udk.android.reader.view.pdf.pagecurl;

import android.graphics.PointF;

import udk.android.reader.view.pdf.PDFView;

public class PageCurlingService {
    private final PDFView pdfView;

    public PageCurlingService(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    public boolean isActivated() {
        return false;
    }

    public void activate(boolean toNext, PointF start) {
        pdfView.page(pdfView.getFoldingPage());
    }

    public void confirmStartActivated(PointF point) {
    }
}
