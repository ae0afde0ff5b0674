// Stand-in for the PDF engine's udk.android.reader.view.pdf.InteractionScrollListener (proprietary engine, not served).
package udk.android.reader.view.pdf;

public interface InteractionScrollListener {
    void onScrollStart(int page);

    void onScrollEnd(int page, boolean relayDragDelay);
}
