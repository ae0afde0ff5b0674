// Stand-in for the PDF engine's udk.android.reader.pdf.PDFEvent (proprietary engine, not served).
package udk.android.reader.pdf;

public class PDFEvent {
    public int page;
    /** True when the event tells of a change of page. */
    public boolean pageEvented;
}
