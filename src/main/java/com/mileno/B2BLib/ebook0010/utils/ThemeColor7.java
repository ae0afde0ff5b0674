/*
 * Supplies the seventh viewer theme. The background and page colors are resolved from
 * viewer_background_color7 on every call through outer, and the start selection handle is null.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.EpubOptions;
import com.mileno.B2BLib.ebook0009.R;

/**
 * Theme for index 6. The background and the pre-paginated and reflowable page colors resolve the seventh background color.
 */
class ThemeColor7 extends ViewerSettings.ThemeBase {
    final ViewerSettings outer;

    ThemeColor7(ViewerSettings outer) {
        outer.super();
        this.outer = outer;
    }

    @Override
    public int getBackgroundColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color7); }

    @Override
    public int getPrePaginatedPageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color7); }

    @Override
    public Drawable getSelectionStartHandle(EpubOptions.TextDirection direction) {
        return null;
    }

    /**
     * The text color is a CSS-style hex string, unlike the integer colors the page getters return.
     */
    @Override
    public String getTextColor() { return "#C7D9D6"; }

    @Override
    public int getReflowablePageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color7); }

    /**
     * This value must equal the getTheme case that selects this theme, which is 6.
     */
    @Override
    public int getThemeIndex() { return 6; }
}
