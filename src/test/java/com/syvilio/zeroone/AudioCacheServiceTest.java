/*
 * Drives AudioCacheService under Robolectric through start commands, its binder and direct method
 * calls, and checks the cache statuses it keeps and the local broadcasts it sends. start() creates
 * the service controller once per test and delivers every later command to that same instance, so
 * the service's maps carry over between steps. Worker IntentServices that the service starts are
 * not run automatically: run() takes the next started intent for the wanted class, handles it on
 * the test thread, then drains the main looper so the resulting broadcasts land in heard. Work
 * finished on AsyncTask threads, such as file deletion, is polled with await(). A TestServer
 * serves the HTTP bodies that downloads fetch and is closed after each test.
 */
package com.syvilio.zeroone;

import static com.syvilio.zeroone.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Key of the extra that carries a cache file's path in the DOWNLOADED, ALREADY_IN_CACHE and
     * DELETED broadcasts the tests read.
     */
    private static final String TO_PATH = "com.syvilio.zeroone.extra.TO_PATH";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in the order the main looper delivered it; tests read it by index
     * when order matters and through heard(String) otherwise.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Built in the constructor, so each test instance gets its own server, which stop() closes.
     */
    private final TestServer server;
    /**
     * Null until the first start(); a test that destroys the service itself sets it back to null
     * so stop() does not destroy it a second time.
     */
    private ServiceController<AudioCacheService> service;

    public AudioCacheServiceTest() throws Exception {
        server = new TestServer();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Lists every broadcast action the tests inspect, so order checks and absence checks both
        // see the full stream.
        for (String action : new String[]{ACTION_BROADCAST_DOWNLOADING, ACTION_BROADCAST_DOWNLOADED,
                ACTION_BROADCAST_ALREADY_IN_CACHE, ACTION_BROADCAST_DELETED, ACTION_BROADCAST_SAVED,
                ACTION_BROADCAST_LOADED, ACTION_BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter holds every category the intent names, so
        // this lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stop() {
        // The broadcast manager outlives the test: a service left running would hear the next one.
        if (service != null) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.close();
    }

    /** Sends the command to the test's service, creating it first. */
    private AudioCacheService start(Intent command) {
        if (service == null) {
            // Only the first command creates the service; later calls skip this so the same
            // instance keeps its state.
            service = Robolectric.buildService(AudioCacheService.class, command).create();
        }
        // Every command is sent with flags 0 and start id 1, and the running service instance is
        // returned for direct calls.
        return service.withIntent(command).startCommand(0, 1).get();
    }

    private static Intent command(String action, String uri) {
        return new Intent(action).putExtra(EXTRA_FROM_URI, uri);
    }

    /** Plays the system's part: runs the next intent started for this service class. */
    private void run(Class<? extends IntentService> type) {
        Intent intent;
        do {
            // Started intents for other classes are taken off the queue and dropped, and the
            // assertion fails if the queue empties before one for the wanted class turns up.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // handleIntent runs the worker's onHandleIntent synchronously on the test thread.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
    }

    private static void idle() {
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so nothing
        // reaches the recorder until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls for work done on an AsyncTask thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; each pass sleeps 5 ms and idles the main looper so results posted
        // back from the background thread are delivered before the next check.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    /**
     * Gives the first broadcast with that action, or null if none was heard; later broadcasts of
     * the same action are ignored.
     */
    private Intent heard(String action) {
        for (Intent intent : heard) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static File cachedFile(AudioCacheService service, String key) throws Exception {
        // Puts a one-byte file at the path the current map would choose for the key, creating
        // parent folders first since they may not exist yet.
        File file = new File(service.currentMap.createFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{7});
        service.currentMap.setFilePath(key, file.getPath());
        // Marking the item cached through the service, not the map, lets the service react to the
        // change as it would for a real download.
        service.setItemFlag(key, true);
        return file;
    }

    private AudioCacheMap load(String name) throws Exception {
        // Reads a saved cache file from the app's files folder into a new map, built with the same
        // constructor arguments used elsewhere in these tests.
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.load(app.getFileStreamPath(name));
        return map;
    }

    @Test
    public void downloadCachesTrackOnce() throws Exception {
        byte[] body = {1, 2, 3, 4};
        String url = server.serve("/one.mp3", 200, "audio/mpeg", body);
        AudioCacheService s = start(command(ACTION_DOWNLOAD, url));
        // The item stays QUEUED until run() hands FileDownloader its intent, since the download
        // does not run on its own.
        assertEquals(CacheItem.Status.QUEUED, s.getItem(url).getStatus());
        run(FileDownloader.class);
        // Indexes 0 and 1 show DOWNLOADING then DOWNLOADED with no broadcast in between.
        assertEquals(ACTION_BROADCAST_DOWNLOADING, heard.get(0).getAction());
        assertEquals(ACTION_BROADCAST_DOWNLOADED, heard.get(1).getAction());
        String path = heard.get(1).getStringExtra(TO_PATH);
        assertEquals(s.getFilePath(url), path);
        assertEquals(CacheItem.Status.DOWNLOADED, s.getItem(url).getStatus());
        assertTrue(s.isCached(url));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));

        // A second download of a cached URL returns true and answers with ALREADY_IN_CACHE
        // carrying the same path.
        assertTrue(s.download(url, false, false, null));
        idle();
        assertEquals(path, heard(ACTION_BROADCAST_ALREADY_IN_CACHE).getStringExtra(TO_PATH));

        // With no active network, requestDownload refuses, adds no item, and the empty
        // started-service queue shows that neither this request nor the cached one started a
        // worker.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(s.requestDownload(url + "?2"));
        assertFalse(s.hasItem(url + "?2"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(s).isForegroundStopped()); // neither request is counted as a download
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        // ACTION_START only brings the service up, giving a running instance with an empty current
        // map.
        AudioCacheService s = start(new Intent(ACTION_START));
        File file = cachedFile(s, "http://h/two.mp3");
        start(command(ACTION_DELETE, "http://h/two.mp3"));
        // Deletion finishes on a background thread, so the test polls for the DELETED broadcast.
        await(() -> heard(ACTION_BROADCAST_DELETED) != null);
        assertEquals(file.getPath(), heard(ACTION_BROADCAST_DELETED).getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(s.isCached("http://h/two.mp3"));

        File late = cachedFile(s, "http://h/late.mp3");
        start(command(ACTION_DELETE, "http://h/late.mp3"));
        service.destroy(); // before the deletion reports back
        service = null;
        // A second DELETED broadcast still arrives after the service is destroyed, and the file is
        // gone, so the deletion outlives the service.
        await(() -> heard.stream().filter(i -> ACTION_BROADCAST_DELETED.equals(i.getAction())).count() == 2);
        assertFalse(late.exists());
    }

    @Test
    public void saveCacheOnlyAfterChange() throws Exception {
        // With EXTRA_ONLY_IF_CHANGED set, a save starts only when the map changed since the last
        // save.
        Intent save = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "three")
                .putExtra(EXTRA_ONLY_IF_CHANGED, true);
        AudioCacheService s = start(save);
        // Nothing changed since the service was created, so no saver starts.
        assertNull(shadowOf(app).getNextStartedService());
        // A status change marks the map as changed, so the next only-if-changed save starts
        // AudioCacheSaver.
        s.setItemState("k3", CacheItem.Status.READY);
        start(save);
        run(AudioCacheSaver.class);
        assertEquals("three", heard(ACTION_BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(load("three").contains("k3"));
        // Right after a save the map counts as unchanged again, so this request starts nothing.
        start(save);
        assertNull(shadowOf(app).getNextStartedService());

        // This save lacks the only-if-changed flag, so it starts a saver without needing a change.
        start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "three")); // a save is running...
        Thread.sleep(2);
        // The short sleep separates this change in time from the save already started; it must
        // still count as unsaved, so the later only-if-changed save starts and writes k3b.
        s.setItemState("k3b", CacheItem.Status.READY); // ...when a status changes
        run(AudioCacheSaver.class);
        start(save);
        run(AudioCacheSaver.class);
        assertTrue(load("three").contains("k3b"));
    }

    @Test
    public void switchToFileLoadsSavedCache() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.setFilePath("k4", "/x/four.mp3");
        saved.setCached("k4", true);
        // registerMap and getMap are the statically imported AudioCacheService methods; the saver
        // is started here as the system would start it, with only the file name as extra.
        registerMap("four", saved);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA_FILENAME, "four"));
        run(AudioCacheSaver.class);
        registerMap("four", null);

        AudioCacheService s = start(new Intent(ACTION_START));
        // Passing false starts an AudioCacheLoader for the named file, whose result fills the
        // service's current map.
        s.switchToFile("four", false);
        run(AudioCacheLoader.class);
        assertEquals("four", heard(ACTION_BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(s.isCached("k4"));
        assertEquals("/x/four.mp3", s.getFilePath("k4"));

        // A name with no saved file ends in an ERROR broadcast instead of LOADED.
        s.switchToFile("four.missing", false);
        run(AudioCacheLoader.class);
        assertNotNull(heard(ACTION_BROADCAST_ERROR));
    }

    @Test
    public void loadOfAFileBeingSavedWaitsThenMakesItCurrent() throws Exception {
        AudioCacheService s = start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "seven"));
        s.setItemFlag("k7", true);
        start(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "seven"));
        // The saver intent is pulled and run by hand because the assertion after it needs the
        // queue to hold nothing else.
        Intent saver = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService()); // the load waits for the save
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent();
        idle();
        run(AudioCacheLoader.class);
        assertEquals("seven", heard(ACTION_BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        // After the load the map registered under that name is the very object the service now
        // uses as current.
        assertSame(getMap("seven"), s.currentMap);
        assertTrue(s.isCached("k7"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        String url = server.serve("/five.mp3", 200, "audio/mpeg", new byte[]{5});
        AudioCacheService s = start(new Intent(ACTION_START));
        // The download is requested while five.a is current, then the service switches to five.b
        // before the downloader runs.
        s.switchToFile("five.a", false);
        s.requestDownload(url);
        s.switchToFile("five.b", false);
        run(FileDownloader.class);
        // DOWNLOADED is not sent when FileDownloader finishes but only once AudioCacheUpdater has
        // recorded the result in five.a's saved file.
        assertNull(heard(ACTION_BROADCAST_DOWNLOADED));
        run(AudioCacheUpdater.class);
        String path = heard(ACTION_BROADCAST_DOWNLOADED).getStringExtra(TO_PATH);
        AudioCacheMap a = load("five.a");
        assertTrue(a.isCached(url));
        assertEquals(path, a.getFilePath(url));
    }

    @Test
    public void boundClientReadsItemsAndHearsStatus() {
        String url = "http://h/six.mp3";
        // onBind returns a ServiceBinder whose service is used through the CacheController
        // interface, as a bound client would.
        CacheController c = (CacheController) ((ServiceBinder<?>) start(new Intent(ACTION_START))
                .onBind(new Intent())).getService();
        List<String> told = new ArrayList<>();
        c.setStatusListener((key, status) -> told.add(key + " " + status));
        assertTrue(c.requestDownload(url));
        // The listener hears exactly one QUEUED update, and hears it synchronously during
        // requestDownload.
        assertEquals(Arrays.asList(url + " QUEUED"), told);
        assertEquals(CacheItem.Status.QUEUED, c.getItem(url).getStatus());
    }

    @Test
    public void leastRecentlyUsedIsDroppedPastMaxSize() throws Exception {
        AudioCacheService s = start(new Intent(ACTION_START));
        File kept = cachedFile(s, "http://h/kept.mp3");
        File old = cachedFile(s, "http://h/old.mp3");
        // Touching the kept entry makes the old one the least recently used.
        s.isCached("http://h/kept.mp3");
        // Counting kept and old, this loop leaves one entry more than maxCacheSize; with a maximum
        // of 5 that is kept, old and k2 to k5, six in all, so one must go.
        for (int i = 2; i <= maxCacheSize(); i++) {
            s.setItemPosition("k" + i, i);
        }
        await(() -> heard(ACTION_BROADCAST_DELETED) != null);
        assertEquals("http://h/old.mp3", heard(ACTION_BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertFalse(s.hasItem("http://h/old.mp3"));
    }

    @Test
    public void mergeAddsEntriesAndCachedOneWins() {
        AudioCacheMap mine = new AudioCacheMap(9, null);
        AudioCacheMap other = new AudioCacheMap(9, null);
        mine.setFilePath("a", "/mine");
        other.setFilePath("a", "/other");
        other.setCached("a", true);
        mine.setFilePath("b", "/mine");
        mine.setCached("b", true);
        other.setFilePath("b", "/other");
        other.setFilePath("c", "/other");
        // An entry only in the other map is added (c); where the two disagree, the side marked
        // cached keeps its path (a from other, b from mine).
        mine.merge(other);
        assertEquals("/other", mine.getFilePath("a"));
        assertEquals("/mine", mine.getFilePath("b"));
        assertEquals("/other", mine.getFilePath("c"));
    }

    @Test
    public void failedDownloadIsErrorWithDownloaderMessage() throws Exception {
        String url = server.serve("/gone.mp3", 404, "text/plain", new byte[]{0});
        AudioCacheService s = start(command(ACTION_DOWNLOAD, url));
        run(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, s.getItem(url).getStatus());
        // The error message joins the HTTP status line and the URL.
        assertEquals("HTTP 404 Not Found: " + url,
                heard(ACTION_BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    }
}
