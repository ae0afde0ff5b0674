/*
 * Base fragment whose subclass gives a layout id and initViews. The final onCreateView inflates
 * the layout, keeps its root for findView, and then calls initViews. onCreate keeps the
 * BaseApplication in app. BaseActivity.findFragment passes a FragmentProvider to
 * AndroidUtils.getOrAddFragment, and the provider supplies a new instance and its container id.
 */
package com.mileno.B2BLib.ebook0010.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mileno.B2BLib.ebook0010.BaseApplication;

public abstract class BaseFragment extends Fragment {

	public interface FragmentProvider<T extends BaseFragment> {
		T create();
		int getContainerId();
	}

	protected BaseApplication app;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs an attached activity; app is null until this runs.
		app = (BaseApplication) getActivity().getApplication();
		app.getSettings();
		app.getDatabase();
		app.getResourceHelper();
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(getLayoutId(), container, false);
		initViews(savedInstanceState);
		return view;
	}

	/**
	 * Searches the root kept in onCreateView, so calling it before that throws a
	 * NullPointerException.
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

	public abstract int getLayoutId();

	public abstract void initViews(Bundle savedInstanceState);

}
