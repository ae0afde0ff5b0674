// Stand-in for the PDF engine's udk.android.reader.view.pdf.scrap.ScrapService (proprietary engine, not served):
// scraps are off (LibConfiguration.USE_SCRAP); none is ever selected.
package udk.android.reader.view.pdf.scrap;

import android.view.MotionEvent;

import udk.android.reader.pdf.selection.PDFPageSelection;

public class ScrapService {
    public boolean isSelected() {
        return false;
    }

    public PDFPageSelection getSelected() {
        return null;
    }

    public void dragExportSelectedScrap(MotionEvent event) {
    }
}
