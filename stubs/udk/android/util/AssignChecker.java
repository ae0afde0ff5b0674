// Stand-in for the PDF engine's udk.android.util.AssignChecker (proprietary engine, not served): only the members called.
package udk.android.util;

import java.util.Collection;

public class AssignChecker {

    /** A value is assigned when it is not null and, for a collection or a text, not empty. */
    public static boolean isAssigned(Object value) {
        if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
        if (value instanceof CharSequence) return ((CharSequence) value).length() > 0;
        return value != null;
    }

    public static boolean isEmpty(Object value) {
        return !isAssigned(value);
    }
}
