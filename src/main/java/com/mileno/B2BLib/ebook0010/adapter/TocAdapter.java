/*
 * Lists table-of-contents entries with a title and a page number. The row at selectedIndex is
 * coloured with main_color and every other row with main_text_color. TocItem extends BaseItem and
 * is Parcelable: writeToParcel writes the base fields first, then the title, then pageNumber, and
 * the Parcel constructor reads them back in that same order. selectedIndex starts at -1, and
 * setSelectedIndex does not refresh the list.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.BaseItem;

import java.util.ArrayList;

public class TocAdapter extends ViewHolderAdapter<TocAdapter.TocItem> {

	private static class TocViewHolder extends ViewHolderAdapter.ViewHolder {
		TextView contentText;
		TextView pageText;
	}

	public static class TocItem extends BaseItem {
		private int pageNumber;
		private String title;

		public TocItem() {
			super();
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getPageNumber() {
			return pageNumber;
		}

		public String getTitle() {
			// Never returns null, so setText in bindViewHolder always gets a string even when no
			// title was set.
			return title == null ? "" : title;
		}

		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(title);
			dest.writeInt(pageNumber);
		}

		/**
		 * super(in) must consume the base fields before the title and page are read, to match the
		 * order of writeToParcel.
		 */
		public TocItem(Parcel in) {
			super(in);
			title = in.readString();
			pageNumber = in.readInt();
		}

		/**
		 * Parcelable needs this static field to rebuild TocItem instances and arrays from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<TocItem> CREATOR = new Parcelable.Creator<TocItem>() {
			public TocItem createFromParcel(Parcel in) {
				return new TocItem(in);
			}

			public TocItem[] newArray(int size) {
				return new TocItem[size];
			}
		};

	}

	private Context context;

	public TocAdapter(Context context, ArrayList<TocItem> tocItems) {
		super(context, R.layout.adapter_viewer_toc, tocItems);
		this.context = context;
	}

	/**
	 * -1 matches no position, so every row uses the normal text colour until an index is set.
	 */
	private int selectedIndex = -1;

	@Override
	public ViewHolder createViewHolder(View v) {
		TocViewHolder holder = new TocViewHolder();
		holder.contentText = (TextView) v.findViewById(R.id.item_text_content);
		holder.pageText = (TextView) v.findViewById(R.id.item_text_page);
		return holder;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public void bindViewHolder(ViewHolder v, int position, TocItem item) {
		TocViewHolder holder = (TocViewHolder) v;
		int textColor = 0;
		// The colour is chosen on every bind, so a recycled row that was once highlighted goes
		// back to the normal colour.
		if (position == selectedIndex) {
			textColor = context.getResources().getColor(R.color.main_color);
		} else {
			textColor = context.getResources().getColor(R.color.main_text_color);
		}

		holder.contentText.setText(item.getTitle());
		holder.contentText.setTextColor(textColor);
		holder.pageText.setText(String.valueOf(item.getPageNumber()));
		holder.pageText.setTextColor(textColor);
	}
}
