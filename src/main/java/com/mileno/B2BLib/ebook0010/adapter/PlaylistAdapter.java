/*
 * Shows audio track titles and marks the row at selection as activated. selection starts at -1, so
 * no row is activated until setSelection is called. setSelection does not refresh the list, so the
 * new mark appears only when rows are next bound.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.AudioTrack;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<AudioTrack> {

	private Context context;
	/**
	 * Kept because getView inflates the layout given to the constructor itself rather than relying
	 * on ArrayAdapter's own view creation.
	 */
	private int layoutResId;
	/**
	 * -1 matches no position, so it means nothing is selected.
	 */
	private int selection = -1;

	public PlaylistAdapter(Context context, int layoutResId,
			ArrayList<AudioTrack> objects) {
		super(context, layoutResId, objects);
		this.context = context;
		this.layoutResId = layoutResId;
	}

	private static class PlaylistViewHolder {
		TextView titleText;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResId, null);
			holder = new PlaylistViewHolder();
			holder.titleText = (TextView) convertView
					.findViewById(R.id.textview_playlist_title);
			convertView.setTag(holder);
		}
		final AudioTrack item = getItem(position);
		holder = (PlaylistViewHolder) convertView.getTag();

		holder.titleText.setText(item.getTitle());
		// The activated state is set both ways on every bind, so a recycled row drops the mark it
		// carried from an earlier position.
		convertView.setActivated(position == selection);

		return convertView;
	}

	public void setSelection(int index) {
		selection = index;
	}
}
