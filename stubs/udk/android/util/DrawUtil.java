// Stand-in for the PDF engine's udk.android.util.DrawUtil (proprietary engine, not served): only the members called.
package udk.android.util;

import android.graphics.RectF;

public class DrawUtil {

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /** A new rectangle grown by the amount on every side. */
    public static RectF expand(RectF rect, float amount) {
        return new RectF(rect.left - amount, rect.top - amount, rect.right + amount, rect.bottom + amount);
    }

    /** The direction of a difference: -1, 0 or 1. */
    public static float normalize(float value) {
        return Math.signum(value);
    }
}
