// Stand-in for the PDF engine's udk.android.reader.view.pdf.InteractionState (proprietary engine, not served): the touch state that InteractionService keeps.
package udk.android.reader.view.pdf;

import android.graphics.PointF;

public class InteractionState {
    /** Current (x, y), first (f) and previous (p) points of the first and second pointers. */
    public float x1, y1, x2, y2, fx1, fy1, fx2, fy2, px1, py1, px2, py2;
    public int pointerCountMaxInEvent;
    public boolean pointerDown;
    public boolean singleTapUpDetected;
    public boolean startCursorDragActivated;
    public boolean endCursorDragActivated;
    public long downStart;
    public long moveStart;
    public PointF cursorPositionAdj;
}
