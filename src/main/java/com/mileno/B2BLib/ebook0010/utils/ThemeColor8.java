package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.n;
import com.mileno.B2BLib.ebook0009.R;

/**
 * Theme for index 7. c, g and k all resolve the eighth background color.
 */
class ThemeColor8 extends ViewerSettings.ThemeBase {
    final ViewerSettings outer;

    ThemeColor8(ViewerSettings outer) {
        // ThemeBase is an inner class, so the enclosing instance has to be supplied.
        outer.super();
        this.outer = outer;
    }

    @Override
    public int c() { return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color8); }

    @Override
    public int g() { return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color8); }

    @Override
    public Drawable e(n.c_2 direction) {
        return null;
    }

    @Override
    public String l() { return "#CECECB"; }

    @Override
    public int k() { return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color8); }

    /**
     * Keep this in step with this theme's position in getTheme.
     */
    @Override
    public int d() { return 7; }
}
