/*
 * Builds the reader options for one book: fixed caching, preload and page-size values, margins
 * taken from dimension resources, a custom CSS file, the book's font family, size and line
 * spacing, and a decoration theme chosen from the stored preference index. The eight themes are
 * inner ThemeBase subclasses that read resolver and context from this object whenever a color is
 * requested.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mitabex.epub.EpubOptions;
import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

public class ViewerSettings extends EpubOptions {
    BaseApplication.ResourceHelper resolver;

    /**
     * These initializers run before the constructor body assigns resolver and context. That order
     * works only because each theme reads those fields lazily inside its getters.
     */
    private final ThemeBase theme1 = new ThemeColor1(this);
    private final ThemeBase theme2 = new ThemeColor2(this);
    private final ThemeBase theme3 = new ThemeColor3(this);
    private final ThemeBase theme4 = new ThemeColor4(this);
    private final ThemeBase theme5 = new ThemeColor5(this);
    private final ThemeBase theme6 = new ThemeColor6(this);
    private final ThemeBase theme7 = new ThemeColor7(this);
    private final ThemeBase theme8 = new ThemeColor8(this);

    private PreferenceStore prefs;
    Context context;

    public ViewerSettings(BaseApplication application, Book book) {
        this.resolver = application.getResourceHelper();
        context = application.getApplicationContext();

        useBrowserCache = true;
        zoomScope = EpubOptions.ZoomScope.OFF;

        cacheLimit = 100;
        prefetchCount = 50;
        preloadCount = 50;
        cacheMode = EpubOptions.CacheMode.ON;
        thumbnailCaptureDelay = 100;
        pageWidth = 1000;
        pageHeight = 1000;
        htmlContentTypeByFileExtension = true;

        prefs = application.getSettings();
        placeholder = EpubOptions.Placeholder.SHOW_THUMBNAIL;

        thumbnailDelay = 300;
        reflowableDelay = 300;

        setupMargins();

        customCssFile = "custom.css";

        // Font type 0 means no font family. Any other value must be a valid index into the
        // font_type_labels array, and the label at that index becomes the family name.
        int fontType = book.getFontType();

        if ( fontType == 0 )
            fontSettings.fontFamily = "none";
        else
            fontSettings.fontFamily = context.getResources().getStringArray(com.mileno.B2BLib.ebook0009.R.array.font_type_labels)[fontType];

        fontSettings.fontSize = book.getFontSize();
        fontSettings.lineHeight = book.getLineSpacing();

        // The stored theme index goes through getTheme, so an unknown index falls back to the
        // first theme.
        decorations = getTheme(prefs.getEpubViewerTheme());
    }

    /**
     * Each margin getter resolves its dimension on every call rather than caching it. The left
     * side uses the outer padding and the right side uses the inner padding.
     */
    private void setupMargins() {
        margins = new EpubOptions.Margins() {
            @Override
            public int getRightMargin() {
                return resolver.getDimensionSize(com.mileno.B2BLib.ebook0009.R.dimen.v_settings_paddingInner);
            }

            @Override
            public int getBottomMargin() {
                return resolver.getDimensionSize(com.mileno.B2BLib.ebook0009.R.dimen.v_settings_paddingBottom);
            }

            @Override
            public int getTopMargin() {
                return resolver.getDimensionSize(com.mileno.B2BLib.ebook0009.R.dimen.v_settings_paddingTop);
            }

            @Override
            public int getLeftMargin() {
                return resolver.getDimensionSize(com.mileno.B2BLib.ebook0009.R.dimen.v_settings_paddingOuter);
            }
        };
    }

    /**
     * Indices 0 to 7 map to theme1 through theme8. Anything else, such as -1 or 8, falls through
     * the switch and returns theme1.
     */
    public EpubOptions.DecorationProvider getTheme(int themeIndex) {
        switch (themeIndex) {
            case 0:
                return theme1;
            case 1:
                return theme2;
            case 2:
                return theme3;
            case 3:
                return theme4;
            case 4:
                return theme5;
            case 5:
                return theme6;
            case 6:
                return theme7;
            case 7:
                return theme8;
        }
        return theme1;
    }

    /**
     * Defaults shared by every theme: no drawables, note color 0, and the yellow highlight as selection color.
     * Because this is an inner class, subclasses need an enclosing ViewerSettings.
     */
    public abstract class ThemeBase implements EpubOptions.DecorationProvider {
        @Override
        public int getNoteColor() {
            return 0;
        }

        @Override
        public Drawable getPageDrawable(EpubOptions.PageSide side) {
            return null;
        }

        @Override
        public Drawable getPageOverlay(EpubOptions.PageSide side) {
            return null;
        }

        @Override
        public Drawable getMemoIcon() {
            return null;
        }

        @Override
        public Drawable getSelectionEndHandle(EpubOptions.TextDirection direction) {
            return null;
        }

        /**
         * Resolved at call time through the enclosing settings' resolver and context, so it
         * reflects the current resources.
         */
        @Override
        public int getSelectionColor() { return resolver.getColor (context, com.mileno.B2BLib.ebook0009.R.color.highlight_yellow); }
    }
}
