/*
 * An abstract keyed view of a Parcel. Subclasses move between entries by key, and startEntry
 * closes the previous entry. Nested views opened at the current position receive the same three
 * caches.
 */
package unnamed;

/** A keyed-entry view of a Parcel; the caches are shared with nested views. */
public abstract class ParcelBase {
    public final ArrayHashMap readCache;
    public final ArrayHashMap writeCache;
    public final ArrayHashMap parcelizerCache;

    /**
     * The maps are kept by reference, not copied.
     */
    public ParcelBase(ArrayHashMap readCache, ArrayHashMap writeCache, ArrayHashMap parcelizerCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelizerCache = parcelizerCache;
    }

    /** Starts the entry with this key; the entry before it is closed. */
    public abstract void startEntry(int key);

    /** Moves to the entry with this key; false when there is none. */
    public abstract boolean skipToKey(int key);

    /** A view of the data from the current position, sharing the caches. */
    public abstract ParcelBase openNested();
}
