/*
 * Shows a one-based page position over a zero-based SeekBar, with page-number and pages-remaining
 * text and a history-back button. The host sets the maximum with setMax and the current page with
 * setPage, and receives choices through the PageListener given to setNavigatorFunction. A drag
 * updates page live, stores the page it started from as history on release, then reports the new
 * page. The back button swaps page and history and reports the old history. While loading is true,
 * setters that change page, max, history or visibility are ignored.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;

import java.text.MessageFormat;

public class PageNavigator extends LinearLayout {

	/**
	 * Receives one-based page numbers, both from a finished drag and from the back button.
	 */
	public static interface PageListener {
		void onPageSelected(int position);
	}

	private Activity activity;
	private SeekBar seekBar;
	private Button historyBackButton;
	private TextView pageNumberText;
	private TextView pageRemainderText;

	//Stringから取り込むフォーマットフィールド
	private String historyBackFormat;//R.string.history_back
	private String pageNumberFormat;//R.string.page_number
	private String pageRemainderFormat;//R.string.page_remainder

	//プログラム中で与えることのできるフィールド
	private int maxPage = 0;
	private int page = 0;
	private int history = 0;
	/**
	 * Page at the moment a drag begins, kept so onStopTrackingTouch can make it the history entry.
	 */
	private int trackingPage = 0;

	private boolean loading = false;

	private PageListener pageListener;


	public PageNavigator(Context context, AttributeSet attr) {
		super(context, attr);
		initView();
	}

	private void initView() {
		activity = (Activity) getContext();
		((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_page_navigator, this, true);

		//Stringから取り込むフィールドの設定
		historyBackFormat = getResources().getString(R.string.history_back);
		pageNumberFormat = getResources().getString(R.string.page_number);
		pageRemainderFormat = getResources().getString(R.string.page_remainder);

		//要素の設定
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		historyBackButton = (Button) findViewById(R.id.button_history_back);
		pageNumberText = (TextView) findViewById(R.id.textview_page_number);
		pageRemainderText = (TextView) findViewById(R.id.textview_page_remainder);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is true only for user drags. setPage sets page itself before moving the bar.
				if (fromUser) {
					// Progress is zero-based, so progress 0 is page 1; after setMax(10) the bar
					// runs 0..9 and shows pages 1..10.
					page = progress + 1;
					updatePageText();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				trackingPage = seekBar.getProgress() + 1;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Dragging from page 3 to page 8 sets history to 3, and a later back press returns
				// to 3.
				setHistory(trackingPage);//ドラッグ開始時のページをhistoryにする
				if (pageListener != null) {
					pageListener.onPageSelected(seekBar.getProgress() + 1);
				}
			}
		});

		//初期非表示ボタンに変更
		historyBackButton.setVisibility(INVISIBLE);
		historyBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A history of 0 means there is no back target yet; setHistory never stores a
				// value below 1.
				if (history < 1) {
					return;
				}
				// Swap: the current page becomes the new history so that pressing back again
				// returns. With page 8 and history 3, history becomes 8 and the listener gets 3.
				int oldHistory = getHistory();
				setHistory(page);
				pageListener.onPageSelected(oldHistory);
			}
		});
	}

	private void updatePageText() {
		// Text is left alone while loading, so a loading message stays shown, and also until
		// setMax has given a positive maximum.
		if (loading) {
			return;
		}
		if (maxPage < 1) {
			return;
		}

		// Argument 0 is maxPage and argument 1 is page; the remainder is maxPage minus page, e.g.
		// max 10 and page 3 give 7.
		pageNumberText.setText(MessageFormat.format(pageNumberFormat, maxPage, page));
		pageRemainderText.setText(MessageFormat.format(pageRemainderFormat, maxPage - page));
		// The back label is only rewritten once a history page exists.
		if (history > 0) {
			historyBackButton.setText(MessageFormat.format(historyBackFormat, history));
		}
	}

	/**
	 * ヒストリーバックのためのページ番号(初期値０)
	 * @return historyのページ番号
	 */
	public int getHistory() {
		return history;
	}

	/**
	 * 現在のページ番号
	 * @return pageのページ番号
	 */
	public int getPage() {
		return page;
	}

	/**
	 * ローディングフラグ
	 * @return boolean
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * ヒストリーバックページ設定
	 * @param history
	 */
	public void setHistory(int history) {
		if (isLoading() || history < 1) {
			return;
		}

		// Any accepted history makes the back button visible, even after setShowPageOnly(true) has
		// hidden it.
		historyBackButton.setVisibility(VISIBLE);
		this.history = history;
		updatePageText();
	}

	/**
	 * ローディングフラグのセット
	 * @param isLoading
	 */
	public void setLoading(boolean isLoading) {
		loading = isLoading;

		if (!loading) {
			// Clearing the flag writes the loading message formatted with 100 into the page-number
			// text; page text returns on the next updatePageText call.
			pageNumberText.setText(MessageFormat.format(getContext().getString(R.string.page_navigator_loading_message), 100));
		}

	}

	/**
	 * ローディング中のメッセージをセット
	 * @param message
	 */
	public void setLoadingMessage(String message) {
		if (!isLoading()) {
			return;
		}

		pageNumberText.setText(message);
	}

	/**
	 * 最大ページ数をセット
	 * @param max
	 */
	public void setMax(int max) {
		if (isLoading()) {
			return;
		}
		// Values below 1 are ignored, which keeps the bar maximum from going negative.
		if (max < 1) {
			return;
		}

		maxPage = max;
		// A bar range of 0..max-1 maps to pages 1..max.
		seekBar.setMax(max - 1);
	}

	/**
	 * ページ選択時のリスナーをセット
	 * @param pageListener
	 */
	public void setNavigatorFunction(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	/**
	 * 現在のページ番号
	 * @param page
	 */
	public void setPage(int page) {
		if (isLoading()) {
			return;
		}
		// Pages below 1 are clamped to 1 before being stored and shown.
		if (page < 1) {
			page = 1;
		}
		this.page = page;
		seekBar.setProgress(page - 1);
		updatePageText();
	}

	/*
	 * ページ番号のみ表示するかの設定(ページナビゲータの表示・非表示)
	 */
	public void setShowPageOnly(boolean showPageOnly) {
		if (isLoading()) {
			return;
		}

		// true hides the bar, the remainder text and the back button; false shows all three,
		// including the back button when no history exists.
		if (showPageOnly) {
			seekBar.setVisibility(INVISIBLE);
			pageRemainderText.setVisibility(INVISIBLE);
			historyBackButton.setVisibility(INVISIBLE);
		} else {
			seekBar.setVisibility(VISIBLE);
			pageRemainderText.setVisibility(VISIBLE);
			historyBackButton.setVisibility(VISIBLE);
		}

	}
}
