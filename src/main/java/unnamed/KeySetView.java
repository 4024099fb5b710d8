/*
 * A live set over the map that yields entries (kind 0) or keys (kind 1). ViewIterator walks the
 * map's slots by index and also serves the values collection with kind 2. Both size and hasNext
 * read the map's current count, so they follow changes made while a walk is under way.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** ArrayHashMap's entry set (kind 0) or key set (kind 1), backed by the map. */
public final class KeySetView extends AbstractSet {
    public final MapCollectionView views;
    public final byte kind;

    public KeySetView(MapCollectionView views, byte kind) {
        this.views = views;
        this.kind = kind;
    }

    @Override public final Iterator iterator() { return new ViewIterator(views, kind); }

    @Override public final int size() { return views.storage.size; }

    @Override public final boolean equals(Object other) { return MapCollectionView.setEquals(this, other); }

    @Override public final Object[] toArray() { return toArray(new Object[0]); }

    @Override public final Object[] toArray(Object[] array) {
        // Keys are copied straight from column 0. Entries go through the iterator, so each array
        // element is a fresh write-through entry.
        return kind == 1 ? views.toArrayColumn(array, 0) : super.toArray(array);
    }

    /** Walks the map's entries in index order: kind 0 entries, 1 keys, 2 values. */
    public static final class ViewIterator implements Iterator {
        public final MapCollectionView views;
        public final byte kind;
        public int index;
        public boolean canRemove;

        public ViewIterator(MapCollectionView views, byte kind) {
            this.views = views;
            this.kind = kind;
        }

        @Override public final boolean hasNext() { return index < views.storage.size; }

        @Override public final Object next() {
            if (!hasNext()) throw new NoSuchElementException();
            int i = index++;
            canRemove = true;
            // kind - 1 maps kind 1 to column 0 (keys) and kind 2 to column 1 (values).
            if (kind != 0) return views.getValue(i, kind - 1);
            // An entry writes its new value through to the map.
            return new AbstractMap.SimpleEntry(views.getValue(i, 0), views.getValue(i, 1)) {
                @Override public Object setValue(Object value) {
                    // The map is updated first; super.setValue then updates the entry's own copy
                    // and returns its old value.
                    views.storage.put(getKey(), value);
                    return super.setValue(value);
                }
            };
        }

        @Override public final void remove() {
            if (!canRemove) throw new IllegalStateException();
            // For example, after next() returned slot 2, index is 3. remove deletes slot 2 and
            // sets index back to 2, so the next call reads that slot again. canRemove then blocks
            // a second remove until next runs.
            views.removeAt(--index);
            canRemove = false;
        }
    }
}
