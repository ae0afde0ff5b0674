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
 * entries, so entries are grouped only where neighbours share N() and K().
 */
public class DiaryAdapter extends ArrayAdapter<DiaryEntry> {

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

	private org.joda.time.t.b_2 yearMonthFormatter;
	private org.joda.time.t.b_2 monthDayTimeFormatter;

	private Resources resources;
	// 0 shows the book cover, 1 the date with month headers
	private int mode;

	/**
	 * The formatters are built once from the localized year, month and day strings; mode starts at
	 * 0.
	 */
	public DiaryAdapter(Context context, ArrayList<DiaryEntry> diaries) {
		super(context, R.layout.list_item_diary, diaries);

		mode = 0;
		resources = context.getResources();
		org.joda.time.t.c_2 yearMonth = new org.joda.time.t.c_2();
		yearMonth.S(4, 4);
		yearMonth.y(resources.getString(R.string.year) + " ");
		yearMonth.A(1);
		yearMonth.y(resources.getString(R.string.month));
		yearMonthFormatter = yearMonth.a0();
		org.joda.time.t.c_2 monthDay = new org.joda.time.t.c_2();
		monthDay.A(1);
		monthDay.y(resources.getString(R.string.month) + " ");
		monthDay.i(1);
		monthDay.y(resources.getString(R.string.day) + " ");
		monthDay.k();
		monthDay.y(" ");
		monthDay.v(2);
		monthDay.y(":");
		monthDay.z(2);
		monthDayTimeFormatter = monthDay.a0();

	}

	/**
	 * Does not notify the list; callers refresh it after changing the mode.
	 */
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
			holder.divider = (View) view.findViewById(R.id.divider);
			view.setTag(holder);
		}
		DiaryEntry diary = getItem(position);
		DiaryViewHolder holder = (DiaryViewHolder) view.getTag();
		org.joda.time.q.a_2 prevDate = null;
		org.joda.time.q.a_2 nextDate = null;
		org.joda.time.c_2 srcDate = null;

		// prevDate stays null for the first row and nextDate for the last; the header and divider
		// tests treat null as a boundary.
		if (position != 0) {
			DiaryEntry prevDiary = getItem(position - 1);
			prevDate = DateUtil.parseDate(prevDiary.getDate());
		}
		if (position != getCount() - 1) {
			DiaryEntry nextDiary = getItem(position + 1);
			nextDate = DateUtil.parseDate(nextDiary.getDate());
		}
		srcDate = DateUtil.parseDate(diary.getDate());

		// In mode 1 a header is shown on the first row and wherever N() or K() differs from the
		// previous entry's date.
		if (mode == 1
				&& (prevDate == null
						|| prevDate.N() != srcDate.N() || prevDate
						.K() != srcDate.K())) {
			holder.headerText.setVisibility(View.VISIBLE);
		} else {
			holder.headerText.setVisibility(View.GONE);
		}
		if (holder.headerText.getVisibility() == View.VISIBLE) {

			holder.headerText.setText(DateUtil.formatWith(yearMonthFormatter,
					diary.getDate()));
			// Only the header at position 0 sets the middlebar_01 background here.
			if (position == 0) {
				holder.headerText.setBackgroundResource(R.drawable.middlebar_01);
			}
		}

		if (diary.getPhraseFlag() == 1) {
			holder.phraseImage.setVisibility(View.VISIBLE);
		} else {
			holder.phraseImage.setVisibility(View.INVISIBLE);
		}

		if (mode == 0) {
			holder.coverImage.setVisibility(View.VISIBLE);
			holder.dateLayout.setVisibility(View.GONE);
			holder.coverImage.bind(diary.getBook(), true, true);
		} else {
			holder.coverImage.setVisibility(View.GONE);
			holder.dateLayout.setVisibility(View.VISIBLE);
			// J() == 7 selects the weekend background; every other value selects the weekday one.
			if (srcDate.J() == 7) {
				holder.weekdayText
						.setBackgroundResource(R.drawable.calendar_weekend);
			} else {
				holder.weekdayText
						.setBackgroundResource(R.drawable.calendar_weekday);
			}
			holder.weekdayText.setText(srcDate.V().b());
			holder.dayText.setText(String.valueOf(srcDate.I()));
		}
		holder.titleText.setText(diary.getTitle());
		holder.contentText.setText(diary.getContents());
		holder.updatedTimeText.setText(DateUtil
				.formatWith(monthDayTimeFormatter, diary.getUpdatedTime()));

		// In mode 1 the divider is hidden under the last entry of a group, where the next header
		// separates the groups. The last row keeps its divider.
		if (mode == 1
				&& nextDate != null
				&& (nextDate.N() != srcDate.N() || nextDate.K() != srcDate.K())) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}

		return view;
	}

}
