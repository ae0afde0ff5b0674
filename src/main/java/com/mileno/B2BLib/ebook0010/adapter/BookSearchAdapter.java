/*
 * Shows book search results by handing each row to a BookInfoView. That view gets the book and the
 * key "created_time". Rows are reused through a holder kept in the view's tag, so the BookInfoView
 * is looked up only once for each inflated row.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.widget.BookInfoView;

import java.util.ArrayList;

public class BookSearchAdapter extends ArrayAdapter<Book> {

	public BookSearchAdapter(Context context, ArrayList<Book> books) {
		super(context, R.layout.list_item_search_book, books);
	}

	private static class BookSearchViewHolder {
		BookInfoView bookInfoView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// The item is fetched before any inflation. It is bound into either a new row or a
		// recycled one.
		final Book item = getItem(position);
		BookSearchViewHolder holder;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.list_item_search_book, null);

			holder = new BookSearchViewHolder();
			holder.bookInfoView = (BookInfoView) v.findViewById(R.id.book_info);
			v.setTag(holder);
		}
		holder = (BookSearchViewHolder) v.getTag();
		BookInfoView bookInfoView = holder.bookInfoView;
		// The bind is called on every getView, so a recycled row always shows the book at its
		// current position.
		bookInfoView.bind(item, "created_time");

		return v;
	}
}
