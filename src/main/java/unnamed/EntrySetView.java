/*
 * A live collection of the map's values. Its iterator walks with kind 2, its array copy takes
 * column 1, and size reads the map's current count, so later changes to the map show through.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;

/** ArrayHashMap's values, backed by the map. */
public final class EntrySetView extends AbstractCollection {
    public final MapCollectionView views;

    public EntrySetView(MapCollectionView views) { this.views = views; }

    @Override public final Iterator iterator() { return new KeySetView.ViewIterator(views, (byte) 2); }

    @Override public final int size() { return views.storage.size; }

    @Override public final Object[] toArray() { return toArray(new Object[0]); }

    @Override public final Object[] toArray(Object[] array) { return views.toArrayColumn(array, 1); }
}
