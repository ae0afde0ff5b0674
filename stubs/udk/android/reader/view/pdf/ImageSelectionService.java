// Stand-in for the PDF engine's udk.android.reader.view.pdf.ImageSelectionService (proprietary engine, not served): image selection; the stand-in finds no images on a page.
package udk.android.reader.view.pdf;

public class ImageSelectionService {
    private Image selected;

    public Image getImage(int page, float zoom, float x, float y) {
        return null;
    }

    public void select(Image image) {
        selected = image;
    }

    public void deselect() {
        selected = null;
    }

    public boolean isSelected() {
        return selected != null;
    }
}
