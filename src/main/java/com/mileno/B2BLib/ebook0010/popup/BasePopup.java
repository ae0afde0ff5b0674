/*
 * PopupWindow base whose constructor makes each popup focusable, closable by touches outside it,
 * and panning rather than resizing its window when the soft keyboard opens.
 */
package com.mileno.B2BLib.ebook0010.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup extends PopupWindow {

    public BasePopup(Context context) {
        super(context);

        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
