/*
 * Adds a checked flag to BaseItem that starts false and flips on each toggleChecked call.
 */
package com.mileno.B2BLib.ebook0010.model;

/**
 * A list item that can be checked in a CheckableListAdapter.
 */
public abstract class CheckableItem extends BaseItem {

	private boolean checked;

	public boolean isChecked() {
		return checked;
	}

	public void toggleChecked() {
		checked = !checked;
	}
}
