/*
 * Builds a month grid of week rows, each a horizontal LinearLayout of seven DayCells running
 * Sunday to Saturday. The grid covers the Sunday on or before the 1st through the Saturday on or
 * after the last day. selectDate is the one path for every change. Within the same month it swaps
 * two cell backgrounds; for another month it rebuilds the grid and notifies the listener.
 * selectedDate, gridStart and beforeLastRow are shared with DayCell.bind and cellAt. Cell clicks,
 * month paging and showMarkerAt all do nothing or fail until setCurrentDate has selected a date.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;

import java.util.ArrayList;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.Days;

public class CalendarView extends LinearLayout {
    private Context context;
    private int centerLeftBg;
    private int centerBg;
    private int centerRightBg;
    private int bottomLeftBg;
    private int bottomCenterBg;
    private int bottomRightBg;
    private int selectedBg;
    private int normalBg;
    private int outsideBg;
    private int whiteColor;
    private int blackColor;
    private int redColor;
    private int grayColor;
    private ArrayList<LocalDate> days;
    private LocalDate monthStart;
    private LocalDate monthLastDay;
    private LocalDate gridStart;
    private LocalDate gridEnd;
    private LocalDate beforeLastRow;
    private LocalDate selectedDate;
    private CalendarListener listener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Maps a flat cell index to a row and column. For example, index 10 is row 1, column 3, the
     * Wednesday of the second week.
     */
    private DayCell cellAt(int i) {
        return (DayCell) ((LinearLayout) getChildAt(i / 7)).getChildAt(i % 7);
    }
    @SuppressWarnings("ResourceType")
	private void initialize() {
        context = getContext();
        Resources r = context.getResources();

        setOrientation(LinearLayout.VERTICAL);

        // Backgrounds are stored as drawable resource IDs. The colours below are resolved once to
        // colour values.
        centerLeftBg = R.drawable.calendar_center_left;
        centerBg = R.drawable.calendar_center_center;
        centerRightBg = R.drawable.calendar_center_right;

        bottomLeftBg = R.drawable.calendar_bottom_left;
        bottomCenterBg = R.drawable.calendar_bottom_center;
        bottomRightBg = R.drawable.calendar_bottom_right;

        selectedBg = R.drawable.calendar_sel_1;
        normalBg = R.drawable.calendar_sel_0;
        outsideBg = R.drawable.calendar_sel_2;

        whiteColor = r.getColor(R.color.white);
        blackColor = r.getColor(R.color.black);
        redColor = r.getColor(R.color.red);
        grayColor = r.getColor(R.color.gray);

        days = new ArrayList<LocalDate>();
    }

    /**
     * A null date clears the selection and re-selects LocalDate.now(). Selecting the date already selected
     * returns without any callback.
     */
    private void selectDate(LocalDate date, boolean notify) {
        if (date == null) {
            selectedDate = null;
            setCurrentDate(LocalDate.now());
        } else {
            if (date.equals(selectedDate)) {
                return;
            }

            // When getMonthOfYear() matches the current selection, only the old and new cell backgrounds are
            // swapped and the grid is kept. Only onDateSelected fires here, and notify is not
            // used.
            if (selectedDate != null && date.getMonthOfYear() == selectedDate.getMonthOfYear()) {
                // The cell index is the Days offset of the date from gridStart, so it must fall
                // within the cells built.
                cellAt(Days.daysBetween(this.gridStart, this.selectedDate).getDays()).setOutsideBackground();
                selectedDate = date;
                cellAt(Days.daysBetween(this.gridStart, selectedDate).getDays()).setNormalBackground();
                if (listener != null)
                    listener.onDateSelected(this, selectedDate);
            } else {
                selectedDate = date;
                monthStart = selectedDate.withDayOfMonth(1);
                // Joda numbers Monday 1 to Sunday 7, so "% 7" turns Sunday into 0. A month
                // starting on Wednesday (3) moves back 3 days to Sunday. The last row works the
                // same way: a last day on Tuesday (2) adds 4 days to reach Saturday, and a Sunday
                // (0) adds 6.
                gridStart = monthStart.minusDays(monthStart.getDayOfWeek() % 7);
                // last day of the month
                monthLastDay = monthStart.plusMonths(1).minusDays(1);
                // Saturday that closes the last row of the grid
                gridEnd = monthLastDay.plusDays((6 - monthLastDay.getDayOfWeek() % 7));
                // beforeLastRow must be set before the loop because bind uses it to choose the
                // bottom-row frame drawables.
                beforeLastRow = gridEnd.minusDays(7);

                // Old rows are cleared so cell indexes restart at the new gridStart.
                removeAllViews();
                LinearLayout weekLayout = null;
                // The loop includes gridEnd, giving 28, 35 or 42 cells, which is 4 to 6 rows.
                for (LocalDate d = gridStart; d.isAfter(gridEnd) == false; d = d.plusDays(1)) {
                    // A row is created only on a Sunday and added on a Saturday.
                    // gridStart must therefore be a Sunday, or weekLayout is still null at
                    // the first addView.
                    if (d.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                        weekLayout = new LinearLayout(context);
                        weekLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
                        weekLayout.setOrientation(LinearLayout.HORIZONTAL);
                        weekLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        weekLayout.setBaselineAligned(false);
                    }

                    DayCell cell = new DayCell();
                    cell.bind(d);
                    weekLayout.addView(cell);
                    if (d.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                        // A row is attached only after its Saturday cell, so every row holds
                        // exactly seven cells. hideAllMarkers and cellAt rely on that.
                        addView(weekLayout);
                    }
                    days.add(d);
                }

                // On a month change, onMonthChanged fires before onDateSelected. notify reaches
                // the listener as byUser and is true only from a cell click.
                if (listener != null) {
                    listener.onMonthChanged(this, selectedDate, notify);
                    listener.onDateSelected(this, selectedDate);
                }
            }
        }
    }

    /**
     * Returns null until the first selection.
     */
    public LocalDate getCurrentDate() {
        return selectedDate;
    }

    /**
     * Visits every cell of every current row and hides its marker.
     */
    public void hideAllMarkers() {
        int weekCount = getChildCount();
        int dayCount = 7;
        for (int w = 0; w < weekCount; w++) {
            for (int d = 0; d < dayCount; d++) {
                ((DayCell) ((LinearLayout) getChildAt(w)).getChildAt(d)).hideMarker();
            }
        }
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void setCurrentDate(LocalDate date) {
        selectDate(date, false);
    }

    /**
     * dayOfMonth must exist in the selected month, or Joda's withDayOfMonth throws. The cell is
     * the day's offset from gridStart: with gridStart 3 days before the 1st, day 10 is index 12.
     */
    public void showMarkerAt(int dayOfMonth) {
        LocalDate date = selectedDate.withDayOfMonth(dayOfMonth);
        cellAt(Days.daysBetween(gridStart, date).getDays()).showMarker();
    }

    /**
     * Paging always lands on the 1st of a different month, so the grid is rebuilt. It does nothing
     * before any selection.
     */
    public void previousMonth() {
        if (selectedDate == null)
            return;
        selectDate(selectedDate.minusMonths(1).withDayOfMonth(1), false);
    }

    public void nextMonth() {
        if (selectedDate == null)
            return;
        selectDate(selectedDate.plusMonths(1).withDayOfMonth(1), false);
    }

    /**
     * onMonthChanged reports the new selection and whether a cell click caused it.
     */
    public interface CalendarListener {
        public void onDateSelected(CalendarView view, LocalDate date);

        public void onMonthChanged(CalendarView view, LocalDate date, boolean byUser);
    }

    /**
     * One day's cell. It keeps its date and whether that date is today, so background swaps leave
     * the today highlight alone.
     */
    private class DayCell extends FrameLayout {
        private TextView label;
        private ImageView marker;
        private LocalDate date;
        boolean today;

        public DayCell() {
            super(CalendarView.this.context);
            today = false;

            LayoutInflater li = (LayoutInflater) CalendarView.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.calendar_cell, this);

            label = (TextView) findViewById(R.id.textview);
            marker = (ImageView) findViewById(R.id.imageview);

            // Clicks pass notify as true and are ignored until a date has been selected. Clicking
            // a gray day from a neighbouring month selects it and rebuilds the grid for that
            // month.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedDate != null) {
                        selectDate(date, true);
                    }
                }
            });
        }

        public void showMarker() {
            marker.setVisibility(View.VISIBLE);
        }

        /**
         * Today's cell keeps its own highlight and is never switched to the selection background.
         */
        public void setNormalBackground() {
            if (!today)
                label.setBackgroundResource(normalBg);
        }

        @SuppressWarnings("ResourceType")
        public void bind(LocalDate date) {
            // Reads selectedDate and beforeLastRow from the enclosing view, so both must be set before
            // bind runs.
            today = LocalDate.now().equals(date);

            this.date = date;
            label.setText(String.valueOf(date.getDayOfMonth()));

            // Colour priority: today is white, a getMonthOfYear() differing from the selection is gray, Sunday
            // is red, and everything else is black.
            if (today) {
                label.setTextColor(whiteColor);
            } else if (date.getMonthOfYear() != selectedDate.getMonthOfYear()) {
                label.setTextColor(grayColor);
            } else if (date.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                label.setTextColor(redColor);
            } else {
                label.setTextColor(blackColor);
            }

            // Frame drawables depend on the row (bottom when isAfter(beforeLastRow) holds) and the column (Sunday
            // left, Saturday right).
            if (date.isAfter(beforeLastRow)) {
                if (date.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                    setBackgroundResource(bottomLeftBg);
                } else if (date.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                    setBackgroundResource(bottomRightBg);
                } else {
                    setBackgroundResource(bottomCenterBg);
                }
            } else {
                if (date.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                    setBackgroundResource(centerLeftBg);
                } else if (date.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                    setBackgroundResource(centerRightBg);
                } else {
                    setBackgroundResource(centerBg);
                }
            }

            // Today's label always gets the calendar_sel_1 drawable, and the selected date gets
            // calendar_sel_0. Every other day gets calendar_sel_2.
            if (today) {
                label.setBackgroundResource(selectedBg);
            } else {
                if (date.equals(selectedDate)) {
                    label.setBackgroundResource(normalBg);
                } else {
                    label.setBackgroundResource(outsideBg);
                }
            }
        }

        public void hideMarker() {
            marker.setVisibility(View.INVISIBLE);
        }

        /**
         * Like setNormalBackground, this leaves today's cell untouched.
         */
        public void setOutsideBackground() {
            if (!today)
                label.setBackgroundResource(outsideBg);
        }
    }
}
