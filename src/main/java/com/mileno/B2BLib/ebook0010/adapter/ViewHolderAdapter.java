/*
 * A base class for adapters that split row handling into two steps. createViewHolder is called
 * once for each inflated view, and its holder is stored in the view's tag. bindViewHolder is
 * called on every getView with the position and the item. The class remembers the first view it
 * handed out for position 0 and inflates a new view rather than reuse that one for another
 * position. notifyDataSetChanged forgets the remembered view.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class ViewHolderAdapter<T> extends ArrayAdapter<T> {
	public static abstract class ViewHolder {
		/**
		 * Holds the position the holder was last bound to, and is updated before each
		 * bindViewHolder call.
		 */
		int position;
	}

	private int layoutResId;
	private View cachedView;

	public ViewHolderAdapter(Context context, int resId, List<T> objects) {
		super(context, resId, objects);
		layoutResId = resId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// the view first handed out for position 0 is not reused for other positions
		if (convertView == null || (position != 0 && cachedView == convertView)) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResId, null);
			convertView.setTag(createViewHolder(convertView));
		}
		// The view is recorded only once, for the first position-0 request after construction or
		// after notifyDataSetChanged.
		if (position == 0 && cachedView == null) {
			cachedView = convertView;
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
		holder.position = position;
		bindViewHolder(holder, position, getItem(position));
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
 		// The remembered view is cleared before the list is told to rebind, so the next bind of
 		// position 0 records its view afresh.
 		cachedView = null;
		super.notifyDataSetChanged();
	}

	public abstract ViewHolder createViewHolder(View v);
	public abstract void bindViewHolder(ViewHolder v, int position, T item);
}
