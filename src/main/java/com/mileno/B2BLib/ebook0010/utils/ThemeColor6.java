package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.n;
import com.mileno.B2BLib.ebook0009.R;

/**
 * Theme for index 5. c, g and k resolve the sixth background color. The l string is the same as in
 * themes one and five.
 */
class ThemeColor6 extends ViewerSettings.ThemeBase {
    final ViewerSettings outer;

    ThemeColor6(ViewerSettings outer) {
        // ThemeBase is an inner class, so the enclosing instance has to be supplied.
        outer.super();
        this.outer = outer;
    }

    @Override
    public int c() { return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color6); }

    @Override
    public int g() { return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color6); }

    @Override
    public Drawable e(n.c_2 direction) {
        return null;
    }

    @Override
    public String l() { return "#3E3E3E"; }

    @Override
    public int k() { return outer.resolver.getColor2 (outer.context, R.color.viewer_background_color6); }

    /**
     * Keep this in step with this theme's position in getTheme.
     */
    @Override
    public int d() { return 5; }
}
