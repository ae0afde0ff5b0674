// Stand-in for the PDF engine's udk.android.reader.pdf.annotation.LinkAnnotation (proprietary engine, not served):
// a link of a page (PDFBox's PDAnnotationLink) and where it leads.
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.Link;
import udk.android.reader.pdf.PDF;

public class LinkAnnotation extends Annotation {
    private final Link link;
    private boolean tapped;

    public LinkAnnotation(PDF pdf, int page, double[] pgPts, int refNo, Link link) {
        super(pdf, page, pgPts, refNo);
        this.link = link;
    }

    public Link getLink() {
        return link;
    }

    public boolean isTapped() {
        return tapped;
    }

    public void setTapped(boolean tapped) {
        this.tapped = tapped;
    }
}
