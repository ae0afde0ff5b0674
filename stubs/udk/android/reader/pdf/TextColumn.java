// Stand-in for the PDF engine's udk.android.reader.pdf.TextColumn (proprietary engine, not served):
// a column of text on a page and the area it covers.
package udk.android.reader.pdf;

import udk.android.reader.pdf.selection.RectangleSelection;

public class TextColumn {
    private final int page;
    private final int flowIndex;
    private final int columnIndex;
    private final RectangleSelection area;

    public TextColumn(int page, int flowIndex, int columnIndex, RectangleSelection area) {
        this.page = page;
        this.flowIndex = flowIndex;
        this.columnIndex = columnIndex;
        this.area = area;
    }

    public int getPage() {
        return page;
    }

    public int getFlowIndex() {
        return flowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public RectangleSelection getRectangleSelection() {
        return area;
    }
}
