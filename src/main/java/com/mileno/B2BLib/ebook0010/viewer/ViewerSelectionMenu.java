/*
 * Shows a menu for a text selection with copy, highlight, memo and search buttons. Each tap only
 * passes its action and the annotation last given to setEpubAnnotation to the listener, without
 * changing that annotation. Taps are ignored while no listener is set. The annotation may still be
 * null when a tap arrives, and it is passed on as is.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.mitabex.epub.model.Annotation;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseLayout;

public class ViewerSelectionMenu extends BaseLayout {
	public enum SelectionAction {
		/**
		 * Every value is sent by exactly one button below.
		 */
		COPY, HIGHLIGHT, MEMO, SEARCH
	}

	public interface SelectionMenuListener {
		void onSelectionAction(SelectionAction action, Annotation annotation);
	}
	
	private Annotation epubAnnotation;
	private SelectionMenuListener listener;

	public void setEpubAnnotation(Annotation epubAnnotation) {
		this.epubAnnotation = epubAnnotation;
	}

	public void setListener(SelectionMenuListener listener) {
		this.listener = listener;
	}
	
	private Button copyButton;
	private Button highlightButton;
	private Button memoButton;
	private Button searchButton;
	
	public ViewerSelectionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupButtons();
	}
	
	private void setupButtons() {
		// Inflating first lets findView locate the buttons.
		inflateLayout(R.layout.view_selectionmenu);
		copyButton = (Button) findView(R.id.button_copy);
        copyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        if (listener != null) {
		        	listener.onSelectionAction(SelectionAction.COPY, epubAnnotation);
		        }
			}
        });
        
		highlightButton = (Button) findView(R.id.button_highlight);
        highlightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Unlike the annotation menu, highlighting here sets no colour; the listener
					// handles the annotation itself.
					listener.onSelectionAction(SelectionAction.HIGHLIGHT, epubAnnotation);
				}
			}
        });

        memoButton = (Button) findView(R.id.button_memo);
        memoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelectionAction(SelectionAction.MEMO, epubAnnotation);
				}
			}
        });
        
        searchButton = (Button) findView(R.id.button_search);
        searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelectionAction(SelectionAction.SEARCH, epubAnnotation);
				}
			}
        });
	}

}
