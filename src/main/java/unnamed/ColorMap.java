/*
 * Maps int keys to int values in an open-addressing table with linear probing. slot finds a key's
 * cell or the first free one, and both get and put use it. put doubles the arrays through grow
 * before the table would pass half full, and entries are never removed.
 */
package unnamed;

/**
 * Map from an RGB colour to its palette index, an open-addressing hash table of ints.
 */
public final class ColorMap {

    private int[] keys = new int[512];
    private int[] values = new int[512];
    private boolean[] used = new boolean[512];
    private int size;

    private int slot(int key) {
        int mask = keys.length - 1;
        // Mixes the key bits, then masks them; the mask works because the length stays a power of
        // two (512, then doubling).
        int i = (key ^ (key >>> 11) ^ (key >>> 17)) * 0x9E3779B1 >>> 7 & mask;
        // Probing always stops, because at most half the cells are used and so a free cell is
        // always reached.
        while (used[i] && keys[i] != key) {
            i = (i + 1) & mask;
        }
        return i;
    }

    /**
     * The value stored for key, or -1.
     */
    public int get(int key) {
        int i = slot(key);
        return used[i] ? values[i] : -1;
    }

    public void put(int key, int value) {
        int i = slot(key);
        if (!used[i]) {
            // With 512 cells, adding the 257th new key grows the table to 1024 before the key is
            // inserted.
            if (size + 1 > keys.length / 2) {
                grow();
                i = slot(key);
            }
            used[i] = true;
            keys[i] = key;
            size++;
        }
        values[i] = value;
    }

    private void grow() {
        int[] oldKeys = keys;
        int[] oldValues = values;
        boolean[] oldUsed = used;
        keys = new int[oldKeys.length * 2];
        values = new int[oldKeys.length * 2];
        used = new boolean[oldKeys.length * 2];
        for (int j = 0; j < oldKeys.length; j++) {
            if (oldUsed[j]) {
                // Keys are probed again into the new arrays, because masked positions change with
                // the size.
                int i = slot(oldKeys[j]);
                used[i] = true;
                keys[i] = oldKeys[j];
                values[i] = oldValues[j];
            }
        }
    }
}
