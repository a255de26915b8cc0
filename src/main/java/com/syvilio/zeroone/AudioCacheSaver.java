package com.syvilio.zeroone;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app-private file of that name; answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        // true: the worker shows a notification while it saves.
        super("AudioCacheSaver", true);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // With no registered map under the name, this answers ERROR and writes nothing.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            return "ERROR";
        }
        try {
            map.save(getFileStreamPath(filename));
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
