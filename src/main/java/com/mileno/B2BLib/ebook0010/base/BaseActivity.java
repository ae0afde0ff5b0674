/*
 * Base activity that turns on Crashlytics collection on creation and locks phones, judged by
 * AndroidUtils.isTablet, to portrait. It then keeps the application's settings, database and
 * resource helper in protected fields for subclasses. Its helper methods pass the support
 * FragmentManager to AndroidUtils to find or add fragments and to show dialogs. onMessage is an
 * empty default for VolleyHandler messages, for subclasses to override.
 */
package com.mileno.B2BLib.ebook0010.base;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.common.VolleyHandler;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

public class BaseActivity 
	extends FragmentActivity
	implements VolleyHandler.MessageListener {		
	protected BaseApplication app;
	protected PreferenceStore config;
	protected DbController database;
	protected BaseApplication.ResourceHelper helper;
	protected FirebaseCrashlytics crashlytics;

	
	protected <T extends BaseFragment> T findFragment(String tag, BaseFragment.FragmentProvider<T> provider) {
		return AndroidUtils.getOrAddFragment(getSupportFragmentManager(), tag, provider);
	}

	protected <T extends BaseDialogFragment> T findDialog(String tag) {
		return AndroidUtils.findFragment(getSupportFragmentManager(), tag);
	}

	protected <T extends BaseFragment> T findFragmentOfType(String tag) {
		return AndroidUtils.findTypedFragment(getSupportFragmentManager(), tag);
	}

	protected <T extends View> T findView(int id) {
		try {
			@SuppressWarnings("unchecked")
			T view = (T)findViewById(id);
			return view;
		}
		catch (ClassCastException e) {
			return null;
		}
	}
	
	protected void showDialog(BaseDialogFragment dialog) {
		AndroidUtils.reattachDialog(getSupportFragmentManager(), dialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        if (AndroidUtils.isTablet(this)) {
			Log.d("this tablet","YESYES");
		} else {
			Log.d("this not tablet","nono");

			// Phones are locked to portrait, except on Android 8.0
			try {
				if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// These fields are set only after super.onCreate and the orientation step, so a subclass
		// must call super.onCreate before it uses app, config, database or helper.
		app = (BaseApplication) getApplication();
		config = app.getSettings();
		database = app.getDatabase();
		helper = app.getResourceHelper();
	}

	@Override
	public void onMessage(Message msg) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
