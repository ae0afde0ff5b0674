/*
 * Loads one page's text columns into the shared state of a TextSelectionService under its lock and
 * picks the column at a given index. It then ends the loading notice and fits that column to the
 * surface, turning column fitting on when fitting succeeds and off when it fails.
 */
package udk.android.reader.view.pdf;

import udk.android.util.AssignChecker;

// 지정한 page의 column을 선택해 fitting 하는 thread
final class ColumnSelectionThread extends Thread {
    private TextSelectionService service;
    private int page;
    private int columnIndex;

    ColumnSelectionThread(TextSelectionService service, int page, int columnIndex) {
        super();
        this.service = service;
        this.page = page;
        this.columnIndex = columnIndex;
    }

    public final void run() {
        synchronized (service.lock) {
            service.columns = service.pdf.getTextColumnListSL(page);
            service.cachedPage = page;
            // A page with no columns, or an index past the end, leaves currentColumn null;
            // fitColumnToSurface then returns false and column fitting is switched off.
            if (!AssignChecker.isEmpty(service.columns) && service.columns.size() > columnIndex) {
                service.currentColumn = service.columns.get(columnIndex);
                service.columnIndex = columnIndex;
            } else {
                service.currentColumn = null;
            }
        }
        service.notifyLoadingEnd();
        if (service.fitColumnToSurface(page)) {
            if (!service.isColumnFitting()) { // 미리 컬럼피팅 상태인 경우는 아무것도 하지 않는다.
                service.setColumnFitting(true);
            }
        } else {
            service.setColumnFitting(false);
        }
    }
}
