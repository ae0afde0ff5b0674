/*
 * Treats expanded as visible: isExpanded only reads the visibility, so INVISIBLE counts as
 * collapsed, and collapse uses GONE so the hidden menu also gives up its layout space.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 뷰어의 상단/하단 메뉴 영역. expand 로 보이고 collapse 로 숨는다.
 * The flag is the animate request of the callers; the menus show and hide at once.
 */
public class ExpandLayout extends LinearLayout {

	public ExpandLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isExpanded() {
		return getVisibility() == View.VISIBLE;
	}

	public void expand(boolean animate) {
		setVisibility(View.VISIBLE);
	}

	public void collapse(boolean animate) {
		setVisibility(View.GONE);
	}
}
