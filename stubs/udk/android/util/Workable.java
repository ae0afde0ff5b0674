// Stand-in for the PDF engine's udk.android.util.Workable (proprietary engine, not served).
package udk.android.util;

public interface Workable<T> {
    void work(T value);
}
