// Stand-in for the PDF engine's udk.android.util.LogUtil (proprietary engine, not served): logs to android.util.Log.
package udk.android.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "PDFEngine";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
