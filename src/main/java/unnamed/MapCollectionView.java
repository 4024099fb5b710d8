package unnamed;

import java.lang.reflect.Array;
import java.util.Set;

/**
 * Gives collection views access to an ArrayHashMap whose keys and values sit interleaved in one
 * array. Entries are read by index and column, removed through the map, and copied out one column
 * at a time into arrays. setEquals supplies set equality for the views.
 */
public final class MapCollectionView {
    public KeySetView entrySet;
    public KeySetView keySet;
    public EntrySetView values;
    public final ArrayHashMap storage;

    public MapCollectionView(ArrayHashMap storage) {
        this.storage = storage;
    }

    public static boolean setEquals(Set source, Object other) {
        if (source != other) {
            if (other instanceof Set) {
                Set otherSet = (Set) other;
                try {
                    // Sets are equal when the sizes match and source contains every element of
                    // other. A NullPointerException or ClassCastException from containsAll counts
                    // as unequal.
                    if (source.size() == otherSet.size() && source.containsAll(otherSet)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException unused) {
                }
            }
            return false;
        }
        return true;
    }

    // Keys and values are stored interleaved; offset 0 is the key, 1 the value.
    public final Object getValue(int i, int offset) {
        return this.storage.keyValues[(i << 1) + offset];
    }

    public final void removeAt(int i) {
        this.storage.removeAt(i);
    }

    public final Object[] toArrayColumn(Object[] storage, int column) {
        int size = this.storage.size;
        if (storage.length < size) {
            storage = (Object[]) Array.newInstance(storage.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            storage[i] = getValue(i, column);
        }
        // As with Collection.toArray, a null placed after the last entry marks the end in a larger
        // array.
        if (storage.length > size) {
            storage[size] = null;
        }
        return storage;
    }
}
