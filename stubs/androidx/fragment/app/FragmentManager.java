/*
 * Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment, not served by the
 * registries): hands on to the platform's android.app.FragmentManager.
 */
package androidx.fragment.app;

public class FragmentManager {
	final android.app.FragmentManager platform;

	FragmentManager(android.app.FragmentManager platform) {
		this.platform = platform;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(platform.beginTransaction());
	}

	/**
	 * The fragment added under tag, or null when there is none (or it is not an AndroidX one).
	 */
	public Fragment findFragmentByTag(String tag) {
		android.app.Fragment fragment = platform.findFragmentByTag(tag);
		return fragment instanceof Fragment ? (Fragment) fragment : null;
	}
}
