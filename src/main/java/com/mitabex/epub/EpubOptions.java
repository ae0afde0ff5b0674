/*
 * Holds the reader's settings as public mutable fields with their defaults. The reader classes
 * read these fields directly through the view manager's getOptions, so a change is picked up at
 * the next read and is not pushed to anyone. Two nested interfaces let callers plug in page
 * decorations and content margins, and NoDecorations and NoMargins are the built-in defaults.
 * FontSettings bundles font family, size and line height with value equality and a copying clone.
 * The nested enums name the zoom, placeholder, cache, text direction and page side choices that
 * the other settings refer to.
 */
package com.mitabex.epub;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.mitabex.epub.model.property.OrientationLock;

import common.core.util.TextEncoder;

import java.util.Objects;

/**
 * Public, mutable reader settings. PageView reads margins and thumbnailCaptureDelay; ThumbnailTask
 * reads the page and thumbnail sizes, placeholder and thumbnailEnabled.
 */
public class EpubOptions {
    public String customCssFile = null;
    public String customStyle = null;
    public com.mitabex.epub.model.property.TextDirection direction = com.mitabex.epub.model.property.TextDirection.LTR;
    public OrientationLock orientation;
    /**
     * The chained assignment sets both orientation and alternateOrientation to LANDSCAPE. Field
     * initializers run in declaration order, so orientation is null only until this initializer
     * runs.
     */
    public OrientationLock alternateOrientation = orientation = OrientationLock.LANDSCAPE;
    public boolean showSpine = false;
    /**
     * For reflowable pages only, PageView subtracts the left and right margins from the page width
     * and the top and bottom margins from the page height.
     */
    public Margins margins = new NoMargins();

    public FontSettings fontSettings = new FontSettings();

    public DecorationProvider decorations = new NoDecorations();

    public int cacheLimit = 1000;
    public int preloadCount = 10;
    public int prefetchCount = 10;

    /**
     * Only SHOW_THUMBNAIL, together with thumbnailEnabled, makes ThumbnailTask write the extra
     * masked thumbnail file.
     */
    public Placeholder placeholder = Placeholder.SHOW_CURRENT;
    public CacheMode cacheMode = CacheMode.OFF;

    // Size limit of the saved page image; 0 keeps the rendered bitmap's size.
    public int pageWidth = 0;
    public int pageHeight = 0;

    // Whether to save a masked thumbnail alongside the page image.
    public boolean thumbnailEnabled = false;
    public int thumbnailWidth = 0;   // 0 = reuse the rendered bitmap's own width
    public int thumbnailHeight = 0;  // 0 = reuse the rendered bitmap's own height

    public int highlightColor = 2;

    public int strikeColor = 1;

    public boolean debugEnabled = false;

    public boolean animateTurns = true;

    public String activeClassName = "namoepublibrary_active_class";

    public String playbackActiveClassName = null;

    public boolean useBrowserCache = true;

    public ZoomScope zoomScope = ZoomScope.ALL;

    public float doubleTapScale = 2.0f;

    public boolean doubleTapToMaxScale = false;

    public float maxScale = 3.0f;

    public boolean useVideoAutoplay = true;

    public boolean useAudioAutoplay = true;

    public int thumbnailDelay = 50;

    /**
     * The delay in milliseconds before the first thumbnail capture.
     */
    public int thumbnailCaptureDelay = 100;

    public int reflowableDelay = 50;

    public boolean serializePageRequests = true;

    public boolean htmlContentTypeByFileExtension = false;

    public int topInset = 0;
    public int bottomInset = 0;

    public interface DecorationProvider {
        int 
        getBackgroundColor();

        Drawable 
        getPageDrawable(PageSide side);

        Drawable 
        getSelectionStartHandle(TextDirection direction);

        Drawable 
        getSelectionEndHandle(TextDirection direction);

        Drawable 
        getPageOverlay(PageSide side);

        Drawable 
        getMemoIcon();

        int 
        getThemeIndex();

        int 
        getPrePaginatedPageColor();

        int 
        getReflowablePageColor();

        int 
        getSelectionColor();

        int
         getNoteColor();

        String
         getTextColor();
    }

    public enum ZoomScope {OFF, ONLY_REFLOWABLE, ONLY_PRE_PAGINATED, ALL}

    public enum Placeholder {SHOW_CURRENT, SHOW_THUMBNAIL, BLANK}

    public enum CacheMode {ON, ON_DEMAND, OFF}

    /**
     * clone builds a fresh instance field by field instead of calling super.clone, so it needs no
     * CloneNotSupportedException handling, and changing the copy's fields leaves the original
     * untouched.
     */
    public static final class FontSettings implements Cloneable {
        public String fontFamily = "none";
        public float fontSize = 1;
        public float lineHeight = 1;

        @Override
        public Object 
        clone() {
            FontSettings settings = new FontSettings();
            settings.fontFamily = fontFamily;
            settings.fontSize = fontSize;
            settings.lineHeight = lineHeight;
            return settings;
        }

        @Override
        public boolean 
        equals(Object obj) {
            // Sizes are compared with exact float equality, so 1.0f and 1.0001f count as different
            // settings; the family is compared through TextEncoder.areEqual.
            if (obj == null || !(obj instanceof FontSettings)) return false;
            FontSettings other = (FontSettings) obj;
            return TextEncoder.areEqual(fontFamily, other.fontFamily)
                    && fontSize == other.fontSize
                    && lineHeight == other.lineHeight;
        }

        @Override
        public int 
        hashCode() {
            // Hashes the same three fields that equals compares.
            return Objects.hash(fontFamily, fontSize, lineHeight);
        }
    }

    /**
     * Margins shrink the reflowable content area inside the page. PageView reads them on every
     * reflowable layoutAndLoad, so a replacement implementation takes effect at the next page
     * load.
     */
    public interface Margins {
        int 
        getTopMargin();

        int 
        getBottomMargin();

        int 
        getLeftMargin();

        int 
        getRightMargin();
    }

    /**
     * Every drawable is null and the text color is "none", so callers must handle missing
     * drawables.
     */
    public static class NoDecorations implements DecorationProvider {
        @Override
        public int 
        getBackgroundColor() {
            return Color.WHITE;
        }

        @Override
        public Drawable 
        getPageDrawable(PageSide side) {
            return null;
        }

        @Override
        public Drawable 
        getMemoIcon() {
            return null;
        }

        @Override
        public int 
        getThemeIndex() {
            return 0;
        }

        @Override
        public Drawable 
        getSelectionStartHandle(TextDirection direction) {
            return null;
        }

        @Override
        public Drawable 
        getPageOverlay(PageSide side) {
            return null;
        }

        @Override
        public Drawable 
        getSelectionEndHandle(TextDirection direction) {
            return null;
        }

        @Override
        public String 
        getTextColor() {
            // PageView URL-encodes this string into the nel_tc parameter of reflowable pages, so
            // "none" reaches the page as a literal value.
            return "none";
        }

        @Override
        public int 
        getPrePaginatedPageColor() {
            return Color.BLACK;
        }

        @Override
        public int 
        getReflowablePageColor() {
            return Color.BLUE;
        }

        @Override
        public int 
        getSelectionColor() {
            return 0x66666666;
        }

        @Override
        public int 
        getNoteColor() {
            return 0x66666666;
        }
    }

    /**
     * Returns zero on every side, so a reflowable page's content area is the whole page area left
     * after the page drawable's padding.
     */
    public static class NoMargins implements Margins {
        @Override
        public int 
        getTopMargin() {
            return 0;
        }

        @Override
        public int 
        getBottomMargin() {
            return 0;
        }

        @Override
        public int 
        getLeftMargin() {
            return 0;
        }

        @Override
        public int 
        getRightMargin() {
            return 0;
        }
    }

    /**
     * The decoration getters take this enum; it is separate from the model's TextDirection, which
     * the direction field uses.
     */
    public enum TextDirection {LTR, RTL, VERTICAL}

    /**
     * PageView asks for FULL on spread or centered pages and LEFT on all other pages; it never
     * requests RIGHT.
     */
    public enum PageSide {FULL, LEFT, RIGHT}
}
