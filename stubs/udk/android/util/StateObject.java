// Stand-in for the PDF engine's udk.android.util.StateObject (proprietary engine, not served): a value holder.
package udk.android.util;

public class StateObject<T> {
    public T value;

    public StateObject(T value) {
        this.value = value;
    }
}
