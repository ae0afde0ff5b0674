/*
 * Binds table-of-contents entries to rows through the ViewHolderAdapter base. createViewHolder
 * looks up the title and page views of a row layout, and bindViewHolder fills them for each
 * position. A single selected index, set by the caller, decides which row gets the highlight
 * colour.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.TocItem;

import java.util.List;

/**
 * EPUB table of contents rows (model.TocItem). The selected entry's title and page are drawn in main_color, and all
 * others in main_text_color.
 */
public class EpubTocAdapter
	extends ViewHolderAdapter<TocItem> {

	/**
	 * Kept so that bindViewHolder can look up colour resources for every row.
	 */
	private Context context;
	/**
	 * -1 matches no position, so nothing is highlighted at first.
	 */
	private int selectedIndex = -1;
	
	public EpubTocAdapter(Context ctx, List<TocItem> items) {
		super(ctx, R.layout.adapter_viewer_toc, items);
		this.context = ctx;
	}

	@Override
	public ViewHolder createViewHolder(View convertView) {
		TocViewHolder holder = new TocViewHolder();
		// Both ids must exist in the adapter_viewer_toc layout passed to the base constructor, or
		// these fields stay null.
		holder.title = (TextView)convertView.findViewById(R.id.item_text_content);
		holder.page = (TextView)convertView.findViewById(R.id.item_text_page);
		return holder;
	}
	
	public int getSelectedIndex() { return selectedIndex; }
	/**
	 * Takes effect only on rows bound after the call.
	 */
	public void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }
	
	@Override
	public void bindViewHolder(ViewHolder holder, int position, TocItem item) {
		// Holders come from createViewHolder above, which always builds a TocViewHolder.
		TocViewHolder tocHolder = (TocViewHolder) holder;
		int color;
		// The colour is chosen once and applied to both title and page, so the two always match.
		if (position == selectedIndex)
			color = context.getResources().getColor(R.color.main_color);
		else
			color = context.getResources().getColor(R.color.main_text_color);
		tocHolder.title.setText(item.getTitle());	
		tocHolder.title.setTextColor(color);
		// Adding "" turns the int into its decimal text. setText(int) would take it as a string
		// resource id instead.
		tocHolder.page.setText(item.getPage()+"");	
		// The page number is always set but hidden when it is 0 or negative. INVISIBLE keeps its
		// width so the titles still line up.
		tocHolder.page.setVisibility(
				item.getPage() <= 0 ? View.INVISIBLE : View.VISIBLE);
		tocHolder.page.setTextColor(color);
	}
	
	/**
	 * Holds the two text views of one row, so they are looked up only when the holder is made.
	 */
	private static class TocViewHolder extends ViewHolder {
		TextView title;
		TextView page;
	}
	
}
