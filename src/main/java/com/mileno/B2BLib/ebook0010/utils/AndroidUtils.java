/*
 * Static helpers for Android UI chores: looking up fragments by tag and adding or dismissing them,
 * showing and hiding the soft keyboard, checking connectivity and tablet width, and pinning or
 * freeing screen orientation. getOrAddFragment builds on findTypedFragment, and reattachDialog
 * goes through dismissFragment and findFragment, so every lookup ends in
 * FragmentManager.findFragmentByTag. None of the helpers keep state between calls.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;

public final class AndroidUtils {

    /**
     * Returns the fragment already registered under tag, or else creates one from the provider and
     * adds it to the provider's container. commit() schedules the transaction rather than running
     * it, so the returned fragment is not yet attached when this method returns.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseFragment> T getOrAddFragment(FragmentManager fm, String tag, BaseFragment
            .FragmentProvider<T> provider) {

        T fragment = findTypedFragment(fm, tag);

        if (fragment == null) {
            fragment = provider.create();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(provider.getContainerId(), fragment, tag);
            ft.commit();
        }

        return fragment;
    }

    /**
     * Returns null when fm or tag is null or when no fragment carries that tag.
     */
    public static <T extends BaseDialogFragment> T findFragment(FragmentManager fm, String tag) {
        if (fm == null || tag == null) {
            return null;
        }

        Fragment fragment = fm.findFragmentByTag(tag);
        try {
            return (T) fragment;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseFragment> T findTypedFragment(FragmentManager fm, String tag) {
        if (fm == null || tag == null) {
            return null;
        }

        Fragment fragment = fm.findFragmentByTag(tag);
        try {
            return (T) fragment;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * dismissAllowingStateLoss lets this run even after the activity has saved its state.
     */
    public static void dismissFragment(FragmentManager fm, String tag) {
        androidx.fragment.app.DialogFragment dialog = findFragment(fm, tag);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity
                .INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token to pass, so the keyboard is left as it is.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFromView(View view) {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    @SuppressLint("NewApi")
    public static boolean isTablet(Context context) {
        Configuration cfg = context.getResources().getConfiguration();

        // A tablet here means API 13 or later and a smallest screen width of at least 600dp. For
        // example, a 411dp-wide phone gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && cfg.smallestScreenWidthDp >= 600;
    }

    /**
     * Keeps the current landscape or portrait orientation but requests its sensor variant, so the
     * screen can still turn 180 degrees within it. Other orientation values leave the request
     * unchanged, and on API 26 the method returns without doing anything.
     */
    public static void lockToCurrentOrientation(Activity a) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                return;
            }
            Configuration config = a.getResources().getConfiguration();
            switch (config.orientation) {
                case Configuration
                        .ORIENTATION_LANDSCAPE:
                    a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case Configuration
                        .ORIENTATION_PORTRAIT:
                    a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses any dialog already shown under the same tag, then shows this one under that tag.
     * Exceptions from show are swallowed, so a failed show leaves nothing displayed.
     */
    public static void reattachDialog(FragmentManager fm, BaseDialogFragment dialog) {
        if (fm == null || dialog == null || dialog.getDialogTag() == null) {
            return;
        }

        dismissFragment(fm, dialog.getDialogTag());
        try {
            dialog.show(fm, dialog.getDialogTag());
        } catch (Exception e) {
        }
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void unlockOrientation(Activity a) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                return;
            }
            // UNSPECIFIED hands orientation back to the system. Like the lock, this does nothing
            // on API 26.
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
