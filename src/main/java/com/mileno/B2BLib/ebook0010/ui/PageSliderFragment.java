/*
 * A page slider fragment made of a SeekBar whose progress maps to pages, a page label and an undo
 * button. Drags and releases are reported to the hosting activity if it implements
 * PageSliderListener. Progress is scaled so the bar has about 10000 steps whatever the page count:
 * each page spans scale steps, and in reversed mode page 1 sits at the right end. The setters can
 * be called before the views exist, because fields hold the values and onActivityCreated applies
 * them, or the saved ones, through the same setters. setTotalPages has to run before setPage,
 * since setPage depends on totalPages and scale.
 */
package com.mileno.B2BLib.ebook0010.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;

import java.text.MessageFormat;

public class PageSliderFragment extends BaseFragment {
    public static final String TAG = PageSliderFragment.class.getSimpleName();

    public interface PageSliderListener {
        void onUndoClicked();
        /**
         * page is the 1-based page under the thumb. It is sent whenever the progress, dragged or
         * set in code, moves into a different page.
         */
        void onPageScrolled(float page);
        /**
         * Sent on release with the 1-based page, which is also stored as currentPage.
         */
        void onPageSelected(float page);
    }

    public static PageSliderFragment newInstance() {
        return new PageSliderFragment();
    }

    private TextView pageText;
    private ImageButton undoButton;
    private SeekBar seekBar;
    private PageSliderListener listener;

    private boolean enabled = false;    // スライダー利用可?
    private boolean reversed = false;   // 左右逆か
    private int totalPages = 1;         // 総ページ数
    private int currentPage = 1;        // 現在のページ（1～）
    private int scale = 1;              // 総ページ数スケール（progress用）

    private void updatePageText() {
        // Shows the displayed page over the total, for example "3 / 10".
        pageText.setText(Math.round(getDisplayPage()) + " / " + Math.round(totalPages));
    }

    private int getDisplayPage() {
        // Turns a 0-based position counted from the left into a 1-based page. With 10 pages,
        // position 0 is page 1, or page 10 when reversed.
        return reversed ? totalPages - getSeekPosition() : getSeekPosition() + 1;
    }



    private int getSeekPosition() {
        // Integer division folds a page's scale steps into a single position. With 10 pages the
        // scale is 1000, so progress 0 to 999 is position 0 and progress 9999 is position 9.
        return seekBar.getProgress() / scale;
    }

    public int getPage() {
        return currentPage;
    }

    public void setSliderEnabled(boolean enable) {
        this.enabled = enable;
        // Before initViews runs, only the flag is stored; onActivityCreated applies it to the
        // SeekBar later.
        if (pageText != null) {
            // pageText and seekBar are both assigned in initViews, so the pageText check also
            // covers seekBar.
            seekBar.setEnabled(enable);
        }
    }

    public void setPage(int page) {
        this.currentPage = page;
        if (seekBar != null) {
            // A page of 0 or less clamps to position 0.
            float pos = Math.max(0, page - 1);
            if (reversed) {
                // Mirrors the position: with 10 pages, page 3 is position 2, which becomes 7 when
                // reversed.
                pos = totalPages - pos - 1;
            }
            // Progress goes to the first step of the page, for example 7000 at scale 1000, so
            // getSeekPosition reads the same position back. The change can reach
            // onProgressChanged, which reports onPageScrolled if the page differs.
            seekBar.setProgress(Math.round(pos * scale));
            updatePageText();
        }
    }

    /**
     * Requires the views and an attached activity. The text stays until the next setPage call or
     * the next drag rewrites the label.
     */
    public void showCalculating(int page) {
        pageText.setText(MessageFormat.format(
                getActivity().getResources().getString(R.string.msg_page_calculating), (page)));
    }

    public void setUndoVisible(boolean visible) {
        if (undoButton != null) {
            undoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setReversed(boolean reversed) {
        // Only stores the flag; the bar is not moved until the next setPage call.
        this.reversed = reversed;
    }

    public void setTotalPages(int total) {
        this.totalPages = total <= 0 ? 1 : total;
        // For example, 300 pages gives a scale of 33 and a max of 9899. More than 10000 pages
        // gives 0, which the next line resets to 1.
        this.scale = 10000 / totalPages;                         // progress用スケール
        if (scale <= 0) this.scale = 1;     // 安全対策
        if (seekBar != null) {
            // The max is the last step of the last page, so progress runs from 0 to
            // totalPages*scale-1.
            seekBar.setMax(Math.round(Math.max(0, totalPages * scale - 1)));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the activity can be the listener; if it does not implement the interface, events
        // are dropped.
        if (activity instanceof PageSliderListener) {
            listener =  (PageSliderListener) activity;
        }
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        pageText = (TextView) findView(R.id.text_page);

        undoButton = (ImageButton) findView(R.id.button_undo_page);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUndoClicked();
                }
            }
        });
        undoButton.setVisibility(View.INVISIBLE);

        seekBar = (SeekBar) findView(R.id.seek_page);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The last seek position seen, starting at 0. A first change that stays at position 0
            // therefore reports no scroll.
            float lastPosition;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final int pos = getSeekPosition();
                final boolean pageChanged = lastPosition != pos;
                lastPosition = pos;
                // Changes made in code leave the label to setPage, which updates it itself.
                if (fromUser) {
                    updatePageText();
                }
                if (listener != null && pageChanged) {
                    listener.onPageScrolled(getDisplayPage());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // currentPage changes only on release, so getPage does not follow a drag in
                // progress.
                currentPage = getDisplayPage();
                if (listener != null) {
                    listener.onPageSelected(currentPage);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // ライフサイクルイベント
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated.
        outState.putBoolean("enabled", enabled);
        outState.putBoolean("reversed", reversed);
        outState.putInt("total_page", totalPages);
        outState.putInt("page", currentPage);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without saved state, the fields hold either the defaults or values set before the views
        // existed, and the setters apply them to the new views.
        if (null == savedInstanceState) {
            setSliderEnabled(enabled);
            setReversed(reversed);
            setTotalPages(totalPages);
            setPage(currentPage);
        } else {
            setSliderEnabled(savedInstanceState.getBoolean("enabled"));
            setReversed(savedInstanceState.getBoolean("reversed"));
            setTotalPages(savedInstanceState.getInt("total_page"));
            setPage(savedInstanceState.getInt("page"));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // メソッド
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int getLayoutId() {
        return R.layout.fragment_viewer_pageslider;
    }
}
