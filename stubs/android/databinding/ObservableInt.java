// Stand-in for data binding's android.databinding.ObservableInt: holds an int.
package android.databinding;

public class ObservableInt {

    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
