/*
 * Checks ArrayHashMap against java.util.HashMap as the reference. Coverage includes a seeded
 * random run of puts and removes with colliding and null keys, equality and hash codes in both
 * directions, putAll, clear, a toString with a self-reference, and the key, value and entry views
 * with removal through their iterators. Key forces hash collisions, so lookups must fall back to
 * equals within a hash group. The fixed Random seed gives every run the same sequence of
 * operations.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/** ArrayHashMap as a full java.util.Map, checked against HashMap. */
public class ArrayHashMapTest {
    /** Keys whose hashes collide in groups of three. */
    private static final class Key {
        /**
         * hashCode is id / 3, so ids 0–2 share hash 0 and ids 3–5 share hash 1, while equals still
         * tells them apart by id.
         */
        final int id;
        Key(int id) { this.id = id; }
        @Override public int hashCode() { return id / 3; }
        @Override public boolean equals(Object o) { return o instanceof Key && ((Key) o).id == id; }
        @Override public String toString() { return "k" + id; }
    }

    @Test
    public void mapOperationsMatchHashMapThroughGrowthAndShrinking() {
        ArrayHashMap map = new ArrayHashMap();
        HashMap<Object, Object> expected = new HashMap<>();
        Random random = new Random(7);
        for (int round = 0; round < 4000; round++) {
            // About one key in twenty and one value in ten is null; ids 0–59 fall into 20 hash
            // groups.
            Object key = random.nextInt(20) == 0 ? null : new Key(random.nextInt(60));
            Object value = random.nextInt(10) == 0 ? null : random.nextInt(100);
            // One round in three removes and the others put; each call must return the same
            // previous value as HashMap.
            if (random.nextInt(3) == 0) {
                assertEquals(expected.remove(key), map.remove(key));
            } else {
                assertEquals(expected.put(key, value), map.put(key, value));
            }
            assertEquals(expected.size(), map.size());
            assertEquals(expected.get(key), map.get(key));
            assertEquals(expected.containsKey(key), map.containsKey(key));
        }
        assertTrue(map.equals(expected));
        assertTrue(expected.equals(map));
        assertEquals(expected.hashCode(), map.hashCode());
        // Removing every key must leave the map empty and shrink the hashes array to length zero.
        for (Object key : expected.keySet().toArray()) map.remove(key);
        assertTrue(map.isEmpty());
        assertEquals(0, map.hashes.length);
    }

    @Test
    public void equalityTellsNullValuesFromMissingKeys() {
        ArrayHashMap a = new ArrayHashMap();
        // A null value under x is still a mapping, so this map differs from maps with null under
        // y, and containsValue(null) finds it.
        a.put("x", null);
        HashMap<Object, Object> b = new HashMap<>();
        b.put("y", null);
        assertFalse(a.equals(b));
        ArrayHashMap c = new ArrayHashMap();
        c.put("y", null);
        assertFalse(a.equals(c));
        c.remove("y");
        c.put("x", null);
        assertTrue(a.equals(c));
        assertTrue(a.containsValue(null));
    }

    @Test
    public void putAllClearAndToString() {
        HashMap<Object, Object> source = new HashMap<>();
        for (int i = 0; i < 30; i++) source.put(i, "v" + i);
        ArrayHashMap map = new ArrayHashMap();
        // The earlier value for key 0 is overwritten by putAll.
        map.put(0, "alt");
        map.putAll(source);
        assertEquals(source, map);
        map.clear();
        assertEquals("{}", map.toString());
        // A map that holds itself prints (this Map) instead of recursing, and the null key is
        // listed first.
        map.put("a", map);
        map.put(null, 1);
        assertEquals("{null=1, a=(this Map)}", map.toString());
    }

    @Test
    public void viewsIterateRemoveCompareAndCopy() {
        ArrayHashMap map = new ArrayHashMap();
        for (int i = 0; i < 10; i++) map.put("k" + i, i);
        // Each view is created once and then returned again.
        assertSame(map.keySet(), map.keySet());
        assertSame(map.entrySet(), map.entrySet());
        assertSame(map.values(), map.values());

        assertEquals(new HashSet<>(Arrays.asList("k0", "k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9")), map.keySet());
        assertTrue(map.keySet().equals(new HashMap<>(map).keySet()));
        assertEquals(new HashMap<>(map).entrySet(), map.entrySet());
        // toArray into a longer Integer array keeps that component type and sets the slot after
        // the last element, index 10, to null.
        Object[] values = map.values().toArray(new Integer[12]);
        assertEquals(Integer.class, values.getClass().getComponentType());
        assertNull(values[10]);
        assertEquals(10, map.keySet().toArray(new String[0]).length);

        // k3 is removed through the key iterator, the even values k0, k2, k4, k6 and k8 through
        // the value iterator, and k5 is changed through its entry; the keys left keep their
        // insertion order.
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            if (it.next().equals("k3")) it.remove();
        }
        for (Iterator it = map.values().iterator(); it.hasNext(); ) {
            if (((Integer) it.next()) % 2 == 0) it.remove();
        }
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey().equals("k5")) e.setValue(50);
        }
        HashMap<Object, Object> expected = new HashMap<>();
        expected.put("k1", 1);
        expected.put("k5", 50);
        expected.put("k7", 7);
        expected.put("k9", 9);
        assertEquals(expected, map);
        assertArrayEquals(new Object[] {"k1", "k5", "k7", "k9"}, map.keySet().toArray());
    }
}
