/*
 * Shows a menu for an existing annotation with five colour buttons and memo and delete buttons. A
 * colour tap first changes the held annotation to a highlight in that colour, then reports
 * HIGHLIGHT with the same annotation object to the listener. Memo and delete taps only report
 * their action and leave the annotation unchanged. setEpubAnnotation must be called before a
 * colour button is tapped, because applyHighlight dereferences the annotation directly.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.mitabex.epub.model.Annotation;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseLayout;

public class ViewerAnnotationMenu extends BaseLayout {
	/**
	 * Actions reported to the listener; HIGHLIGHT is sent after the colour is already stored on
	 * the annotation.
	 */
	public enum AnnotationAction {
		HIGHLIGHT, MEMO, DELETE_ANNOTATION
	}

	public static interface AnnotationMenuListener {
		/**
		 * The annotation argument is the one last given to setEpubAnnotation, possibly already
		 * changed by a colour tap.
		 */
		public void onAnnotationAction(AnnotationAction action, Annotation annotation);
	}
	
	private Annotation epubAnnotation;
	private AnnotationMenuListener listener;

	private Button yellowButton;
	private Button blueButton;
	private Button greenButton;
	private Button redButton;
	private Button magentaButton;

	public Annotation getEpubAnnotation() {
		return epubAnnotation;
	}

	public void setEpubAnnotation(Annotation epubAnnotation) {
		this.epubAnnotation = epubAnnotation;
	}

	public void setListener(AnnotationMenuListener listener) {
		this.listener = listener;
	}
	
	private Button addMemoButton;
	private Button deleteAnnotationButton;
	
	public ViewerAnnotationMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupButtons();
	}
	
	private void setupButtons() {
		// The layout must be inflated before findView can return the buttons wired below.
		inflateLayout(R.layout.view_annotationmenu);
		yellowButton = (Button) findView(R.id.button_yellow);
        yellowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each colour button resolves its own colour resource; the change is applied even
				// when no listener is set.
				applyHighlight(resources.getColor(getContext(), R.color.highlight_yellow));
		        
		        if (listener != null)
		        	listener.onAnnotationAction(AnnotationAction.HIGHLIGHT, epubAnnotation);
			}
        });
        
		greenButton = (Button) findView(R.id.button_green);
		greenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyHighlight(resources.getColor(getContext(), R.color.highlight_green));
		        
		        if (listener != null)
		        	listener.onAnnotationAction(AnnotationAction.HIGHLIGHT, epubAnnotation);
			}
		});
		
		blueButton = (Button) findView(R.id.button_blue);
        blueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyHighlight(resources.getColor(getContext(), R.color.highlight_blue));
		        
		        if (listener != null)
		        	listener.onAnnotationAction(AnnotationAction.HIGHLIGHT, epubAnnotation);
			}
        });
        
		magentaButton = (Button) findView(R.id.button_magenta);
        magentaButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyHighlight(resources.getColor(getContext(), R.color.highlight_magenta));
		        
		        if (listener != null)
		        	listener.onAnnotationAction(AnnotationAction.HIGHLIGHT, epubAnnotation);
			}
        });
        
		redButton = (Button) findView(R.id.button_red);
        redButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyHighlight(resources.getColor(getContext(), R.color.highlight_red));
		        
		        if (listener != null)
		        	listener.onAnnotationAction(AnnotationAction.HIGHLIGHT, epubAnnotation);
			}
        });

        addMemoButton = (Button) findView(R.id.button_add_memo);
        addMemoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Memo and delete do not touch the annotation, so the listener decides what
					// happens to it.
					listener.onAnnotationAction(AnnotationAction.MEMO, epubAnnotation);
				}
			}
        });
        
        deleteAnnotationButton = (Button) findView(R.id.button_delete_annotation);
        deleteAnnotationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAnnotationAction(AnnotationAction.DELETE_ANNOTATION, epubAnnotation);
				}
			}
        });
	}

	private void applyHighlight(int color)
	{
		// Type and colour are written in place on the shared annotation object, so the listener
		// sees the new values.
		epubAnnotation.setType(Annotation.Type.HIGHLIGHT.getValue());
		epubAnnotation.setColor(color);
	}
	
	public boolean getAnnotationButtonVisible() {
		// Only the memo button is checked; setAnnotationButtonVisible always changes it together
		// with the delete button.
		return (addMemoButton.getVisibility() == View.VISIBLE);
	}

	public void setAnnotationButtonVisible(boolean visible) {
		// GONE removes both buttons from the layout, so the colour buttons take up their space.
		addMemoButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		deleteAnnotationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
