// Stand-in for the PDF engine's udk.android.reader.view.pdf.Image (proprietary engine, not served): an image of a page; the stand-in finds none.
package udk.android.reader.view.pdf;

public class Image {
}
