// Stand-in for the PDF engine's annotation listener (proprietary engine, not served): how AnnotationService
// hands a tapped annotation and a changed appearance on to the view.
package udk.android.reader.pdf.annotation;

import android.view.MotionEvent;

public interface AnnotationListener {
    void onAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent);

    void onAnnotationAppearenceChanged(AnnotationEvent event);
}
