/*
 * Shows books as rows with cover, title, author, created and due dates, and, for some product
 * categories, a circular reading-progress bar. getView reuses rows through BookViewHolder and
 * keeps holdersById, a map from each book id to the holder that shows it now, so that each id maps
 * to at most one holder. Each row's view button passes that row's book to the OnBookClickListener
 * given to setListener. findBookById searches the list given to the constructor, which is also the
 * list the ArrayAdapter shows.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.activity.CircularProgressBar;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.widget.BookImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BookListAdapter extends ArrayAdapter<Book> {

	/**
	 * The pattern puts spaces after the dots. getView removes all whitespace from the result, so
	 * the row shows the form yyyy.MM.dd.
	 */
	private static final org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat
			.forPattern("yyyy. MM. dd");

	private static class BookViewHolder {
		TextView titleText;
		TextView authorText;
		TextView createdDateText;
		TextView dueDateText;
		TextView studyDegreeText;
		CircularProgressBar progressBar;
		BookImageView coverImage;
		ImageButton viewButton;
		/**
		 * The id of the book this holder shows, or -1 when it shows none.
		 */
		long bookId;
	}

	public interface BookAdapterCallback {

	}

	public interface OnBookClickListener {
		void onBookSelected(Book book);
	}

	private ArrayList<Book> books;
	/**
	 * Maps each book id to the holder that currently shows that book. It is kept in step by the
	 * re-mapping step in getView.
	 */
	private HashMap<Long, BookViewHolder> holdersById;

	public BookListAdapter(Context context, ArrayList<Book> books) {
		super(context, R.layout.list_item_books_new, books);
		this.books = books;

		holdersById = new HashMap<Long, BookViewHolder>();
	}

	/**
	 * A linear scan that skips null entries and returns the first book with a matching id, or null
	 * if there is none.
	 */
	public Book findBookById(long id) {
		Iterator<Book> iter = books.iterator();

		while (iter.hasNext()) {
			Book book = iter.next();

			if (book != null && book.getBookId() == id) {
				return book;
			}
		}

		return null;
	}

	private OnBookClickListener listener;

	public void setListener(OnBookClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_books_new, null);
			BookViewHolder holder = new BookViewHolder();
			holder.bookId = -1;
			holder.titleText = (TextView) view
					.findViewById(R.id.textview_title);
			holder.authorText = (TextView) view
					.findViewById(R.id.textview_author);
			holder.createdDateText = (TextView) view
					.findViewById(R.id.textview_createdDate);
			holder.dueDateText = (TextView) view
					.findViewById(R.id.textview_dueDate);
			holder.studyDegreeText = (TextView) view
					.findViewById(R.id.studydegree);
			holder.progressBar = (CircularProgressBar) view
					.findViewById(R.id.progressbar);
			holder.coverImage = (BookImageView) view
					.findViewById(R.id.imageview);
			holder.viewButton = (ImageButton) view
					.findViewById(R.id.button_view);
			view.setTag(holder);
		}
		final Book book = getItem(position);
		BookViewHolder holder = (BookViewHolder) view.getTag();
		Log.i("SRman", "Book INFO[" + book + "] BOOKID[" + holder.bookId
				+ "] getBookId[" + (book == null ? -1 : book.getBookId()) + "]");
		// Runs only when the holder moves to another book. For example, if holder A showed book 7
		// and now gets book 9, the mapping for 7 is removed. If holder B was mapped to 9, B is
		// reset to -1, and 9 is then mapped to A.
		if (book != null && holder.bookId != book.getBookId()) {
			// this holder no longer shows its former book
			holdersById.remove(holder.bookId);
			holder.bookId = book.getBookId();
			// the holder that showed this book before no longer does
			if (holdersById.containsKey(book.getBookId())) {
				BookViewHolder replaced = holdersById.remove(book.getBookId());
				replaced.bookId = -1;
			}
			holdersById.put(book.getBookId(), holder);
		}

		if (book != null) {

			String productCategory = book.getProductCategory();

			// Only these four categories, compared without regard to case, show progress. Any
			// other category hides the bar and the percent text but keeps their space.
			if (productCategory.equalsIgnoreCase("Y2BK")
					|| productCategory.equalsIgnoreCase("eKPC")
					|| productCategory.equalsIgnoreCase("KPC")
					|| productCategory.equalsIgnoreCase("Y2PK")) {
				int progress;

				// For epub, studyDegree is taken as a percentage: 42.7 shows as 42. For other
				// formats it is taken as a fraction: 0.42 × 100 shows as 42. Any result outside 0
				// to 100, such as 1.5 giving 150, is shown as 0.
				if (book.getFormat().equalsIgnoreCase("epub")) {
					progress = (int) book.getStudyDegree();
					if (progress < 0 || progress > 100) {
						progress = 0;
					}
				} else {
					progress = (int) (book.getStudyDegree() * 100);
					if (progress < 0 || progress > 100) {
						progress = 0;
					}
				}
				holder.progressBar.setProgress(progress);
				holder.studyDegreeText.setText(progress + "%");
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.studyDegreeText.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.studyDegreeText.setVisibility(View.INVISIBLE);
			}

			holder.coverImage.bind(book, true, true);
			holder.titleText.setText(book.getTitle());
			// Html.fromHtml renders the FONT tags, so the label and the value both get the grey
			// colour.
			String htmlString = "<FONT COLOR='#555555' size='24'>글쓴이 : </FONT>"
					+ "<FONT COLOR='#555555' size='24'>" + book.getAuthor()
					+ "</FONT>";
			holder.authorText.setText(Html.fromHtml(htmlString));
			htmlString = "<FONT COLOR='#555555' size='24'>생성일 : </FONT>"
					+ "<FONT COLOR='#555555' size='24'>"
					+ DateUtil.formatWith(dateFormatter, book.getCreatedDate())
							.replaceAll("\\s", "") + "</FONT>";
			holder.createdDateText.setText(Html.fromHtml(htmlString));

			htmlString = "<FONT COLOR='#555555' size='24'>만료일 : </FONT>"
					+ "<FONT COLOR='#555555' size='24'>"
					+ DateUtil.formatWith(dateFormatter, book.getDueDate())
							.replaceAll("\\s", "") + "</FONT>";
			holder.dueDateText.setText(Html.fromHtml(htmlString));
		}
		// A new listener is attached on every bind, because the reused row may now show a
		// different book. It captures this call's book and reads the listener field only when
		// clicked, so a listener set later with setListener still gets the click.
		holder.viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBookSelected(book);
				}
			}
		});

		return view;
	}

	public void registerCallback(BookAdapterCallback callback) {

	}
}
