/*
 * Measures and renders one EPUB page off screen in a hidden PageWebView. bindPage stores the page
 * and the reader state. layoutAndLoad then turns the view size, the page drawable's padding and
 * the margins into a content rectangle and a query string, and loads the page. The web content
 * answers through WebBridge callbacks, which post to the view's thread and forward page counts,
 * fragment pages and search results to the listeners. For sized pre-paginated pages, layoutAndLoad
 * also allocates the bitmap and canvas that ThumbnailRunnable draws into and ThumbnailTask saves.
 * release tears down the web view and sets destroyed, which the load, fragment and search paths
 * check before acting.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.core.util.TextEncoder;
import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.PageDirection;

/**
 * A hidden view that lays out and loads a single EPUB page in its own web view.
 * It reports page counts, fragment pages and search results, and renders
 * pre-paginated pages into a bitmap used for thumbnails.
 */
@SuppressLint("ViewConstructor")
class PageView extends FrameLayout {
    private PaginationListener paginationListener;

    private SearchListener searchListener;
    private LoadedListener loadedListener;

    PageWebView webView;

    private Book.EpubSection.EpubPage epubPage;
    /**
     * Filled from the caller's state in bindPage; layoutAndLoad reads its decorations and
     * pageStyle to build the query string.
     */
    private EpubViewManager.ViewState readerState = new EpubViewManager.ViewState();

    /**
     * False from the start of a load until onLoaded accepts a page count. While it is true,
     * further onLoaded callbacks are ignored, so a page is reported to the listeners at most once
     * per load.
     */
    private boolean ready = true;
    /**
     * Set by layoutAndLoad and applied by onMeasure and onLayout to size and place the web view.
     * It starts empty, so the web view measures 0x0 until the first load.
     */
    private Rect contentRect = new Rect();

    EpubViewManager readerHost;

    /**
     * Set when a load starts and cleared only by bindPage. After a load begins, size changes seen
     * by onMeasure do not reload the page until the next bindPage.
     */
    private boolean rendering;

    @SuppressLint("NewApi")
    PageView(EpubViewManager readerHost, LoadedListener listener) {
        super(readerHost.getContext());

        this.readerHost = readerHost;
        this.loadedListener = listener;

        // The bridge receives the page's script callbacks for this view; the hidden web view stays
        // invisible because it serves only for measuring and capturing.
        webView = new PageWebView(readerHost, false, new WebBridge());
        webView.setVisibility(INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Media in this hidden page cannot start playing without a user gesture.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }
        webView.setBackgroundColor(Color.WHITE);

        // Added at 0x0; its real size comes from contentRect in onMeasure and onLayout.
        addView(webView, new LayoutParams(0, 0));

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // As soon as this view first gets a real size, lay out
                // and load this page.
                if (viewWidth == 0 || viewHeight == 0) {
                    // Runs only while the stored size is still zero; once a size is known, later
                    // changes arrive through onMeasure instead.
                    viewWidth = right - left;
                    viewHeight = bottom - top;

                    if (viewWidth > 0 && viewHeight > 0) {
                        layoutAndLoad();
                    }
                }
            }
        });

        setVisibility(INVISIBLE);
    }

    /** Size of this view, captured on measure and on layout changes. */
    private int viewWidth;
    private int viewHeight;

    /** Bitmap used to render the web page into before it is written to disk. */
    Bitmap thumbnail;
    /** Canvas used as the render target over `thumbnail`. */
    Canvas canvas;

    ThumbnailListener thumbnailListener;

    /**
     * Package-visible so that ThumbnailRunnable and ThumbnailTask can stop once release has run.
     */
    boolean destroyed;

    void setPaginationListener(PaginationListener listener) {
        paginationListener = listener;
    }

    void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    void setThumbnailListener(ThumbnailListener listener) {
        thumbnailListener = listener;
    }

    /**
     * Clearing rendering lets layoutAndLoad start a fresh load even when an earlier load has not
     * reported back yet.
     */
    void bindPage(Book.EpubSection.EpubPage page, EpubViewManager.ViewState state) {
        if (destroyed) return;
        this.epubPage = page;
        this.readerState.copyFrom(state);

        rendering = false;
        layoutAndLoad();
    }

    /**
     * Later onLoaded and onFragmentPagesCalculated callbacks are ignored once the page is null,
     * and layoutAndLoad returns early.
     */
    void clearPage() {
        epubPage = null;
    }

    void search(String keyword, int prevTextLen, int nextTextLen) {
        if (destroyed) return;
        webView.search(keyword, prevTextLen, nextTextLen);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero dimension falls back to FrameLayout's own measuring and starts no load.
        if (width == 0 | height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // A new size starts a load only when no load is running, because layoutAndLoad returns
        // while rendering is true.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            layoutAndLoad();
        }
        setMeasuredDimension(width, height);
        // The web view is measured to exactly the content rectangle, not to the full view size.
        int wms = MeasureSpec.makeMeasureSpec(contentRect.width(), MeasureSpec.EXACTLY);
        int hms = MeasureSpec.makeMeasureSpec(contentRect.height(), MeasureSpec.EXACTLY);
        webView.measure(wms, hms);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // contentRect always starts at 0,0, so the web view sits in the top-left corner of this
        // view.
        webView.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
    }

    /**
     * Does layouting and actual content loading at the same time.
     */
    private void layoutAndLoad() {
        if (destroyed) return;
        if (!hasPage()) return;
        if (rendering) return;
        if (viewWidth == 0 || viewHeight == 0) return;

        rendering = true;
        ready = false;

        Rect globalPadding = new Rect();
        EpubOptions.PageSide side;
        // Spread and centered pages take the FULL page drawable; single pages take LEFT, and that
        // drawable's padding is subtracted from the view size below.
        if (epubPage.isSpread() || epubPage.isCentered()) {
            side = EpubOptions.PageSide.FULL;
        } else {
            side = EpubOptions.PageSide.LEFT;
        }

        // Apply spread settings and acquire resolved paddings of this layout.
        // These paddings are used to acquire an actual size of this layout.
        Drawable pageDrawable = readerState.decorations.getPageDrawable(side);

        if (pageDrawable != null)
            pageDrawable.getPadding(globalPadding);

        // Figure out the true viewport of the viewer, without the paddings
        // of the page drawable.
        int pageWidth = viewWidth - globalPadding.left - globalPadding.right;
        // Each half of a spread gets half the remaining width; a 1000 px view with 20 px padding
        // on each side gives 960, then 480.
        if (epubPage.isSpread()) pageWidth /= 2;
        int pageHeight = viewHeight - globalPadding.top - globalPadding.bottom;
        float scale = 1.0f;
        if (epubPage.getLayout() == Layout.REFLOWABLE) {
            EpubOptions.Margins margins = readerHost.getOptions().margins;
            // Example: a 480x760 page area with 16 px margins on every side gives a 448x728
            // content rectangle.
            contentRect.set(0, 0, pageWidth - margins.getRightMargin() - margins.getLeftMargin(),
                    pageHeight - margins.getTopMargin() - margins.getBottomMargin());
        } else {
            int itemWidth = epubPage.getWidth();
            int itemHeight = epubPage.getHeight();
            // Pre-paginated pages without a positive size, and any other layout, keep the padded
            // page area and a scale of 1.
            if (epubPage.getLayout() == Layout.PRE_PAGINATED && itemWidth > 0 && itemHeight > 0) {
                // A bitmap is created for a pre-paginated page, as the thumbnail.
                // Its canvas is used to draw a rendered result.
                float pageRatio = (float) itemWidth / (float) itemHeight;
                float viewRatio = (float) pageWidth / (float) pageHeight;
                boolean pageWide = pageRatio > 1.0f;
                boolean viewWide = viewRatio > 1.0f;
                // When the page and the view differ in orientation, the available box is turned. A
                // 1080x1920 view holding a 1200x800 page becomes 1920x1080 before fitting.
                if (pageWide != viewWide) {
                    int t = pageWidth;
                    pageWidth = pageHeight;
                    pageHeight = t;
                }
                // Fits the page inside the box at its own ratio. With ratio 1.5 in the 1920x1080
                // box (ratio about 1.78), the height limits, and the width becomes round(1080*1.5)
                // = 1620.
                if (pageRatio > viewRatio) {
                    pageHeight = Math.round(pageWidth / pageRatio);
                } else {
                    pageWidth = Math.round(pageHeight * pageRatio);
                }
                float widthScale = (float) pageWidth / (float) itemWidth;
                float density = getResources().getDisplayMetrics().density;
                // The scale is rounded to a multiple of density/100. With widthScale 1.25 and density
                // 2, round(62.5) = 63 gives 1.26, and 600x800 becomes 756x1008. This can differ by
                // a few pixels from the fitted size.
                float roundedScale = Math.round(widthScale * 100 / density) * density / 100;
                pageWidth = (int) (itemWidth * roundedScale);
                pageHeight = (int) (itemHeight * roundedScale);
                scale = roundedScale;

                // Any bitmap from an earlier load is recycled before it is replaced, so repeated
                // loads do not keep old pixel buffers.
                if (thumbnail != null) thumbnail.recycle();
                thumbnail = null;
                // The canvas wraps this bitmap, so a later draw of the web view into the canvas
                // fills the bitmap that ThumbnailTask saves.
                thumbnail = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(thumbnail);
            }
            contentRect.set(0, 0, pageWidth, pageHeight);
        }

        // Now generate parameters needed for initializing
        // the underlying web app with these resolved settings.
        String page = epubPage.getItem().getUrl();
        StringBuilder params = new StringBuilder();
        // Uses & when the item URL already carries a query, so the existing parameters are kept.
        String prefix = page.contains("?") ? "&" : "?";
        params.append(page);
        params.append(prefix);
        // The page index is always sent. Reflowable pages add the content size, font size, font
        // family, line height and text color; other pages send only the scale.
        params.append("nel_ii=" + epubPage.getIndex());

        if (epubPage.getLayout() == Layout.REFLOWABLE) {
            params.append("&nel_cw=" + contentRect.width());
            params.append("&nel_ch=" + contentRect.height());
            params.append("&nel_fs=" + readerState.pageStyle.fontSize);
            try {
                // If encoding fails, the literal "none" is sent; the text color below does the
                // same.
                String encoded = TextEncoder.encode(readerState.pageStyle.fontFamily);
                params.append("&nel_ff=" + encoded);
            } catch (Exception e) {
                params.append("&nel_ff=none");
            }
            params.append("&nel_lh=" + readerState.pageStyle.lineHeight);
            try {
                String encoded = URLEncoder.encode(readerState.decorations.getTextColor(), "utf-8");
                params.append("&nel_tc=" + encoded);
            } catch (Exception e) {
                params.append("&nel_tc=none");
            }
        } else {
            // Scale stays 1.0 unless the page is pre-paginated and has a positive width and
            // height.
            params.append("&nel_is=" + scale);
        }

        // requestLayout makes onMeasure and onLayout apply the new contentRect. Because rendering
        // is already true, the onMeasure that follows does not start a second load.
        requestLayout();
        // The result arrives later through WebBridge.onLoaded, which reports the page count and
        // completes the layout.
        webView.load(epubPage, params.toString(), contentRect, false);
    }

    /**
     * Pre-paginated pages answer at once. Each key's array is replaced with an array of 1s of the
     * same length, so {"a":[x,y]} becomes {"a":[1,1]}. Other layouts hand the data to the web
     * view, which replies through onFragmentPagesCalculated.
     */
    void dispatchPageData(JSONObject pages) {
        if (destroyed) return;
        if (epubPage.getLayout() == Layout.PRE_PAGINATED) {
            // Since pre-paginated pages do not need pagination of themselves, we can treat
            // them as if they were a single-page chapter :-)
            Iterator<String> keys = pages.keys();
            JSONObject fragmentPages = new JSONObject();
            while (keys.hasNext()) {
                String key = keys.next();
                int length = pages.optJSONArray(key).length();
                JSONArray arr = new JSONArray();
                for (int i = 0; i < length; i++) arr.put(1);
                try {
                    fragmentPages.put(key, arr);
                } catch (JSONException e) {
                    /* won't occur */
                }
            }
            if (paginationListener != null)
                paginationListener.onFragmentsCalculated(PageView.this, fragmentPages);
        } else {
            webView.calculateFragmentPages(pages);
        }
    }

    /**
     * Views are removed before the web view is released and destroyed, and destroyed is set last.
     * Posted bridge callbacks and delayed thumbnail runnables that run afterwards see the flag and
     * do nothing.
     */
    void release() {
        removeAllViews();
        if (webView != null) {
            PageWebView.release(webView);
            webView.destroy();
            webView = null;
        }

        loadedListener = null;
        paginationListener = null;
        searchListener = null;
        readerHost = null;

        destroyed = true;
    }

    /**
     * The retry flag travels through ThumbnailRunnable into ThumbnailTask, which skips its
     * blank-bitmap check on a retry. A blank first capture is therefore followed by at most one
     * retry, which saves whatever it finds.
     */
    void scheduleThumbnail(String targetFile, boolean retry) {
        if (destroyed) return;
        // The delay is 1000 ms on a retry; otherwise it is the option's thumbnailCaptureDelay (100 ms
        // by default).
        webView.postDelayed(new ThumbnailRunnable(this, retry, targetFile),
                retry ? 1000 : readerHost.getOptions().thumbnailCaptureDelay);
    }

    Book.EpubSection.EpubPage getPage() {
        return epubPage;
    }

    boolean hasPage() {
        return epubPage != null;
    }

    /**
     * Called once per load, when onLoaded accepts a page count, after onPagesCounted.
     */
    interface LoadedListener {
        void onLayoutComplete(PageView sender);
    }

    interface PaginationListener {
        void onFragmentsCalculated(PageView sender, JSONObject fragments);

        void onPagesCounted(PageView sender, int pageCount);
    }

    interface SearchListener {
        void onSearchResults(PageView sender, Book.EpubSection.EpubPage page, JSONArray results);
    }

    interface ThumbnailListener {
        void onThumbnailReady(PageView sender);
    }

    /**
     * Only the methods marked JavascriptInterface forward anything; each posts its work to this
     * view so that the listeners run on the view's thread. The remaining callbacks do nothing
     * here, except onUrlOpened.
     */
    private class WebBridge implements PageWebView.BridgeListener {

        @Override
        public void onPageChanged(JSONObject data) {

        }

        @Override
        public void onLayoutChanged(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        }

        @Override
        @JavascriptInterface
        public void onFragmentPagesCalculated(final JSONObject data) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The page may have been released or cleared between the script call and this
                    // run, so both are checked again. Fragment data is forwarded only for
                    // reflowable pages.
                    if (destroyed || epubPage == null) return;
                    if (epubPage.getLayout() == Layout.REFLOWABLE && paginationListener != null)
                        paginationListener.onFragmentsCalculated(PageView.this, data);
                }
            });
        }

        @Override
        public void onCfiPagesCalculated(JSONObject data) {

        }

        @Override
        @JavascriptInterface
        public void onLoaded(final JSONObject data) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && !ready && epubPage != null) {
                        int pages = data.optInt("pageCount");
                        if (epubPage.getLayout() == Layout.REFLOWABLE) {
                            // A count of 0, which optInt also returns when pageCount is missing,
                            // reloads the page instead and leaves ready false until a later
                            // onLoaded.
                            if (pages == 0) {
                                webView.reload();
                            } else {
                                ready = true;
                                if (paginationListener != null)
                                    paginationListener.onPagesCounted(PageView.this, pages);
                                if (loadedListener != null)
                                    loadedListener.onLayoutComplete(PageView.this);
                            }
                        } else {
                            // Non-reflowable pages always count as one page, whatever the script
                            // reports.
                            ready = true;
                            if (paginationListener != null)
                                paginationListener.onPagesCounted(PageView.this, 1);
                            if (loadedListener != null)
                                loadedListener.onLayoutComplete(PageView.this);
                        }
                    }
                }
            });
        }

        @Override
        public void onSelectionChanged(JSONObject selection) {

        }

        @Override
        public void onSelectionCleared(JSONObject data) {

        }

        @Override
        @JavascriptInterface
        public void onSearched(final JSONObject results) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) return;
                    // The results are paired with whatever page is bound when the post runs.
                    if (searchListener != null)
                        searchListener.onSearchResults(PageView.this, epubPage, results.optJSONArray("results"));
                }
            });
        }

        @Override
        public void onMediaOverlayStateChanged(JSONObject data) {

        }

        @Override
        public void onTtsChanged(JSONObject data) {

        }

        @Override
        public void onStyleChanged(JSONObject data) {

        }

        @Override
        public void onScaleChanged(float oldScale, float newScale) {

        }

        @Override
        public void onVideoStateChanged(JSONObject data) {

        }

        @Override
        public void onThemeChanged(JSONObject data) {

        }

        @Override
        public void onCustomViewShown(View view, WebChromeClient.CustomViewCallback callback) {

        }

        @Override
        public void onCustomViewHidden() {

        }

        @Override
        public void onApiCalled(JSONObject data) {

        }

        @Override
        public void onHitTested(JSONObject data) {

        }

        @Override
        public void onUrlOpened(String url) {
            // URLs opened inside the page are handed to the view manager.
            readerHost.openLinkFromView(url);
        }

        @Override
        public void onAnnotationCalculated(JSONObject data) {

        }
    }
}
