// Stand-in for the PDF engine's udk.android.reader.view.pdf.PDFViewEvent (proprietary engine, not served).
package udk.android.reader.view.pdf;

import android.view.MotionEvent;

import udk.android.reader.pdf.Link;

public class PDFViewEvent {
    public int page;
    public float zoom;
    public MotionEvent motionEvent;
    public Link link;
}
