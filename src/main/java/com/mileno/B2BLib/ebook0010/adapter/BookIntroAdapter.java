/*
 * Builds a list of introduction and review sections from one Book and shows each one as a row with
 * a header and its text. loadItems runs once, in the constructor, and adds a section for each
 * non-empty text in a fixed order, taking each header from string resources. getView binds the
 * section at a position to a row; rows are reused through a holder kept in the view's tag. getItem
 * hands out the section's key string rather than the section itself.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.StringUtils;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.util.ArrayList;

public class BookIntroAdapter extends BaseAdapter {
	/**
	 * An immutable triple: key names the section for callers of getItem, header is the label from
	 * resources, and content is the book's own text.
	 */
	private static class IntroItem {
		private String key;
		private String header;
		private String content;

		public IntroItem(String key, String header, String content) {
			this.key = key;
			this.header = header;
			this.content = content;
		}

		public String getContent() {
			return content;
		}

		public String getKey() {
			return key;
		}

		public String getHeader() {
			return header;
		}
	}

	private ArrayList<IntroItem> items;
	private Context context;

	/**
	 * Nothing in this class changes the flag, so the row at position 0 gets middlebar_01 as its
	 * header background.
	 */
	private boolean highlightFirst = true;

	public BookIntroAdapter(Context context, Book book) {
		this.context = context;
		items = new ArrayList<IntroItem>();

		loadItems(book);
	}

	/**
	 * Empty texts are skipped, so positions shift. For example, if the author text is empty, the
	 * contents section moves to position 1. The book must be non-null, because its getters are
	 * called without a check.
	 */
	private void loadItems(Book book) {
		Log.d("SRman", "Book[" + book.getBookIntroduction() + "]");
		Resources res = context.getResources();
		if (!StringUtils.isEmpty(book.getBookIntroduction()))
			items.add(new IntroItem("introduction_book", res
					.getString(R.string.introduction_book), book.getBookIntroduction()));
		if (!StringUtils.isEmpty(book.getAuthorIntroduction()))
			items.add(new IntroItem("introduction_author", res
					.getString(R.string.introduction_author), book.getAuthorIntroduction()));
		if (!StringUtils.isEmpty(book.getContentsIntroduction()))
			items.add(new IntroItem("introduction_contents", res
					.getString(R.string.introduction_contents), book.getContentsIntroduction()));
		if (!StringUtils.isEmpty(book.getMediaReview()))
			items.add(new IntroItem("review_media", res
					.getString(R.string.review_media), book.getMediaReview()));
		if (!StringUtils.isEmpty(book.getPublisherReview()))
			items.add(new IntroItem("review_publisher", res
					.getString(R.string.review_publisher), book.getPublisherReview()));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers get a key such as "review_media", not the IntroItem, so they can tell which
		// section was tapped whatever its position.
		return items.get(position).getKey();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IntroViewHolder holder;
		// A view is inflated and its holder is built only when no recycled row is offered. Later
		// calls read the holder back from the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_introduction,
					null);
			holder = new IntroViewHolder();
			holder.headerLayout = convertView
					.findViewById(R.id.layout_header);
			holder.headerText = (TextView) convertView
					.findViewById(R.id.textview_header);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.textview_contents);
			convertView.setTag(holder);
		}
		holder = (IntroViewHolder) convertView.getTag();
		IntroItem item = items.get(position);
		// Both branches set the background, because a recycled row may still carry middlebar_01
		// from position 0.
		if (highlightFirst && position == 0) {
			holder.headerLayout.setBackgroundResource(R.drawable.middlebar_01);
		} else {
			holder.headerLayout.setBackgroundResource(R.drawable.middlebar_02);
		}
		holder.headerText.setText(item.getHeader());
		holder.contentText.setText(item.getContent());

		return convertView;
	}

	private static class IntroViewHolder {
		View headerLayout;
		TextView headerText;
		TextView contentText;
	}
}
