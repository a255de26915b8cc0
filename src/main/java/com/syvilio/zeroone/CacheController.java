/*
 * The calls a client bound to the audio cache can make: start, overwrite or delete downloads of
 * source URIs, and read the state of their cache items.
 */
package com.syvilio.zeroone;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheController {

    /**
     * AudioCacheMap.setStatus calls this after releasing the map's lock, on the thread that
     * changed the status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean requestDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent launchIntent);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getItemFileName(String key);

    void setStatusListener(StatusListener listener);
}
