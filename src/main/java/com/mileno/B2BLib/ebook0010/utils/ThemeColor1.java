package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.EpubOptions;
import com.mileno.B2BLib.ebook0009.R;

/**
 * Theme for index 0. It is also the fallback for out-of-range indices. The background and the pre-paginated and
 * reflowable page colors all return the first background color.
 */
class ThemeColor1 extends ViewerSettings.ThemeBase {
    final ViewerSettings outer;

    ThemeColor1(ViewerSettings outer) {
        // Needed because ThemeBase is an inner class of ViewerSettings.
        outer.super();
        this.outer = outer;
    }

    @Override
    public int getBackgroundColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color1); }

    @Override
    public int getPrePaginatedPageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color1); }

    @Override
    public Drawable getSelectionStartHandle(EpubOptions.TextDirection direction) {
        return null;
    }

    @Override
    public String getTextColor() {
        return "#3E3E3E";
    }

    /**
     * Must match this theme's case in getTheme.
     */
    @Override
    public int getThemeIndex() { return 0; }

    @Override
    public int getReflowablePageColor() {
        return outer.resolver.getColor (outer.context, R.color.viewer_background_color1);
    }
}
