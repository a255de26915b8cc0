package com.syvilio.zeroone;

/**
 * Stand-in for the app's audio player, which is not part of this project: it only keeps the
 * playlist that playback would use, as the playlist manager hands it on.
 */
public class AudioService {

    /**
     * volatile so a playlist set on one thread is seen by others; the latest call wins.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
