/*
 * Gives Parcelable list items a common root whose own parcel content is empty, so subclass write
 * and read sides need only match each other.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the list items that travel in a Bundle. It has no fields of its own; subclasses write
 * theirs after calling super.writeToParcel and read them back in their Parcel constructor.
 */
public abstract class BaseItem implements Parcelable {

	public BaseItem() {
	}

	public BaseItem(Parcel in) {
	}

	@Override
	public int describeContents() {
		// Zero means the flattened contents hold no file descriptors, the one Parcelable contents
		// flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
