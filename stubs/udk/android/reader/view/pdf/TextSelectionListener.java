// Stand-in for the PDF engine's udk.android.reader.view.pdf.TextSelectionListener (proprietary engine, not served).
package udk.android.reader.view.pdf;

public interface TextSelectionListener {
    void onTextSelectionActivated(Object event);

    void onTextSelectionDeactivated(Object event);

    void onNoSelectableTextInPage(Object event);

    void onColumnFitActivated(Object event);

    void onColumnFitDeactivated(Object event);

    void onColumnFitTargetChanged(Object event);

    void onNeedLoadingStart();

    void onNeedLoadingEnd();
}
