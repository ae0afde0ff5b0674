/*
 * Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment, not served by the registries).
 * It is the platform's own android.app.Fragment, with the AndroidX member that hands out the
 * AndroidX FragmentManager. getActivity, setArguments, getTargetFragment, onCreate, onAttach,
 * onActivityCreated, onStart, onResume and onSaveInstanceState are the platform's.
 */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {

	/**
	 * The manager this fragment was added to, or null while it is not added (as AndroidX's
	 * getFragmentManager answers).
	 */
	public final FragmentManager getParentFragmentManager() {
		android.app.FragmentManager manager = getFragmentManager();
		// Gives null when not added, where AndroidX throws IllegalStateException.
		return manager == null ? null : new FragmentManager(manager);
	}
}
