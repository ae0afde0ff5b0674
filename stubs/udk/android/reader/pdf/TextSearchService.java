// Stand-in for the PDF engine's udk.android.reader.pdf.TextSearchService (proprietary engine, not served):
// searches each page's text (from PDFBox's PDFTextStripper) on a thread of its own and tells of each page found.
package udk.android.reader.pdf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class TextSearchService {
    private final PDF pdf;
    private final List<TextSearchListener> listeners = new CopyOnWriteArrayList<TextSearchListener>();
    private volatile Thread searching;

    TextSearchService(PDF pdf) {
        this.pdf = pdf;
    }

    public void addListener(TextSearchListener listener) {
        listeners.add(listener);
    }

    public boolean isSearchingNow() {
        return searching != null;
    }

    /** Searches from the start page (1 when less) to the last page. */
    public void startSearch(String keyword, boolean matchCase, boolean wholeWord, int startPage) {
        String quoted = Pattern.quote(keyword);
        final Pattern pattern = Pattern.compile(wholeWord ? "\\b" + quoted + "\\b" : quoted,
                matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final int from = Math.max(1, startPage);
        searching = new Thread() {
            public void run() {
                fire(0, 0);
                for (int page = from; page <= pdf.getPageCount() && searching == this; page++) {
                    if (pattern.matcher(pdf.getText(page)).find()) fire(1, page);
                }
                if (searching == this) {
                    searching = null;
                    fire(2, 0);
                }
            }
        };
        searching.start();
    }

    /** Stops a search under way and tells the listeners. */
    void dispose() {
        searching = null;
        fire(3, 0);
    }

    private void fire(int kind, int page) {
        TextSearchEvent event = new TextSearchEvent();
        event.page = page;
        for (TextSearchListener listener : listeners) {
            if (kind == 0) listener.onTextSearchStarted(event);
            else if (kind == 1) listener.onTextSearchedInPage(event);
            else if (kind == 2) listener.onTextSearchFinished(event);
            else listener.onTextSearchDisposed(event);
        }
    }
}
