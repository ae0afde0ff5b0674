package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.n;
import com.mileno.B2BLib.ebook0009.R;

/**
 * Theme for index 0. It is also the fallback for out-of-range indices. c, g and k all return the
 * first background color.
 */
class ThemeColor1 extends ViewerSettings.ThemeBase {
    final ViewerSettings outer;

    ThemeColor1(ViewerSettings outer) {
        // Needed because ThemeBase is an inner class of ViewerSettings.
        outer.super();
        this.outer = outer;
    }

    @Override
    public int c() { return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color1); }

    @Override
    public int g() { return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color1); }

    @Override
    public Drawable e(n.c_2 direction) {
        return null;
    }

    @Override
    public String l() {
        return "#3E3E3E";
    }

    /**
     * Must match this theme's case in getTheme.
     */
    @Override
    public int d() { return 0; }

    @Override
    public int k() {
        return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color1);
    }
}
