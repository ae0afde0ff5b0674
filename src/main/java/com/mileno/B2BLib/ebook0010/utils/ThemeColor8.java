/*
 * Supplies the eighth viewer theme. Page and background colors are looked up from
 * viewer_background_color8 each time through the enclosing settings, with a fixed hex text color
 * and no start selection handle.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.EpubOptions;
import com.mileno.B2BLib.ebook0009.R;

/**
 * Theme for index 7. The background and the pre-paginated and reflowable page colors resolve the eighth background color.
 */
class ThemeColor8 extends ViewerSettings.ThemeBase {
    final ViewerSettings outer;

    ThemeColor8(ViewerSettings outer) {
        // The qualified super call gives ThemeBase the same enclosing ViewerSettings as outer, so
        // the inherited selection color resolves through that instance's resolver and context.
        outer.super();
        this.outer = outer;
    }

    @Override
    public int getBackgroundColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color8); }

    @Override
    public int getPrePaginatedPageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color8); }

    @Override
    public Drawable getSelectionStartHandle(EpubOptions.TextDirection direction) {
        return null;
    }

    @Override
    public String getTextColor() { return "#CECECB"; }

    @Override
    public int getReflowablePageColor() { return outer.resolver.getColor (outer.context, R.color.viewer_background_color8); }

    @Override
    public int getThemeIndex() { return 7; }
}
