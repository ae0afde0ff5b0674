// Stand-in for the PDF engine's udk.android.reader.view.pdf.ZoomEvent (proprietary engine, not served).
package udk.android.reader.view.pdf;

public class ZoomEvent {
    public float zoom;
    /** Set when the zoom keeps the scroll locks (and so the column fit). */
    public boolean dontChangeScrollLockState;
}
