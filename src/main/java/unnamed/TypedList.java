/*
 * The backing array is made by reflection with room for 16 and doubled when full, so the 17th add
 * copies 16 items into an array of 32.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * A growing array of T. items may be longer than size; only the first size entries count.
 */
public class TypedList<T> {
    public T[] items;
    public int size;

    @SuppressWarnings("unchecked")
    public TypedList(Class<T> type) {
        items = (T[]) Array.newInstance(type, 16);
    }

    public void add(T item) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = item;
    }

    public void clear() {
        // Nulls only the used slots so their objects can be collected; the capacity is kept for
        // reuse.
        Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
