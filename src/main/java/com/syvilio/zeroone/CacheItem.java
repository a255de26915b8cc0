package com.syvilio.zeroone;

/**
 * One entry of an AudioCacheMap: a source URI and where its cached file is.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String filePath = "";
    boolean cached;
    Status status = Status.READY;
    /**
     * -1 until a position is set.
     */
    int position = -1;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * A new item with no key, for lookups that find nothing.
     */
    public static CacheItem empty() {
        // Each call gives a new item that belongs to no map, so changing it changes no map.
        return new CacheItem("");
    }

    public String getKey() {
        return key;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isCached() {
        return cached;
    }

    public Status getStatus() {
        return status;
    }

    public int getPosition() {
        return position;
    }
}
