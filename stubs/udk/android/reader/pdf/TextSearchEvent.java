// Stand-in for the PDF engine's udk.android.reader.pdf.TextSearchEvent (proprietary engine, not served).
package udk.android.reader.pdf;

public class TextSearchEvent {
    /** The page where the text was found. */
    public int page;
}
