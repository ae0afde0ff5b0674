// Stand-in for the PDF engine's udk.android.reader.pdf.annotation.AnnotationService (proprietary engine, not served):
// the annotations of each page (read once from PDFBox), the selected one, and the tap and appearance events.
package udk.android.reader.pdf.annotation;

import android.view.MotionEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.pdf.PDF;

public class AnnotationService {
    private final PDF pdf;
    private final Map<Integer, List<Annotation>> cache = new HashMap<Integer, List<Annotation>>();
    private final List<AnnotationListener> listeners = new CopyOnWriteArrayList<AnnotationListener>();
    private Annotation selected;

    public AnnotationService(PDF pdf) {
        this.pdf = pdf;
    }

    public void addListener(AnnotationListener listener) {
        listeners.add(listener);
    }

    public synchronized List<Annotation> getAnnotationsFromCached(int page) {
        List<Annotation> annotations = cache.get(page);
        if (annotations == null) {
            annotations = pdf.loadAnnotations(page);
            cache.put(page, annotations);
        }
        return annotations;
    }

    /** Forgets the annotations of the document that was open. */
    public synchronized void clear() {
        cache.clear();
        selected = null;
    }

    public boolean isSelected() {
        return selected != null;
    }

    public Annotation getSelected() {
        return selected;
    }

    public void select(Annotation annotation) {
        selected = annotation;
    }

    public void deselect() {
        selected = null;
    }

    /** A markup annotation that lies wholly outside its page. */
    public boolean isOffscreenMarkupAnnotation(Annotation annotation) {
        return annotation instanceof MarkupAnnotation
                && !annotation.area(1f).intersects(0, 0, pdf.getPageWidth(annotation.getPage(), 1f), pdf.getPageHeight(annotation.getPage(), 1f));
    }

    public void fireAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent) {
        for (AnnotationListener listener : listeners) listener.onAnnotationTapped(event, motionEvent);
    }

    public void fireAnnotationAppearenceChanged(AnnotationEvent event) {
        for (AnnotationListener listener : listeners) listener.onAnnotationAppearenceChanged(event);
    }
}
