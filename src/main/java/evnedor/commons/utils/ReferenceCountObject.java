package evnedor.commons.utils;

/**
 * An object with a count of its current users.
 */
public class ReferenceCountObject<T> {

    private final T object;
    private int count;

    public ReferenceCountObject(T object) {
        this.object = object;
    }

    public T get() {
        return object;
    }

    public void incCount() {
        count++;
    }

    public void decCount() {
        count--;
    }

    public int getCount() {
        return count;
    }
}
