/*
 * Drives one open book. The constructor loads the parsed book and gives every manifest item a URL
 * from the provider. attachViews then creates the SpreadView that shows pages and the Paginator
 * that counts them. Every navigation call ends in show, which writes the shared ViewState and asks
 * the spread to load it, while callbacks from the views come back through the package-private
 * methods and go out to the ReaderListener. recycle tears the views down, and after that most
 * methods do nothing because spread is null.
 */
package com.mitabex.epub;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.mitabex.epub.model.Annotation;
import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.BookPart.NavMap;
import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.PageRef;
import com.mitabex.epub.model.PageSpan;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.PageDirection;
import com.mitabex.epub.model.property.Settings;

/**
 * The reader EpubFactory.createReader returns: it finds the parsed book in the library database,
 * hands it to the local server, and shows its spine items in a SpreadView while a Paginator counts
 * the pages of every item in hidden PageViews. Positions are a spine index and a progress in it.
 */
class EpubViewManager implements EpubReader {

    /** Where and how a spread is shown: the position of PageSpan plus the view size and styles. */
    static class ViewState extends PageSpan {
        /**
         * Pixel size the pages are laid out for; attachViews takes it from the container, or from
         * the display when the container has not been measured.
         */
        int viewWidth;
        int viewHeight;
        EpubOptions.FontSettings pageStyle = new EpubOptions.FontSettings();
        EpubOptions.DecorationProvider decorations = new EpubOptions.NoDecorations();
        PageDirection direction = PageDirection.LTR;
        boolean showCursor;

        /**
         * Copies every field but clones the font settings, so later style edits to one state do
         * not show in the other; decorations and the CFI range stay shared references.
         */
        void copyFrom(ViewState other) {
            itemrefIndex = other.itemrefIndex;
            fragmentId = other.fragmentId;
            keyword = other.keyword;
            cfiRange = other.cfiRange;
            highlightCfi = other.highlightCfi;
            progress = other.progress;
            mediaOverlayPlaying = other.mediaOverlayPlaying;
            viewWidth = other.viewWidth;
            viewHeight = other.viewHeight;
            pageStyle = (EpubOptions.FontSettings) other.pageStyle.clone();
            decorations = other.decorations;
            direction = other.direction;
            showCursor = other.showCursor;
        }
    }

    private final Context context;
    private final EpubOptions options;
    private final EpubProvider provider;
    private final EpubLibraryDatabase store;
    private final EpubBook document;
    private final Book publication;
    /**
     * The one mutable position and style object: show and the style setters write it, and the same
     * instance is handed to the spread, the paginator and the search view.
     */
    private final ViewState state = new ViewState();

    private FrameLayout container;
    private FrameLayout hiddenContainer;
    private ReaderListener listener;
    private SpreadView spread;
    private Paginator paginator;
    /**
     * Null until the first show, and null again after reload clears it; getPage, getColumnCount
     * and the page-turn methods treat null as nothing shown yet.
     */
    private SpreadView.PageSlots slots;
    private PageView searchView;
    private int searchIndex;
    private String searchKeyword;
    /**
     * Positions saved before each remembered jump, used as a stack by goBack.
     */
    private final List<PageSpan> history = new ArrayList<PageSpan>();
    private boolean thumbnailShowing;
    /**
     * Snapshot taken by endStyleChange(true) that endStyleChange(false) goes back to.
     */
    private EpubOptions.FontSettings keptStyle;
    private EpubOptions.DecorationProvider keptDecorations;
    /**
     * Set by the first onPageLoaded and never cleared here; getProgress, getState and isLoaded
     * depend on it.
     */
    private boolean loaded;

    EpubViewManager(Context context, String hash, EpubProvider provider, EpubOptions options)
            throws EpubException.EpubParseException, EpubException.EpubProviderException {
        this.context = context;
        this.options = options;
        this.provider = provider;
        // The store must be an EpubLibraryDatabase because findEpub and the state methods used
        // later belong to it.
        if (!(provider.getLibrary() instanceof EpubLibraryDatabase))
            throw new EpubException.EpubProviderException("invalid db instance.");
        store = (EpubLibraryDatabase) provider.getLibrary();
        // A book that is missing from the store, or has no parsed Book yet, stops construction
        // with EpubParseException.
        document = store.findEpub(hash);
        if (document == null || document.getBook() == null)
            throw new EpubException.EpubParseException("not parsed: " + hash);
        publication = document.getBook();
        // Only a local server is handed the publication; any other provider is used just to
        // resolve URLs.
        if (provider instanceof EpubLocalServer)
            ((EpubLocalServer) provider).loadPublication(document);
        // Every manifest item gets its URL up front, so the views can load items without resolving
        // hrefs again.
        for (Book.Manifest.ManifestItem item : publication.getManifest().getItems().values())
            item.setUrl(provider.resolveUrl(item.getHref()));
        // Cloned so style changes made through this reader do not alter options.fontSettings.
        state.pageStyle = (EpubOptions.FontSettings) options.fontSettings.clone();
        state.decorations = options.decorations;
        // Keeps the starting style right away, so keptStyle and keptDecorations are set before any
        // endStyleChange(false) reads them.
        endStyleChange(true);
        // The spine's page progression fixes the direction used for tap sides, flings and the LTR
        // flag passed to the listener.
        state.direction = PageDirection.fromValue(publication.getSpine().getPageProgression());
    }

    // ***** what the views call *****

    Context getContext() { return context; }
    EpubOptions getOptions() { return options; }
    EpubLibraryDatabase getEpubStore() { return store; }
    Book getPublication() { return publication; }
    boolean hasContent() { return slots != null; }
    ViewGroup getContainer() { return container; }
    ViewGroup getHiddenContainer() { return hiddenContainer; }
    boolean isThumbnailShowing() { return thumbnailShowing; }
    void setThumbnailShowing(boolean showing) { thumbnailShowing = showing; }
    /**
     * True only once the paginator has counted at least one page; getPage, getRightPage and
     * goToPage all return early until then.
     */
    boolean isPaginated() { return paginator != null && paginator.getTotalLength() > 0; }

    void closeView() {
        if (listener != null) listener.onClose(this);
    }

    void enterFullscreen() {
        if (listener != null) listener.onShowMenu(this);
    }

    void openLinkFromView(String url) {
        if (listener != null) listener.onLinkClicked(this, url);
    }

    /**
     * Reports the whole-book page count and whether pages run left to right; the reflow callback
     * comes last, and only when the total changed.
     */
    void onPaginationFinished(boolean resume, boolean totalChanged) {
        if (listener == null) return;
        listener.onLayoutChanged(this);
        listener.onPaginationFinished(this, getPageCount(), state.direction == PageDirection.LTR);
        if (totalChanged) listener.onReflowFinished(this);
    }

    void onPaginationProgress(int countedItems, int items) {
        // Integer division gives whole percents: 3 of 7 items done gives 300 / 7 = 42. With items
        // at 0 neither callback fires, so nothing divides by zero.
        if (listener != null && items > 0) listener.onProgressChanged(this, countedItems * 100 / items);
        if (listener != null && items > 0) listener.onPaginationProgress(this, countedItems, items);
    }

    void onPaginationStarted() {
        if (listener != null) listener.onPaginationStarted(this);
    }

    /** Media overlays: the app shows no state of its own for them. */
    void onMediaState(SpreadView view, Book.EpubSection.EpubPage page, JSONObject data) {
    }

    void handleJsCall(SpreadView view, Book.EpubSection.EpubPage page, JSONObject data) {
        if (listener != null) listener.onLinkClicked(this, data.toString());
    }

    /** The page script reports the text it reads aloud through onTTSChanged. */
    void onTtsChanged(SpreadView view, Book.EpubSection.EpubPage page, JSONObject data) {
        // isNull is true both for a JSON null and for a missing key, so either case passes Java
        // null rather than an empty string.
        if (listener != null) listener.onTtsText(this, data.isNull("text") ? null : data.optString("text"));
    }

    /**
     * A tap: a note reference shows its note (the page script hands the note's HTML as "note"); a
     * link to a spine item goes there, one to another file of the book opens in the app's popup,
     * one outside the book opens outside unless the listener takes it; anything else is a tap, and
     * one the listener leaves (the page edges) turns the page.
     */
    void dispatchLinkClick(SpreadView view, Rect rect, int x, int y, Book.EpubSection.EpubPage page, String nodeName, Map<String, String> attrs) {
        // Without attributes there is no href, so the click can only be a note reference or a
        // plain tap.
        String href = attrs == null ? null : attrs.get("href");
        if ("namo_noteref".equals(nodeName) && listener != null) {
            listener.onNoteRefTapped(this, attrs.get("note"), page == null ? null : page.getItem().getUrl(), rect);
        } else if (href != null && provider instanceof EpubLocalServer && ((EpubLocalServer) provider).isPageUrl(href)) {
            // A URL from the local server is turned back into a book path; the leading slash is
            // removed so it can match spine hrefs in jumpToAnchor. A path that matches no spine
            // item opens as a URL inside the app.
            if (!jumpToAnchor(((EpubLocalServer) provider).stripPageUrl(href).replaceFirst("^/", "")) && listener != null)
                listener.onOpenUrl(this, href, false);
        } else if (href != null && page != null && !href.contains(":")) {
            // An href with no colon has no scheme, so it is resolved against the tapped item's own
            // href; if no spine item matches, the provider's URL for it is opened inside the app.
            if (!jumpToAnchor(resolveHref(page.getItem().getHref(), href)) && listener != null)
                listener.onOpenUrl(this, provider.resolveUrl(resolveHref(page.getItem().getHref(), href)), false);
        } else if (href != null) {
            // onLinkClicked gets the first say; only when it returns false is the link opened with
            // true, which marks it as outside the book.
            if (listener != null && !listener.onLinkClicked(this, href)) listener.onOpenUrl(this, href, true);
        } else if (listener != null && !listener.onTap(this, x, y, view.getWidth(), view.getHeight())) {
            // Left half in LTR, or right half in RTL, goes back: a tap at x=100 in a 400-wide LTR
            // view gives 100 < 200, true equals true, so previousPage runs.
            if ((x < view.getWidth() / 2) == (state.direction == PageDirection.LTR)) previousPage(); else nextPage();
        }
    }

    void notifyHitRegion(SpreadView view, Annotation annotation, Rect bounds, EpubOptions.TextDirection direction) {
        if (listener != null) listener.onHighlightCreated(this, annotation, bounds, direction);
    }

    void onMemoIconClick(SpreadView view, Annotation annotation, Rect bounds, EpubOptions.TextDirection direction) {
        if (listener != null) listener.onHighlightTouched(this, annotation, bounds, direction);
    }

    void onSelectionCleared(SpreadView view) {
        if (listener != null) listener.onSelectionCleared(this);
    }

    void onKeyboardHidden(SpreadView view) {
        if (listener != null) listener.onTouchUp(this);
    }

    /**
     * Saves the position every time a spread finishes loading, so restoreState later reopens
     * there; the annotation callback gets the left page twice, then the right page of a two-page
     * spread.
     */
    void onPageLoaded(SpreadView view) {
        loaded = true;
        store.saveState(document.getDbId(), publication.getDbId(), state);
        if (listener != null) {
            listener.onPageLoaded(this);
            listener.onAnnotationChanged(this, getPage(), getPage(), getRightPage(), getLayout());
            listener.onPageChanged(this, getPage());
        }
    }

    void onScaleChanged(SpreadView view, float newScale, float oldScale) {
        // The listener gets the change and the new scale: going from 1.0 to 1.5 passes 0.5 and
        // 1.5.
        if (listener != null) listener.onZoom(this, newScale - oldScale, newScale);
    }

    void handleFling(SpreadView view, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (listener != null && listener.onFling(this, e1, e2, velocityX, velocityY))
            return;
        // A leftward swipe has a negative velocityX, which moves forward in LTR and back in RTL; a
        // listener that returns true has already handled the fling.
        boolean forward = (velocityX < 0) == (state.direction == PageDirection.LTR);
        if (forward) nextPage(); else previousPage();
    }

    boolean handleMediaPlay(SpreadView view, Book.EpubSection.EpubPage page, String fragment) {
        return false;
    }

    /** A double-tapped image is left to the zoom: onNoteRefTapped is the note popup's (see dispatchLinkClick). */
    boolean handleImageClick(SpreadView view, int x, int y, Book.EpubSection.EpubPage page, String nodeName, Map<String, String> attrs) {
        return false;
    }

    String getCachedImagePath(int spineIndex) {
        // One cache path per spine index under the book's id, inside the app cache directory.
        return new File(context.getCacheDir(), "thumbnails/" + document.getId() + "/" + spineIndex).getPath();
    }

    // ***** EpubReader *****

    @Override
    public boolean attachViews(FrameLayout contentLayout, FrameLayout hostLayout, ReaderListener listener, String host, Display display, String fontServer) {
        // All three must be set before paging starts, because the views call back into this reader
        // for the container, the hidden container and the listener.
        this.container = contentLayout;
        this.hiddenContainer = hostLayout;
        this.listener = listener;
        spread = new SpreadView(this);
        container.addView(spread, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        paginator = new Paginator(this);
        // getWidth is 0 before the container's first layout, so the display metrics stand in until
        // then.
        state.viewWidth = container.getWidth() > 0 ? container.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        state.viewHeight = container.getHeight() > 0 ? container.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        // Counting starts here; the host is passed only on this call, and relayout later reopens
        // the book with an empty host.
        paginator.openBook(state, document.getId(), state.viewWidth, state.viewHeight, context, host);
        return true;
    }

    @Override
    public boolean initialize(EpubOptions.FontSettings settings, EpubOptions.DecorationProvider provider, String rootPath, Display display, String fontServer) {
        // A null argument keeps the current value; either way the book is laid out and counted
        // again.
        if (settings != null) state.pageStyle = (EpubOptions.FontSettings) settings.clone();
        if (provider != null) state.decorations = provider;
        return relayout();
    }

    @Override
    public void setDecorations(EpubOptions.DecorationProvider decorations) {
        // The new decorations also become the kept ones, so endStyleChange(false) will not undo
        // them; the shown slots reload without a recount.
        state.decorations = keptDecorations = decorations;
        if (spread != null && slots != null) spread.loadPageSlots(slots, state, true);
    }

    @Override
    public void setFontName(String name) {
        // A font change alters every page's length, so the whole book is counted again.
        state.pageStyle.fontFamily = name;
        relayout();
    }

    @Override
    public void setStyleSheet(String styleSheet) {
        applyCss(styleSheet);
    }

    @Override
    public void applyCss(String css) {
        // Before attachViews there is no spread and the CSS is dropped.
        if (spread == null) return;
        try {
            JSONObject json = new JSONObject();
            json.put("functionName", "insertStyle");
            json.put("inlineCssStyle", css);
            // The JSON text becomes the argument object of the page script call; if building the
            // JSON fails, the pages are left as they are.
            spread.evaluateOnPages("namo.executeFunction(" + json + ");");
        } catch (org.json.JSONException e) {
        }
    }

    /** New font settings give a new layout: the pages are counted again and the spread restyled. */
    private boolean relayout() {
        // Before attachViews there is nothing to lay out, so false is returned.
        if (paginator == null) return false;
        paginator.openBook(state, document.getId(), state.viewWidth, state.viewHeight, context, "");
        if (slots != null) spread.loadPageSlots(slots, state, true);
        return true;
    }

    @Override
    public boolean scrollTo(int spineIndex, float progress) {
        return show(spineIndex, progress, null, null, true);
    }

    @Override
    public boolean navigateTo(EpubCFI cfi, boolean quick) {
        // An item matches when the CFI matches its idref, or when its own CFI equals the CFI base
        // written as epubcfi(base!). The first match opens at its start, and the CFI is kept in
        // the state for the spread to place.
        List<Book.EpubSection.EpubPage> pages = publication.getSpine().getPages();
        for (int i = 0; i < pages.size(); i++) {
            if (cfi != null && (cfi.matches(pages.get(i).getIdref()) || ("epubcfi(" + cfi.getBase() + "!)").equals(pages.get(i).getCfi())))
                return show(i, 0f, cfi, null, true);
        }
        return false;
    }

    /** An href relative to the package document, with an optional #fragment. */
    @Override
    public boolean jumpToAnchor(String anchor) {
        if (anchor == null) return false;
        // For text/ch2.xhtml#p5 the path is text/ch2.xhtml and the fragment p5; a string without #
        // has no fragment.
        int hash = anchor.indexOf('#');
        String path = hash < 0 ? anchor : anchor.substring(0, hash);
        String fragment = hash < 0 ? null : anchor.substring(hash + 1);
        List<Book.EpubSection.EpubPage> pages = publication.getSpine().getPages();
        for (int i = 0; i < pages.size(); i++) {
            String href = pages.get(i).getItem().getHref();
            // The endsWith test lets a shorter path match too: ch2.xhtml finds an item whose href
            // is text/ch2.xhtml. The first match in spine order wins.
            if (href.equals(path) || href.endsWith("/" + path))
                return show(i, 0f, null, fragment, true);
        }
        return false;
    }

    /** Goes to a page of the whole book, 1 to getPageCount(). */
    public boolean goToPage(int page) {
        if (!isPaginated()) return false;
        // findItemBefore gives the spine item that holds the page; the progress is the page's
        // offset into that item divided by its page count. For page 15, in an item starting at 10
        // with 10 pages, that is 5 / 10 = 0.5.
        Book.EpubSection.EpubPage item = paginator.findItemBefore(page);
        if (item == null) return false;
        return show(item.getIndex(), (page - item.getStartPosition()) / (float) item.getPageCount(), null, null, true);
    }

    /** Opens at the position saved for this book, or at its start. */
    public boolean restoreState() {
        // Passes false, so opening at the saved place adds nothing to history and goBack cannot
        // lead to before it.
        PageSpan saved = store.getState(publication.getDbId());
        if (saved == null) return show(0, 0f, null, null, false);
        return show(saved.itemrefIndex, saved.progress, saved.cfiRange, saved.fragmentId, false);
    }

    /**
     * Every navigation goes through here. A missing spread or an out-of-range index returns false
     * and changes nothing.
     */
    private boolean show(int index, float progress, EpubCFI cfi, String fragment, boolean remember) {
        List<Book.EpubSection.EpubPage> pages = publication.getSpine().getPages();
        if (spread == null || index < 0 || index >= pages.size()) return false;
        // onBeforeShow still sees the state as it was before the new position is written.
        if (listener != null) listener.onBeforeShow(this, pages.get(index), state);
        // Only remembered jumps with something already shown are stacked, so the first open never
        // enters history.
        if (remember && slots != null) {
            // Only index and progress are saved, so goBack returns to the page but not to a CFI or
            // fragment.
            PageSpan back = new PageSpan();
            back.itemrefIndex = state.itemrefIndex;
            back.progress = state.progress;
            history.add(back);
        }
        // Within the same chapter the slots are reused, so a page turn does not rebuild the
        // spread; null slots always force a new one.
        boolean chapterChanged = slots == null || state.itemrefIndex != index;
        state.itemrefIndex = index;
        state.progress = progress;
        state.cfiRange = cfi;
        state.fragmentId = fragment;
        if (chapterChanged) {
            slots = new SpreadView.PageSlots();
            slots.leftInfo = pages.get(index);
        }
        // The spread reloads even when only the progress changed, because that is how a page turn
        // inside an item is shown.
        spread.loadPageSlots(slots, state, true);
        if (chapterChanged && listener != null) listener.onChapterChanged(this, index);
        return true;
    }

    @Override
    public void nextPage() {
        if (spread == null || slots == null) return;
        int page = spread.getLeftShownPage();
        // The shown page is 1-based: on page 3 of 8 it moves to progress 4 / 8 = 0.5; on page 8 of
        // 8 it opens the next spine item at its start, and on the book's last item the listener
        // gets onPageEnd.
        if (page < spread.getPageCount())
            show(state.itemrefIndex, (page + 1) / (float) spread.getPageCount(), null, null, false);
        else if (state.itemrefIndex + 1 < publication.getSpine().getPages().size())
            show(state.itemrefIndex + 1, 0f, null, null, false);
        else if (listener != null)
            listener.onPageEnd(this);
    }

    @Override
    public void previousPage() {
        if (spread == null || slots == null) return;
        int page = spread.getLeftShownPage();
        // On page 3 of 8 it moves to progress 2 / 8 = 0.25; on page 1 it opens the previous item
        // at progress 1, its end, and on the first item the listener gets onPageBegin.
        if (page > 1)
            show(state.itemrefIndex, (page - 1) / (float) spread.getPageCount(), null, null, false);
        else if (state.itemrefIndex > 0)
            show(state.itemrefIndex - 1, 1f, null, null, false);
        else if (listener != null)
            listener.onPageBegin(this);
    }

    @Override
    public boolean canGoBack() {
        return !history.isEmpty();
    }

    /** Back to where the last jump (link, TOC entry, search hit) came from. */
    public void goBack() {
        if (history.isEmpty()) return;
        // Taking the last entry makes history a stack, and this show passes false, so going back
        // adds nothing to it.
        PageSpan back = history.remove(history.size() - 1);
        show(back.itemrefIndex, back.progress, null, null, false);
    }

    /**
     * Searches every linear item in turn, in a hidden PageView. Each item's hits reach
     * onSearchProgress (items done, items in all, the hits), between onSearchStarted at
     * the start and onSearchFinished at the end. (onResultsFound is for a search stopped at a limit of
     * hits; this reader sets none.)
     */
    public void search(final String keyword) {
        if (container == null) return;
        // A search already running is dropped: its view is removed and released before the new one
        // starts.
        if (searchView != null) {
            container.removeView(searchView);
            searchView.release();
        }
        if (listener != null) listener.onSearchStarted(this);
        searchIndex = 0;
        searchKeyword = keyword;
        final List<Book.EpubSection.EpubPage> pages = publication.getSpine().getPages();
        // Each item bound to the search view is searched only after its layout completes.
        searchView = new PageView(this, new PageView.LoadedListener() {
            @Override
            public void onLayoutComplete(PageView sender) {
                sender.search(searchKeyword, 20, 20);
            }
        });
        searchView.setSearchListener(new PageView.SearchListener() {
            @Override
            public void onSearchResults(PageView sender, Book.EpubSection.EpubPage page, JSONArray results) {
                List<PageRef> found = new ArrayList<PageRef>();
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject hit = results.optJSONObject(i);
                    try {
                        // Each hit's range CFI is built by splicing its start and end into the
                        // item CFI, so epubcfi(base!) becomes epubcfi(base!,start,end); a hit
                        // whose CFI fails to parse is skipped.
                        EpubCFI cfi = new EpubCFI(page.getCfi().replace("!)", "!," + hit.optString("startCfi") + "," + hit.optString("endCfi") + ")"));
                        found.add(new PageRef(cfi, page.getIndex(), hit.optInt("page"), hit.optString("text"), hit.optInt("start"), hit.optInt("end")));
                    } catch (EpubCFI.EpubCFIException e) {
                    }
                }
                // The done count is the item's index plus 1, so skipped non-linear items count
                // too: the item at index 4 of 10 reports 5 of 10.
                if (listener != null) listener.onSearchProgress(EpubViewManager.this, page.getIndex() + 1, pages.size(), found);
                // Each item's results start the next item, so items are searched one at a time, in
                // spine order.
                searchNext(pages);
            }
        });
        // Added at index 0, under the spread, at the current page size, so the hidden layout
        // matches what is shown.
        container.addView(searchView, 0, new FrameLayout.LayoutParams(state.viewWidth, state.viewHeight));
        searchNext(pages);
    }

    private void searchNext(List<Book.EpubSection.EpubPage> pages) {
        while (searchIndex < pages.size() && !pages.get(searchIndex).isLinear()) searchIndex++;
        // searchIndex moves past the item being bound, so the next call resumes after it.
        if (searchIndex < pages.size()) {
            searchView.bindPage(pages.get(searchIndex++), state);
        } else if (listener != null) {
            listener.onSearchFinished(this);
        }
    }

    public void startTts(String startPage) { if (spread != null) spread.startTts(startPage); }
    public void nextTts() { if (spread != null) spread.nextTts(); }
    public void pauseTts() { if (spread != null) spread.pauseTts(); }
    public void stopTts() { if (spread != null) spread.stopTts(); }

    @Override
    public void clearSelection() {
        if (spread != null) spread.clearSelection();
    }

    /**
     * The end of a style change (the app's settings dialog): true keeps the font settings and
     * decorations now shown, false goes back to those kept last.
     */
    @Override
    public void endStyleChange(boolean keep) {
        if (keep) {
            keptStyle = (EpubOptions.FontSettings) state.pageStyle.clone();
            keptDecorations = state.decorations;
        } else if (!keptStyle.equals(state.pageStyle) || keptDecorations != state.decorations) {
            initialize(keptStyle, keptDecorations, null, null, null);
        }
    }

    @Override
    public void pauseMedia() {
        if (spread != null) spread.pauseSideMedia(false);
    }

    @Override
    public int getCurrentChapter() {
        return state.itemrefIndex;
    }

    /** The page of the whole book now shown, from 1, or 0 while the pages are being counted. */
    @Override
    public int getPage() {
        if (!isPaginated() || slots == null) return 0;
        // Adds the left shown page, at least 1, to the item's start position: an item starting at
        // 40 with its second page shown gives 42.
        return slots.leftInfo.getStartPosition() + Math.max(1, spread.getLeftShownPage());
    }

    /** The right-hand page of a spread showing two, else 0. */
    public int getRightPage() {
        if (!isPaginated() || slots == null || spread.getRightShownPage() <= 0) return 0;
        // Same sum for the right page; a spread showing one page reports 0 there.
        return slots.leftInfo.getStartPosition() + spread.getRightShownPage();
    }

    @Override
    public int getPageCount() {
        return paginator == null ? 0 : paginator.getTotalLength();
    }

    /** Where the shown page lies in its chapter, 1-based page / pageCount, as the spread settled it after any jump. */
    @Override
    public float getProgress() {
        // Once a page has loaded, the spread's own reading position is used; before that, the last
        // requested progress is returned.
        return loaded && spread != null ? spread.getReadingPosition().progress : state.progress;
    }

    @Override
    public boolean isScrolling() {
        return spread != null && spread.isScrollable();
    }

    @Override
    public int getOffset() {
        return spread == null ? 0 : spread.getLeftShownPage();
    }

    @Override
    public int getState() {
        return loaded ? 1 : 0;
    }

    @Override
    public void refresh() {
        if (spread != null) spread.reloadCurrent();
    }

    @Override
    public void reload() {
        if (spread != null && slots != null) {
            // Clearing the slots makes show build a new spread at the same position instead of
            // reusing the old one; before the first show nothing happens.
            slots = null;
            show(state.itemrefIndex, state.progress, state.cfiRange, state.fragmentId, false);
        }
    }

    @Override
    public void update() {
        if (spread != null) spread.postInvalidate();
    }

    @Override
    public int pageForPosition(int location, float progress) {
        return paginator == null ? 0 : paginator.getPositionAt(location, progress);
    }

    @Override
    public EpubBook getDocument() {
        return document;
    }

    /** The TOC entry that the given page of the book lies in. */
    @Override
    public NavMap.NavPoint getTocItemAt(int page) {
        return paginator == null ? null : paginator.findTocAt(page);
    }

    @Override
    public Settings getSettings() {
        // The spread property of the first spine item stands for the whole book.
        Book.EpubSection.EpubPage first = publication.getSpine().getPages().isEmpty() ? null : publication.getSpine().getPages().get(0);
        return new Settings(getLayout(), state.direction, first == null ? null : first.getSpread());
    }

    @Override
    public Layout getLayout() {
        List<Book.EpubSection.EpubPage> pages = publication.getSpine().getPages();
        // The current item decides; the index is clamped to the last item, and an empty spine
        // counts as reflowable.
        return pages.isEmpty() ? Layout.REFLOWABLE : pages.get(Math.min(state.itemrefIndex, pages.size() - 1)).getLayout();
    }

    public PageDirection getPageDirection() {
        return state.direction;
    }

    @Override
    public boolean isPaged() {
        return isPaginated();
    }

    @Override
    public int getColumnCount() {
        // 2 only when the current slots hold a double spread; no slots means 1.
        return slots != null && slots.isDouble() ? 2 : 1;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isBookmarked(int page) {
        // A page counts as bookmarked here only when it is one of the pages now shown; 0 never
        // matches.
        return page > 0 && (page == getPage() || page == getRightPage());
    }

    @Override
    public void pauseWebViews() {
        if (spread != null) spread.pauseWebViews();
    }

    @Override
    public void recycle() {
        // The page web views are released under this reader's hashCode before the search view,
        // paginator and spread are torn down.
        PageWebView.releaseByHash(hashCode());
        if (searchView != null) {
            searchView.release();
            searchView = null;
        }
        if (paginator != null) {
            paginator.destroy();
            paginator = null;
        }
        if (spread != null) {
            spread.destroyPages();
            if (container != null) container.removeView(spread);
            spread = null;
        }
        // Dropping the listener stops further callbacks; later calls find spread null and mostly
        // do nothing.
        listener = null;
    }

    /**
     * A pure fragment attaches to the base itself; otherwise the href replaces the base's file
     * name. With base text/ch1.xhtml, #n1 gives text/ch1.xhtml#n1 and ch2.xhtml gives
     * text/ch2.xhtml, while a base without a slash returns the href unchanged.
     */
    private static String resolveHref(String base, String href) {
        int slash = base.lastIndexOf('/');
        return href.startsWith("#") ? base + href : slash < 0 ? href : base.substring(0, slash + 1) + href;
    }
}
