package com.syvilio.zeroone;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by source URI, in least recently used order. Setting a value
 * on an unknown key adds it; past maxSize entries the least recently used one is dropped and its
 * cached file deleted in the background.
 * <p>
 * A cache file holds one line per item: key, file path and cached flag, separated by tabs.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * Stands for "no map"; it keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "audio_cache";

    MapListener deleteListener;
    CacheController.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, MapListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order (the true): get and put move a key to the end, so the eldest entry is
        // always the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion. With maxSize 3, adding a fourth key drops the
                // least recently used one; EMPTY, with maxSize 0, drops every key as soon as it is
                // added.
                if (size() > AudioCacheMap.this.maxSize) {
                    dropped(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void dropped(final CacheItem item) {
        // Only an item that was downloaded and has a path has a file to delete.
        if (item.cached && item.filePath.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Read when the task completes on the main thread, so a listener set after the
                    // eviction still hears of it.
                    if (deleteListener != null) {
                        deleteListener.onDeleted(item.key, item.filePath, success);
                    }
                }
            }).execute(item.filePath);
        }
    }

    /**
     * Callers hold the lock. The get counts as use, and adding an unknown key may evict the least
     * recently used item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not count as use, so it leaves the order alone.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Never null: an unknown key gives a new keyless item. A known key's lookup counts as use.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // Called outside the lock, so a slow listener does not hold up other callers of the map.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatusAt(String key, int position, CacheItem.Status status) {
        setPosition(key, position);
        setStatus(key, status);
    }

    public synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String filePath) {
        obtain(key).filePath = filePath;
    }

    /**
     * A path in the cache folder named from the URI: its hash, so that URIs ending alike stay
     * apart, and the file name that the URI suggests.
     */
    public String createFilePath(String key) {
        // %08x pads the hash to eight hex digits; a negative hash prints as its two's-complement
        // bits, so -1 gives ffffffff.
        String name = String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        // Needs AndromoApplication.onCreate to have run.
        return new File(AndromoApplication.getAppContext().getFilesDir(), DIRECTORY).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        String path = getFilePath(key);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * Adds the other map's entries; for a key both hold, the cached one wins.
     */
    public void merge(AudioCacheMap other) {
        // Taken before locking this map, so the two maps are never locked at once.
        List<CacheItem> otherItems = other.getItems();
        synchronized (this) {
            for (CacheItem item : otherItems) {
                CacheItem mine = items.get(item.key);
                // The other map's item object itself is put, so later changes through either map
                // show in both.
                if (mine == null || (!mine.cached && item.cached)) {
                    // Putting may evict this map's least recently used item.
                    items.put(item.key, item);
                }
            }
        }
    }

    synchronized List<CacheItem> getItems() {
        return new ArrayList<>(items.values());
    }

    synchronized void save(File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            for (CacheItem item : items.values()) {
                // Status and position are not written, so a load gives them their defaults.
                writer.write(item.key + "\t" + item.filePath + "\t" + item.cached + "\n");
            }
        }
    }

    /**
     * Adds the items of a cache file; a missing file throws FileNotFoundException, a line that
     * is not key, path and flag an IOException.
     */
    synchronized void load(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so a line with an empty path still splits
                // into three.
                String[] fields = line.split("\t", -1);
                if (fields.length != 3) {
                    throw new IOException("Not a cache entry: " + line);
                }
                // An existing key keeps its status and position. Lines before a bad one stay
                // added.
                CacheItem item = obtain(fields[0]);
                item.filePath = fields[1];
                // Anything but "true", in any case, reads as false.
                item.cached = Boolean.parseBoolean(fields[2]);
            }
        }
    }
}
