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

import org.joda.time.b_2;
import org.joda.time.h_2;

/**
 * Month grid built as week rows, each a horizontal LinearLayout of seven DayCells.
 */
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
    private ArrayList<b_2> days;
    private b_2 monthStart;
    private b_2 nextMonthStart;
    private b_2 gridStart;
    private b_2 monthEnd;
    private b_2 gridEnd;
    private b_2 selectedDate;
    private CalendarListener listener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * A flat index maps to row i / 7 and column i % 7. Example: index 9 is row 1, column 2. The
     * index must fall inside the rows currently built.
     */
    private DayCell cellAt(int i) {
        return (DayCell) ((LinearLayout) getChildAt(i / 7)).getChildAt(i % 7);
    }
    @SuppressWarnings("ResourceType")
	private void initialize() {
        context = getContext();
        Resources r = context.getResources();

        setOrientation(LinearLayout.VERTICAL);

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

        days = new ArrayList<b_2>();
    }

    /**
     * A null date clears the selection and re-selects b_2.Y(). Selecting the date already selected
     * returns without any callback.
     */
    private void selectDate(b_2 date, boolean notify) {
        if (date == null) {
            selectedDate = null;
            setCurrentDate(b_2.Y());
        } else {
            if (date.D(selectedDate)) {
                return;
            }

            // When K() matches the current selection, only the old and new cell backgrounds are
            // swapped and the grid is kept. Only onDateSelected fires here, and notify is not
            // used.
            if (selectedDate != null && date.K() == selectedDate.K()) {
                // The cell index is the h_2 offset of the date from gridStart, so it must fall
                // within the cells built.
                cellAt(h_2.D(this.gridStart, this.selectedDate).F()).setOutsideBackground();
                selectedDate = date;
                cellAt(h_2.D(this.gridStart, selectedDate).F()).setNormalBackground();
                if (listener != null)
                    listener.onDateSelected(this, selectedDate);
            } else {
                // selectedDate is set before the cells are built because DayCell.bind compares
                // every cell against it.
                selectedDate = date;
                monthStart = selectedDate.c0(1);
                gridStart = monthStart.V(monthStart.J() % 7);
                // last day of the month
                nextMonthStart = monthStart.b0(1).V(1);
                // Saturday that closes the last row of the grid
                monthEnd = nextMonthStart.a0((6 - nextMonthStart.J() % 7));
                // gridEnd must be set before the loop because bind uses it to choose the
                // bottom-row frame drawables.
                gridEnd = monthEnd.V(7);

                // All week rows are dropped and rebuilt, so cells from the previous month do not
                // survive.
                removeAllViews();
                LinearLayout weekLayout = null;
                for (b_2 d = gridStart; d.n(monthEnd) == false; d = d.a0(1)) {
                    // A row is created only on a J() == 7 day and added on a J() == 6 day.
                    // gridStart must therefore be a J() == 7 day, or weekLayout is still null at
                    // the first addView.
                    if (d.J() == 7) { // Sunday
                        weekLayout = new LinearLayout(context);
                        weekLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
                        weekLayout.setOrientation(LinearLayout.HORIZONTAL);
                        weekLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        weekLayout.setBaselineAligned(false);
                    }

                    DayCell cell = null;
                    cell = new DayCell();
                    cell.bind(d);
                    weekLayout.addView(cell);
                    if (d.J() == 6) { // Saturday
                        addView(weekLayout);
                    }
                    days.add(d);
                }

                // On a rebuild, onMonthChanged gets notify as byUser, followed by onDateSelected
                // for the same date.
                if (listener != null) {
                    listener.onMonthChanged(this, selectedDate, notify);
                    listener.onDateSelected(this, selectedDate);
                }
            }
        }
    }

    public b_2 getCurrentDate() {
        return selectedDate;
    }

    /**
     * Assumes every week row holds exactly seven cells.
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

    public void setCurrentDate(b_2 date) {
        selectDate(date, false);
    }

    /**
     * Requires an existing selection, and the derived date must fall inside the built grid.
     */
    public void showMarkerAt(int dayAfter) {
        b_2 date = selectedDate.c0(dayAfter);
        cellAt(h_2.D(gridStart, date).F()).showMarker();
    }

    /**
     * Month navigation does nothing until a date has been selected.
     */
    public void previousMonth() {
        if (selectedDate == null)
            return;
        selectDate(selectedDate.b0(1).c0(1), false);
    }

    public void nextMonth() {
        if (selectedDate == null)
            return;
        selectDate(selectedDate.X(1).c0(1), false);
    }

    public interface CalendarListener {
        public void onDateSelected(CalendarView view, b_2 date);

        public void onMonthChanged(CalendarView view, b_2 date, boolean byUser);
    }

    private class DayCell extends FrameLayout {
        private TextView label;
        private ImageView marker;
        private b_2 date;
        boolean today;

        public DayCell() {
            super(CalendarView.this.context);
            today = false;

            LayoutInflater li = (LayoutInflater) CalendarView.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.calendar_cell, this);

            label = (TextView) findViewById(R.id.textview);
            marker = (ImageView) findViewById(R.id.imageview);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until a first date exists. Clicks pass notify true,
                    // unlike the navigation methods.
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
         * The today cell keeps its selected background, so neither background swap overwrites it.
         */
        public void setNormalBackground() {
            if (!today)
                label.setBackgroundResource(normalBg);
        }

        @SuppressWarnings("ResourceType")
        public void bind(b_2 date) {
            // Reads selectedDate and gridEnd from the enclosing view, so both must be set before
            // bind runs.
            today = b_2.Y().equals(date);

            this.date = date;
            label.setText(String.valueOf(date.I()));

            // Colour priority: today is white, a K() differing from the selection is gray, J() ==
            // 7 is red, and everything else is black.
            if (today) {
                label.setTextColor(whiteColor);
            } else if (date.K() != selectedDate.K()) {
                label.setTextColor(grayColor);
            } else if (date.J() == 7) { // Sunday
                label.setTextColor(redColor);
            } else {
                label.setTextColor(blackColor);
            }

            // Frame drawables depend on the row (bottom when n(gridEnd) holds) and the column (J()
            // == 7 left, J() == 6 right).
            if (date.n(gridEnd)) {
                if (date.J() == 7) {
                    setBackgroundResource(bottomLeftBg);
                } else if (date.J() == 6) {
                    setBackgroundResource(bottomRightBg);
                } else {
                    setBackgroundResource(bottomCenterBg);
                }
            } else {
                if (date.J() == 7) {
                    setBackgroundResource(centerLeftBg);
                } else if (date.J() == 6) {
                    setBackgroundResource(centerRightBg);
                } else {
                    setBackgroundResource(centerBg);
                }
            }

            if (today) {
                label.setBackgroundResource(selectedBg);
            } else {
                if (date.D(selectedDate)) {
                    label.setBackgroundResource(normalBg);
                } else {
                    label.setBackgroundResource(outsideBg);
                }
            }
        }

        public void hideMarker() {
            marker.setVisibility(View.INVISIBLE);
        }

        public void setOutsideBackground() {
            if (!today)
                label.setBackgroundResource(outsideBg);
        }
    }
}
