/*
 * Shows diary entries as rows in one of two modes. Mode 0 shows the entry's book cover. Mode 1
 * shows a calendar tile with the weekday and day, plus year-month headers. The constructor builds
 * two Joda formatters from the localized year, month and day strings. getView parses the dates of
 * the current, previous and next entries to decide whether the header and the divider are visible.
 * setMode changes only the field, so rows change only when the list next binds them.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.model.DiaryEntry;
import com.mileno.B2BLib.ebook0010.widget.BookImageView;

import java.util.ArrayList;

/**
 * Lists diary entries in one of two modes. Headers and dividers depend only on the adjacent
 * entries, so entries are grouped only where neighbours share getYear() and getMonthOfYear().
 */
public class DiaryAdapter extends ArrayAdapter<DiaryEntry> {

	/**
	 * Each row is inflated with the views for both modes, and getView shows or hides them by mode.
	 */
	private static class DiaryViewHolder {
		TextView headerText;
		ImageView phraseImage;
		BookImageView coverImage;
		LinearLayout dateLayout;
		TextView weekdayText;
		TextView dayText;
		TextView titleText;
		TextView contentText;
		TextView updatedTimeText;
		View divider;
	}

	/**
	 * Prints a four-digit year, the localized year word, a space, the month without zero padding,
	 * and the localized month word. For example, month 3 is printed as 3, not 03.
	 */
	private org.joda.time.format.DateTimeFormatter yearMonthFormatter;
	/**
	 * Prints the month, the localized month word, the day of the month, the localized day word,
	 * the short weekday name and a 24-hour time. Hours and minutes are padded to two digits, so
	 * 9:05 prints as "09:05".
	 */
	private org.joda.time.format.DateTimeFormatter monthDayTimeFormatter;

	private Resources resources;
	// 0 shows the book cover, 1 the date with month headers
	private int mode;

	public DiaryAdapter(Context context, ArrayList<DiaryEntry> diaries) {
		super(context, R.layout.list_item_diary, diaries);

		// The adapter starts in cover mode until setMode is called.
		mode = 0;
		resources = context.getResources();
		org.joda.time.format.DateTimeFormatterBuilder yearMonth = new org.joda.time.format.DateTimeFormatterBuilder();
		yearMonth.appendYear(4, 4);
		yearMonth.appendLiteral(resources.getString(R.string.year) + " ");
		yearMonth.appendMonthOfYear(1);
		yearMonth.appendLiteral(resources.getString(R.string.month));
		yearMonthFormatter = yearMonth.toFormatter();
		org.joda.time.format.DateTimeFormatterBuilder monthDay = new org.joda.time.format.DateTimeFormatterBuilder();
		monthDay.appendMonthOfYear(1);
		monthDay.appendLiteral(resources.getString(R.string.month) + " ");
		monthDay.appendDayOfMonth(1);
		monthDay.appendLiteral(resources.getString(R.string.day) + " ");
		monthDay.appendDayOfWeekShortText();
		monthDay.appendLiteral(" ");
		monthDay.appendHourOfDay(2);
		monthDay.appendLiteral(":");
		monthDay.appendMinuteOfHour(2);
		monthDayTimeFormatter = monthDay.toFormatter();

	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_diary, null);
			DiaryViewHolder holder = new DiaryViewHolder();
			holder.headerText = (TextView) view
					.findViewById(R.id.textview_header);
			holder.phraseImage = (ImageView) view
					.findViewById(R.id.imageview_phrase);
			holder.coverImage = (BookImageView) view
					.findViewById(R.id.imageview);
			holder.dateLayout = (LinearLayout) view
					.findViewById(R.id.layout_date);
			holder.weekdayText = (TextView) view
					.findViewById(R.id.textview_day_of_the_week);
			holder.dayText = (TextView) view.findViewById(R.id.textview_day);
			holder.titleText = (TextView) view.findViewById(R.id.textview_title);
			holder.contentText = (TextView) view
					.findViewById(R.id.textview_contents);
			holder.updatedTimeText = (TextView) view
					.findViewById(R.id.textview_updated_time);
			holder.divider = view.findViewById(R.id.divider);
			view.setTag(holder);
		}
		DiaryEntry diary = getItem(position);
		DiaryViewHolder holder = (DiaryViewHolder) view.getTag();
		// These stay null at the ends of the list: prevDate on the first row and nextDate on the
		// last row. A null counts as a month boundary for the header but not for the divider.
		org.joda.time.base.AbstractDateTime prevDate = null;
		org.joda.time.base.AbstractDateTime nextDate = null;
		org.joda.time.DateTime srcDate = null;

		if (position != 0) {
			DiaryEntry prevDiary = getItem(position - 1);
			prevDate = DateUtil.parseDate(prevDiary.getDate());
		}
		if (position != getCount() - 1) {
			DiaryEntry nextDiary = getItem(position + 1);
			nextDate = DateUtil.parseDate(nextDiary.getDate());
		}
		// The current entry's date is always parsed. It is needed for the header and divider tests
		// and for the mode 1 tile.
		srcDate = DateUtil.parseDate(diary.getDate());

		// In mode 1 a header is shown on the first row and wherever getYear() or getMonthOfYear() differs from the
		// previous entry's date.
		if (mode == 1
				&& (prevDate == null
						|| prevDate.getYear() != srcDate.getYear() || prevDate
						.getMonthOfYear() != srcDate.getMonthOfYear())) {
			holder.headerText.setVisibility(View.VISIBLE);
		} else {
			holder.headerText.setVisibility(View.GONE);
		}
		// The header text is set only when the header is shown. A hidden header may keep stale
		// text from an earlier bind.
		if (holder.headerText.getVisibility() == View.VISIBLE) {

			holder.headerText.setText(DateUtil.formatWith(yearMonthFormatter,
					diary.getDate()));
			// The header at position 0 gets middlebar_01; the others get the layout's middlebar_02
			// back, since a recycled row may carry the first header's background.
			if (position == 0) {
				holder.headerText.setBackgroundResource(R.drawable.middlebar_01);
			} else {
				holder.headerText.setBackgroundResource(R.drawable.middlebar_02);
			}
		}

		// A flag other than 1 uses INVISIBLE rather than GONE, so the row layout keeps the same
		// space either way.
		if (diary.getPhraseFlag() == 1) {
			holder.phraseImage.setVisibility(View.VISIBLE);
		} else {
			holder.phraseImage.setVisibility(View.INVISIBLE);
		}

		// Only mode 0 shows the cover; any other mode value shows the date tile.
		if (mode == 0) {
			holder.coverImage.setVisibility(View.VISIBLE);
			holder.dateLayout.setVisibility(View.GONE);
			holder.coverImage.bind(diary.getBook(), true, true);
		} else {
			holder.coverImage.setVisibility(View.GONE);
			holder.dateLayout.setVisibility(View.VISIBLE);
			// Sunday selects the weekend background; every other day selects the weekday one.
			if (srcDate.getDayOfWeek() == org.joda.time.DateTimeConstants.SUNDAY) {
				holder.weekdayText
						.setBackgroundResource(R.drawable.calendar_weekend);
			} else {
				holder.weekdayText
						.setBackgroundResource(R.drawable.calendar_weekday);
			}
			// The weekday name and the day number come from the parsed date. The short name
			// follows the default locale that Joda uses.
			holder.weekdayText.setText(srcDate.dayOfWeek().getAsShortText());
			holder.dayText.setText(String.valueOf(srcDate.getDayOfMonth()));
		}
		holder.titleText.setText(diary.getTitle());
		holder.contentText.setText(diary.getContents());
		// The updated time is formatted on every bind, whatever the mode.
		holder.updatedTimeText.setText(DateUtil
				.formatWith(monthDayTimeFormatter, diary.getUpdatedTime()));

		// In mode 1 the divider is hidden on the last row of a month when the next entry falls in
		// another month, so that entry's header follows directly. For example, with entries in
		// months 5, 5 and 4, row 1 hides its divider. Row 2 is the last row, so its divider shows.
		if (mode == 1
				&& nextDate != null
				&& (nextDate.getYear() != srcDate.getYear() || nextDate.getMonthOfYear() != srcDate.getMonthOfYear())) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}

		return view;
	}

}
