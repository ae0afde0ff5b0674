// Stand-in for the PDF engine's udk.android.reader.pdf.TextParagraph (proprietary engine, not served):
// no member of it is called.
package udk.android.reader.pdf;

public class TextParagraph {
}
