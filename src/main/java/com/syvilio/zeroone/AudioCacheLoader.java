package com.syvilio.zeroone;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file named by EXTRA_FILENAME into a new map and registers it under
 * that name; answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        // false: this worker never calls startForeground.
        super("AudioCacheLoader", false);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) {
            return "ERROR";
        }
        // A fresh map, so a failed load registers nothing and leaves any registered map as it was.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
        try {
            map.load(getFileStreamPath(filename));
        } catch (FileNotFoundException e) {
            // A cache file that was never saved is reported apart from a read error.
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
        AudioCacheService.registerMap(filename, map);
        return "LOADED";
    }
}
