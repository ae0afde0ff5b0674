// Stand-in for the PDF engine's udk.android.reader.view.pdf.PDFViewListener (proprietary engine, not served): what PDFView tells the viewer.
package udk.android.reader.view.pdf;

public interface PDFViewListener {
    void onOpenCompleted(PDFViewEvent event);

    void onPageChanged(PDFViewEvent event);

    void onZoomChanged(PDFViewEvent event);

    void onViewUpdated(PDFViewEvent event);

    void onSingleTapUp(PDFViewEvent event);

    void onDoubleTapUp(PDFViewEvent event);

    void onLongPress(PDFViewEvent event);

    void onLinkTapped(PDFViewEvent event);

    void onColumnFitActivated(PDFViewEvent event);

    void onColumnFitDeactivated(PDFViewEvent event);

    void onSavedAs(PDFViewEvent event);
}
