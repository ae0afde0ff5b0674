// Stand-in for the PDF engine's udk.android.reader.view.pdf.InteractionDragListener (proprietary engine, not served).
package udk.android.reader.view.pdf;

import android.view.MotionEvent;

public interface InteractionDragListener {
    boolean onDragStart(MotionEvent event);

    boolean onDragMove(MotionEvent event);

    boolean onDragEnd(MotionEvent event);
}
