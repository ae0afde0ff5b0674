/*
 * Base for the app's dialogs: a subclass gives a layout id and initViews, and the final
 * onCreateView inflates the layout and calls initViews so that findView works from then on. On
 * attach, any dismiss, result or cancel listener not already set is taken from the target
 * fragment, or from the activity when there is no target. onDismiss reports the tag and the
 * confirmed flag. dispatchBackToActivity decides whether the back key is also sent to the
 * activity, and it is saved across recreation. The window has no title, a transparent background
 * and a fixed width.
 */
package com.mileno.B2BLib.ebook0010.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

public abstract class BaseDialogFragment
	extends DialogFragment  {

	/**
	 * confirmed is false unless a subclass sets it before the dialog closes.
	 */
	public interface DismissCallback {
		void onDialogDismiss(BaseDialogFragment dialog, String tag, boolean confirmed);
	}
	
	public interface ResultListener {
		void onResult(BaseDialogFragment dialog, String tag);
	}

	public interface CancelListener {
		void onCancel(BaseDialogFragment dialog, String tag);
	}

	/**
	 * In this code only createArguments sets it, so it stays null if a subclass never calls that.
	 */
	protected String dialogTag;
	protected boolean confirmed = false;
	protected BaseApplication app;
	protected PreferenceStore config;
	protected DbController database;
	protected BaseApplication.ResourceHelper helper;
	
	protected DismissCallback dismissCallback;
	protected ResultListener resultListener;
	protected CancelListener cancelListener;

	private View view;
	private boolean dispatchBackToActivity = false;

	private String defaultTag() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Does nothing when getEditTexts returns null, and skips null entries.
	 */
	private void hideKeyboard() {
		EditText[] editTexts = getEditTexts();
		if (editTexts != null) {
			for (EditText editText : editTexts) {
				if (editText != null)
					AndroidUtils.hideKeyboardFromView(editText);
			}
		}
	}

	/**
	 * A null tag falls back to the simple class name, so a subclass named FontDialog gets
	 * "FontDialog". The tag is stored under "DIALOG_TAG", and the dialog's arguments are replaced,
	 * so call this before the dialog is added.
	 */
	protected Bundle createArguments(String tag) {
		if (tag == null) {
			tag = defaultTag();
		}
		dialogTag = tag;
		Bundle args = new Bundle();
		args.putString("DIALOG_TAG", tag);
		setArguments(args);
		return args;
	}
	
	/**
	 * Searches the parent manager, so it finds dialogs that sit beside this one.
	 */
	protected <T extends BaseDialogFragment> T findDialog(String tag) {
		return AndroidUtils.findFragment(getParentFragmentManager(), tag);
	}

	/**
	 * view is set only in onCreateView, so calling this earlier throws a NullPointerException.
	 */
	protected <T extends View> T findView(int id) {
		try {
			@SuppressWarnings("unchecked")
			T result = (T)view.findViewById(id);
			return result;
		}
		catch (ClassCastException e) {
			return null;
		}
	}
	
	public String getDialogTag() {
		return dialogTag;
	}

	public abstract int getLayoutId();

	public abstract void initViews(Bundle savedInstanceState);

	/**
	 * The default returns null, so no keyboard is hidden; override it to list the fields that may
	 * hold focus.
	 */
	protected EditText[] getEditTexts() {
		return null;
	}
	
	protected void showDialog(BaseDialogFragment dialog) {
		AndroidUtils.reattachDialog(getParentFragmentManager(), dialog);
	}

	/**
	 * Sets the flag after the setCancelable call, so this explicit value replaces the one that setCancelable derives.
	 */
	public void configureDialog(boolean cancelable, boolean dispatchBackToActivity) {
		super.setCancelable(cancelable);
		this.dispatchBackToActivity = dispatchBackToActivity;
	}
	
	public void setResultListener(ResultListener resultListener){
		this.resultListener = resultListener;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Listeners come from the target fragment if there is one, else from the activity
		Fragment targetFragment = (Fragment) getTargetFragment();
		if (getTargetFragment() != null) {
			if (targetFragment instanceof DismissCallback
					&& dismissCallback == null) {
				dismissCallback = (DismissCallback) targetFragment;
			}
			if (targetFragment instanceof ResultListener
					&& resultListener == null) {
				resultListener = (ResultListener) targetFragment;
			}
			if (targetFragment instanceof CancelListener && cancelListener == null) {
				cancelListener = (CancelListener) targetFragment;
			}
		} else {
			if (activity instanceof DismissCallback
					&& dismissCallback == null) {
				dismissCallback = (DismissCallback) activity;
			}
			if (activity instanceof ResultListener
					&& resultListener == null){
				resultListener = (ResultListener) activity;
			}
			if (activity instanceof CancelListener && cancelListener == null) {
				cancelListener = (CancelListener) activity;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs an attached activity, because the shared fields come from its application.
		app = (BaseApplication) getActivity().getApplication();
		config = app.getSettings();
		database = app.getDatabase();
		helper = app.getResourceHelper();
		getArguments();				
		// Restores the flag written in onSaveInstanceState. It must use the same key, and it defaults to false.
		if (savedInstanceState != null) {
			dispatchBackToActivity = savedInstanceState.getBoolean("dispatch_to_activity_on_back_pressed", false);
		}
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept before initViews runs, so findView works inside initViews.
		view = inflater.inflate(getLayoutId(), container, false);
		initViews(savedInstanceState);
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {	
		// The keyboard is hidden before the base class handles the cancel.
		hideKeyboard();
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The callback runs after the base dismissal for every kind of close, including a cancel,
		// with whatever confirmed holds at that moment.
		if (dismissCallback != null) {
			dismissCallback.onDialogDismiss(this, dialogTag, confirmed);
		}
	}
	
	@Override
	public void dismiss() {
		hideKeyboard();
		// Any exception from the base dismiss is caught and dropped, so the call returns normally
		// even when the dialog cannot be removed.
		try{
		super.dismiss();
		}catch(Exception e){}
	}
	
	@Override
	public void dismissAllowingStateLoss() {
		hideKeyboard();
		try{
		super.dismissAllowingStateLoss();
		}catch(Exception e){}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same key that onCreate reads back.
		outState.putBoolean("dispatch_to_activity_on_back_pressed", dispatchBackToActivity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must run before the dialog's content is set, which is why it sits right
		// after the dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key's release passes on, so one press runs the activity's back once.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if(dispatchBackToActivity) {
						getActivity().onBackPressed();
					}
				}
				// Returning false lets the dialog still handle the key itself, so a cancelable
				// dialog also closes.
				return false;
			}
		});
		return dialog;
	}
	
	@Override
	public void onStart() {		
		super.onStart();
		WindowManager.LayoutParams params =  requireDialog().getWindow().getAttributes();
		// The width is 600 raw pixels whatever the screen density, while the height is left as the
		// window already had it.
		params.width = 600;
		requireDialog().getWindow().setAttributes(params);
	}
	
	@Override
	public void setCancelable(boolean cancelable){
		super.setCancelable(cancelable);
		// A dialog that cannot be cancelled passes the back key on to the activity
		dispatchBackToActivity = !cancelable;
	}
}
