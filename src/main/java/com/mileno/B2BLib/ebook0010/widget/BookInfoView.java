/*
 * Fills one book row from a Book: a list-mode cover, title, author, a time line, a gift or rental
 * marker, and a download progress bar. bindWithOptions sets every part from the same Book, and the
 * caller's time label chooses which date is shown. setProgress lets a running download update the
 * bar without a full rebind.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtils;
import com.mileno.B2BLib.ebook0010.model.Book;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BookInfoView extends LinearLayout {
	private BookImageView bookImageView;
	private TextView titleTextView;
	private TextView authorTextView;
	private TextView timeTextView;
	private View progressLayout;
	private ProgressBar progressBar;
	private ImageView productImageView;
	private TextView descriptionTextView;

	/**
	 * Formats dates as a four-digit year, then a two-digit month and a two-digit day, separated by
	 * ". ".
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy. MM. dd");

	public BookInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.list_item_book_info, this, true);

		bookImageView = (BookImageView) findViewById(R.id.imageview);
		titleTextView = (TextView) findViewById(R.id.textview_title);
		authorTextView = (TextView) findViewById(R.id.textview_author);
		timeTextView = (TextView) findViewById(R.id.textview_time);
		progressLayout = findViewById(R.id.layout_progress);
		productImageView = (ImageView) findViewById(R.id.imageview_product);
		descriptionTextView = (TextView) findViewById(R.id.textview_description);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
	}

	public void bind(Book book, String timeLabel) {
		bindWithOptions(book, timeLabel, true);
	}

	/**
	 * The cover is always bound in list mode. isInStore only decides whether the new-book badge
	 * may show.
	 */
	public void bindWithOptions(Book book, String timeLabel, boolean isInStore) {
		Resources res = getContext().getResources();
		bookImageView.bindWithOptions(book, true, true, isInStore);
		// Locked books show only the secret title; the author, time and marker views are hidden.
		if (book.isLocked()) {
			titleTextView.setText(book.getSecretTitle());
			authorTextView.setVisibility(View.INVISIBLE);
			timeTextView.setVisibility(View.INVISIBLE);
			productImageView.setVisibility(View.INVISIBLE);
			descriptionTextView.setVisibility(View.INVISIBLE);
		} else {
			titleTextView.setText(book.getTitle());
			authorTextView.setVisibility(View.VISIBLE);
			authorTextView.setText(book.getAuthor());
			timeTextView.setVisibility(View.VISIBLE);
			// 시간 정보를 최근 읽은 시간, 구입한 날짜에 따라 다르게 출력함
			if ("recent_read_time".equals(timeLabel)) {
				// An empty recent-read time shows a fixed message instead of a relative time.
				if (StringUtils.isEmpty(book.getRecentReadTime())) {
					timeTextView.setText(res.getString(R.string.message_recent_read_time_null));
				} else {
					timeTextView.setText(StringUtils.formatRelative(res, book.getRecentReadTime(), res.getString(R.string.message_recent_read_time_book_shelf)));
				}
			} else if ("owned_time".equals(timeLabel)) {
				// The owned and created lines join a formatted date with a space and a status or
				// download label.
				timeTextView.setText(DateUtil.formatWith(DATE_FORMAT, book.getOwnedDate()) + " " + StringUtils.formatStatus(res, book.getStatus()));
			} else if ("created_time".equals(timeLabel)) {
				timeTextView.setText(DateUtil.formatWith(DATE_FORMAT, book.getCreatedDate()) + " " + res.getString(R.string.download));
			} else {
				timeTextView.setText("");
			}
			// 상품 표시 영역
			switch (book.getStatus()) {
			// Status 1 shows the gift icon and text. Statuses 2 and 3 show the rental icon with a
			// remaining-time label.
			case 1: // gift
				productImageView.setVisibility(View.VISIBLE);
				descriptionTextView.setVisibility(View.VISIBLE);
				productImageView.setImageResource(R.drawable.cell_gifticon);
				descriptionTextView.setText(R.string.product_presented);
				break;
			case 2:
			case 3: // rental
				productImageView.setVisibility(View.VISIBLE);
				descriptionTextView.setVisibility(View.VISIBLE);
				// The label is built as "<status> (<relative remaining>)" for an active rental.
				String remainLabel = StringUtils.formatStatus(res, book.getStatus()) + " (";
				// An expired rental ends up with a fixed Korean label in place of the relative
				// text.
				if (book.isExpired()) {
					remainLabel += StringUtils.formatRelative(res, book.getDueDate(), res.getString(R.string.message_due_over));
					remainLabel = "대여만료";
				} else {
					// A due date equal to this exact literal string gets a fixed Korean label and
					// no remaining time.
					if (book.getDueDate().equals("9999-12-31 23:59:59.0")) {
						remainLabel = "대여상품";
					} else {
						remainLabel += StringUtils.formatRelative(res, book.getDueDate(), res.getString(R.string.message_due_remain));
						remainLabel += ")";
					}
				}
				productImageView.setImageResource(R.drawable.cell_renticon);
				descriptionTextView.setText(remainLabel);
				break;
			default:
				productImageView.setVisibility(View.INVISIBLE);
				descriptionTextView.setVisibility(View.INVISIBLE);
				break;
			}
		}

		// Download states 1 and 4 show the progress bar and hide the progress layout. Every other
		// state does the reverse.
		switch (book.getDownloadState()) {
		case 1:
		case 4:
			progressLayout.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(book.getProgress());
			break;
		default:
			progressLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			break;
		}
		// Progress is on a 0 to 100 scale, and ProgressBar clamps values outside it.
		progressBar.setMax(100);
	}

	/**
	 * Updates only the bar value; visibility is still decided by the last bindWithOptions.
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}

}
