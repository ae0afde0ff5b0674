/*
 * Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX Fragment, not served by the
 * registries): hands on to the platform's android.app.FragmentTransaction.
 */
package androidx.fragment.app;

/**
 * Concrete here, unlike AndroidX, where FragmentTransaction is abstract.
 */
public class FragmentTransaction {
	private final android.app.FragmentTransaction platform;

	FragmentTransaction(android.app.FragmentTransaction platform) {
		this.platform = platform;
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
		platform.add(containerViewId, fragment, tag);
		return this;
	}

	public FragmentTransaction add(Fragment fragment, String tag) {
		platform.add(fragment, tag);
		return this;
	}

	public FragmentTransaction remove(Fragment fragment) {
		platform.remove(fragment);
		return this;
	}

	public int commit() {
		return platform.commit();
	}

	public int commitAllowingStateLoss() {
		return platform.commitAllowingStateLoss();
	}
}
