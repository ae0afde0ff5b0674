/*
 * Supplies the second viewer theme. Every page and background getter resolves
 * viewer_background_color2 on each call through the enclosing settings' resolver and context,
 * while the text color is a fixed hex string.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.EpubOptions;
import com.mileno.B2BLib.ebook0009.R;

/**
 * Theme for index 1. The background and the pre-paginated and reflowable page colors resolve the second background color.
 */
class ThemeColor2 extends ViewerSettings.ThemeBase {
    final ViewerSettings outer;

    ThemeColor2(ViewerSettings outer) {
        // The qualified super call binds the ThemeBase part to the same ViewerSettings kept in
        // outer, which the inherited selection-color getter relies on.
        outer.super();
        this.outer = outer;
    }

    @Override
    public int getBackgroundColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color2); }

    @Override
    public int getPrePaginatedPageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color2); }

    @Override
    public Drawable getSelectionStartHandle(EpubOptions.TextDirection direction) {
        return null;
    }

    @Override
    public String getTextColor() { return "#4E3B28"; }

    @Override
    public int getReflowablePageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color2); }

    @Override
    public int getThemeIndex() { return 1; }
}
