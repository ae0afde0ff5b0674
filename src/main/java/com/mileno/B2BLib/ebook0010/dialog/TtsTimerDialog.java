/*
 * Lets the user choose a text-to-speech timer length as hours and minutes on a TimePicker, filling
 * the whole screen. The picker starts from the hour and minute stored in config, and a label
 * mirrors it as HH:MM:00. Start writes the chosen time back to config, notifies the listener and
 * closes; a zero time shows a MessageDialog instead. Reset sets the picker to zero and notifies.
 * Back notifies close and dismisses. The listener is the host activity when it implements
 * TimerListener.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;

public class TtsTimerDialog extends BaseDialogFragment {
	public static final String TAG = TtsTimerDialog.class.getSimpleName();
	
	private ImageButton backButton, startButton, resetButton;
	private TextView timerText;
	private TimePicker timePicker;
	
	/**
	 * The callbacks carry no values. Before onStartTimer, the chosen hour and minute are written
	 * to config.
	 */
	public interface TimerListener {
		void onStartTimer();
		void onResetTimer();
		void onCloseTimer();
	}
	
	private TimerListener listener;
	
	public static TtsTimerDialog newInstance() {
		TtsTimerDialog f = new TtsTimerDialog();
		f.createArguments(TAG);
		
		return f;
	}

	@SuppressLint("NewApi")
	@Override
	public void initViews(Bundle savedInstanceState) {
		timePicker = (TimePicker) findView(R.id.timepicker_tts);
		// The 24-hour view keeps hours at 0-23 with no AM/PM.
		timePicker.setIs24HourView(true);
		// These are set before the change listener is attached, while timerText is still
		// unassigned. So no label update can run yet.
		timePicker.setCurrentHour(config.getViewerTtsTimerHour());
		timePicker.setCurrentMinute(config.getViewerTtsTimerMinute());
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
				// For example, hour 1 and minute 5 become "01:05:00". Seconds are always 00.
				timerText.setText(String.format("%02d:%02d:00", hour, minute));
			}
			
		});
		
		timerText = (TextView) findView(R.id.text_tts_timer);
		timerText.setText(String.format("%02d:%02d:00", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
		
		backButton = (ImageButton) findView(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCloseTimer();
				dismiss();
			}
			
		});
		
		startButton = (ImageButton) findView(R.id.button_tts_start);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int hours = timePicker.getCurrentHour();
				int minutes = timePicker.getCurrentMinute();
				
				// Picker values are never negative, so this catches exactly 0:00. The tag check
				// keeps a second warning from stacking.
				if (hours <= 0 && minutes <= 0) {
					if (findDialog(MessageDialog.TAG) == null) {
						showDialog(MessageDialog.newInstance(MessageDialog.TAG).setTitle("알림").setMessage("타이머 시간을 설정해 주세요").
							setPositiveLabel(helper.getStringResource(R.string.str_confirm)));
					}
					return;
				}
				// Config changes only on a successful start. Back and reset leave the stored time
				// unchanged.
				config.setViewerTtsTimerHour(hours);
				config.setViewerTtsTimerMinute(minutes);
				
				if (listener != null) {
					listener.onStartTimer();
				}
				dismiss();
			}
			
		});
		
		resetButton = (ImageButton) findView(R.id.button_tts_reset);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker's change listener moves the label to 00:00:00. The dialog stays open
				// and config is not touched.
				timePicker.setCurrentHour(0);
				timePicker.setCurrentMinute(0);
				if (listener != null) {
					listener.onResetTimer();
				}
			}
			
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (activity instanceof TimerListener) {
			listener = (TimerListener) activity;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onStart() {
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// The dialog covers the full display in both dimensions. This is set before super.onStart.
		params.width = metrics.widthPixels;
		params.height = metrics.heightPixels;
		getDialog().getWindow().setAttributes(params);
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.dialog_viewer_tts_timer_setting;
	}

}
