// Stand-in for the PDF engine's udk.android.reader.view.pdf.AnnotationTransformService (proprietary engine, not served): moving or resizing a selected annotation; the stand-in changes none.
package udk.android.reader.view.pdf;

import udk.android.reader.pdf.annotation.Annotation;

class AnnotationTransformService {
    AnnotationTransformService(PDFView pdfView, InteractionService service, Annotation annotation, Annotation.TransformingType type) {
    }

    void activate() {
    }
}
