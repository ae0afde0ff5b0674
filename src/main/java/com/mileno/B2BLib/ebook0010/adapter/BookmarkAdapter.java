/*
 * Supplies the bookmark rows for the CheckableListAdapter and ViewHolderAdapter pipeline.
 * createViewHolder looks up the check box and text views once for each inflated row, and
 * bindViewHolder fills them for each position. The mode given to the constructor chooses between a
 * percent label and a page label. The check box follows the inherited checkable flag.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.Highlight;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends CheckableListAdapter<Bookmark> {
	/**
	 * 0 selects the percent display; any other value selects the page-number display.
	 */
	private int mode;

	public BookmarkAdapter(Context context, int layoutResourceId,
			List<Bookmark> objects, int mode) {
		super(context, layoutResourceId, objects);
		this.mode = mode;
	}

	private static class BookmarkViewHolder extends ViewHolder {
		CheckBox checkBox;
		TextView pageText;
		TextView dateText;
		TextView chapterText;
	}

	@Override
	public ViewHolder createViewHolder(View v) {
		BookmarkViewHolder holder = new BookmarkViewHolder();
		holder.checkBox = (CheckBox) v.findViewById(R.id.check);
		holder.pageText = (TextView) v.findViewById(R.id.item_text_page);
		holder.dateText = (TextView) v.findViewById(R.id.item_text_date);
		holder.chapterText = (TextView) v.findViewById(R.id.item_text_chapter);
		return holder;
	}

	@Override
	public void bindViewHolder(ViewHolder v, int position, Bookmark item) {
		BookmarkViewHolder holder = (BookmarkViewHolder) v;

		// This is set on every bind, so a call to setCheckable, which calls notifyDataSetChanged,
		// shows or hides the box on every row.
		holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
		// mode 0 shows the position as a percentage, otherwise as a page number
		if (mode == 0) {
			// The cast drops the fraction, so 37.9 shows as "37%". A negative percent keeps its
			// space but is hidden.
			holder.pageText.setText((int) item.getPercent() + "%");
			holder.pageText.setVisibility(item.getPercent() < 0 ? View.INVISIBLE
					: View.VISIBLE);
		} else {
			holder.pageText.setText(item.getPage() + " 페이지");
		}

		String dateString = item.getDate();
		// Strings longer than four characters lose their last four. For example, a 16-character
		// string keeps its first 12. Strings of four characters or fewer are left as they are.
		if (dateString.length() > 4)
			dateString = item.getDate().substring(0, item.getDate().length() - 4);

		// The trimmed date stands in for the chapter when StringUtils.isEmpty returns true for the
		// chapter.
		holder.chapterText
				.setText(com.mileno.B2BLib.ebook0010.common.StringUtils.isEmpty(item.getChapter()) ? dateString : item
						.getChapter());
		// The trimmed date is written but the view is hidden, so the date is seen only where it
		// stands in for the chapter.
		holder.dateText.setText(dateString);
		holder.dateText.setVisibility(View.GONE);
	}

	public void setHighlights(ArrayList<Highlight> highlights) {

	}

}
