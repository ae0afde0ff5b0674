// Stand-in for the PDF engine's udk.android.reader.pdf.annotation.AnnotationEvent (proprietary engine, not served).
package udk.android.reader.pdf.annotation;

import java.util.List;

public class AnnotationEvent {
    public Annotation current;
    public List<Annotation> currents;
}
