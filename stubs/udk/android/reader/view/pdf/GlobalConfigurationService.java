// Stand-in for the PDF engine's udk.android.reader.view.pdf.GlobalConfigurationService (proprietary engine, not served):
// the viewer's settings for the engine. PDF.getMultiplConfigurationService() hands the same settings to the
// engine files, which read them through the get_ members.
package udk.android.reader.view.pdf;

import udk.android.reader.env.LibConfiguration;

public class GlobalConfigurationService {
    private static final GlobalConfigurationService instance = new GlobalConfigurationService();

    private boolean useDefaultTextFunctionCopy = true;
    private boolean ebookMode;
    private int defaultBackgroundColor24 = 0x808080;
    /** 1 fits the page's width to the view, 2 its height, anything else the whole page. */
    private int fittingMode = 3;
    private boolean advancedMultimediaHandle;
    private boolean linkHighlight = true;
    /** 1 shows one page at a time (a fling turns it); 2 scrolls vertically, 3 horizontally. */
    private int continuousScrollMode = 1;
    private boolean doublePageViewing;
    private boolean doublePageCoverExists = LibConfiguration.DOUBLE_PAGE_COVER_EXISTS;

    public static GlobalConfigurationService getInstance() {
        return instance;
    }

    public void setUseDefaultTextFunctionCopy(boolean use) {
        useDefaultTextFunctionCopy = use;
    }

    public void setEbookMode(boolean ebookMode) {
        this.ebookMode = ebookMode;
    }

    public boolean isEbookMode() {
        return ebookMode;
    }

    public void setSmartNavigation(boolean smartNavigation) {
        LibConfiguration.USE_SMART_NAVIGATION = smartNavigation;
    }

    public void setDefaultBackgroundColor24(int rgb) {
        defaultBackgroundColor24 = rgb;
    }

    public int getDefaultBackgroundColor24() {
        return defaultBackgroundColor24;
    }

    public void setFittingMode(int fittingMode) {
        this.fittingMode = fittingMode;
    }

    public int getFittingMode() {
        return fittingMode;
    }

    public void enableAdvancedMultimediaHandle(boolean enable) {
        advancedMultimediaHandle = enable;
    }

    public void setLinkHighlight(boolean linkHighlight) {
        this.linkHighlight = linkHighlight;
    }

    public boolean isLinkHighlight() {
        return linkHighlight;
    }

    public void setUseDefaultLinkAction(boolean use) {
        LibConfiguration.USE_DEFAULT_LINK_ACTION = use;
    }

    public void setContinuousScrollMode(int mode) {
        continuousScrollMode = mode;
    }

    void setDoublePageViewing(boolean doublePageViewing) {
        this.doublePageViewing = doublePageViewing;
    }

    void setDoublePageCoverExists(boolean doublePageCoverExists) {
        this.doublePageCoverExists = doublePageCoverExists;
    }

    public boolean get_DOUBLE_PAGE_VIEWING() {
        return doublePageViewing;
    }

    public boolean get_DOUBLE_PAGE_COVER_EXISTS() {
        return doublePageCoverExists;
    }

    public int get_CONTINUOUS_SCROLL_TYPE() {
        return continuousScrollMode;
    }

    /** Pages drawn one after another with no gap: the stand-in draws one page at a time. */
    public boolean get_CONTINUOUS_SCROLL_SEAMLESS() {
        return false;
    }

    public boolean get_CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL() {
        return true;
    }

    public boolean get_PINCH_TO_ZOOM() {
        return true;
    }
}
