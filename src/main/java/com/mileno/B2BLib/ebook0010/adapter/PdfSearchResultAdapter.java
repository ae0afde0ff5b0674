/*
 * Lists PDF search hits as page-number rows, using ViewHolderAdapter. createViewHolder finds the
 * row's one text view, and bindViewHolder writes the page number into it. PdfSearchResult holds
 * only the page number of one hit.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;

import java.util.ArrayList;

public class PdfSearchResultAdapter extends
		ViewHolderAdapter<PdfSearchResultAdapter.PdfSearchResult> {

	private static class PdfSearchViewHolder extends
			ViewHolderAdapter.ViewHolder {
		TextView pageText;
	}

	public static class PdfSearchResult {
		private int page;

		public PdfSearchResult(int page) {
			this.page = page;
		}

		public int getPage() {
			return page;
		}
	}

	public PdfSearchResultAdapter(Context context,
			ArrayList<PdfSearchResult> objects) {
		super(context, R.layout.adapter_pdf_search_result, objects);
	}

	@Override
	public ViewHolder createViewHolder(View v) {
		PdfSearchViewHolder holder = new PdfSearchViewHolder();
		holder.pageText = (TextView) v.findViewById(R.id.textview);
		return holder;
	}

	@Override
	public void bindViewHolder(ViewHolder v, int position, PdfSearchResult item) {
		PdfSearchViewHolder holder = (PdfSearchViewHolder) v;
		// The page number is shown with a suffix, so page 12 reads "12 page".
		holder.pageText.setText(item.getPage() + " page");
	}
}
