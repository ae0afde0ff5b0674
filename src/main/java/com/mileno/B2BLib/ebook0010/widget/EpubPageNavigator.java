/*
 * Page bar for an EPUB reader. A 0-based seek bar maps to 1-based pages, and text views show the
 * current page, a second page in two-page mode, the pages remaining and a history-back page. The
 * listener hears onTrackingStarted and onPageSelected from drags and history taps. While loading
 * is set, setMax, setPage, moveToPage, setShowPageOnly and the text refresh all return early.
 * updateText also waits for a total, so setMax must run before page text appears.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;

import java.text.MessageFormat;

public class EpubPageNavigator extends LinearLayout {
	private SeekBar seekBar;
	private TextView historyBackView;
	private TextView pageNumberView;
	private TextView secondPageNumberView;
	private TextView pageRemainderView;

	private Activity activity;

	private String historyFormat;
	private String pageFormat;
	private String remainderFormat;

	/**
	 * currentPage and historyPage are 1-based. seekPage holds the page where the current drag
	 * began.
	 */
	private PageNavigatorListener navigatorListener;
	private int totalPages = 0;
	private int currentPage = 0;
	private int historyPage = 0;
	private int seekPage = 0;
	private boolean loading = false;
	private boolean twoPageMode = false;

	public EpubPageNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		// The cast requires the view to be inflated with an Activity context.
		activity = (Activity) getContext();
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.widget_page_navigator_epub, this, true);

		historyFormat = getResources().getString(R.string.history_back);
		pageFormat = getResources().getString(R.string.page_number);
		remainderFormat = getResources().getString(R.string.page_remainder);

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		historyBackView = (TextView) findViewById(R.id.textview_history_back);
		pageNumberView = (TextView) findViewById(R.id.textview_page_number);
		secondPageNumberView = (TextView) findViewById(R.id.textview_page_number2);
		pageRemainderView = (TextView) findViewById(R.id.textview_page_remainder);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only user drags change currentPage here. The programmatic setProgress in setPage
			// doesn't trigger this, since setPage updates the text itself.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					currentPage = progress + 1;
					updateText();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				if (navigatorListener != null)
					navigatorListener.onTrackingStarted();
				// seekPage is the page the drag starts from.
				seekPage = seekBar.getProgress() + 1;
			}

			// The start page becomes the history entry before the listener hears the page under
			// the thumb. For example, dragging from 5 to 20 stores history 5 and reports 20.
			public void onStopTrackingTouch(SeekBar seekBar) {
				moveToPage(seekPage, false);
				if (navigatorListener != null)
					navigatorListener.onPageSelected(seekBar.getProgress() + 1);
			}
		});
		// Reports the history page, then stores the current page as the new history, so repeated
		// taps switch between two pages. With current 20 and history 5, the listener gets 5 and
		// the history becomes 20.
		historyBackView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (historyPage < 1) {
					return;
				}
				int backPage = getHistory();
				moveToPage(currentPage, true);
				navigatorListener.onPageSelected(backPage);
			}
		});

		// Applies the initial single-page setting, which hides the second page view.
		setTwoPageMode(twoPageMode);
	}

	/**
	 * Does nothing while loading or before setMax has given a total of at least 1.
	 */
	private void updateText() {
		if (loading)
			return;
		if (totalPages < 1)
			return;

		// The total is passed as argument 0 and the current page as argument 1 of the page format.
		pageNumberView.setText(MessageFormat.format(pageFormat, totalPages, currentPage));
		if (twoPageMode) {
			// On the last page there is no following page, so the second label is blanked.
			if (currentPage + 1 <= totalPages) {
				secondPageNumberView.setText(MessageFormat.format(pageFormat, totalPages, currentPage + 1));
			} else {
				secondPageNumberView.setText("");
			}
		}
		// With 120 pages on page 30, the remainder is 90.
		pageRemainderView.setText(MessageFormat.format(remainderFormat, totalPages - currentPage));
		// The history label keeps its old text until a history page is set.
		if (historyPage > 0) {
			historyBackView.setText(MessageFormat.format(historyFormat, historyPage));
		}
	}

	public int getHistory() {
		return historyPage;
	}

	public int getPage() {
		return currentPage;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Records pageNumber as the history page and refreshes the text; currentPage is not changed.
	 * With history set to true, onTrackingStarted fires first.
	 */
	public void moveToPage(int pageNumber, boolean history) {
		if (isLoading() || pageNumber < 1)
			return;
		if (history && navigatorListener != null) {
			navigatorListener.onTrackingStarted();
		}
		historyPage = pageNumber;
		updateText();
	}

	public void setHistory(int pageNumber) {
		moveToPage(pageNumber, true);
	}

	/**
	 * Turning loading on blanks the second page label. Turning it off writes the loading message,
	 * formatted with 100, into the page label until the next text refresh.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
		if (this.loading) {
			secondPageNumberView.setText("");
		} else {
			pageNumberView.setText(MessageFormat.format(getContext().getString(R.string.page_navigator_loading_message), 100));
		}
	}

	/**
	 * Messages are accepted only while loading.
	 */
	public void setLoadingMessage(String message) {
		if (!isLoading())
			return;
		pageNumberView.setText(message);
	}

	/**
	 * The seek bar maximum is one less than the page count, so progress 0 to maxPages-1 maps to
	 * pages 1 to maxPages.
	 */
	public void setMax(int maxPages) {
		if (isLoading() || maxPages < 1)
			return;
		this.totalPages = maxPages;
		seekBar.setMax(maxPages - 1);
	}

	public void setNavigatorFunction(PageNavigatorListener listener) {
		navigatorListener = listener;
	}

	/**
	 * Pages below 1 become 1. The seek bar clamps progress above its maximum, but currentPage
	 * keeps the value given.
	 */
	public void setPage(int pageNumber) {
		if (isLoading())
			return;
		if(pageNumber < 1) pageNumber = 1;
		currentPage = pageNumber;
		seekBar.setProgress(pageNumber - 1);
		updateText();
	}

	/**
	 * INVISIBLE keeps the hidden views' layout space.
	 */
	public void setShowPageOnly(boolean pageOnly) {
		if (isLoading())
			return;
		if (pageOnly) {
			seekBar.setVisibility(View.INVISIBLE);
			pageRemainderView.setVisibility(View.INVISIBLE);
			historyBackView.setVisibility(View.INVISIBLE);
		} else {
			seekBar.setVisibility(View.VISIBLE);
			pageRemainderView.setVisibility(View.VISIBLE);
			historyBackView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * GONE takes the second page label out of the layout entirely.
	 */
	public void setTwoPageMode(boolean twoPageMode) {
		this.twoPageMode = twoPageMode;

		if (this.twoPageMode) {
			secondPageNumberView.setVisibility(View.VISIBLE);
		} else {
			secondPageNumberView.setVisibility(View.GONE);
		}

		updateText();
	}

	/**
	 * onPageSelected receives 1-based page numbers.
	 */
	public interface PageNavigatorListener {
		void onPageSelected(int pageNumber);

		void onTrackingStarted();
	}

}
