/*
 * Shows a modal message with an optional title bar, a message, up to two buttons and a progress
 * bar. Each setter stores its value in a field and updates the views only once they exist, so
 * calls chained on newInstance work before the dialog is shown. initViews finds the views and then
 * re-applies every stored field through the same setters. The fields are written to the saved
 * state bundle and read back in onCreate, so a recreated dialog shows the same content. A button
 * tap reports to the result or cancel listener with the dialog tag and then dismisses.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

public class MessageDialog extends BaseDialogFragment {
	public static final String TAG = MessageDialog.class.getSimpleName();

	private String title, message, positiveLabel, negativeLabel;

	private boolean showProgress;

	private TextView titleText, messageText;
	private LinearLayout titleLayout;
	private ImageButton closeButton;

	private View buttonLayout;
	private Button positiveButton, negativeButton;

	private ProgressBar progressBar;

	/**
	 * Wires the buttons and then sends every stored field back through its setter. This is what
	 * shows values that were set before the views existed or restored in onCreate. Only the
	 * positive and negative buttons notify a listener; the close button just dismisses.
	 */
	private void bindListeners() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (resultListener != null) {
					resultListener.onResult(MessageDialog.this, dialogTag);
				}
				dismiss();
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onCancel(MessageDialog.this, dialogTag);
				}
				dismiss();
			}
		});

		setTitle(title);
		setMessage(message);
		setPositiveLabel(positiveLabel);
		setNegativeLabel(negativeLabel);
		setShowProgress(showProgress);
	}

	/**
	 * Views count as present once negativeButton has been found in initViews. Before that, the
	 * setters only record their value.
	 */
	private boolean hasViews() {
		if (negativeButton != null) return true;
		return false;
	}

	public static MessageDialog newInstance(String tag) {
		MessageDialog f = new MessageDialog();
		f.createArguments(tag);

		return f;
	}

	/**
	 * The row hides only when both labels are null. For example, positive "OK" with negative null
	 * leaves the row visible with just one button.
	 */
	private void updateButtonLayout() {
		buttonLayout.setVisibility(positiveLabel == null && negativeLabel == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void initViews(Bundle savedInstanceState) {
		titleText = (TextView) findView(R.id.text_dialogTitle);
		titleLayout = (LinearLayout) findView(R.id.layout_dialogTitle);
		closeButton = (ImageButton) findView(R.id.button_closeDialog);

		messageText = (TextView) findView(R.id.text_message);
		progressBar = (ProgressBar) findView(R.id.progress);

		buttonLayout = findView(R.id.layout_button);
		positiveButton = (Button) findView(R.id.button_positive);
		negativeButton = (Button) findView(R.id.button_negative);

		bindListeners();
	}

	public MessageDialog setMessage(String message) {
		this.message = message;
		if (!hasViews()) return this;
		// A null message is shown as empty text rather than passed to setText.
		messageText.setText(message == null ? "" : message);

		return this;
	}

	public MessageDialog setNegativeLabel(String label) {
		this.negativeLabel = label;
		if (!hasViews()) return this;

		// A null label keeps the old button text but hides the button. The shared row is then
		// rechecked.
		if (label != null) negativeButton.setText(label);
		negativeButton.setVisibility(label == null ? View.GONE : View.VISIBLE);
		updateButtonLayout();

		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureDialog(false, false);

		// Restores from the keys written in onSaveInstanceState. On a fresh start a null title
		// becomes "". setTitle then shows the empty title text but hides the title bar.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
			positiveLabel = savedInstanceState.getString("positive_label");
			negativeLabel = savedInstanceState.getString("negative_label");
			showProgress = savedInstanceState.getBoolean("show_progress");
		} else {
			if (title == null) title = "";
		}
	}

	public MessageDialog setPositiveLabel(String label) {
		this.positiveLabel = label;
		if (!hasViews()) return this;

		if (label != null) positiveButton.setText(label);
		positiveButton.setVisibility(label == null ? View.GONE : View.VISIBLE);
		updateButtonLayout();

		return this;
	}

	public MessageDialog setTitle(String title) {
		this.title = title;
		if (!hasViews()) return this;

		// Null hides both the text and the bar. "" shows the text view but hides the bar, so only
		// a non-empty title shows the bar.
		if (title != null) titleText.setText(title);
		titleText.setVisibility(title == null ? View.GONE : View.VISIBLE);
		titleLayout.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

		return this;
	}

	public MessageDialog setShowProgress(boolean flag) {
		this.showProgress = flag;
		if (!hasViews()) return this;

		progressBar.setVisibility(flag ? View.VISIBLE : View.GONE);

		return this;
	}

	@Override
	public void onStart() {
		super.onStart();

		// On non-tablets the width becomes 80% of the display, for example 1080 px to 864 px.
		// Tablets keep the layout's own width.
		if (!AndroidUtils.isTablet(getActivity())) {
			Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			params.width = (int) (metrics.widthPixels * 0.8f);
			getDialog().getWindow().setAttributes(params);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read back in onCreate.
		outState.putString("title", title);
		outState.putString("message", message);
		outState.putString("positive_label", positiveLabel);
		outState.putString("negative_label", negativeLabel);
		outState.putBoolean("show_progress", showProgress);
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_message;
	}

}
