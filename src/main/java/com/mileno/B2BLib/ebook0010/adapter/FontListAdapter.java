/*
 * Shows a list of font names and marks one row as selected with an image. createViewHolder looks
 * up a row's text and image views once and stores the holder in the row's tag. bindViewHolder
 * fills them for each position and shows the image only on the row whose position equals
 * selectedIndex.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;

import java.util.List;

public class FontListAdapter
		extends ViewHolderAdapter<String> {

	/**
	 * Starts on the first row. setSelectedIndex only stores the new value and does not refresh
	 * rows that are already drawn.
	 */
	private int selectedIndex = 0;
	private List<String> items;
	
	public FontListAdapter(Context context, int layoutId, List<String> items) {
		super(context, layoutId, items);
		this.items = items;	
	}

	@Override
	public ViewHolder createViewHolder(View convertView) {
		FontViewHolder holder = new FontViewHolder();
		holder.fontName = (TextView)convertView.findViewById(R.id.item_text_font_name);
		holder.selectImage = (ImageView)convertView.findViewById(R.id.item_image_select);
		convertView.setTag(holder);
		return holder;
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	@Override
	public void bindViewHolder(ViewHolder holder, int position, String item) {
		FontViewHolder fontHolder = (FontViewHolder) holder;
		fontHolder.fontName.setText(item);
		// INVISIBLE rather than GONE keeps the image's space, so names stay lined up whether or
		// not a row is selected.
		fontHolder.selectImage.setVisibility(
				selectedIndex ==  position ? View.VISIBLE : View.INVISIBLE);
	}

	private static class FontViewHolder extends ViewHolder {
		TextView fontName;
		ImageView selectImage;
	}
}
