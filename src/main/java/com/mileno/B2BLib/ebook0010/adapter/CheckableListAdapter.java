/*
 * Adds a checkable mode and a per-item checked state to ViewHolderAdapter, for items that
 * implement CheckableItem. Subclasses read checkable when they bind a row. setCheckable and clear
 * call notifyDataSetChanged so that every row rebinds. updateCheckBox flips one item's state and
 * copies it to that row's R.id.check box without a full refresh.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.CheckableItem;

import java.util.List;

public abstract class CheckableListAdapter<T extends CheckableItem> extends
		ViewHolderAdapter<T> {
	protected boolean checkable = false;
	/**
	 * This is the same list passed to the superclass. Clearing it and then notifying empties what
	 * the adapter shows.
	 */
	protected List<T> items;

	public CheckableListAdapter(Context context, int resId, List<T> items) {
		super(context, resId, items);
		this.items = items;
	}

	public boolean isCheckable() {
		return checkable;
	}

	@Override
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void setCheckable(boolean value) {
		checkable = value;
		notifyDataSetChanged();
	}

	/**
	 * The item's state is toggled even when the row has no check box. The box is updated only if
	 * the view contains one.
	 */
	public void updateCheckBox(int position, View view) {
		CheckableItem item = getItem(position);
		item.toggleChecked();
		CheckBox check = (CheckBox) view.findViewById(R.id.check);
		if (check != null) {
			check.setChecked(item.isChecked());
		}
	}
}
