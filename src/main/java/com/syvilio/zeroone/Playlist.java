package com.syvilio.zeroone;

import android.content.Context;

import java.io.IOException;

// SKELETON: to be written
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String imageUri;

    public Playlist(PlaylistFile file, Context context) {
    }

    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        public volatile FileState state = FileState.PENDING;
        public long timestamp;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
        }

        public void save(Context context, String filename) throws IOException {
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, CANCELLED, DONE }

        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String author;
        public String category;
        public String imageUri;

        public PlaylistExpander(String id, String name) {
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return false;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist build() {
            return null;
        }
    }
}
