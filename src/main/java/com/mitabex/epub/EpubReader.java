/*
 * Contract for a paginated EPUB reader that EpubFactory.createReader fulfils with an
 * EpubViewManager. It groups navigation, view attachment, page and progress queries, styling,
 * search and text-to-speech commands. Many commands return nothing, while the nested
 * ReaderListener declares matching events such as pagination, search and TTS progress. Four
 * listener callbacks return a boolean back to the reader, and the rest are plain notifications.
 */
package com.mitabex.epub;

import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mitabex.epub.model.Annotation;
import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.BookPart.NavMap;
import com.mitabex.epub.model.PageRef;
import com.mitabex.epub.model.PageSpan;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.PageDirection;
import com.mitabex.epub.model.property.Settings;

import java.util.List;

public interface EpubReader {
    void recycle();

    void setDecorations(EpubOptions.DecorationProvider decorations);

    void clearSelection();

    /**
     * navigateTo takes an EpubCFI plus a quick flag and jumpToAnchor takes a plain string; both
     * report a boolean result. nextPage and previousPage return nothing.
     */
    boolean navigateTo(EpubCFI cfi, boolean quick);
    boolean jumpToAnchor(String anchor);
    void nextPage();
    void previousPage();
    boolean canGoBack();

    /**
     * attachViews and initialize both receive a Display and a font server string. attachViews also
     * takes the two FrameLayout containers and the ReaderListener that gets the events declared
     * below.
     */
    boolean attachViews(FrameLayout contentLayout, FrameLayout hostLayout, ReaderListener listener, String host, Display display, String fontServer);
    void endStyleChange(boolean keep);
    void pauseMedia();

    /**
     * These getters return primitive values; getDocument, getTocItemAt, getSettings and getLayout
     * further down return model objects instead.
     */
    int getCurrentChapter();
    int getPage();
    int getPageCount();
    float getProgress();
    boolean isScrolling();
    int getOffset();
    int getState();

    void refresh();
    void reload();

    void applyCss(String css);

    /**
     * Both pageForPosition and scrollTo take a float progress alongside an int position.
     * pageForPosition answers with an int page, while scrollTo answers with a boolean.
     */
    int pageForPosition(int location, float progress);

    EpubBook getDocument();

    NavMap.NavPoint getTocItemAt(int page);

    Settings getSettings();

    Layout getLayout();

    boolean isPaged();

    int getColumnCount();

    boolean isLoaded();

    void setStyleSheet(String styleSheet);

    void setFontName(String name);

    boolean isBookmarked(int page);

    boolean scrollTo(int spineIndex, float progress);

    boolean initialize(EpubOptions.FontSettings settings, EpubOptions.DecorationProvider provider, String rootPath, Display display, String fontServer);

    void pauseWebViews();

    void update();

    /**
     * search returns nothing. ReaderListener declares onSearchStarted, onResultsFound,
     * onSearchProgress and onSearchFinished, and the middle two pass PageRef lists.
     */
    void search(String keyword);
    boolean goToPage(int page);
    boolean restoreState();
    void goBack();
    int getRightPage();
    PageDirection getPageDirection();
    /**
     * startTts takes its start page as a String rather than an int; ReaderListener declares
     * onTtsText, which passes a String.
     */
    void startTts(String startPage);
    void nextTts();
    void pauseTts();
    void stopTts();

    /**
     * onLinkClicked, onTap, onFling and onBeforeShow return a boolean to the reader. Every
     * other callback returns nothing.
     */
    interface ReaderListener {
        void onLoadFinished(EpubReader reader);

        void onPageChanged(EpubReader reader, int page);

        void onPaginationStarted(EpubReader reader);

        void onError(EpubReader reader, EpubException err);

        void onStart();
        void onShowMenu(EpubReader reader);

        void onTtsText(EpubReader reader, String text);

        void onSpineChanged(EpubReader reader, int id);

        void onAnnotationChanged(EpubReader reader, int index, int location, int span, Layout info);

        /**
         * Both highlight callbacks pass the Annotation, a Rect and a TextDirection.
         * HighlightOverlay uses that same direction type to choose vertical or horizontal
         * underline and strike shapes.
         */
        void onHighlightTouched(EpubReader reader, Annotation highlight, Rect bound, EpubOptions.TextDirection direction);
        void onHighlightCreated(EpubReader reader, Annotation highlight, Rect bound, EpubOptions.TextDirection direction);

        void onNoteRefTapped(EpubReader reader, String note, String pageUrl, Rect bounds);

        void onOpenUrl(EpubReader reader, String url, boolean external);

        void onProgressChanged(EpubReader reader, int progress);

        void onLayoutChanged(EpubReader reader);

        void onBookmarkAdded(EpubReader reader, String location);

        void onSearchStarted(EpubReader reader);


        void onPageBegin(EpubReader reader);
        void onPageEnd(EpubReader reader);
        /**
         * Reports the final page count with an ltr flag; onPaginationProgress above passes counted
         * and total along the way.
         */
        void onPaginationFinished(EpubReader reader, int pageCount, boolean ltr);

        boolean onLinkClicked(EpubReader reader, String href);

        void onClose(EpubReader reader);

        void onReflowFinished(EpubReader reader);

        void onZoom(EpubReader reader, float scaleChange, float scale);

        void onPaginationProgress(EpubReader reader, int counted, int total);

        /**
         * Returns a boolean to the reader, and receives the section page with the PageSpan where
         * it is to be shown.
         */
        boolean onBeforeShow(EpubReader reader, Book.EpubSection.EpubPage page, PageSpan position);

        void onSearchFinished(EpubReader reader);

        void onChapterChanged(EpubReader reader, int index);

        void onResultsFound(EpubReader reader, int current, int size, List<PageRef> initialResult);

        void onSearchProgress(EpubReader reader, int done, int total, List<PageRef> found);

        boolean onTap(EpubReader reader, int x, int y, int width, int height);

        void onTouchUp(EpubReader reader);

        void onSelectionCleared(EpubReader reader);

        void onPause(EpubReader reader);

        void onResume(EpubReader reader);

        boolean onFling(EpubReader reader, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
        void onPageLoaded(EpubReader reader);
    }

}
