/*
 * Stand-in for androidx.fragment.app.DialogFragment (AndroidX Fragment, not served by the
 * registries): a Fragment (the platform's android.app.Fragment) that shows its view in a Dialog,
 * the way the platform's android.app.DialogFragment does. The dialog is created with the view, set
 * up once the activity is created, shown on start, hidden on stop and dismissed with the view.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class DialogFragment extends Fragment
		implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	private static final String SAVED_DIALOG_STATE = "android:savedDialogState";
	private static final String SAVED_CANCELABLE = "android:cancelable";

	private Dialog dialog;
	private boolean cancelable = true;
	private boolean dismissed;
	private boolean viewDestroyed;

	public void show(FragmentManager manager, String tag) {
		dismissed = false;
		manager.beginTransaction().add(this, tag).commit();
	}

	public void dismiss() {
		dismissInternal(false);
	}

	public void dismissAllowingStateLoss() {
		dismissInternal(true);
	}

	private void dismissInternal(boolean allowStateLoss) {
		if (dismissed) {
			return;
		}
		dismissed = true;
		if (dialog != null) {
			dialog.dismiss();
		}
		// Dismissing always removes the fragment in this stub; AndroidX instead pops the back
		// stack when the dialog was shown through show(FragmentTransaction, String) with a
		// back-stack entry, a path this stub does not have.
		FragmentManager manager = getParentFragmentManager();
		if (manager != null) {
			FragmentTransaction transaction = manager.beginTransaction().remove(this);
			if (allowStateLoss) {
				transaction.commitAllowingStateLoss();
			} else {
				transaction.commit();
			}
		}
	}

	public Dialog getDialog() {
		return dialog;
	}

	public final Dialog requireDialog() {
		if (dialog == null) {
			throw new IllegalStateException("DialogFragment " + this + " does not have a Dialog.");
		}
		return dialog;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		if (dialog != null) {
			dialog.setCancelable(cancelable);
		}
	}

	public boolean isCancelable() {
		return cancelable;
	}

	/**
	 * The dialog here takes only the activity, with no theme, since this stub has no setStyle or
	 * getTheme; AndroidX builds it with the fragment's theme from getTheme().
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cancelable = savedInstanceState.getBoolean(SAVED_CANCELABLE, true);
		}
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		dialog = onCreateDialog(savedInstanceState);
		return (LayoutInflater) dialog.getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (dialog == null) {
			return;
		}
		View view = getView();
		if (view != null) {
			dialog.setContentView(view);
		}
		dialog.setOwnerActivity(getActivity());
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);
		if (savedInstanceState != null) {
			Bundle dialogState = savedInstanceState.getBundle(SAVED_DIALOG_STATE);
			if (dialogState != null) {
				dialog.onRestoreInstanceState(dialogState);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (dialog != null) {
			viewDestroyed = false;
			dialog.show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null) {
			dialog.hide();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (dialog != null) {
			outState.putBundle(SAVED_DIALOG_STATE, dialog.onSaveInstanceState());
		}
		if (!cancelable) {
			outState.putBoolean(SAVED_CANCELABLE, false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (dialog != null) {
			// The dismiss that follows is the view's end, not the user's: it removes nothing.
			viewDestroyed = true;
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!viewDestroyed) {
			dismissInternal(true);
		}
	}
}
