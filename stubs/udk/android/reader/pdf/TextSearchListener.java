// Stand-in for the PDF engine's udk.android.reader.pdf.TextSearchListener (proprietary engine, not served).
package udk.android.reader.pdf;

public interface TextSearchListener {
    void onTextSearchStarted(TextSearchEvent event);

    void onTextSearchedInPage(TextSearchEvent event);

    void onTextSearchFinished(TextSearchEvent event);

    void onTextSearchDisposed(TextSearchEvent event);
}
