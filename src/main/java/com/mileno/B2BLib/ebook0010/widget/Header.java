/*
 * Inflates widget_header_new into this frame from the constructor and attaches it as the frame's
 * child; the header keeps no state and sets no listeners.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.mileno.B2BLib.ebook0009.R;

public class Header extends FrameLayout {

	public Header(Context context, AttributeSet attr) {
		super(context, attr);
		initView();
	}

	private void initView() {
		getContext().getResources();
		((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.widget_header_new, this, true);
	}
}
