// Stand-in for the PDF engine's udk.android.reader.pdf.PDFListener (proprietary engine, not served).
package udk.android.reader.pdf;

public interface PDFListener {
    void onOpen(PDFEvent event);

    void onStatusChanging(PDFEvent event);

    void onStatusChanged(PDFEvent event);

    void onPDFReady(PDFEvent event);

    void onMemoryLack(PDFEvent event);

    void onClose(PDFEvent event);
}
