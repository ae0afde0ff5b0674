// Stand-in for the PDF engine's udk.android.reader.view.pdf.LineAnnotationTransformService (proprietary engine, not served): moving a line annotation's ends; the stand-in changes none.
package udk.android.reader.view.pdf;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.LineAnnotation;

class LineAnnotationTransformService {
    LineAnnotationTransformService(PDFView pdfView, InteractionService service, LineAnnotation annotation, Annotation.TransformingType type) {
    }

    void activate() {
    }
}
