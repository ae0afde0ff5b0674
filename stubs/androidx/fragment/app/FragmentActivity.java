/*
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment, not served by the
 * registries): an android.app.Activity whose support fragment manager hands on to the platform's
 * own FragmentManager.
 */
package androidx.fragment.app;

import android.app.Activity;

/**
 * Extends the platform Activity, where AndroidX's FragmentActivity extends ComponentActivity.
 */
public class FragmentActivity extends Activity {
	private FragmentManager supportFragmentManager;

	public FragmentManager getSupportFragmentManager() {
		if (supportFragmentManager == null) {
			supportFragmentManager = new FragmentManager(getFragmentManager());
		}
		return supportFragmentManager;
	}
}
