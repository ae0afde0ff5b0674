// Stand-in for the PDF engine's udk.android.reader.pdf.Link (proprietary engine, not served):
// where a link of a page leads, a URI or a page.
package udk.android.reader.pdf;

public class Link {
    private final String destURI;
    private final int destPage;

    public Link(String destURI, int destPage) {
        this.destURI = destURI;
        this.destPage = destPage;
    }

    public boolean isForURI() {
        return destURI != null;
    }

    public String getDestURI() {
        return destURI;
    }

    public boolean isForPage() {
        return destURI == null && destPage > 0;
    }

    public int getDestPage() {
        return destPage;
    }
}
