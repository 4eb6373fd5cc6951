package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * RecordStore storage: the settings, the map marks, the records of types 1 to 4, the cache of
 * downloaded tiles and the map layers imported from map files.
 */
public final class Memory {

    /**
     * Holds one record: the VERSION int, then whatever Settings.write puts out.
     */
    private static final String SETTINGS = "settings";
    private static final String MARKS = "marks";
    /** Records of type t are kept in RECORDS + t. */
    private static final String RECORDS = "records";
    /** Each cached tile: key byte, x, y, zoom ints, then the PNG. */
    private static final String CACHE = "tilecache";
    /** Imported layers are kept in LAYER + n (one PNG per record) and LAYER + n + "i" (index). */
    private static final String LAYER = "layer";
    private static final int VERSION = 1;
    /** Most tiles kept in the tile cache, normal and large. */
    private static final int CACHE_LIMIT = 250;
    private static final int LARGE_CACHE_LIMIT = 750;
    /** Key of the tiles of internal and external layers: offline type 8 plus tile type 1. */
    private static final byte LAYER_KEY = 9;

    /** Version of the stored data read at start; 0 when nothing was stored. */
    private static int version;

    private final Object cacheLock = new Object();
    private RecordStore cache;
    private Hashtable cacheEntries = new Hashtable();

    /**
     * Parallel arrays filled together by selectRecordType. An index i means the same record in all
     * three.
     */
    private int[] listIds = new int[0];
    private String[] listNames = new String[0];
    private int[] listSizes = new int[0];

    /**
     * Import state, alive from the first addTile until finishLoading.
     */
    private RecordStore newLayer;
    private String newLayerName;
    private int newLayerNumber;
    private int newLayerCount;
    private ByteArrayOutputStream newLayerIndex;
    private DataOutputStream newLayerIndexOut;
    private boolean layerComplete;

    /**
     * Guards layer and layerNumber. layerEntries is swapped for a new table rather than cleared.
     */
    private final Object layerLock = new Object();
    private int layerNumber;
    private RecordStore layer;
    private Hashtable layerEntries = new Hashtable();

    /**
     * Loads the settings.
     */
    public Memory() {
        // Any failure, including a missing settings store, leaves the Settings defaults and
        // version 0.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(SETTINGS, false);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            if (en.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(en.nextRecord()));
                version = in.readInt();
                Settings.read(in);
            }
            en.destroy();
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
        // Runs even when reading failed, so layerViewports always fits internalLayers.
        fitViewports();
    }

    public static int getVersion() {
        return version;
    }

    /**
     * Stored map type plus layer code.
     */
    public static byte getMapType() {
        return Settings.mapTypeAndLayer;
    }

    /**
     * Writes the settings; false when that failed.
     */
    public boolean flush() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            Settings.write(out);
            byte[] b = bytes.toByteArray();
            // Only the first record is used. Later writes overwrite it instead of adding.
            rs = RecordStore.openRecordStore(SETTINGS, true);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            if (en.hasNextElement()) {
                rs.setRecord(en.nextRecordId(), b, 0, b.length);
            } else {
                rs.addRecord(b, 0, b.length);
            }
            en.destroy();
            // Set only after the write succeeded.
            version = VERSION;
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Closes the tile cache and the open layer store; with erase the cached tiles are deleted.
     * Records, marks and settings stay usable.
     */
    public void close(boolean erase) {
        // The two locks are taken one after the other, never nested.
        synchronized (cacheLock) {
            closeStore(cache);
            cache = null;
            // Clearing the index makes the next openCache reopen the store and read it again.
            cacheEntries.clear();
            if (erase) {
                try {
                    RecordStore.deleteRecordStore(CACHE);
                } catch (Throwable e) {
                }
            }
        }
        synchronized (layerLock) {
            closeStore(layer);
            layer = null;
        }
    }

    // ------ Marks ---------

    public void addMark(MapMarker mark) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeDouble(mark.latitude);
            out.writeDouble(mark.longitude);
            out.writeInt(mark.zoom);
            // writeUTF cannot take null, so a missing name is stored as the empty constant.
            out.writeUTF(mark.name == null ? Constants.EMPTY : mark.name);
            byte[] b = bytes.toByteArray();
            rs = RecordStore.openRecordStore(MARKS, true);
            // On failure the id keeps its previous value, 0 for a new mark.
            mark.id = rs.addRecord(b, 0, b.length);
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Empties marks and fills it with the stored marks in the order they were added.
     */
    public void loadMarks(Vector marks) {
        marks.removeAllElements();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(MARKS, false);
            int[] ids = sortedIds(rs);
            for (int i = 0; i < ids.length; i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(ids[i])));
                double lat = in.readDouble();
                double lon = in.readDouble();
                int zoom = in.readInt();
                // The first unreadable record ends the loop. The marks read before it stay in the
                // vector.
                marks.addElement(new MapMarker(lat, lon, zoom, in.readUTF(), ids[i]));
            }
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
    }

    public static void deleteMark(MapMarker mark) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(MARKS, false);
            // A mark with id 0 or an already deleted record makes this throw; that is ignored.
            rs.deleteRecord(mark.id);
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
    }

    public static void deleteAllMarks() {
        try {
            RecordStore.deleteRecordStore(MARKS);
        } catch (Throwable e) {
        }
    }

    // ------ Records ---------

    /**
     * Loads the record with that RecordStore id; throws when it is missing.
     */
    public static RecordSource openRecord(int id, byte type) throws Exception {
        // Store name is RECORDS plus the type, for example "records3" for type 3. A missing store
        // throws here.
        RecordStore rs = RecordStore.openRecordStore(RECORDS + type, false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            RecordSource r;
            if (type == 4) {
                // Type 4 records are read as KmlDownloader; all other types as plain RecordSource.
                r = new KmlDownloader(in);
            } else {
                r = new RecordSource(type);
                r.load(in);
            }
            r.id = id;
            return r;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Opens a recorded track to go on recording into it.
     */
    public static RecordSource openRecording(int id) throws Exception {
        RecordSource r = openRecord(id, (byte) 3);
        r.recording = true;
        return r;
    }

    /**
     * Stores the record under its id, or as a new record when it has none yet (or its record is
     * gone); the new id is set on the record.
     */
    public synchronized void saveRecord(RecordSource r) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORDS + r.kind, true);
            // setRecord fails on an id whose record was deleted. The catch then falls through to
            // adding a new record.
            if (r.id > 0) {
                byte[] b = recordBytes(r);
                try {
                    rs.setRecord(r.id, b, 0, b.length);
                    return;
                } catch (InvalidRecordIDException e) {
                }
            }
            // The id is predicted before adding because the saved bytes are built from r. When
            // addRecord returns another id, the bytes are rebuilt and rewritten under the real id.
            r.id = rs.getNextRecordID();
            byte[] b = recordBytes(r);
            int newId = rs.addRecord(b, 0, b.length);
            if (newId != r.id) {
                r.id = newId;
                b = recordBytes(r);
                rs.setRecord(newId, b, 0, b.length);
            }
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
    }

    private static byte[] recordBytes(RecordSource r) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        r.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Lists the records of one type for getRecordCount, getRecordName and getRecordSize.
     */
    public void selectRecordType(byte type) {
        // Without a store of that type the lists end up empty.
        int[] ids = new int[0];
        String[] names = new String[0];
        int[] sizes = new int[0];
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORDS + type, false);
            ids = sortedIds(rs);
            names = new String[ids.length];
            sizes = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // The name is the leading UTF string of the record, left empty when the record
                // cannot be read. Its size is kept even then.
                names[i] = Constants.EMPTY;
                try {
                    byte[] b = rs.getRecord(ids[i]);
                    sizes[i] = b.length;
                    names[i] = new DataInputStream(new ByteArrayInputStream(b)).readUTF();
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
        // Assigned only at the end, so the getters never see arrays of different lengths.
        listIds = ids;
        listNames = names;
        listSizes = sizes;
    }

    public int getRecordCount() {
        return listIds.length;
    }

    public String getRecordName(int i) {
        // i refers to the list of the last selectRecordType call.
        return listNames[i];
    }

    /**
     * Size in bytes of the i-th listed record.
     */
    public int getRecordSize(int i) {
        return listSizes[i];
    }

    /**
     * Loads the i-th listed record; null when that fails.
     */
    public RecordSource loadRecord(int i, byte type) {
        try {
            return openRecord(listIds[i], type);
        } catch (Throwable e) {
            return null;
        }
    }

    public void deleteRecord(int i, byte type) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORDS + type, false);
            rs.deleteRecord(listIds[i]);
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
        // Record ids shift in the list after a delete, so the list is rebuilt.
        selectRecordType(type);
    }

    public void clearRecordType(byte type) {
        try {
            RecordStore.deleteRecordStore(RECORDS + type);
        } catch (Throwable e) {
        }
        selectRecordType(type);
    }

    // ------ Tile cache ---------

    private static Long tileKey(int key, int x, int y, int zoom) {
        // Packs key into bits 56-63, zoom into 48-55, x into 24-47 and y into 0-23. Keys stay
        // distinct only for x and y in 0..2^24-1 and zoom below 256. Example: key 9, zoom 3, x 2,
        // y 5 gives 0x0903000002000005.
        return new Long(((long) (key & 0xff) << 56) | ((long) zoom << 48) | ((long) x << 24) | (long) y);
    }

    /**
     * Opens the cache store and reads its index. Called holding cacheLock.
     */
    private void openCache() throws RecordStoreException, IOException {
        if (cache != null) {
            return;
        }
        cache = RecordStore.openRecordStore(CACHE, true);
        cacheEntries.clear();
        // The index is rebuilt by reading every cached record, once per opening of the store.
        RecordEnumeration en = cache.enumerateRecords(null, null, false);
        while (en.hasNextElement()) {
            int id = en.nextRecordId();
            byte[] b = cache.getRecord(id);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            byte key = in.readByte();
            int x = in.readInt();
            int y = in.readInt();
            int zoom = in.readInt();
            ImageEntry e = new ImageEntry(zoom, x, y, id, key);
            // 13 header bytes: the key byte plus three ints. size is the PNG length alone.
            e.size = b.length - 13;
            cacheEntries.put(tileKey(key, x, y, zoom), e);
        }
        en.destroy();
    }

    /**
     * Serves a tile from the cache: true when it is stored there, and its image is then decoded
     * on the tile's decoder thread. A stored copy that cannot be read is dropped and the tile
     * loads itself instead.
     */
    public boolean request(final Tile tile) {
        final ImageEntry e;
        synchronized (cacheLock) {
            try {
                openCache();
            } catch (Throwable ex) {
                // A cache that cannot be opened counts as a miss.
                return false;
            }
            e = (ImageEntry) cacheEntries.get(tileKey(tile.key, tile.tileX, tile.tileY, tile.zoom));
        }
        if (e == null) {
            return false;
        }
        // The record is read and decoded on its own thread, so request returns at once.
        tile.decoderThread = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] b;
                    synchronized (cacheLock) {
                        openCache();
                        b = cache.getRecord(e.recordId);
                    }
                    // The PNG starts after the 13-byte header.
                    tile.image = Image.createImage(b, 13, b.length - 13);
                } catch (Throwable ex) {
                    synchronized (cacheLock) {
                        // Only the index entry is dropped, so later requests miss; the stored
                        // record itself stays.
                        cacheEntries.remove(tileKey(tile.key, tile.tileX, tile.tileY, tile.zoom));
                    }
                    tile.loaded = false;
                    tile.load();
                }
                tile.decoderThread = null;
                try {
                    ScreenManager.instance.repaint();
                } catch (Throwable ex) {
                }
            }
        });
        tile.decoderThread.start();
        return true;
    }

    /**
     * Keeps a downloaded PNG for the tile's key, x, y and zoom; the oldest tiles make room.
     */
    public void store(Tile tile, byte[] data) {
        synchronized (cacheLock) {
            try {
                openCache();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 13);
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(tile.key);
                out.writeInt(tile.tileX);
                out.writeInt(tile.tileY);
                out.writeInt(tile.zoom);
                out.write(data, 0, data.length);
                byte[] b = bytes.toByteArray();
                Long k = tileKey(tile.key, tile.tileX, tile.tileY, tile.zoom);
                ImageEntry old = (ImageEntry) cacheEntries.get(k);
                if (old != null) {
                    cache.setRecord(old.recordId, b, 0, b.length);
                    // The record id is kept on rewrite, so the tile keeps its age for
                    // removeOldest.
                    old.size = data.length;
                    return;
                }
                // Checked on every store. After largeCache is turned off, the next new tile
                // shrinks the cache to the smaller limit.
                while (cacheEntries.size() >= (Tile.largeCache ? LARGE_CACHE_LIMIT : CACHE_LIMIT)) {
                    removeOldest();
                }
                int id;
                try {
                    id = cache.addRecord(b, 0, b.length);
                } catch (RecordStoreFullException full) {
                    removeOldest();
                    removeOldest();
                    id = cache.addRecord(b, 0, b.length);
                }
                ImageEntry e = new ImageEntry(tile.zoom, tile.tileX, tile.tileY, id, tile.key);
                e.size = data.length;
                cacheEntries.put(k, e);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Deletes the tile stored first. Called holding cacheLock.
     */
    private void removeOldest() throws RecordStoreException {
        Long oldestKey = null;
        ImageEntry oldest = null;
        for (Enumeration en = cacheEntries.keys(); en.hasMoreElements();) {
            Long k = (Long) en.nextElement();
            ImageEntry e = (ImageEntry) cacheEntries.get(k);
            // Record ids grow with each add, so the lowest id is the tile added first.
            if (oldest == null || e.recordId < oldest.recordId) {
                oldest = e;
                oldestKey = k;
            }
        }
        if (oldest == null) {
            // Nothing is left to delete. store's caller sees no tile cached.
            throw new RecordStoreFullException();
        }
        cacheEntries.remove(oldestKey);
        cache.deleteRecord(oldest.recordId);
    }

    /**
     * The stored tile (cached, or of the chosen internal layer) whose centre is nearest to the
     * position; a deeper zoom wins a tie. Null when nothing is stored.
     */
    public ImageEntry findNearest(double lat, double lon) {
        synchronized (cacheLock) {
            try {
                openCache();
            } catch (Throwable e) {
            }
        }
        ImageEntry best = null;
        double bestDistance = Double.MAX_VALUE;
        Hashtable[] tables = {cacheEntries, layerEntries};
        for (int t = 0; t < tables.length; t++) {
            for (Enumeration en = tables[t].elements(); en.hasMoreElements();) {
                ImageEntry e = (ImageEntry) en.nextElement();
                // Side of one tile in world pixels at that zoom. The centre is half a side past
                // the tile's corner.
                int size = Constants.worldSize(e.zoom) / Constants.tilesPerSide(e.zoom);
                double d = RecordSource.distance(lat, lon,
                        Constants.yToLatitude(e.tileY * size + size / 2, e.zoom),
                        Constants.xToLongitude(e.tileX * size + size / 2, e.zoom));
                // With equal distances the deeper zoom wins, whichever table it comes from.
                if (best == null || d < bestDistance || (d == bestDistance && e.zoom > best.zoom)) {
                    best = e;
                    bestDistance = d;
                }
            }
        }
        return best;
    }

    // ------ Internal layers ---------

    /**
     * Adds one tile of a map file to the layer being imported; the first tile starts a new layer.
     * The tile object is reused by the caller, so only its values are kept.
     */
    public void addTile(Tile tile, byte[] data, int len) throws RecordStoreException, IOException {
        if (newLayer == null) {
            int n = 1;
            // Takes the first unused number: with layer1 and layer3 listed, the new store is
            // layer2.
            while (indexOf(Settings.internalLayers, LAYER + n) >= 0) {
                n++;
            }
            newLayerName = LAYER + n;
            newLayerNumber = n;
            // A store of that name not listed in the settings is deleted, with its index, before
            // use.
            try {
                RecordStore.deleteRecordStore(newLayerName);
            } catch (Throwable e) {
            }
            try {
                RecordStore.deleteRecordStore(newLayerName + "i");
            } catch (Throwable e) {
            }
            newLayerIndex = new ByteArrayOutputStream();
            newLayerIndexOut = new DataOutputStream(newLayerIndex);
            newLayerCount = 0;
            layerComplete = false;
            newLayer = RecordStore.openRecordStore(newLayerName, true);
        }
        // Only the first len bytes of data are stored. The record holds the PNG with no header.
        int id = newLayer.addRecord(data, 0, len);
        newLayerIndexOut.writeInt(tile.tileX);
        newLayerIndexOut.writeInt(tile.tileY);
        newLayerIndexOut.writeInt(tile.zoom);
        // Each index entry is 16 bytes: x, y, zoom and the record id.
        newLayerIndexOut.writeInt(id);
        newLayerCount++;
    }

    /**
     * Marks the layer being imported as complete, so finishLoading keeps it.
     */
    public void setComplete(boolean complete) {
        layerComplete = complete;
    }

    /**
     * Ends the import: a complete layer gets its index written and is added to the internal
     * layers of the settings (its viewport is already in the last slots of layerViewports), an
     * incomplete one is deleted.
     */
    public void finishLoading() {
        if (newLayer == null) {
            return;
        }
        RecordStore rs = null;
        try {
            closeStore(newLayer);
            if (layerComplete) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Index record layout: the tile count, then the entries.
                out.writeInt(newLayerCount);
                out.write(newLayerIndex.toByteArray());
                byte[] b = bytes.toByteArray();
                rs = RecordStore.openRecordStore(newLayerName + "i", true);
                rs.addRecord(b, 0, b.length);
                Settings.internalLayers = append(Settings.internalLayers, newLayerName);
                Settings.internalLayerNames = append(Settings.internalLayerNames, String.valueOf(newLayerNumber));
                // Called after the append, so the three spare slots become the new layer's and
                // three new spare slots follow.
                fitViewports();
                flush();
            } else {
                // An incomplete import loses its tile store. Its index was never written.
                RecordStore.deleteRecordStore(newLayerName);
            }
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
            // Reset in every case, so the next addTile starts a new layer.
            newLayer = null;
            newLayerIndex = null;
            newLayerIndexOut = null;
        }
    }

    /**
     * Chooses the internal layer (1-based) whose tiles loadLayerTile serves.
     */
    public void selectLayer(int n) {
        // The empty table is installed first, so loadLayerTile finds none of the old layer's tiles
        // while the new index is read.
        Hashtable entries = new Hashtable();
        synchronized (layerLock) {
            closeStore(layer);
            layer = null;
            layerNumber = 0;
            layerEntries = entries;
            // An n outside 1..internalLayers.length leaves no layer chosen.
            if (n < 1 || n > Settings.internalLayers.length) {
                return;
            }
            layerNumber = n;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(Settings.internalLayers[n - 1] + "i", false);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            // The index is the single record of the "i" store. A missing or unreadable index
            // leaves the layer without tiles.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(en.nextRecord()));
            en.destroy();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int x = in.readInt();
                int y = in.readInt();
                int zoom = in.readInt();
                entries.put(tileKey(LAYER_KEY, x, y, zoom), new ImageEntry(zoom, x, y, in.readInt(), LAYER_KEY));
            }
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Reads the tile's image from the chosen internal layer; false when the layer has no such
     * tile.
     */
    public boolean loadLayerTile(Tile tile) {
        ImageEntry e = (ImageEntry) layerEntries.get(tileKey(LAYER_KEY, tile.tileX, tile.tileY, tile.zoom));
        if (e == null) {
            return false;
        }
        try {
            byte[] b;
            synchronized (layerLock) {
                // The tile store is opened on the first tile and kept until selectLayer or close.
                if (layer == null) {
                    layer = RecordStore.openRecordStore(Settings.internalLayers[layerNumber - 1], false);
                }
                b = layer.getRecord(e.recordId);
            }
            // Layer records hold the PNG alone, unlike cache records with their 13-byte header.
            tile.image = Image.createImage(b, 0, b.length);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Gives layerViewports three slots per internal layer plus three spare ones, where MapLoader
     * puts the viewport of the layer it imports.
     */
    private static void fitViewports() {
        // Example: with 2 internal layers this gives 9 floats. Slots 0-5 belong to the layers, 6-8
        // are spare.
        int need = 3 * (Settings.internalLayers.length + 1);
        if (Settings.layerViewports.length != need) {
            float[] v = new float[need];
            // A longer old array is cut to the new size; a shorter one is padded with zeros.
            System.arraycopy(Settings.layerViewports, 0, v, 0, Math.min(need, Settings.layerViewports.length));
            Settings.layerViewports = v;
        }
    }

    // ------ Helpers ---------

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            if (s.equals(a[i])) {
                return i;
            }
        }
        return -1;
    }

    private static String[] append(String[] a, String s) {
        String[] b = new String[a.length + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        b[a.length] = s;
        return b;
    }

    /**
     * Record ids of a store in ascending order, that is in the order the records were added.
     */
    private static int[] sortedIds(RecordStore rs) throws RecordStoreException {
        RecordEnumeration en = rs.enumerateRecords(null, null, false);
        int[] ids = new int[en.numRecords()];
        int k = 0;
        // k also stops at the array size if the enumeration yields more ids than it counted.
        while (en.hasNextElement() && k < ids.length) {
            ids[k++] = en.nextRecordId();
        }
        en.destroy();
        // Insertion sort into ascending order.
        for (int i = 1; i < k; i++) {
            int v = ids[i];
            int j = i - 1;
            while (j >= 0 && ids[j] > v) {
                ids[j + 1] = ids[j];
                j--;
            }
            ids[j + 1] = v;
        }
        return ids;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                // A failing close is ignored.
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }
}
