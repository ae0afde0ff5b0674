/*
 * Keeps the text selection and the column-fitting state of a PDF view. A selection is the quad
 * list pdf.getHighlightInRange returns between a start caret and an end caret; word taps, range
 * picks and caret drags set it, and this object's monitor guards it. Column fitting uses a
 * per-page column cache (columns, currentColumn, columnIndex, cachedPage) guarded by lock.
 * Background threads fill that cache, then call fitColumnToSurface to zoom and scroll-lock the
 * view, and setColumnFitting to change the flag. Listeners hear of selection, column and loading
 * changes, and page changes or ordinary zoom ends clear the selection or leave fitting.
 */
package udk.android.reader.view.pdf;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.CaretPosition;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.TextColumn;
import udk.android.reader.pdf.TextParagraph;
import udk.android.reader.pdf.selection.PDFPageSelection;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;
import udk.android.util.LogUtil;

public class TextSelectionService implements PDFListener, ZoomListener {
    private PDFView pdfView;
    PDF pdf;
    private CaretPosition startCaret;
    private CaretPosition endCaret;
    private List<QuadrangleSelection> selections;
    private List<TextSelectionListener> listeners;

    /**
     * Registers with both the PDF and the zoom service; unregister undoes both registrations.
     */
    TextSelectionService(PDFView pdfView) {
        this.pdfView = pdfView;
        pdf = pdfView.getPDF();
        pdf.addListener(this);
        pdfView.getZoomService().addListener(this);
        listeners = new ArrayList<TextSelectionListener>();
    }

    /**
     * Builds the page rectangle in surface coordinates that puts the area's left edge at the
     * surface's left edge. A tall area is aligned to its top, and a short one is centred
     * vertically; for example, surface height 1000, area centerY 300 and zoom 2 give y = 500 - 600
     * = -100.
     */
    private RectF fitPageRect(int page, float zoom, RectF area) {
        RenderedSurface surface = pdfView.getRenderedSurface();
        float x = 0 - area.left * zoom;
        float y;
        if (area.height() * zoom > surface.height) {
            y = 0 - area.top * zoom;
        } else {
            y = (surface.height / 2 - area.centerY() * zoom);
        }
        float rx = x + pdf.getPageWidth(page, zoom);
        float ry = y + pdf.getPageHeight(page, zoom);
        return new RectF(x, y, rx, ry);
    }

    /**
     * Turning fitting on blocks pre-rendering and notifies activation on every call, even when
     * fitting is already on. Turning it off re-enables pre-rendering and releases any scroll lock,
     * and it notifies deactivation only when fitting was on before.
     */
    void setColumnFitting(boolean columnFitting) {
        if (columnFitting) {
            pdfView.getRenderedPDF().setProhibitPreRendering(true);
            this.columnFitting = true;
            for (TextSelectionListener listener : listeners) {
                listener.onColumnFitActivated(null);
            }
        } else {
            pdfView.getRenderedPDF().setProhibitPreRendering(false);
            // The old flag is captured before it is cleared, so listeners hear of deactivation
            // only on a real on-to-off change.
            boolean differentState = this.columnFitting;
            this.columnFitting = false;
            // 세로 스크롤락, 가로 스크롤락 처리
            InteractionService iservice = pdfView.getInteractionService();
            if (iservice.getHScrollLock() || iservice.getVScrollLock()) {
                iservice.deactivateScrollLock();
            }
            if (differentState) {
                for (TextSelectionListener listener : listeners) {
                    listener.onColumnFitDeactivated(null);
                }
            }
        }
    }

    // column fit 성공여부 리턴
    boolean fitColumnToSurface(int page) {
        // Zooms and positions the view so the current column fills the surface across its reading
        // direction, then locks scrolling to the other axis. Returns false when no column is
        // selected or any step throws; callers use that result to turn fitting off.
        try {
            if (currentColumn == null) return false; // 현재 선택된 컬럼이 없음

            RenderedSurface surface = pdfView.getRenderedSurface();
            // The column area is taken in page units at zoom 1 and grown by the padding, so the
            // zoom computed below keeps that margin around the column.
            RectF area = DrawUtil.expand(currentColumn.getRectangleSelection().area(1f), LibConfiguration.COLUMN_FITTING_PADDING);
            // 컬럼 fitting

            int rotation = (pdf.getTextColumnRotationSL(currentColumn.getPage(), currentColumn.getFlowIndex(), currentColumn.getColumnIndex()) % 360 + 360) % 360 / 90;

            // The rotation above is folded into quarter turns 0 to 3: -90 gives (-90 % 360 + 360)
            // % 360 / 90 = 3, and 450 gives 1. When rotation-aware fitting is disabled, every
            // column is treated as upright.
            if(!LibConfiguration.COLUMN_FITTING_WITH_ROTATION) rotation = 0;  // 회전된 상태는 무시

            float zoom;
            // Upright or upside-down columns fill the surface width, for example a 1080-wide
            // surface and a 360-wide area give zoom 3; sideways columns fill the surface height
            // instead.
            if (rotation == 0 || rotation == 2) {
                zoom = surface.width / area.width();
            } else {
                zoom = surface.height / area.height();
            }

            RectF startRect = null;
            if (rotation == 0) {
                startRect = fitPageRect(page, zoom, area);
            } else if (rotation == 1) {
                // After width_page is subtracted, left becomes surface.width - area.right * zoom
                // for a wide area, which puts the column's right edge on the surface's right edge;
                // otherwise the column's centre lands on the surface's horizontal centre.
                int width_page = pdf.getPageWidth(page, zoom);

                // 가상의 위치를 설정
                float y_page = 0 - area.top * zoom;
                float ry_page = y_page + pdf.getPageHeight(page, zoom);
                float x_page; // 해당 page 가상으로 위치시킬 x
                if (area.width() * zoom > surface.width) {
                    x_page = surface.width + (width_page - area.right * zoom);
                } else {
                    x_page = surface.width / 2 + (width_page - area.centerX() * zoom);
                }
                float rx_page = x_page;

                // 실제 위치를 설정
                x_page -= width_page;
                startRect = new RectF(x_page, y_page, rx_page, ry_page);
            } else if (rotation == 2) {
                // Mirrors the quarter-turn case vertically: a tall area has its bottom edge placed
                // on the surface's bottom edge, and a short one is centred vertically.
                int height_page = pdf.getPageHeight(page, zoom);

                // 가상의 위치를 설정
                float x_page = 0 - area.left * zoom;
                float rx_page = x_page + pdf.getPageWidth(page, zoom);
                float y_page; // 해당 page 가상으로 위치시킬 y
                if (area.height() * zoom > surface.height) {
                    y_page = surface.height + (height_page - area.bottom * zoom);
                } else {
                    y_page = surface.height / 2 + (height_page - area.centerY() * zoom);
                }
                float ry_page = y_page;

                // 실제 위치를 설정
                y_page -= height_page;
                startRect = new RectF(x_page, y_page, rx_page, ry_page);
            } else if (rotation == 3) {
                // The top is always aligned; a wide area is aligned to its left edge, and a narrow
                // one is centred horizontally.
                float y_page = 0 - area.top * zoom;
                float ry_page = y_page + pdf.getPageHeight(page, zoom);
                float x_page;
                if (area.width() * zoom > surface.width) {
                    x_page = 0 - area.left * zoom;
                } else {
                    x_page = surface.width / 2 - area.centerX() * zoom;
                }
                float rx_page = x_page + pdf.getPageWidth(page, zoom);

                startRect = new RectF(x_page, y_page, rx_page, ry_page);
            }

            // A column on another page requires moving the view to that page directly; on the
            // current page only the zoom and position change.
            if (page != pdf.getPage())
                pdfView.updateDirectly(page, zoom, startRect);
            else
                pdfView.getZoomService().zoomTo(zoom, startRect);

            if (rotation == 1 || rotation == 3) { // 방향에 따라 스크롤 락 설정
                pdfView.getInteractionService().activateVScrollLock();
            } else {
                pdfView.getInteractionService().activateHScrollLock();
            }

            if (columnFitting) notifyColumnFitTargetChanged();  // 일단 columnFitting 중일때만 변경 notify
            return true;
        } catch (Exception ignore) {
            // Any failure is logged and reported as an unsuccessful fit.
            LogUtil.e(ignore);
        }
        return false;
    }

    /**
     * Tests each word of the page on its own. The caret range runs from character 0 to a very
     * large index within word i, so it covers the whole word. Each hit word's text is added once,
     * in word order.
     */
    public static List<String> instantGetHittedText(PDF pdf, int page, float zoom, RectF area) {
        List<String> result = new ArrayList<String>();
        int wordCount = pdf.getWordCount(page);
        for (int i = 0; i < wordCount; i++) {
            CaretPosition pos1 = new CaretPosition(i, 0);
            CaretPosition pos2 = new CaretPosition(i, 1000000);
            List<QuadrangleSelection> selections = pdf.getHighlightInRange(page, pos1, pos2);
            if (AssignChecker.isAssigned(selections)) {
                // Stops at the first quad of the word that meets the area, so a word split over
                // several quads is not added twice.
                for (int j = selections.size() - 1; j >= 0; j--) {
                    if (RectF.intersects(selections.get(j).area(zoom), area)) {
                        result.add(pdf.getTextInRange(page, pos1, pos2));
                        break;
                    }
                }
            }
        }
        return result;
    }

    public List<String> instantGetHittedText(int page, float zoom, RectF area) {
        return instantGetHittedText(pdf, page, zoom, area);
    }

    /**
     * Takes every highlight quad on the page and removes, in place, those that do not meet the
     * area; the list from pdf.getHighlightInRange is returned after that change.
     */
    public List<QuadrangleSelection> instantGetHittedTextBlockAreas(int page, float zoom, RectF area, float zeroPointFiveStandardHeight) {
        CaretPosition pos1 = new CaretPosition(0, 0);
        CaretPosition pos2 = new CaretPosition(10000000, 0);
        List<QuadrangleSelection> selections = pdf.getHighlightInRange(page, pos1, pos2);
        if (AssignChecker.isAssigned(selections)) {
            // Walks backwards so each removal leaves the indexes still to be visited unchanged.
            for (int j = selections.size() - 1; j >= 0; j--) {
                RectF curArea = selections.get(j).area(zoom);
                // For example, a quad 20 high with ratio 0.25 loses 5 from the top and 5 from the
                // bottom, so only its middle 10 must meet the area.
                if (zeroPointFiveStandardHeight != 0f) {
                    // 높이 비율만큼 위아래를 줄인 뒤 교차 판정
                    float curH = curArea.height();
                    curArea.top += curH * zeroPointFiveStandardHeight;
                    curArea.bottom -= curH * zeroPointFiveStandardHeight;
                }
                if (!RectF.intersects(curArea, area)) {
                    selections.remove(j);
                }
            }
        }
        return selections;
    }

    @Override
    public void onOpen(PDFEvent event) {
        // A newly opened document starts with no selection and with pre-rendering allowed again.
        clearSelection();
        pdfView.getRenderedPDF().setProhibitPreRendering(false);
    }

    @Override
    public void onStatusChanged(PDFEvent event) {
        // Any page event drops the selection. Column fitting is left only when the new page
        // differs from the page whose columns are cached.
        if (event.pageEvented) {
            clearSelection();

            if (columnFitting && cachedPage != event.page) { // page가 바뀌버리면, ColumnFitting 상태를 해제 시켜버린다.(해당 컬럼이 없어야 하기에).
                setColumnFitting(false);
            }
        }
    }

    @Override
    public void onClose(PDFEvent event) {
    }


    @Override
    public void onMemoryLack(PDFEvent event) {
    }

    @Override
    public void onPDFReady(PDFEvent event) {
    }

    @Override
    public void onStatusChanging(PDFEvent event) {
    }

    @Override
    public void onZoomActivated(ZoomEvent event) {
    }

    @Override
    public void onZoomEnd(ZoomEvent event) {
        // A zoom that is not flagged to keep the scroll-lock state ends column fitting.
        if (!event.dontChangeScrollLockState) {
            setColumnFitting(false);
        }
    }

    @Override
    public void onBeforeZoomEnd(ZoomEvent event) {
    }

    /**
     * Places the start handle at the first quad's corner (points 6,7), moved half a cursor size
     * along DrawUtil.normalize of its offset from corner (0,1). An empty list throws and is
     * logged, so the result is null.
     */
    final synchronized PointF getStartCaretPoint(float zoom) {
        try {
            if (selections == null) return null;
            PDFPageSelection ps = selections.get(0);
            double[] ptsDbl = ps.getPgPts();
            int[] pts = pdf.devPts(ps.getPage(), zoom, ptsDbl);
            return new PointF(
                    pts[6] + LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(pts[6] - pts[0]),
                    pts[7] + LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(pts[7] - pts[1])
            );
        } catch (Exception ignore) {
            LogUtil.e(ignore);
        }
        return null;
    }

    /**
     * Same placement as the start handle, but it uses the last quad's corner (points 2,3), moved
     * relative to corner (4,5).
     */
    final synchronized PointF getEndCaretPoint(float zoom) {
        try {
            if (selections == null) return null;
            PDFPageSelection ps = selections.get(selections.size() - 1);
            double[] ptsDbl = ps.getPgPts();
            int[] pts = pdf.devPts(ps.getPage(), zoom, ptsDbl);
            return new PointF(
                    pts[2] + LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(pts[2] - pts[4]),
                    pts[3] + LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(pts[3] - pts[5])
            );
        } catch (Exception ignore) {
            LogUtil.e(ignore);
        }
        return null;
    }

    /**
     * Column cache shared with ColumnSelectionThread and the worker threads below; it is read and
     * written inside lock. cachedPage names the page that columns belong to.
     */
    List<TextColumn> columns;
    TextColumn currentColumn;
    int columnIndex;
    int cachedPage;
    Object lock = new Object();

    /**
     * Looks only in the cached columns and only at those on the current page, returning the first
     * whose area at the current zoom contains the point; it never loads columns itself.
     */
    final TextColumn findColumnAt(float x, float y) {
        try {
            int page = pdf.getPage();
            float zoom = pdf.getZoom();
            synchronized (lock) {
                if (AssignChecker.isAssigned(columns)) {
                    for (TextColumn column : columns) {
                        if (column == null) continue;
                        if (page != column.getPage()) continue;
                        if (column.getRectangleSelection().area(zoom).contains(x, y)) {
                            return column;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
            LogUtil.e(ignore);
        }
        return null;
    }

    /**
     * The listener list is left as it is; only the PDF and zoom registrations are removed.
     */
    final void unregister() {
        pdfView.getZoomService().removeListener(this);
        pdf.removeListener(this);
    }

    /**
     * Shows loading, then finds on a worker thread the column under the point on the page current
     * at call time. The page is captured before the thread starts, so a later page change cannot
     * mix pages.
     */
    final void fitColumnAtPoint(final float x, final float y, final Runnable nullAction) {
        notifyLoadingStart();
        final int page = pdf.getPage();
        new Thread() {
            public final void run() {
                synchronized (lock) {
                    // The column list is loaded only when the cache belongs to another page.
                    if (page != cachedPage) {
                        columns = pdf.getTextColumnListSL(page);
                        cachedPage = page;
                    }
                    // The index and column are reset first, so a miss leaves no stale column
                    // behind for fitColumnToSurface.
                    columnIndex = -1;
                    currentColumn = null;
                    if (AssignChecker.isAssigned(columns)) {
                        float zoom = pdf.getZoom();
                        for (int i = 0; i < columns.size(); i++) {
                            TextColumn column = columns.get(i);
                            if (column != null && column.getRectangleSelection().area(zoom).contains(x, y)) {
                                columnIndex = i;
                                currentColumn = columns.get(i);
                                break;
                            }
                        }
                    }
                }
                notifyLoadingEnd();
                // If the user changed page while columns loaded, nothing more is done, not even
                // nullAction.
                if (page == pdf.getPage()) {
                    if (fitColumnToSurface(page)) {
                        setColumnFitting(true);
                    } else {
                        if (nullAction != null) nullAction.run();
                    }
                }
            }
        }.start();
    }


    // 인접 이미지까지 영역확장해서 Fitting 하기.
    final void fitImageBlockAt(final int page, final float x, final float y, final Runnable nullAction) {
        // Shows loading, then on a worker thread merges the image block under the point with the
        // blocks it touches, and zooms to fit that merged area centred on the surface. When no
        // block is hit or the page has changed, nullAction runs instead.
        notifyLoadingStart();

        new Thread() {
            public final void run() {
                RectF resultArea = null;
                // Block areas are in page units at zoom 1, so the touch point is divided by the
                // current zoom before testing.
                List<RectangleSelection> list = pdf.getImageBlockList(page);
                if (!AssignChecker.isEmpty(list)) {
                    float zoom = pdf.getZoom();
                    float normalx = x/zoom;
                    float normaly = y/zoom;
                    for(RectangleSelection selection: list){
                        RectF area = selection.area(1f);
                        // Blocks are merged in list order, so a block joins only if it touches the
                        // union built so far; a block that touches only a later block is not
                        // merged.
                        if(area.contains(normalx, normaly) ||
                                (resultArea != null && RectF.intersects(resultArea, area))){
                            if(resultArea == null) resultArea = area;
                            else resultArea.union(area);
                        }
                    }
                    if(resultArea != null){
                        // resultArea begins as the RectF returned by the first matching block's
                        // area call, and union grows it in place; the copy detaches the result
                        // from that object.
                        resultArea = new RectF(resultArea.left, resultArea.top, resultArea.right, resultArea.bottom);
                    }
                }
                notifyLoadingEnd();
                if (resultArea != null && page == pdf.getPage()) { // 중간에 page를 변경하였다면 여기서 컨트롤을 멈춘다.
                    RenderedSurface surface = pdfView.getRenderedSurface();
                    RenderedPDF renderedPdf = pdfView.getRenderedPDF();

                    final RectF area = DrawUtil.expand(resultArea, LibConfiguration.COLUMN_FITTING_PADDING);
                    // The smaller of the width and height ratios is used, so the whole padded area
                    // fits on both axes.
                    float zoom = Math.min(pdfView.getRenderedSurface().width / area.width(), pdfView.getRenderedSurface().height / area.height());
                    float curZoom = pdfView.getZoomService().getPageZoom(page);
                    // When the fitted zoom exceeds the page's current zoom by less than 0.1,
                    // including when it is smaller, the view is not fitted to the area. Outside
                    // ebook mode the zoom service instead zooms at the surface centre and returns,
                    // and in ebook mode nothing happens.
                    if (zoom - curZoom < 0.1f /* 의미있는 zoom 차이일 때만 zoom 처리 */) {

                        if (!renderedPdf.isEbookMode()) {
                            final ZoomService zoomService = pdfView.getZoomService();
                            RenderedSurface rendered = zoomService.surface;
                            zoomService.zoomAt(rendered.width / 2, rendered.height / 2);
                            return;
                        }

                    } else {
                        // 영역 중앙을 화면 중앙에 맞춤
                        float x = surface.width / 2 - area.centerX() * zoom;
                        // The area's centre is placed on the surface centre, and the page
                        // rectangle extends from that origin by the page size at the new zoom.
                        float rx = x + pdf.getPageWidth(page, zoom);
                        float y = surface.height / 2 - area.centerY() * zoom;
                        float ry = y + pdf.getPageHeight(page, zoom);

                        RectF startRect = new RectF(x, y, rx, ry);
                        pdfView.getZoomService().zoomTo(zoom, startRect);
                    }

                } else {
                    // 혹시 이미지 블럭에서 못찾으면 원래 방식대로.
                    if (nullAction != null) nullAction.run();
                }
            }
        }.start();
    }

    /**
     * Replaces the selection and notifies activation only when the range yields highlights;
     * otherwise the old selection is kept and listeners hear that no text can be selected.
     */
    final synchronized void setSelection(CaretPosition pos1, CaretPosition pos2) {
        List<QuadrangleSelection> list = pdf.getHighlightInRange(pos1, pos2);
        if (AssignChecker.isAssigned(list)) {
            this.selections = list;
            this.startCaret = pos1;
            this.endCaret = pos2;
            notifySelectionActivated();
        } else {
            notifyNoSelectableText();
        }
    }

    final void addListener(TextSelectionListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Maps two screen points to carets on the current page and selects between them. Unlike
     * setSelection and selectWordAt, this method notifies no listener.
     */
    final synchronized boolean selectRange(float x1, float y1, float x2, float y2) {
        if (pdf.isOpened() && !pdf.isClosedOrReadyForClose()) {
            CaretPosition start = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), x1, y1);
            CaretPosition end = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), x2, y2);
            if (start == null || end == null) return false;

            List<QuadrangleSelection> list = this.pdf.getHighlightInRange(start, end);
            if (AssignChecker.isAssigned(list)) {
                this.selections = list;
                this.startCaret = start;
                this.endCaret = end;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Index of currentColumn in columns, or -1 after fitColumnAtPoint finds no column.
     */
    final int getColumnIndex() {
        return columnIndex;
    }

    /**
     * True between a successful setColumnFitting(true) and the next setColumnFitting(false).
     */
    private boolean columnFitting;

    private void notifySelectionActivated() {
        for (TextSelectionListener listener : listeners) {
            listener.onTextSelectionActivated(null);
        }
    }


    private void notifyNoSelectableText() {
        for (TextSelectionListener listener : listeners) {
            listener.onNoSelectableTextInPage(null);
        }
    }

    private void notifyColumnFitTargetChanged() {
        for (TextSelectionListener listener : listeners) {
            listener.onColumnFitTargetChanged(null);
        }
    }

    /**
     * Grows the column area at zoom 1 by extend on each side and then scales it; left 100, extend
     * 10 and zoom 2 give 180.
     */
    final RectF getColumnFitRect(float zoom, float extend) {
        if (columnFitting && currentColumn != null) {
            RectF area = currentColumn.getRectangleSelection().area(1f);
            return new RectF((area.left - extend) * zoom, (area.top - extend) * zoom, (area.right + extend) * zoom, (area.bottom + extend) * zoom);
        }
        return null;
    }

    final void removeListener(TextSelectionListener listener) {
        listeners.remove(listener);
    }

    final boolean isColumnFitting() {
        return columnFitting;
    }

    /**
     * Expands the caret under the point to the whole word before it highlights and notifies.
     */
    final synchronized boolean selectWordAt(float x, float y) {
        if (pdf.isOpened() && !pdf.isClosedOrReadyForClose()) {
            CaretPosition pos = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), x, y);
            if (pos == null) return false;

            CaretPosition pos1 = pos.startInWord();
            CaretPosition pos2 = pos.endInWord();
            List<QuadrangleSelection> list = this.pdf.getHighlightInRange(pos1, pos2);
            if (AssignChecker.isAssigned(list)) {
                this.selections = list;
                this.startCaret = pos1;
                this.endCaret = pos2;
                notifySelectionActivated();
                return true;
            } else {
                notifyNoSelectableText();
                return false;
            }
        } else {
            return false;
        }
    }

    final void exitColumnFit() {
        setColumnFitting(false);
    }

    /**
     * Moves the start caret to the dragged point while the end caret stays fixed. The point is
     * first shifted back by the same half-cursor offset getStartCaretPoint adds, so dragging the
     * handle maps to the caret under it. Listeners are not notified.
     */
    final synchronized void dragStartCaret(float x, float y) {
        if (pdf.isOpened() && !pdf.isClosedOrReadyForClose()) {
            if (AssignChecker.isAssigned(selections)) {
                PDFPageSelection ps = selections.get(0);
                double[] ptsDbl = ps.getPgPts();
                int[] pts = pdf.devPts(ps.getPage(), pdf.getZoom(), ptsDbl);
                x -= LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(pts[6] - pts[0]);
                y -= LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(pts[7] - pts[1]);
            }
            CaretPosition pos = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), x, y);
            if (pos == null) return;

            List<QuadrangleSelection> list = this.pdf.getHighlightInRange(pos, endCaret);
            if (AssignChecker.isAssigned(list)) {
                // A position at word 0, character 0 is accepted only when the start caret is
                // already in word 0; otherwise the selection stays unchanged.
                if (!(this.startCaret.wordIndex != 0 && pos.wordIndex == 0 && pos.charIndex == 0)) {
                    this.selections = list;
                    this.startCaret = pos;
                }
            }

        }
    }

    /**
     * Counterpart of dragStartCaret for the end caret: it undoes the end handle's offset, keeps
     * startCaret fixed and applies the same word 0, character 0 rule.
     */
    final synchronized void dragEndCaret(float x, float y) {
        if (pdf.isOpened() && !pdf.isClosedOrReadyForClose()) {
            if (AssignChecker.isAssigned(selections)) {
                PDFPageSelection ps = selections.get(selections.size() - 1);
                double[] ptsDbl = ps.getPgPts();
                int[] pts = pdf.devPts(ps.getPage(), pdf.getZoom(), ptsDbl);
                x -= LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(pts[2] - pts[4]);
                y -= LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(pts[3] - pts[5]);
            }
            CaretPosition pos = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), x, y);
            if (pos == null) return;
            List<QuadrangleSelection> list = this.pdf.getHighlightInRange(startCaret, pos);
            if (AssignChecker.isAssigned(list)) {
                if (!(this.endCaret.wordIndex != 0 && pos.wordIndex == 0 && pos.charIndex == 0)) {
                    this.endCaret = pos;
                    this.selections = list;
                }
            }
        }
    }

    /**
     * Paragraphs and the column are exposed only while column fitting is on; otherwise the result
     * is null even when a column is cached.
     */
    final List<TextParagraph> getCurrentParagraphs() {
        if (columnFitting) {
            return pdf.getTextParagraphList(currentColumn);
        } else {
            return null;
        }
    }

    final TextColumn getCurrentColumn() {
        if (columnFitting) {
            return currentColumn;
        } else {
            return null;
        }
    }

    /**
     * Steps back one column on a worker thread, crossing to earlier pages when needed. On a newly
     * loaded page, columnIndex is set to the list size, so the decrement picks the last column.
     * For example, index 0 on page 5 gives -1, so page 4 is loaded and its last column is chosen.
     */
    final void selectPreviousColumn() {
        notifyLoadingStart();
        new Thread() {
            public final void run() {
                int page;
                for (page = pdf.getPage(); page > 0; page--) {
                    synchronized (lock) {
                        // The cache is reused only on the page it belongs to; a page with no
                        // columns sets currentColumn to null and moves on to the previous page.
                        if (columns == null || page != cachedPage) {
                            columns = pdf.getTextColumnListSL(page);
                            cachedPage = page;
                            if (AssignChecker.isEmpty(columns)) {
                                currentColumn = null;
                                continue;
                            }
                            columnIndex = columns.size();
                        }
                        int index = columnIndex - 1;
                        if (index < 0) {
                            currentColumn = null;
                            continue;
                        }
                        columnIndex--;
                        currentColumn = columns.get(columnIndex);
                    }
                    if (currentColumn != null) {
                        break;
                    }
                }
                // If the loop runs out of pages, page ends at 0 with currentColumn null,
                // fitColumnToSurface returns false and fitting is turned off.
                notifyLoadingEnd();
                if (fitColumnToSurface(page)) {
                    if (!isColumnFitting()) { // 미리 컬럼피팅 상태인 경우는 아무것도 하지 않는다.
                        setColumnFitting(true);
                    }
                } else {
                    setColumnFitting(false);
                }
            }
        }.start();
    }

    /**
     * Steps forward one column, crossing to later pages when needed. A newly loaded page starts at
     * index -1, so the increment picks column 0. Running past the last page leaves currentColumn
     * null, so fitting is turned off.
     */
    final void selectNextColumn() {
        notifyLoadingStart();
        new Thread() {
            public final void run() {
                int page;
                for (page = pdf.getPage(); page <= pdf.getPageCount(); page++) {
                    synchronized (lock) {
                        if (columns == null || page != cachedPage) {
                            columns = pdf.getTextColumnListSL(page);
                            cachedPage = page;
                            if (AssignChecker.isEmpty(columns)) {
                                currentColumn = null;
                                continue;
                            }
                            columnIndex = -1;
                        }
                        int index = columnIndex + 1;
                        if (index >= columns.size()) {
                            currentColumn = null;
                            continue;
                        }
                        columnIndex++;
                        currentColumn = columns.get(columnIndex);
                    }
                    if (currentColumn != null) {
                        break;
                    }
                }
                notifyLoadingEnd();
                if (fitColumnToSurface(page)) {
                    if (!isColumnFitting()) { // 미리 컬럼피팅 상태인 경우는 아무것도 하지 않는다.
                        setColumnFitting(true);
                    }
                } else {
                    setColumnFitting(false);
                }
            }
        }.start();
    }

    /**
     * Refits the cached column on the current page and leaves fitting when that fails.
     */
    final void fitCurrentPageColumn() {
        if (fitColumnToSurface(pdf.getPage()) == false) {
            setColumnFitting(false);
        }
    }

    /**
     * The text is read from the current page, not from the page stored in the quads.
     */
    final synchronized String getSelectedText() {
        if (startCaret != null && endCaret != null) {
            return pdf.getTextInRange(pdf.getPage(), startCaret, endCaret);
        } else {
            return null;
        }
    }

    final synchronized boolean hasSelection() {
        return selections != null;
    }

    /**
     * Unions the selection quads at zoom 1 and turns the integer-truncated bounds back into page
     * points for the current page. The page of the result comes from the first quad.
     */
    final synchronized RectangleSelection getSelectionArea() {
        if (selections == null) return null;
        RectF area = null;
        int page = 0;
        for (QuadrangleSelection sel : selections) {
            if (area == null) {
                area = sel.area(1f);
                page = sel.getPage();
            } else {
                area.union(sel.area(1f));
            }
        }
        double[] pgPtsArea = pdf.pgPts(pdf.getPage(), 1f, new int[]{(int) area.left, (int) area.top, (int) area.right, (int) area.bottom});
        return new RectangleSelection(pdf, page, pgPtsArea);
    }


    final synchronized CaretPosition getStartPosition() {
        return startCaret;
    }

    final synchronized CaretPosition getEndPosition() {
        return endCaret;
    }

    // 읽기 목적으로만 사용될 수 있으므로 리스트 삭제는 금지 할 것.
    final synchronized List<QuadrangleSelection> getSelections() {
        // The live list is returned, so callers share it with this service.
        return selections;
    }

    final synchronized CaretPosition getStartCaret() {
        return startCaret;
    }

    final synchronized CaretPosition getEndCaret() {
        return endCaret;
    }

    /**
     * Listeners hear of deactivation only when a selection existed, so repeated clears do not
     * notify them again.
     */
    final synchronized void clearSelection() {
        if (hasSelection()) {
            selections = null;
            startCaret = null;
            endCaret = null;
        } else {
            return;
        }
        for (TextSelectionListener listener : listeners) {
            listener.onTextSelectionDeactivated(null);
        }
    }

    /**
     * Pairs with notifyLoadingEnd; each worker above calls the end notice once before it fits or
     * runs nullAction.
     */
    final void notifyLoadingStart() {
        for (TextSelectionListener listener : listeners) {
            listener.onNeedLoadingStart();
        }
    }

    final void notifyLoadingEnd() {
        for (TextSelectionListener listener : listeners) {
            listener.onNeedLoadingEnd();
        }
    }
}
