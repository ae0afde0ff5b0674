/*
 * Supplies the third viewer theme. Its color getters look up viewer_background_color3 at call time
 * through outer, so nothing is cached, and the selection start handle stays null.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.EpubOptions;
import com.mileno.B2BLib.ebook0009.R;

/**
 * Theme for index 2. The background and the pre-paginated and reflowable page colors resolve the third background color.
 */
class ThemeColor3 extends ViewerSettings.ThemeBase {
    final ViewerSettings outer;

    ThemeColor3(ViewerSettings outer) {
        // outer.super() is required because ThemeBase is an inner class. It makes outer the
        // enclosing instance whose resolver and context the inherited getters read.
        outer.super();
        this.outer = outer;
    }

    @Override
    public int getBackgroundColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color3); }

    @Override
    public int getPrePaginatedPageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color3); }

    @Override
    public Drawable getSelectionStartHandle(EpubOptions.TextDirection direction) {
        return null;
    }

    @Override
    public String getTextColor() { return "#5B4A3A"; }

    @Override
    public int getReflowablePageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color3); }

    @Override
    public int getThemeIndex() { return 2; }
}
