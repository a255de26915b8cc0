/*
 * Exercises the playlist manager IntentService: loading JSON playlist files from app storage,
 * saving and expanding the current playlist, cancelling, and the load status it records. The
 * current playlist is static state reached through setCurrentPlaylist and getCurrentPlaylist, so
 * setUp clears it before each test and tests set it directly to give save and expand something to
 * work on. Each run builds a manager, handles one intent synchronously, then idles the main looper
 * so local broadcasts reach a receiver that writes each as action suffix, status and playlist id
 * into heard. Results are compared as those strings and as the flat text() form of a playlist.
 */
package com.syvilio.zeroone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and extra key prefixes are built from the manager's own constants, so keys follow any
     * change to them.
     */
    private static final String ACTION = Audioplayer_1601424672_faf213fc5d_PlaylistManager.getActionPrefix() + "action.";
    private static final String EXTRA = Audioplayer_1601424672_faf213fc5d_PlaylistManager.EXTRA_PREFIX + ".extra.";
    // A playlist file as the README describes it; ' stands for ".
    private static final String HAND_WRITTEN = "{'id': 'p1', 'name': 'Road', 'description': 'Songs', 'author': 'Ann',"
            + " 'category': 'Pop', 'imageUri': 'img/road.jpg', 'tracks': ["
            + "{'file': 'a.mp3', 'title': 'A', 'description': 'First', 'type': 'audio'},"
            + "{'file': 'b.mp3', 'title': 'B', 'description': 'Second', 'type': 'stream'}]}";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, each ending in "; "; a missing status or playlist id extra is
     * written as null.
     */
    private final StringBuilder heard = new StringBuilder();

    @Before
    public void setUp() {
        // Clears the static current playlist so nothing from an earlier test carries over.
        Audioplayer_1601424672_faf213fc5d_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "SAVED", "NOT_LOADED", "EXPANDED"}) {
            filter.addAction(Audioplayer_1601424672_faf213fc5d_PlaylistManager.ACTION_BROADCAST_PREFIX + ".PLAYLIST_" + name);
        }
        // Errors come on a separate action that does not follow the PLAYLIST_ naming of the
        // others.
        filter.addAction(Audioplayer_1601424672_faf213fc5d_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the text after the last dot of the action, such as PLAYLIST_LOADED or
                // ERROR.
                heard.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ')
                        .append(intent.getStringExtra(EXTRA + "STATUS")).append(' ')
                        .append(intent.getStringExtra(EXTRA + "PLAYLIST_ID")).append("; ");
            }
        }, filter);
    }

    /**
     * Runs the intent on a new manager and gives the broadcasts heard: action, status, playlist id.
     */
    private String run(IntentServiceController<Audioplayer_1601424672_faf213fc5d_PlaylistManager> manager) {
        // Cleared first so the returned string holds only this intent's broadcasts.
        heard.setLength(0);
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return heard.toString();
    }

    private String run(Intent intent) {
        // Each call builds and creates a new manager for the intent.
        return run(Robolectric.buildIntentService(Audioplayer_1601424672_faf213fc5d_PlaylistManager.class, intent).create());
    }

    private Intent load(String filename) {
        return Audioplayer_1601424672_faf213fc5d_PlaylistManager.createLoadIntent(context, filename);
    }

    private File write(String filename, String text) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Swapping ' for " turns the test text into JSON, written as UTF-8 into the files folder
        // where the manager opens it by name.
        Files.write(file.toPath(), text.replace('\'', '"').getBytes("UTF-8"));
        return file;
    }

    private static LoadStatus status() {
        // The status is read through the application context, the same one the manager runs in.
        return Audioplayer_1601424672_faf213fc5d_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static Playlist current() {
        return Audioplayer_1601424672_faf213fc5d_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The playlist's fields, then each track's.
     */
    private static String text(Playlist p) {
        // Playlist fields joined by |, then each track's file, title, description and type joined
        // by commas; a null field prints as null.
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.description + "|" + p.author + "|" + p.category + "|" + p.imageUri);
        for (Playlist.Track t : p.tracks) {
            s.append("|").append(t.file).append(",").append(t.title).append(",").append(t.description).append(",").append(t.type);
        }
        return s.toString();
    }

    private static Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p2", "Mix");
        expander.description = "Mixed";
        expander.author = "Bo";
        expander.category = "Jazz";
        expander.imageUri = "img/mix.png";
        // Builds playlist p2 named Mix with fixed metadata, passing the given files and two-entry
        // title, description and type arrays.
        return expander.setTracks(files, new String[] {"T1", "T2"}, new String[] {"D1", "D2"}, new String[] {"Y1", "Y2"}).build();
    }

    @Test
    public void loadReadsAHandWrittenFile() throws Exception {
        write("road.json", HAND_WRITTEN);
        // A successful load sends no status extra, hence null, and carries the playlist id.
        assertEquals("PLAYLIST_LOADED null p1; ", run(load("road.json")));
        assertEquals("p1|Road|Songs|Ann|Pop|img/road.jpg|a.mp3,A,First,audio|b.mp3,B,Second,stream", text(current()));
        // A playlist just loaded from disk is recorded as FRESH.
        assertEquals(LoadStatus.FRESH, status());
    }

    @Test
    public void expandTakesTheTracksFromTheArraysAndSaves() throws Exception {
        Audioplayer_1601424672_faf213fc5d_PlaylistManager.setCurrentPlaylist(playlist());
        // Framework string arrays stand in for the files, titles, descriptions and types
        // resources; the expected tracks below are built from the same arrays.
        int[] ids = {android.R.array.organizationTypes, android.R.array.imProtocols, android.R.array.phoneTypes, android.R.array.emailAddressTypes};
        Intent expand = new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILENAME", "mix.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", ids[0]).putExtra(EXTRA + "TITLES_RES_ID", ids[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ids[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ids[3]);
        // Expansion broadcasts EXPANDED with the playlist id, then, because SAVE_AFTER_EXPANDING
        // is set, SAVED without one.
        assertEquals("PLAYLIST_EXPANDED null p2; PLAYLIST_SAVED null null; ", run(expand));
        assertEquals(LoadStatus.SAVED, status());
        String[][] arrays = new String[4][];
        for (int i = 0; i < 4; i++) {
            arrays[i] = context.getResources().getStringArray(ids[i]);
        }
        StringBuilder expected = new StringBuilder("p2|Mix|Mixed|Bo|Jazz|img/mix.png");
        // Track i is made from element i of each array, and the track count follows the files
        // array.
        for (int i = 0; i < arrays[0].length; i++) {
            expected.append("|").append(arrays[0][i]).append(",").append(arrays[1][i]).append(",").append(arrays[2][i]).append(",").append(arrays[3][i]);
        }
        assertEquals(expected.toString(), text(current()));
        // Reads AudioService's static playlist field by reflection to check the expanded playlist
        // was handed to the player.
        Field handedOn = AudioService.class.getDeclaredField("playlist");
        handedOn.setAccessible(true);
        assertSame(current(), handedOn.get(null)); // the player gets the expanded playlist
        // Clearing and reloading mix.json gives the same text, so the saved file holds the
        // expanded tracks.
        Audioplayer_1601424672_faf213fc5d_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null p2; ", run(load("mix.json")));
        assertEquals(expected.toString(), text(current()));
    }

    @Test
    public void saveWritesWhatLoadGivesBack() {
        Playlist saved = playlist("x.mp3", "y.mp3");
        Audioplayer_1601424672_faf213fc5d_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED null null; ", run(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "mix.json")));
        Audioplayer_1601424672_faf213fc5d_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null p2; ", run(load("mix.json")));
        assertEquals(text(saved), text(current()));
    }

    @Test
    public void jobsAfterCancelAnswerCancelled() throws Exception {
        write("road.json", HAND_WRITTEN);
        IntentServiceController<Audioplayer_1601424672_faf213fc5d_PlaylistManager> manager =
                Robolectric.buildIntentService(Audioplayer_1601424672_faf213fc5d_PlaylistManager.class, load("road.json")).create();
        // A CANCEL delivered through onStartCommand before the queued load is handled makes that
        // load answer ERROR with CANCELLED_LOADING and set no playlist.
        manager.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING null; ", run(manager));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
        assertNull(current());
        Audioplayer_1601424672_faf213fc5d_PlaylistManager.setCurrentPlaylist(playlist());
        heard.setLength(0);
        // Calling onHandleIntent directly shows that jobs arriving after the cancel are refused
        // too; the error still carries p2, the current playlist's id.
        manager.get().onHandleIntent(new Intent(ACTION + "EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_EXPANDING p2; ", heard.toString());
    }

    @Test
    public void cancelDuringALoadIsNotOverwritten() throws Exception {
        write("road.json", HAND_WRITTEN);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The wrapper sets the file's state to CANCELLED while the load is opening the file, so
        // the check below shows the load did not overwrite it.
        file.load(new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                file.state = Playlist.PlaylistFile.FileState.CANCELLED;
                return super.openFileInput(name);
            }
        }, "road.json");
        assertTrue(file.isCancelled());
    }

    @Test
    public void loadFailuresAnswerNotLoadedWithTheReason() throws Exception {
        long hour = 3600000L;
        // The file's modified time is set two hours back: a one-hour limit gives STALE, a
        // three-hour limit loads it.
        write("old.json", "{'id': 'old'}").setLastModified(System.currentTimeMillis() - 2 * hour);
        assertEquals("PLAYLIST_NOT_LOADED STALE null; ", run(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", hour)));
        assertEquals("PLAYLIST_LOADED null old; ", run(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * hour)));
        // A missing file gives NOT_FOUND and unparseable text gives ERROR_LOADING, both as
        // PLAYLIST_NOT_LOADED.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND null; ", run(load("missing.json")));
        write("bad.json", "not a playlist");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING null; ", run(load("bad.json")));
    }

    @Test
    public void missingArgumentsAnswerErrors() {
        // Load and save without a file name, and expand with no current playlist, each answer
        // ERROR with their own status, and the last one is also recorded as the load status.
        assertEquals("ERROR ERROR_LOADING null; ", run(new Intent(ACTION + "LOAD")));
        Audioplayer_1601424672_faf213fc5d_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("ERROR ERROR_SAVING null; ", run(new Intent(ACTION + "SAVE")));
        Audioplayer_1601424672_faf213fc5d_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING null; ", run(new Intent(ACTION + "EXPAND")));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
    }
}
