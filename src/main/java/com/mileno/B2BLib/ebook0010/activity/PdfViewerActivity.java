/*
 * Shows a PDF in the viewer library's PDFView, opened either from the file path in a VIEW or MAIN
 * intent or from a DRM-protected book file read through a decrypting stream. onCreate sets the
 * library's global options, loads the book and its bookmarks from the local database, wires the
 * views and starts the open. onOpenCompleted then restores the last page and builds the page
 * slider and table of contents. Each page change prunes duplicate bookmarks, refreshes the
 * bookmark icon and saves progress, and onPause also reports progress to the server. The top and
 * bottom menus auto-hide through menuHandler and the hideToken counter, and onDestroy releases the
 * streams, the DRM manager and the open document.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.markany.drm.xsync.DRMFile;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.adapter.PdfSearchResultAdapter;
import com.mileno.B2BLib.ebook0010.adapter.TocAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.DRMUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtils;
import com.mileno.B2BLib.ebook0010.common.VolleyHandler;
import com.mileno.B2BLib.ebook0010.dialog.PdfSettingDialog;
import com.mileno.B2BLib.ebook0010.dialog.PdfSearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.PdfSubmenuDialog;
import com.mileno.B2BLib.ebook0010.ui.PageSliderFragment;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.OutlineEntry;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;
import com.mileno.B2BLib.ebook0010.utils.BitmapLoader;
import com.mileno.B2BLib.ebook0010.utils.DRMManager;
import com.mileno.B2BLib.ebook0010.utils.DateTimeFormats;
import com.mileno.B2BLib.ebook0010.viewer.ExpandLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.Link;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.view.pdf.GlobalConfigurationService;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.reader.view.pdf.PDFViewListener;

/**
 * Acts as the listener for the PDF view, the page slider, the search dialog, the submenu dialog
 * and the brightness setting, so all of their callbacks land on this activity's state.
 */
public class PdfViewerActivity extends BaseActivity implements PDFViewListener, PageSliderFragment.PageSliderListener, PdfSearchDialog.SearchListener, PdfSubmenuDialog.SubmenuListener, PdfSettingDialog.BrightnessListener {

    /**
     * Static, so one session outlives each activity instance; the first onCreate creates it and
     * later instances only re-point its listener at themselves.
     */
    private static VolleyHandler sharedSession;

    /**
     * Assigned in initViews; onDestroy nulls it only when a document was open.
     */
    private PDFView pdfView;

    private FrameLayout coverLayout;
    private FrameLayout helpLayout;
    private FrameLayout infoLayout;

    /**
     * Hides the menus when a delayed message arrives whose what still equals hideToken and a hide
     * is still scheduled.
     */
    private Handler menuHandler;

    private Button helpCloseButton;

    private Button infoCloseButton;

    private ImageButton searchButton;

    private ImageButton backButton;

    private ToggleButton subMenuToggle;

    private ToggleButton lockScreenToggle;
    private ToggleButton styleToggle;
    private ToggleButton bookmarkToggle;

    private ImageView bookmarkIcon;
    private LinearLayout pageSliderBar;

    private boolean finishing = false;
    /**
     * Set when the menus are shown or the submenu closes with the menus expanded; cleared by
     * hideMenus and by opening the submenu, so a pending hide does nothing while the submenu is
     * open.
     */
    private boolean hideScheduled = false;
    /**
     * When true, bookmark creation and onPause skip their server calls.
     */
    private boolean syncDisabled = false;
    private PageSliderFragment pageSliderFragment;

    private Book book;
    /**
     * In-memory copy of this book's stored bookmarks; every insert and delete below changes the
     * database and this list together.
     */
    private ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
    /**
     * Rebuilt by loadOutline once the document has opened, in document order; the submenu scans it
     * to find the current chapter.
     */
    private ArrayList<TocAdapter.TocItem> outlineItems;

    /**
     * Cleared at each new query and filled one entry per matching page by the search listener.
     */
    private ArrayList<PdfSearchResultAdapter.PdfSearchResult> searchResults;

    private TextSearchService textSearchService;

    private ImageView coverImage;

    private GlobalConfigurationService globalConfig;

    private InputStream pdfStream;

    /**
     * Decrypting stream over drmFile that the viewer reads from; onDestroy closes it.
     */
    private DRMUtil.DRMFileInputStream drmReader;

    private DRMFile drmFile;

    private DRMManager drmManager;

    private ExpandLayout topMenu;
    private ExpandLayout bottomMenu;

    private ProgressBar progressBar;


    /**
     * The handler is anonymous, hence the lint suppression.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while the book is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stays true unless the user leaves with the back key or the back button. onDestroy
        // locks the orientation only when this is false; it releases the DRM stream, DRM manager
        // and open PDF on every destroy.
        this.finishing = true;
        AppNavigator.restoreOrientation(this);

        // These static library flags are set before setContentView inflates the PDFView at the end
        // of this block.
        LibConfiguration.USE_MEDIA_CONTROL_TOOLBAR = true;
        LibConfiguration.USE_MEDIA_CONTROL_TOOLBAR_WITH_OPTION = false;
        LibConfiguration.USE_MEDIA_CONTROL_TOOLBAR_WITH_TEXT_HIGHLIGHT = true;
        LibConfiguration.USE_DEFAULT_LINK_ACTION = false;
        globalConfig = GlobalConfigurationService.getInstance();
        globalConfig.setUseDefaultTextFunctionCopy(false);
        globalConfig.setEbookMode(false);
        globalConfig.setSmartNavigation(true);
        globalConfig.setDefaultBackgroundColor24(0);
        globalConfig.setFittingMode(config.isSettingUsePdfFit() ? 1 : 3);
        globalConfig.enableAdvancedMultimediaHandle(true);
        globalConfig.setLinkHighlight(false);
        globalConfig.setUseDefaultLinkAction(false);
        globalConfig.setContinuousScrollMode(1);

        setContentView(R.layout.activity_pdf_viewer);

        // Reuses the session across activity instances, swapping in this activity as the listener.
        if (sharedSession == null) {
            sharedSession = new VolleyHandler(app, this);
        } else {
            sharedSession.setListener(this);
        }

        // The store is opened only around the reads. BOOK_ID defaults to -1 when absent, so book
        // can be null and later code checks for that; its bookmark list then stays empty.
        database.open();
        book = database.findBookById(getIntent().getLongExtra("BOOK_ID", -1L));
        if (book != null) {
            bookmarks = database.getBookmarksByBook(book.getBookId());
        }
        // Records the title, creation and due times as Crashlytics custom keys; does nothing when
        // book is null.
        logBookInfo(book);
        database.closeDatabase();

        // Runs after the database read because it decodes the cover from the book's file, and
        // before setPDFViewListener because it assigns pdfView.
        initViews(savedInstanceState);

        // Every caller that wants a delayed hide increments hideToken first and posts that value,
        // so older pending messages no longer match and are ignored.
        menuHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // only the most recently scheduled token hides the menus
                if (msg.what == hideToken) {
                    if (hideScheduled) {
                        hideMenus();
                    }
                }
            }
        };

        pdfView.setPDFViewListener(this);

        // A viewed or launched file URI is opened directly at page 1; any other intent goes
        // through the DRM path, which needs the book loaded above.
        Intent intent = getIntent();
        if ((Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_MAIN.equals(intent.getAction())) && intent.getData() != null) {
            pdfView.openPDF(intent.getData().getPath(), 1);
        } else {
            openDrmBook();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops media playback before the document and its streams are released below.
        this.pdfView.mediaStop();
        if (!this.finishing) {
            AndroidUtils.lockToCurrentOrientation(this);
        }

        if (this.drmReader != null) {
            try {
                this.drmReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.drmReader = null;
        }

        if (pdfStream != null) {
            try {
                pdfStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            pdfStream = null;
        }

        if (this.drmManager != null) {
            try {
                drmManager.release();
                drmManager = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The listener is detached and the view dropped only when a document was open; otherwise
        // pdfView keeps its reference.
        if (this.pdfView != null && this.pdfView.isOpened()) {
            try {
                this.pdfView.closePDF();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.pdfView.setPDFViewListener(null);
            this.pdfView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Marks this as a user exit so onDestroy locks the orientation.
                finishing = false;
                finish();
                break;
        }
        // Returns false for every key, so even the back key is reported as unhandled after
        // finish().
        return false;
    }

    /**
     * Receives a 0 to 255 value, stores it in config, and applies it to the window.
     */
    @Override
    public void onBrightnessChanged(int brightness) {
        config.setSettingDisplayBright(brightness);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Scales to the window's 0 to 1 range with a floor of 0.1, e.g. 128 gives 0.502 while 10
        // gives 0.039 and is raised to 0.1, so the screen never dims below a tenth.
        layoutParams.screenBrightness = Math.max(brightness / (float) 255, 0.1F);
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onZoomChanged(PDFViewEvent e) {
    }

    @Override
    public void onColumnFitActivated(PDFViewEvent event) {

    }

    @Override
    public void onColumnFitDeactivated(PDFViewEvent event) {

    }

    @Override
    public void onLinkTapped(PDFViewEvent event) {

        // Runs on the view's thread; URI links open outside the viewer and page links jump within
        // the document.
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                if (event.link != null && event.link.isForURI()) {
                    AppNavigator.openUri(PdfViewerActivity.this, Uri.parse(event.link.getDestURI()));
                } else if (event.link.isForPage()) {
                  pdfView.page(event.link.getDestPage());
                }
            }
        });
    }

    @Override
    public void onOpenCompleted(PDFViewEvent event) {
        // Posted to the view's thread because the cover, slider and menus are touched here.
        pdfView.post(new Runnable() {
            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                // 로딩.
                if(coverLayout.getVisibility() == View.VISIBLE) {
                    // Fades the cover and, one second later, removes it and shows the help overlay
                    // if the user has not closed it before.
                    Animation anim = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.cover_disappear);
                    coverLayout.startAnimation(anim);
                    Handler h = new Handler() {
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if(msg.what == 0) {
                                coverLayout.setVisibility(View.GONE);
                                if(config.isPdfViewerHelpShowing()) {
                                    helpLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    };
                    h.sendEmptyMessageDelayed(0, 1000);
                }

                // The stored last position is parsed as a page number, e.g. "12" opens page 12; a
                // non-numeric value, or a null book, throws and falls back to the stored page
                // index, or page 1 when there is no book.
                int pageNumber = 1;
                try {
                    pageNumber = Integer.parseInt(book.getLastPosition());
                } catch(Exception e) {
                    e.printStackTrace();
                    pageNumber = (book != null ? (int) book.getLastPageIndex() : 1);
                }

                pdfView.page(pageNumber);
                // The slider needs the page count, so it is set up only once the document is open.
                setupPageSlider();
                loadOutline();
                // Direction 2 is used when the right-to-left setting is on, 1 otherwise.
                pdfView.setBookDirection(config.isSettingUsePdfRtl() ? 2 : 1, true);
                // Resets the undo target so the undo button starts hidden; onPageChanged shows it
                // only while lastPage is above 0.
                lastPage = -1;

                // On tablets the orientation is freed unless the user has turned on the
                // lock-viewer setting.
                if (AndroidUtils.isTablet(PdfViewerActivity.this) && !config.isSettingUseLockViewer()) {
                    AndroidUtils.unlockOrientation(PdfViewerActivity.this);
                }

            }
        });
    }

    @Override
    public void onPageChanged(PDFViewEvent event) {
        // Runs on the view's thread, pruning duplicate bookmarks before the icon reads the
        // remaining ones, then saving progress.
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                pruneBookmarks();
                updateBookmarkIcon();
                saveReadingState();
                if (pageSliderFragment != null) {
                    pageSliderFragment.setUndoVisible(lastPage > 0);
                    pageSliderFragment.setPage(pdfView.getPage());
                }

            }
        });
    }

    @Override
    public void onPageScrolled(float page) {
        if (pageSliderFragment != null) {
            updateSlider(page);
        }

        // Scrolling only pushes back a hide that is already scheduled; the handler still checks
        // hideScheduled before collapsing.
        hideToken++;
        menuHandler.sendEmptyMessageDelayed(hideToken, 3000);
    }

    /**
     * Called from the slider; pages below 1 and the current page are ignored, otherwise the
     * current page is kept for undo.
     */
    @Override
    public void onPageSelected(float page) {
        if (!(page < 1.0F) && pdfView.getPage() != page) {
            lastPage = pdfView.getPage();
            // The float is truncated, e.g. 4.7 opens page 4.
            pdfView.page((int) page);
            hideToken++;
            menuHandler.sendEmptyMessageDelayed(hideToken, 3000);
        }
    }

    @Override
    public void onDoubleTapUp(PDFViewEvent event) {

    }

    @Override
    public void onLongPress(PDFViewEvent event) {

    }

    /**
     * Pairs the keyboard hide on pause with a single show on the next resume.
     */
    boolean paused = false;

    @Override
    protected void onPause() {
        super.onPause();

        if(!paused) {
            paused = true;
            AndroidUtils.hideKeyboardFromView(pdfView);
        }

        // Position is saved on every pause. The server is told of a stored book only when sync is
        // enabled and a network is connected.
        saveReadingState();

        if(!syncDisabled && book != null) {
            if (AndroidUtils.isNetworkConnected(this)) {
                B2bApiClient apiClient = new B2bApiClient(this);
                apiClient.setReadingBookInfo(book);
            }
        }

    }

    /**
     * Shows the keyboard only if onPause hid it.
     */
    @Override
    protected void onResume() {

        if(paused) {
            paused = false;
            AndroidUtils.showKeyboard(pdfView);
        }

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        super.onResume();
    }

    @Override
    public void onSavedAs(PDFViewEvent e) {

    }

    @Override
    public void onSingleTapUp(PDFViewEvent event) {
        // Splits the view into thirds by x: a quarter width is measured from the centre each way,
        // so for left 0 and width 1000 the centre is 500, the offset 250, x below 250 turns back
        // and x above 750 turns forward.
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                Rect pdfRect = new Rect();
                pdfView.getGlobalVisibleRect(pdfRect);
                int pdfCenterX = pdfRect.centerX();
                int localCenterX = (pdfCenterX - pdfRect.left) / 2;

                final int x = (int) event.motionEvent.getX();
                if (x < pdfCenterX - localCenterX) {
                    // Right-to-left reading swaps the tap zones, so the left side turns to the
                    // next page.
                    if (config.isSettingUsePdfRtl()) {
                        goNextPage();
                    } else {
                        pdfView.prevPage();
                    }
                    lastPage = pdfView.getPage();
                } else if (x > pdfCenterX + localCenterX) {
                    if (config.isSettingUsePdfRtl()) {
                        pdfView.prevPage();
                    } else {
                        goNextPage();
                    }
                    lastPage = pdfView.getPage();
                } else {
                    // A tap in the middle half toggles the menus; showing them also schedules
                    // their auto-hide.
                    if (topMenu.isExpanded()) {
                        hideMenus();
                    } else {
                        showMenusDelayed();
                    }
                }
            }
        });
    }

    @Override
    public void onViewUpdated(PDFViewEvent e) {
    }

    @Override
    public void onQueryChanged(String text) {
        // A query arriving while a search runs is dropped without hiding the keyboard.
        if(textSearchService.isSearchingNow()) {
            return;
        }

        // Too-short keywords only show a toast asking for a longer one; otherwise old results are
        // cleared before the new search fills them.
        if (StringUtils.isTooShort(text)) {
            Toast.makeText(this, "키워드를 길게 입력해 주세요.", Toast.LENGTH_SHORT).show();
        } else {
            searchResults.clear();
            textSearchService.startSearch(text, false, false, 0);
        }

        AndroidUtils.hideKeyboard(this);
    }

    @Override
    public void onTocSelected(TocAdapter.TocItem item) {
        // Each jump from the table of contents, a search result or a bookmark stores the page left
        // behind as the undo target.
        lastPage = pdfView.getPage();
        pdfView.page(item.getPageNumber());
    }

    @Override
    public void onResultSelected(PdfSearchResultAdapter.PdfSearchResult searchResult) {
        lastPage = pdfView.getPage();
        pdfView.page(searchResult.getPage());
    }

    @Override
    public void onBookmarkSelected(Bookmark bookmark) {
        lastPage = pdfView.getPage();
        pdfView.page(bookmark.getTargetPage());
    }

    @Override
    public void onDeleteAll() {
        if (!syncDisabled) {
            if (AndroidUtils.isNetworkConnected(this)) {
                // This branch only opens the database; it sends nothing to the server.
                for (Bookmark b : bookmarks) {
                    database.open();
                }
            }
        }
        // Deletes every stored bookmark for this book, then clears the in-memory list and the
        // page's bookmark marks; it needs a non-null book.
        database.open();
        database.deleteBookmarksByBook(book.getBookId());
        database.closeDatabase();
        bookmarks.clear();
        bookmarkIcon.setVisibility(View.GONE);
        bookmarkToggle.setSelected(false);
    }

    /**
     * Collapses both menus with animation and clears hideScheduled so any pending hide message
     * does nothing.
     */
    private void hideMenus() {
        topMenu.collapse(true);
        bottomMenu.collapse(true);
        hideScheduled = false;
    }

    private void setupPageSlider() {
        pageSliderBar.setVisibility(View.VISIBLE);
        // Reuses the slider fragment already attached under its tag, or creates one in the bottom
        // bar container.
        pageSliderFragment = findFragment(PageSliderFragment.TAG, new BaseFragment.FragmentProvider<PageSliderFragment>() {
            @Override
            public PageSliderFragment create() {
                return PageSliderFragment.newInstance();
            }

            @Override
            public int getContainerId() {
                return R.id.layout_bottombar_pageSlider;
            }
        });
        pageSliderFragment.setSliderEnabled(true);
        pageSliderFragment.setTotalPages(pdfView.getPageCount());
        pageSliderFragment.setPage(pdfView.getPage());

    }

    private void updateSlider(float page) {
    }

    private void goNextPage() {
        pdfView.nextPage();
    }

    private void loadOutline() {
        // The outline arrives as XML text; a null outline leaves an empty list.
        String outline = pdfView.getOutline();
        outlineItems = new ArrayList<TocAdapter.TocItem>();
        if (outline != null) {
            try {
                InputSource input = new InputSource();
                input.setCharacterStream(new StringReader(outline));
                SAXParserFactory sf = SAXParserFactory.newInstance();
                // Namespace awareness makes SAX fill localName, which OutlineHandler compares
                // against.
                sf.setNamespaceAware(true);
                SAXParser sp = sf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                OutlineHandler handler = new OutlineHandler();
                xr.setContentHandler(handler);
                xr.parse(input);

                // Items are copied only after a full parse, so any parse error leaves outlineItems
                // empty rather than partial.
                for (OutlineEntry entry : handler.getItems()) {
                    TocAdapter.TocItem item = new TocAdapter.TocItem();
                    item.setTitle(entry.getTitle());
                    item.setPageNumber(entry.getPage());
                    outlineItems.add(item);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void initViews(Bundle bundle) {
        // Finds and wires each view; it must run before pdfView is used and before the search
        // service is taken from it.
        progressBar = (ProgressBar) findView(R.id.v_progress);
        progressBar.setVisibility(View.GONE);

        coverLayout = (FrameLayout) findView(R.id.layout_cover);
        coverImage = (ImageView) findView(R.id.imageview_cover);
        if(book != null) {
            // The cover is decoded from the book's file before the document opens and stays
            // visible until onOpenCompleted fades it.
            coverImage.setImageBitmap(BitmapLoader.decodeScaled(book.getFile().getAbsolutePath(), -1, -1));
        }

        helpLayout = (FrameLayout) findView(R.id.layout_help);
        helpLayout.setVisibility(View.GONE);
        helpCloseButton = (Button) findView(R.id.button_help_close);
        helpCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpLayout.setVisibility(View.GONE);
                // Closing help is persisted, so onOpenCompleted stops showing it for later books.
                config.setPdfViewerHelpShowing(false);
            }
        });
        infoLayout = (FrameLayout) findView(R.id.layout_info);
        infoLayout.setVisibility(View.GONE);
        infoCloseButton = (Button) findView(R.id.button_info_close);
        infoCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoLayout.setVisibility(View.GONE);
            }
        });
        pdfView = (PDFView) findView(R.id.pdfview);

        if(pdfView.isDoublePageCoverExists()) {
            pdfView.setDoublePageCoverExists(true);
        } else {
            pdfView.setDoublePageCoverExists(false);
        }

        if(pdfView.isDoublePageViewing()) {
            pdfView.setDoublePageViewing(true);
        } else {
            pdfView.setDoublePageViewing(false);
        }



        topMenu = (ExpandLayout) findView(R.id.expand_topmenu);
        bottomMenu = (ExpandLayout) findView(R.id.expand_bottommenu);
        backButton = (ImageButton) findView(R.id.button_topmenu_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishing = false;
                finish();
            }
        });
        pageSliderBar = (LinearLayout) findView(R.id.layout_bottombar_pageSlider);

        subMenuToggle = (ToggleButton) findView(R.id.toggle_topmenu_sub);
        subMenuToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the pending auto-hide while the submenu is open; onClosed reschedules it.
                hideScheduled = false;
                String chapterTitle = "";
                // Scans from the end for the last entry starting at or before the current page,
                // e.g. entries at pages 1, 10 and 25 with page 12 give the page-10 title; no match
                // leaves an empty title.
                for(int ti = outlineItems.size() - 1; ti >= 0; ti--) {
                    if (outlineItems.get(ti).getPageNumber() <= pdfView.getPage()) {
                        chapterTitle = outlineItems.get(ti).getTitle();
                        break;
                    }
                }

                // The tag check keeps a second submenu from stacking on an open one.
                if (findFragmentOfType(PdfSubmenuDialog.TAG) == null) {
                    showDialog(PdfSubmenuDialog.newInstance(outlineItems, bookmarks, chapterTitle));
                }
            }
        });

        lockScreenToggle = (ToggleButton) findView(R.id.toggle_lock_screen);
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    AppNavigator.restoreOrientation(PdfViewerActivity.this);
                } else {
                    AppNavigator.unlockOrientation(PdfViewerActivity.this);
                }
                config.setSettingUseLockViewer(isChecked);
            }
        });
        // The listener is set first, so applying the stored value here runs it when that value
        // differs from the layout's state, applying the orientation at start.
        lockScreenToggle.setChecked(config.isSettingUseLockViewer());
        lockScreenToggle.setEnabled(true);

        styleToggle = (ToggleButton) findView(R.id.toggle_topmenu_style);
        styleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (findDialog(PdfSettingDialog.TAG) == null) {
                    PdfSettingDialog pdfSettingDialog = PdfSettingDialog.newInstance();
                    pdfSettingDialog.setListener(PdfViewerActivity.this);
                    showDialog(pdfSettingDialog);
                }
            }
        });

        bookmarkIcon = (ImageView) findView(R.id.image_bookmark);

        bookmarkToggle = (ToggleButton) findView(R.id.toggle_topmenu_bookmark);
        bookmarkToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bookmarks need a stored book; a directly opened file has none.
                if (book == null) {
                    return;
                }
                // Shadows the field; the field is reached as PdfViewerActivity.this.bookmarks.
                List<Bookmark> bookmarks = bookmarksOnPage();
                // The selected state, kept by updateBookmarkIcon, tells whether the page already
                // has a bookmark.
                if (!view.isSelected()) {
                    if (bookmarks.size() == 0) {
                        Bookmark b = new Bookmark();
                        b.setUuid(UUID.randomUUID().toString());
                        b.setBookId(book.getBookId());
                        b.setBookCode(book.getBookCode());
                        b.setCreatedTime(DateTimeFormats.currentTimestamp());
                        b.setPage(pdfView.getPage());
                        // Percent is page over page count times 100, e.g. page 5 of 200 gives 2.5.
                        b.setPercent(((float) pdfView.getPage() / (float) pdfView.getPageCount()) * 100);
                        b.setEndPage(pdfView.getPage());
                        b.setStartPage(pdfView.getPage());
                        database.open();
                        database.insertBookmark(b);
                        database.closeDatabase();
                        PdfViewerActivity.this.bookmarks.add(b);
                        bookmarkToggle.setSelected(true);
                        bookmarkIcon.setVisibility(View.VISIBLE);
                        // Only a new bookmark is sent to the server, and only when sync is on and
                        // a network is connected.
                        if (!syncDisabled) {
                            if (AndroidUtils.isNetworkConnected(PdfViewerActivity.this)) {
                                B2bApiClient apiClient = new B2bApiClient(PdfViewerActivity.this);
                                apiClient.setBookmark(b);
                            }
                        }
                    }
                } else {
                    // Removes every bookmark on the current page from the database and the field
                    // list; iterating the separate on-page list keeps the removal from disturbing
                    // the loop.
                    for (Bookmark hb : bookmarks) {
                        database.open();
                        database.deleteBookmark(hb.getId());
                        database.closeDatabase();
                        PdfViewerActivity.this.bookmarks.remove(hb);
                    }
                    bookmarkToggle.setSelected(false);
                    bookmarkIcon.setVisibility(View.GONE);
                }
            }
        });

        pdfView.setOnPreLinkTappedListener(new PDFView.OnPreLinkTappedListener() {
            @Override
            public boolean onPreLinkTapped(final Link tappedLink) {
                // URI links are opened on the view's thread and the method returns true for them,
                // false for any other link or none.
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tappedLink != null && tappedLink.isForURI()) {
                            AppNavigator.openUri(PdfViewerActivity.this, Uri.parse(tappedLink.getDestURI()));
                        }
                    }
                });
                return tappedLink != null && tappedLink.isForURI();
            }
        });

        searchButton = (ImageButton) findView(R.id.button_topmenu_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (findDialog(PdfSearchDialog.TAG) == null) {
                    PdfSearchDialog searchDialog = PdfSearchDialog.newInstance();
                    searchDialog.setListener(PdfViewerActivity.this);
                    showDialog(searchDialog);
                }
            }
        });

        // Created before the listener is attached, and every listener callback posts to the view's
        // thread, so the list is changed only there.
        searchResults = new ArrayList<>();
        textSearchService = pdfView.getTextSearchService();
        textSearchService.addListener(new TextSearchListener() {
            @Override
            public void onTextSearchDisposed(TextSearchEvent textSearchEvent) {

            }

            @Override
            public void onTextSearchStarted(TextSearchEvent event) {
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        PdfSearchDialog searchDialog = findDialog(PdfSearchDialog.TAG);
                        if (searchDialog != null) {
                            searchDialog.setResultText("검색을 시작합니다.");
                        }
                    }
                });
            }

            @Override
            public void onTextSearchedInPage(TextSearchEvent textSearchEvent) {
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        // One result is recorded for each page event the search reports, in the
                        // order they arrive.
                        searchResults.add(new PdfSearchResultAdapter.PdfSearchResult(textSearchEvent.page));
                    }
                });
            }

            @Override
            public void onTextSearchFinished(TextSearchEvent textSearchEvent) {
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        PdfSearchDialog searchDialog = findDialog(PdfSearchDialog.TAG);
                        if (searchDialog != null) {
                            // Results are shown only if the search dialog is still open when the
                            // search ends.
                            searchDialog.showResults(searchResults, true);
                        }
                    }
                });

            }
        });

    }

    /**
     * Linear scan of all bookmarks; returns a new list each call, empty when none match.
     */
    private List<Bookmark> bookmarksOnPage() {
        List<Bookmark> onPage = new ArrayList<Bookmark>();
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.getPage() == pdfView.getPage()) {
                onPage.add(bookmark);
            }
        }
        return onPage;
    }

    /**
     * Grows by one each time a hide is scheduled; only the message carrying the latest value can
     * hide the menus.
     */
    private int hideToken = 0;
    /**
     * Page to return to on undo; -1 means none.
     */
    private int lastPage = -1;

    /**
     * Expands both menus without animation and schedules their hide three seconds later.
     */
    private void showMenusDelayed() {
        this.topMenu.expand(false);
        this.bottomMenu.expand(false);

        hideScheduled = true;
        hideToken++;
        menuHandler.sendEmptyMessageDelayed(hideToken, 3000);
    }

    /**
     * Called when the submenu closes; the hide is rescheduled only if the menus are still
     * expanded.
     */
    @Override
    public void onClosed() {
        subMenuToggle.setChecked(false);
        if (!topMenu.isExpanded()) {
            return;
        }
        hideScheduled = true;
        hideToken++;
        menuHandler.sendEmptyMessageDelayed(hideToken, 3000);
    }

    @Override
    public void onUndoClicked() {
        // Returns to the stored page if there is one and pushes back any pending hide.
        if (lastPage > -1) {
            pdfView.page(lastPage);
        }
        hideToken++;
        menuHandler.sendEmptyMessageDelayed(hideToken, 3000);
    }

    @Override
    public void onDismissed() {
        styleToggle.setChecked(false);
    }

    /**
     * Keeps only the newest bookmark on the current page, deleting the others from the database
     * and list, e.g. three bookmarks on a page leave only the last one.
     */
    private void pruneBookmarks() {
        if (book == null) {
            return;
        }
        List<Bookmark> bookmarksOnPage = bookmarksOnPage();
        if (bookmarksOnPage == null) {
            return;
        }
        while (bookmarksOnPage.size() > 1) {
            Bookmark b = bookmarksOnPage.get(0);
            database.open();
            database.deleteBookmark(b.getId());
            database.closeDatabase();
            bookmarks.remove(b);
            bookmarksOnPage.remove(0);
        }
    }

    /**
     * Stores progress as page over page count times 100, e.g. page 50 of 200 gives 25.0, along
     * with the page, position text and undo target; failures are logged and the save is skipped.
     */
    private void saveReadingState() {
        if (book == null) {
            return;
        }

        try {
            book.setOpened(true);
            book.setLastReadTime(DateTimeFormats.currentTimestamp());
            book.setPageCount(pdfView.getPageCount());
            book.setProgress((((float) pdfView.getPage() / (float) pdfView.getPageCount())) * 100);
            book.setLastPage((pdfView.getPage()));
            book.setLastPosition(String.valueOf(pdfView.getPage()));
            book.setPreviousPage(lastPage);
            database.open();
            database.updateBook(book);
            database.closeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void logBookInfo(Book book) {
        if (book == null) {
            return;
        }
        crashlytics.setCustomKey("title", book.getTitle());
        crashlytics.setCustomKey("createdTime", book.getCreatedTime());
        crashlytics.setCustomKey("dueTime", book.getDueTime());
    }

    private void openDrmBook() {
        // Errors as well as exceptions are caught and logged, so a failure at any step leaves no
        // document opened.
        try {
            drmManager = DRMManager.getInstance(this);

            // Both values default to the login name; one company code switches the device key to
            // an MD5 of the name with a fixed suffix unless the user is a specific preview
            // account.
            drmManager.setDeviceKey(config.getLoginedUserName());
            drmManager.setUserId(config.getLoginedUserName());

            if (book.getComCode().equalsIgnoreCase("Y2BK")) {
                drmManager.startServerForReading();
            } else if (book.getComCode().equalsIgnoreCase("Y2PK")) {
                if (!config.getLoginedUserName().equalsIgnoreCase("y2b_preview")) {
                    drmManager.setDeviceKey(MyLibraryActivity.md5(config.getLoginedUserName() + "_knou"));
                    drmManager.setUserId(config.getLoginedUserName());
                }
                drmManager.startServerForOplib();
            } else {
                drmManager.startServer();
            }

            // Nothing is opened when the file is missing or not a DRM file.
            drmFile = drmManager.openFile(book.getFilePath());
            if (drmFile != null) {
                if (drmFile.IsDRMFile()) {
                    // Two company codes install the license with retries; any failed install
                    // returns before a stream is created.
                    if ((book.getComCode().equalsIgnoreCase("ekpc") || book.getComCode().equalsIgnoreCase("kpc"))) {
                        if (!drmManager.installLicenseWithRetry(drmFile, book)) {
                            return;
                        }
                    } else {
                        if (!drmManager.installLicense(drmFile, book)) {
                            return;
                        }
                    }
                    drmReader = new DRMUtil.DRMFileInputStream(drmFile);
                    pdfView.openPDF(drmReader, (int) drmFile.GetLength());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects one entry for each outline element with its page, title, open flag and nesting
     * depth.
     */
    private class OutlineHandler extends DefaultHandler {

        private ArrayList<OutlineEntry> items = new ArrayList<OutlineEntry>();

        /**
         * Counts every open element, root included, so an outline element directly inside the root
         * gets depth 2.
         */
        private int depth = 0;

        public ArrayList<OutlineEntry> getItems() {
            return items;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            --depth;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            ++depth;
            if (localName.equals("outline")) {
                OutlineEntry entry = new OutlineEntry();
                // A missing or non-numeric page throws, ending the parse; loadOutline catches it.
                entry.setPage(Integer.parseInt(atts.getValue("page")));
                entry.setTitle(atts.getValue("title"));
                // The entry is open only when the attribute is exactly "1".
                entry.setOpen("1".equals(atts.getValue("open")));
                entry.setDepth(depth);
                items.add(entry);
            }
        }
    }

    /**
     * Marks the toggle and shows the page icon when any bookmark is on the current page, clearing
     * both otherwise.
     */
    private void updateBookmarkIcon() {
        if (book == null) {
            return;
        }
        List<Bookmark> bookmarks = bookmarksOnPage();
        boolean hasBookmark = bookmarks.size() > 0;
        bookmarkToggle.setSelected(hasBookmark);
        bookmarkIcon.setVisibility(hasBookmark ? View.VISIBLE : View.GONE);
    }

}
