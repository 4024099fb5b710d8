/*
 * Implements java.util.Map over two parallel arrays: hashes holds each key's hash code in
 * ascending order, and keyValues holds the key of entry i at slot 2i and its value at 2i+1, with
 * size counting the entries in use. A lookup binary-searches the hashes, then scans the run of
 * equal hashes and compares keys with equals. Inserts and removals shift the tail of both arrays
 * to keep that order. Capacity grows by about half when full, and shrinks when a removal leaves
 * storage larger than 8 less than a third used. Arrays of capacity 4 or 8 are kept in class-wide
 * pools under the class lock and reused on allocation. Mutating methods compare size before and
 * after reallocation and throw ConcurrentModificationException if it changed in between.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ArrayHashMap implements Map {
    public int[] hashes;
    /**
     * Created lazily by entrySet, keySet or values and shared by all three, so each view object is
     * built at most once per map.
     */
    public MapCollectionView entryViews;
    public int size;
    public Object[] keyValues;
    // Small pools of discarded arrays of capacity 4 and 8, reused by allocateArrays.
    public static Object[] spareSmallArrays;
    /**
     * Number of arrays in the small pool, capped at 10 by recycleArrays.
     */
    public static int spareSmallCount;
    public static Object[] spareLargeArrays;
    public static int spareLargeCount;

    /**
     * Starts on ReflectionBridge's shared static arrays instead of allocating storage of its own.
     */
    public ArrayHashMap() {
        this.hashes = ReflectionBridge.emptyHashes;
        this.keyValues = ReflectionBridge.emptyKeyValues;
        this.size = 0;
    }

    /**
     * Searches the first size hashes for hash. Returns an index holding hash, or ~insertionPoint
     * if absent. Example: [3,7,9] with hash = 8 gives ~2 = -3.
     */
    public static int binarySearch(int[] hashes, int size, int hash) {
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even if low + high overflows int.
            int mid = (low + high) >>> 1;
            try {
                int midHash = hashes[mid];
                if (midHash < hash) {
                    low = mid + 1;
                } else if (midHash <= hash) {
                    return mid;
                } else {
                    high = mid - 1;
                }
            } catch (ArrayIndexOutOfBoundsException unused) {
                // An index past the array end means size exceeded the array length, which is
                // treated as the map changing during the search.
                throw new ConcurrentModificationException();
            }
        }
        return ~low;
    }

    /**
     * Replaces hashes and keyValues with storage for i entries without copying, so callers must
     * keep the old arrays to copy from and recycle. For i of 4 or 8 it pops the head of the
     * matching pool: a pooled keyValues array holds the next pooled array in slot 0 and its own
     * hashes array in slot 1, and both slots are cleared before use. Otherwise, or when that pool
     * is empty, it allocates new arrays, with keyValues twice as long as hashes.
     */
    public final void allocateArrays(int i) {
        if (i == 8) {
            synchronized (ArrayHashMap.class) {
                Object[] objArr = spareLargeArrays;
                if (objArr != null) {
                    this.keyValues = objArr;
                    spareLargeArrays = (Object[]) objArr[0];
                    this.hashes = (int[]) objArr[1];
                    objArr[1] = null;
                    objArr[0] = null;
                    spareLargeCount--;
                    return;
                }
            }
        } else if (i == 4) {
            synchronized (ArrayHashMap.class) {
                Object[] objArr3 = spareSmallArrays;
                if (objArr3 != null) {
                    this.keyValues = objArr3;
                    spareSmallArrays = (Object[]) objArr3[0];
                    this.hashes = (int[]) objArr3[1];
                    objArr3[1] = null;
                    objArr3[0] = null;
                    spareSmallCount--;
                    return;
                }
            }
        }
        this.hashes = new int[i];
        this.keyValues = new Object[i << 1];
    }

    @Override
    public final void clear() {
        int i = this.size;
        if (i > 0) {
            int[] iArr = this.hashes;
            Object[] objArr = this.keyValues;
            // The fields are switched and size zeroed before the old arrays go to the pool, so the
            // map never points at storage that recycleArrays is clearing.
            this.hashes = ReflectionBridge.emptyHashes;
            this.keyValues = ReflectionBridge.emptyKeyValues;
            this.size = 0;
            recycleArrays(iArr, objArr, i);
        }
        // A nonzero size here means a put ran during the clear, which is reported as a concurrent
        // modification.
        if (this.size > 0) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean containsKey(Object obj) {
        return indexOfKey(obj) >= 0;
    }

    @Override
    public final boolean containsValue(Object obj) {
        return indexOfValue(obj) >= 0;
    }

    /**
     * Finds the entry for the non-null key obj with hash i, or returns the complement of an
     * insertion point. Binary search can land on any slot in the run of equal hashes, so that slot
     * is checked first, then the run is scanned forward and backward. When the key is absent it
     * returns the complement of the index just past the run, so colliding keys are appended to it.
     * For hashes [5,5,5], with the search landing on 1 and no match, the forward scan stops at 3
     * and the result is ~3 = -4. An empty map gives -1, which is ~0.
     */
    public final int indexOfKeyAndHash(Object obj, int i) {
        int i2 = this.size;
        if (i2 == 0) {
            return -1;
        }
        int binarySearch = binarySearch(this.hashes, i2, i);
        // A negative search result already encodes the insertion point and is passed straight
        // through.
        if (binarySearch < 0 || obj.equals(this.keyValues[binarySearch << 1])) {
            return binarySearch;
        }
        int i3 = binarySearch + 1;
        while (i3 < i2 && this.hashes[i3] == i) {
            if (obj.equals(this.keyValues[i3 << 1])) {
                return i3;
            }
            i3++;
        }
        for (int i4 = binarySearch - 1; i4 >= 0 && this.hashes[i4] == i; i4--) {
            if (obj.equals(this.keyValues[i4 << 1])) {
                return i4;
            }
        }
        return ~i3;
    }

    /**
     * Null keys go to indexOfNullKey because they are stored with hash 0 and matched against null
     * rather than with equals.
     */
    public final int indexOfKey(Object obj) {
        return obj == null ? indexOfNullKey() : indexOfKeyAndHash(obj, obj.hashCode());
    }

    @Override
    public final Set entrySet() {
        // One MapCollectionView is shared with keySet and values. Each view it caches is built on
        // first request and returned again after that.
        MapCollectionView mapCollectionView = this.entryViews;
        if (mapCollectionView == null) {
            mapCollectionView = new MapCollectionView(this);
            this.entryViews = mapCollectionView;
        }
        KeySetView entrySetView2 = mapCollectionView.entrySet;
        if (entrySetView2 != null) {
            return entrySetView2;
        }
        KeySetView entrySetView3 = new KeySetView(mapCollectionView, (byte) 0);
        mapCollectionView.entrySet = entrySetView3;
        return entrySetView3;
    }

    /**
     * Compares this map against another ArrayHashMap or any other Map of the same size by looking
     * up each of this map's keys in the other map. A null value matches only if the other map
     * holds the key with a null value, which is why containsKey is checked as well as get. A
     * NullPointerException or ClassCastException from the other map's lookup falls through to
     * false.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ArrayHashMap) {
                ArrayHashMap arrayHashMap = (ArrayHashMap) obj;
                if (this.size == arrayHashMap.size) {
                    int i = 0;
                    try {
                        while (i < this.size) {
                            Object[] objArr = this.keyValues;
                            int i2 = i << 1;
                            Object obj2 = objArr[i2];
                            Object obj3 = objArr[i2 + 1];
                            Object obj4 = arrayHashMap.get(obj2);
                            if (obj3 == null) {
                                if (obj4 != null || !arrayHashMap.containsKey(obj2)) {
                                    return false;
                                }
                            } else if (!obj3.equals(obj4)) {
                                return false;
                            }
                            i++;
                        }
                        return true;
                    } catch (NullPointerException | ClassCastException unused) {
                    }
                }
            } else if (obj instanceof Map) {
                Map map = (Map) obj;
                if (this.size == map.size()) {
                    int i3 = 0;
                    try {
                        while (i3 < this.size) {
                            Object[] objArr2 = this.keyValues;
                            int i4 = i3 << 1;
                            Object obj5 = objArr2[i4];
                            Object obj6 = objArr2[i4 + 1];
                            Object obj7 = map.get(obj5);
                            if (obj6 == null) {
                                if (obj7 != null || !map.containsKey(obj5)) {
                                    return false;
                                }
                            } else if (!obj6.equals(obj7)) {
                                return false;
                            }
                            i3++;
                        }
                        return true;
                    } catch (NullPointerException | ClassCastException unused2) {
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Same search as indexOfKeyAndHash with hash 0, but keys are compared with null by identity.
     * Non-null keys whose hashCode is 0 share this run, so the scan may step past them.
     */
    public final int indexOfNullKey() {
        int i = this.size;
        if (i == 0) {
            return -1;
        }
        int binarySearch = binarySearch(this.hashes, i, 0);
        if (binarySearch < 0 || this.keyValues[binarySearch << 1] == null) {
            return binarySearch;
        }
        int i2 = binarySearch + 1;
        while (i2 < i && this.hashes[i2] == 0) {
            if (this.keyValues[i2 << 1] == null) {
                return i2;
            }
            i2++;
        }
        for (int i3 = binarySearch - 1; i3 >= 0 && this.hashes[i3] == 0; i3--) {
            if (this.keyValues[i3 << 1] == null) {
                return i3;
            }
        }
        // Insertion point after the run of zero hashes, which is where put places a new null key.
        return ~i2;
    }

    /**
     * Scans the value slots (odd indices below 2 * size) linearly, using equals, or identity for
     * null. It returns the first match as an entry index by halving the slot, so slot 5 gives
     * entry 2, or -1 if nothing matches.
     */
    public final int indexOfValue(Object obj) {
        int i = this.size * 2;
        Object[] objArr = this.keyValues;
        if (obj == null) {
            for (int i2 = 1; i2 < i; i2 += 2) {
                if (objArr[i2] == null) {
                    return i2 >> 1;
                }
            }
            return -1;
        }
        for (int i3 = 1; i3 < i; i3 += 2) {
            if (obj.equals(objArr[i3])) {
                return i3 >> 1;
            }
        }
        return -1;
    }

    @Override
    public final Object get(Object obj) {
        int indexOfKey = indexOfKey(obj);
        if (indexOfKey >= 0) {
            return this.keyValues[(indexOfKey << 1) + 1];
        }
        return null;
    }

    @Override
    public final int hashCode() {
        int[] iArr = this.hashes;
        Object[] objArr = this.keyValues;
        int i = this.size;
        int i2 = 0;
        int i3 = 0;
        for (int i4 = 1; i2 < i; i4 += 2) {
            Object obj = objArr[i4];
            i3 += (obj == null ? 0 : obj.hashCode()) ^ iArr[i2];
            i2++;
        }
        return i3;
    }

    @Override
    public final boolean isEmpty() {
        return this.size <= 0;
    }

    @Override
    public final Set keySet() {
        MapCollectionView mapCollectionView = this.entryViews;
        if (mapCollectionView == null) {
            mapCollectionView = new MapCollectionView(this);
            this.entryViews = mapCollectionView;
        }
        KeySetView keySetView2 = mapCollectionView.keySet;
        if (keySetView2 != null) {
            return keySetView2;
        }
        KeySetView keySetView3 = new KeySetView(mapCollectionView, (byte) 1);
        mapCollectionView.keySet = keySetView3;
        return keySetView3;
    }

    @Override
    public final Object put(Object obj, Object obj2) {
        int i;
        int i2;
        int i3 = this.size;
        if (obj == null) {
            i = indexOfNullKey();
            i2 = 0;
        } else {
            int hashCode = obj.hashCode();
            i = indexOfKeyAndHash(obj, hashCode);
            i2 = hashCode;
        }
        if (i >= 0) {
            int i4 = (i << 1) + 1;
            Object[] objArr = this.keyValues;
            Object obj3 = objArr[i4];
            objArr[i4] = obj2;
            return obj3;
        }
        // The search returned ~insertionPoint, so complementing it again gives the slot the new
        // entry must take.
        int i5 = ~i;
        int[] iArr = this.hashes;
        if (i3 >= iArr.length) {
            // Growth rule: a size below 4 gives 4, below 8 gives 8, otherwise size plus half, so a
            // full map of 8 grows to 12 and one of 12 grows to 18.
            int i6 = i3 >= 8 ? (i3 >> 1) + i3 : i3 >= 4 ? 8 : 4;
            Object[] objArr2 = this.keyValues;
            allocateArrays(i6);
            // allocateArrays does not change size, so a different size here means the map was
            // modified meanwhile.
            if (i3 != this.size) {
                throw new ConcurrentModificationException();
            }
            int[] iArr2 = this.hashes;
            if (iArr2.length > 0) {
                // The old contents must be copied before recycleArrays, which clears the old
                // keyValues and links it into a pool.
                System.arraycopy(iArr, 0, iArr2, 0, iArr.length);
                System.arraycopy(objArr2, 0, this.keyValues, 0, objArr2.length);
            }
            recycleArrays(iArr, objArr2, i3);
        }
        // Opens slot i5 by shifting the hashes and key/value pairs after it one place to the
        // right; an insert at the end needs no shift.
        if (i5 < i3) {
            int[] iArr3 = this.hashes;
            int i7 = i5 + 1;
            System.arraycopy(iArr3, i5, iArr3, i7, i3 - i5);
            Object[] objArr3 = this.keyValues;
            System.arraycopy(objArr3, i5 << 1, objArr3, i7 << 1, (this.size - i5) << 1);
        }
        int i8 = this.size;
        // Rechecks size and checks that the slot lies inside the arrays, and throws instead of
        // writing out of place.
        if (i3 != i8 || i5 >= this.hashes.length) {
            throw new ConcurrentModificationException();
        }
        this.hashes[i5] = i2;
        Object[] objArr4 = this.keyValues;
        int i9 = i5 << 1;
        objArr4[i9] = obj;
        objArr4[i9 + 1] = obj2;
        this.size = i8 + 1;
        return null;
    }

    @Override
    public final void putAll(Map map) {
        int size = map.size();
        int i = this.size;
        int i2 = i + size;
        int[] iArr = this.hashes;
        if (iArr.length < i2) {
            int[] iArr2 = this.hashes;
            Object[] objArr = this.keyValues;
            allocateArrays(i2);
            if (this.size > 0) {
                System.arraycopy(iArr2, 0, this.hashes, 0, i);
                System.arraycopy(objArr, 0, this.keyValues, 0, i << 1);
            }
            recycleArrays(iArr2, objArr, i);
        }
        if (this.size != i) {
            throw new ConcurrentModificationException();
        }
        Iterator<Map.Entry> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry next = it.next();
            put(next.getKey(), next.getValue());
        }
    }

    // Keeps arrays of capacity 4 or 8 for reuse, at most 10 of each size.
    public static void recycleArrays(int[] iArr, Object[] objArr, int i) {
        // The pool is chosen by the length of the hashes array; arrays of any other length are
        // dropped.
        if (iArr.length == 8) {
            synchronized (ArrayHashMap.class) {
                if (spareLargeCount < 10) {
                    // Pushes onto the pool's linked list: slot 0 gets the previous head and slot 1
                    // this array's hashes, which is the layout allocateArrays pops.
                    objArr[0] = spareLargeArrays;
                    objArr[1] = iArr;
                    // Only the slots that held the i entries are cleared, from 2i-1 down to 2, so
                    // a pooled array keeps no keys or values alive; slots 0 and 1 were just
                    // overwritten.
                    for (int i2 = (i << 1) - 1; i2 >= 2; i2--) {
                        objArr[i2] = null;
                    }
                    spareLargeArrays = objArr;
                    spareLargeCount++;
                }
            }
        } else if (iArr.length == 4) {
            synchronized (ArrayHashMap.class) {
                if (spareSmallCount < 10) {
                    objArr[0] = spareSmallArrays;
                    objArr[1] = iArr;
                    for (int i3 = (i << 1) - 1; i3 >= 2; i3--) {
                        objArr[i3] = null;
                    }
                    spareSmallArrays = objArr;
                    spareSmallCount++;
                }
            }
        }
    }

    /**
     * Removes the entry at index i, which must be in range, and returns its value. Removing the
     * only entry sends the arrays to the pools and switches back to the shared static arrays.
     */
    public final Object removeAt(int i) {
        Object[] objArr = this.keyValues;
        int i2 = i << 1;
        Object obj = objArr[i2 + 1];
        int i3 = this.size;
        int[] iArr = this.hashes;
        int i4 = 0;
        if (i3 <= 1) {
            recycleArrays(iArr, objArr, i3);
            this.hashes = ReflectionBridge.emptyHashes;
            this.keyValues = ReflectionBridge.emptyKeyValues;
        } else {
            int i5 = i3 - 1;
            int length = iArr.length;
            int i6 = 8;
            // Shifts in place when capacity is at most 8 or at least a third of it is still in
            // use. Otherwise storage is replaced: capacity 24 with size 7 shrinks to 8, and
            // capacity 36 with size 11 shrinks to 11 + 5 = 16.
            if (length <= 8 || i3 >= iArr.length / 3) {
                if (i < i5) {
                    System.arraycopy(iArr, i + 1, iArr, i, i5 - i);
                    Object[] objArr3 = this.keyValues;
                    System.arraycopy(objArr3, (i + 1) << 1, objArr3, i2, (i5 - i) << 1);
                }
                Object[] objArr2 = this.keyValues;
                int i7 = i5 << 1;
                // Clears the vacated last pair so the array no longer references the removed or
                // shifted objects.
                objArr2[i7] = null;
                objArr2[i7 + 1] = null;
            } else {
                // Shrink the storage when it is mostly empty.
                if (i3 > 8) {
                    i6 = i3 + (i3 >> 1);
                }
                allocateArrays(i6);
                if (i3 != this.size) {
                    throw new ConcurrentModificationException();
                }
                // Entries before i are copied unchanged and those after i one place lower, which
                // drops entry i while filling the smaller arrays.
                if (i > 0) {
                    System.arraycopy(iArr, 0, this.hashes, 0, i);
                    System.arraycopy(objArr, 0, this.keyValues, 0, i2);
                }
                if (i < i5) {
                    int i8 = i + 1;
                    System.arraycopy(iArr, i8, this.hashes, i, i5 - i);
                    System.arraycopy(objArr, i8 << 1, this.keyValues, i2, (i5 - i) << 1);
                }
            }
            i4 = i5;
        }
        // Size is checked once more, after any reallocation, before it is written.
        if (i3 != this.size) {
            throw new ConcurrentModificationException();
        }
        this.size = i4;
        return obj;
    }

    @Override
    public final Object remove(Object obj) {
        int indexOfKey = indexOfKey(obj);
        if (indexOfKey >= 0) {
            return removeAt(indexOfKey);
        }
        return null;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Presizes the builder at 28 characters per entry.
        StringBuilder sb = new StringBuilder(this.size * 28);
        sb.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object obj = this.keyValues[i << 1];
            // A key or value that is this map itself is printed as a marker, because appending it
            // would call this toString again without end.
            if (obj != this) {
                sb.append(obj);
            } else {
                sb.append("(this Map)");
            }
            sb.append('=');
            Object obj2 = this.keyValues[(i << 1) + 1];
            if (obj2 != this) {
                sb.append(obj2);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final Collection values() {
        MapCollectionView mapCollectionView = this.entryViews;
        if (mapCollectionView == null) {
            mapCollectionView = new MapCollectionView(this);
            this.entryViews = mapCollectionView;
        }
        // The values view is of type EntrySetView and is cached in the shared MapCollectionView
        // like the other two.
        EntrySetView entrySetView2 = mapCollectionView.values;
        if (entrySetView2 != null) {
            return entrySetView2;
        }
        EntrySetView entrySetView3 = new EntrySetView(mapCollectionView);
        mapCollectionView.values = entrySetView3;
        return entrySetView3;
    }
}
