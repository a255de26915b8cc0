/*
 * Holds a playlist and two ways of producing one: PlaylistFile reads or writes it as JSON in an
 * app-private file, and PlaylistExpander builds it from an id, a name and parallel track arrays.
 * Each helper carries a state that its work moves from PENDING to RUNNING and then to DONE, or for
 * PlaylistFile to FAILED, by compare-and-set, so a CANCELLED set by another thread stays. The
 * public constructor copies the playlist a PlaylistFile holds.
 */
package com.syvilio.zeroone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks. A playlist file is one JSON object: the strings "id", "name",
 * "description", "author", "category" and "imageUri", and "tracks", an array of objects with the
 * strings "file", "title", "description" and "type". Every key may be left out; the file's
 * last-modified time is when it was saved.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String imageUri;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Only load and build create blank playlists to fill in.
     */
    private Playlist() {
    }

    /**
     * The playlist a successful load read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Needs a PlaylistFile that loaded successfully or was made with a playlist; one holding
        // none gives a NullPointerException here.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        description = loaded.description;
        author = loaded.author;
        category = loaded.category;
        imageUri = loaded.imageUri;
        // Copies the list, so adding to one playlist leaves the other unchanged; the Track
        // objects, whose fields are final, are shared.
        tracks.addAll(loaded.tracks);
    }

    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * newUpdater checks that state is a volatile FileState field, so renaming it or dropping
         * volatile makes class initialisation fail.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, FileState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, FileState.class, "state");

        /**
         * Set to CANCELLED from other threads; the work itself only moves it on from PENDING and
         * RUNNING, so a cancel is never overwritten.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * Last-modified time in milliseconds after the last successful load or save;
         * File.lastModified gives 0 when the file does not exist.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app-private file; a missing file throws FileNotFoundException, content that
         * is not a playlist an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            boolean ok = false;
            // Only a PENDING object moves to RUNNING; a second load on a DONE or FAILED object
            // leaves the state as it was, as the final compare-and-set then finds no RUNNING.
            STATE.compareAndSet(this, FileState.PENDING, FileState.RUNNING);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // optString with a null fallback reads an absent key as null, matching save, which
                // leaves null fields out.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.imageUri = json.optString("imageUri", null);
                JSONArray tracks = json.optJSONArray("tracks");
                // A missing tracks array gives no tracks; an element that is not an object makes
                // getJSONObject throw, which becomes the IOException below.
                for (int i = 0; tracks != null && i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // The playlist and timestamp change only once the whole file has parsed, so a
                // failed load keeps any earlier playlist.
                playlist = loaded;
                timestamp = context.getFileStreamPath(filename).lastModified();
                ok = true;
            } catch (JSONException e) {
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                // RUNNING becomes DONE or FAILED; a CANCELLED set meanwhile fails the
                // compare-and-set and stays. Any exception, FileNotFoundException included, counts
                // as failed.
                STATE.compareAndSet(this, FileState.RUNNING, ok ? FileState.DONE : FileState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            boolean ok = false;
            STATE.compareAndSet(this, FileState.PENDING, FileState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // put with a null value leaves the key out, so null fields are absent from the
                // file and load reads them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("imageUri", playlist.imageUri);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
                // Indented by two spaces per level, and written in UTF-8 to match the reader in
                // load.
                out.write(json.toString(2).getBytes("UTF-8"));
                ok = true;
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist to " + filename, e);
            } finally {
                STATE.compareAndSet(this, FileState.RUNNING, ok ? FileState.DONE : FileState.FAILED);
            }
            // Reached only after a successful write, since an exception leaves the method before
            // this line.
            timestamp = context.getFileStreamPath(filename).lastModified();
        }
    }

    /**
     * Builds a playlist from an id, a name, the public descriptive fields and parallel track
     * arrays; setTracks must be called before build.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, CANCELLED, DONE }

        private static final AtomicReferenceFieldUpdater<PlaylistExpander, ExpandState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, ExpandState.class, "state");

        /**
         * As PlaylistFile's state: cancel() may come from another thread and is never
         * overwritten.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String author;
        public String category;
        public String imageUri;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Track i takes element i of each array; there is one track per file.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept, not copied, so changing them before build changes the tracks.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist build() {
            // As in PlaylistFile.load, only PENDING moves to RUNNING, so a cancel before build
            // keeps CANCELLED; build itself does not stop when cancelled.
            STATE.compareAndSet(this, ExpandState.PENDING, ExpandState.RUNNING);
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUri = imageUri;
            // files sets the count: with two files, tracks 0 and 1 take elements 0 and 1 of every
            // array, and a shorter titles, descriptions or trackTypes array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            STATE.compareAndSet(this, ExpandState.RUNNING, ExpandState.DONE);
            return playlist;
        }
    }
}
