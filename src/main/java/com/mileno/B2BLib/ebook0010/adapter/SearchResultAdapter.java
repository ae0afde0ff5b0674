/*
 * Lists search hits, with each row showing the page text that matched, the match highlighted in
 * the theme's main colour, and the page label. bindViewHolder takes the PageRef of each
 * SearchResult and passes its text and its start and end offsets to StringUtils.highlight. The
 * styled result goes into the content view and the label into the page view.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mitabex.epub.model.PageRef;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.StringUtils;
import com.mileno.B2BLib.ebook0010.model.SearchResult;

import java.util.List;

public class SearchResultAdapter 
	extends ViewHolderAdapter<SearchResult> {
	
	private Context context;
	private List<SearchResult> items;

	public SearchResultAdapter(Context context, List<SearchResult> items) {
		super(context, R.layout.adapter_viewer_search, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public ViewHolder createViewHolder(View convertView) {
		SearchViewHolder holder = new SearchViewHolder();
		holder.content = (TextView)convertView.findViewById(R.id.item_text_content);
		holder.page = (TextView)convertView.findViewById(R.id.item_text_page);
		return holder;
	}
	
	@Override
	public void bindViewHolder(ViewHolder holder, int position, SearchResult item) {
		SearchViewHolder searchHolder = (SearchViewHolder) holder;
		// Read on every bind, so each row uses the same colour resource as the rest of the app.
		int mainColor = context.getResources().getColor(R.color.main_color);
		PageRef pageRef = item.getPageRef();
		// start and end mark the match inside the page text, and the returned CharSequence keeps
		// the styling when it is set on the TextView.
		CharSequence sp = StringUtils.highlight(
				pageRef.getText(),
				pageRef.getStart(),
				pageRef.getEnd(),
				40,
				mainColor);
		searchHolder.content.setText(sp);		
		searchHolder.page.setText(item.getPageLabel());	
	}
	
	private static class SearchViewHolder extends ViewHolder {
		TextView content;
		TextView page;
	}
	
}
