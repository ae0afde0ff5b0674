package com.mileno.B2BLib.ebook0010.base;

/**
 * Where a screen's fragments are created: FragmentHost.FragmentProvider is the provider that
 * BaseActivity.findFragment takes (BaseFragment.FragmentProvider).
 */
public final class FragmentHost {

	public interface FragmentProvider<T extends BaseFragment> extends BaseFragment.FragmentProvider<T> {
	}

	private FragmentHost() {
	}
}
