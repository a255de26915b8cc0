package com.syvilio.zeroone;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked cached
 * at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its file), and
 * the map is saved; answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    static final String ACTION_SET_DOWNLOADED = "com.syvilio.zeroone.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_KEY = "com.syvilio.zeroone.extra.KEY";
    static final String EXTRA_PATH = "com.syvilio.zeroone.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Key and path must be present, though either may be empty.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0
                || key == null || path == null) {
            return "ERROR";
        }
        File file = getFileStreamPath(filename);
        try {
            // A registered map is changed in place, so everyone holding it sees the download too.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A map read here is only saved back, never registered.
                map = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
                try {
                    map.load(file);
                } catch (FileNotFoundException e) {
                    // A cache file that was never saved starts empty.
                }
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            // The whole file is rewritten from the map, not appended to.
            map.save(file);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
