/*
 * Builds a table-of-contents row from a nav point and can be written to a Parcel. The parcel
 * constructor must read title, href and page in the same order writeToParcel writes them, after
 * BaseItem's own fields.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mitabex.epub.model.BookPart.NavMap.NavPoint;

/**
 * One entry of an EPUB table of contents, made from the book's nav point: its title, the href it
 * leads to and its page. It travels in the dialog's saved state.
 */
public class TocItem extends BaseItem {

	private String title;
	private String href;
	private int page;

	public TocItem(NavPoint point, boolean withPage) {
		title = point.getTitle();
		href = point.getHref();
		// When withPage is false the page is stored as 0, not the nav point's page order.
		page = withPage ? point.getPageOrder() : 0;
	}

	private TocItem(Parcel in) {
		super(in);
		title = in.readString();
		href = in.readString();
		page = in.readInt();
	}

	public String getTitle() { return title; }
	public String getHref() { return href; }
	public int getPage() { return page; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// BaseItem's fields go first, to match super(in) being read first in the parcel
		// constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(title);
		dest.writeString(href);
		dest.writeInt(page);
	}

	public static final Parcelable.Creator<TocItem> CREATOR = new Parcelable.Creator<TocItem>() {
		public TocItem createFromParcel(Parcel in) { return new TocItem(in); }
		public TocItem[] newArray(int size) { return new TocItem[size]; }
	};
}
