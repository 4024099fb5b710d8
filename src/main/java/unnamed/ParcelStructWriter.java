/*
 * Writes keyed entries into a Parcel and walks them back by key within a bounded range. Each entry
 * starts with an int length and an int key; startEntry writes a zero length, then fills it in when
 * the next entry begins. skipToKey moves position forward entry by entry, and openNested makes a
 * child over the same parcel and caches with a deeper indent.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

// ── Streaming write buffer ────────────────────────────────────────────────────

public final class ParcelStructWriter extends ParcelBase {
    public final Parcel parcel;
    public final String indent;

    public int position;                            // offset of the next entry to read

    public final SparseIntArray offsets = new SparseIntArray(); // field key → entry start
    public int currentKey = -1;

    public final int start;
    public final int end;
    public int readKey = -1;

    public ParcelStructWriter(final Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayHashMap(), new ArrayHashMap(), new ArrayHashMap());
    }

    public ParcelStructWriter(final Parcel parcel, final int start, final int end, final String indent, final ArrayHashMap readCache, final ArrayHashMap writeCache, final ArrayHashMap parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        position = start;
        this.indent = indent;
    }

    @Override
    public void startEntry(int key) {
        if (currentKey >= 0) {
            // Patch the previous entry's length header now that we know its size
            final int dataStart = offsets.get(currentKey);
            final int entryEndPos = parcel.dataPosition();
            parcel.setDataPosition(dataStart);
            // The length counts from the start of the header, so it includes the 8 header bytes;
            // for example, a header at 100 and a next entry at 124 gives 24.
            parcel.writeInt(entryEndPos - dataStart);
            parcel.setDataPosition(entryEndPos);
        }

        currentKey = key;
        offsets.put(key, parcel.dataPosition());

        // Write placeholder length + key
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

    // ── Cursor navigation ─────────────────────────────────────────────────────────

    @Override
    public boolean skipToKey(final int targetKey) {
        while (position < end) {
            if (readKey == targetKey) return true;
            // Keys are compared as decimal strings, not numbers: with readKey 9 and target 10 the
            // search stops, since "9" sorts after "10".
            if (String.valueOf(readKey).compareTo(String.valueOf(targetKey)) > 0) return false;
            parcel.setDataPosition(position);
            final int entrySize = parcel.readInt();
            readKey = parcel.readInt();
            // Adding the stored length moves position to the next entry's header.
            position += entrySize;
        }
        return readKey == targetKey;
    }

    @Override
    public ParcelStructWriter openNested() {
        final int dataPosition = parcel.dataPosition();
        // A cursor that has not moved yet gives the child the parent's whole end bound.
        final int effectiveEnd = position == start ? end : position;
        return new ParcelStructWriter(parcel, dataPosition, effectiveEnd, indent + "  ", readCache, writeCache, parcelizerCache);
    }
}
