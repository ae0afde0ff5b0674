/*
 * LinearLayout base for compound views. The constructor builds a ResourceHelper from this view's
 * Resources. A subclass calls inflateLayout to add a layout's views to itself, and findView then
 * searches them.
 */
package com.mileno.B2BLib.ebook0010.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mileno.B2BLib.ebook0010.BaseApplication;

public abstract class BaseLayout extends LinearLayout {

	protected BaseApplication.ResourceHelper resources;
	private View view;

	public BaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	private void initResources() {
		resources = new BaseApplication.ResourceHelper(getResources());
	}

	/**
	 * view is null until inflateLayout runs, so calling this earlier throws a
	 * NullPointerException.
	 */
	protected <T extends View> T findView(int id) {
		try {
			@SuppressWarnings("unchecked")
			T result = (T)view.findViewById(id);
			return result;
		}
		catch (ClassCastException e) {
			return null;
		}
	}	
	
	protected View inflateLayout(int id) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the inflated children are added to this layout and
		// inflate returns this layout itself, which is what view holds.
		view = inflater.inflate(id, this, true);
		return view;
	}
		
}
