/*
 * Runs FileDownloader as an IntentService under Robolectric against a fresh local TestServer per
 * test, and checks the broadcasts it sends and the files it writes. run() handles one intent
 * synchronously, idles the main looper so the local broadcasts arrive, and reduces them to the
 * last segment of their action names, so tests compare plain lists like DOWNLOADING, PROGRESS,
 * DOWNLOADED. Extras are set and read by key strings built from X. The cancel test instead calls
 * onStartCommand, so the download runs on the service's own worker thread while the test polls
 * with await().
 */
package com.syvilio.zeroone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix shared by every extra key the downloader reads and writes in these tests.
     */
    private static final String X = "com.syvilio.zeroone.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            heard.add(intent);
        }
    };
    private TestServer server;

    @Before
    public void listen() throws IOException {
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Covers the five broadcast actions the downloader sends, each under the same action
        // prefix.
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.syvilio.zeroone.FileDownloader.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.close();
    }

    private static Intent request(String uri, String path) {
        return new Intent().putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", path);
    }

    private List<String> run(Intent intent) {
        // Cleared first so the returned list covers only this intent.
        heard.clear();
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return actions();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Keeps the text after the last dot, so an action ending in broadcast.DOWNLOADED becomes
        // DOWNLOADED.
        for (Intent i : heard) actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /**
     * Waits until the action has been heard at least the given number of times, failing after ten
     * seconds; each pass sleeps 10 ms and idles the main looper.
     */
    private void await(String action, int times) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Collections.frequency(actions(), action) < times) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads an extra from the most recent broadcast.
     */
    private String last(String extra) {
        return heard.get(heard.size() - 1).getStringExtra(X + extra);
    }

    @Test
    public void downloadsToAFileOrIntoAFolder() throws Exception {
        byte[] body = new byte[3 << 20]; // over the 2 MB buffer: several reads
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 251);
        AtomicReference<String> accept = new AtomicReference<>();
        String uri = server.serve("/audio/song.mp3", exchange -> {
            // The handler records the Accept header so the test can check the ACCEPT_HEADER extra
            // reached the server.
            accept.set(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        File dir = context.getCacheDir();
        File file = new File(dir, "a.mp3");
        // Two rounds: a file target is used as given, while a folder target gets a file named
        // after the URI's last path segment, here song.mp3.
        for (File[] pair : new File[][]{{file, file}, {dir, new File(dir, "song.mp3")}}) {
            List<String> actions = run(request(uri, pair[0].getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*"));
            // Collapsing repeats through a LinkedHashSet keeps first-seen order, so any number of
            // PROGRESS broadcasts counts as one while the order is still checked.
            assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), new ArrayList<>(new LinkedHashSet<>(actions)));
            // The second-to-last broadcast is the final PROGRESS, which reports every byte of the
            // body as both done and total.
            Intent progress = heard.get(heard.size() - 2);
            assertEquals(body.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
            assertEquals(body.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
            assertEquals(pair[1].getAbsolutePath(), last("TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(pair[1].toPath()));
            assertEquals("audio/*", accept.get());
        }
    }

    @Test
    public void cancelStopsTheDownloadOfItsUriOnly() throws Exception {
        CompletableFuture<Void> release = new CompletableFuture<>();
        String uri = server.serve("/slow.mp3", exchange -> {
            // The server announces 20 bytes, sends 10, then blocks until release completes or ten
            // seconds pass, keeping the download mid-body.
            exchange.sendResponseHeaders(200, 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10]);
            out.flush();
            release.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
            out.write(new byte[10]);
            out.close();
        });
        File file = new File(context.getCacheDir(), "slow.mp3");
        Intent download = request(uri, file.getPath());
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        service.onStartCommand(download, 0, 1); // runs on the service's worker thread
        // One PROGRESS means the first 10 bytes were read and the worker is blocked waiting for
        // the rest.
        await("PROGRESS", 1);
        // A cancel naming a different URI must not stop this download and sends no CANCELLED.
        Intent cancel = request(uri + "x", null).setAction("com.syvilio.zeroone.FileDownloader.action.CANCEL");
        service.onStartCommand(cancel, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions().contains("CANCELLED"));
        service.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", uri), 0, 3);
        // Releasing the server lets the blocked read return, so the worker can see the cancel and
        // stop.
        release.complete(null);
        await("CANCELLED", 2); // the second comes from the worker once the download has stopped
        await("ERROR", 2); // then the worker answers the two queued cancel intents
        assertFalse(actions().contains("DOWNLOADED"));
        // The partly written file is removed after the cancel.
        assertFalse(file.exists());
        service.onStartCommand(new Intent(cancel.getAction()), 0, 4); // a plain cancel, with no extras
        // A cancel with no extras at all is still answered with CANCELLED.
        await("CANCELLED", 3);
    }

    @Test
    public void unacceptableTypeOrNotFoundIsAnError() {
        String file = new File(context.getCacheDir(), "page.mp3").getPath();
        // The content type carries a charset parameter, yet still matches the unacceptable type
        // text/html.
        String html = server.serve("/page", 200, "text/html; charset=utf-8", new byte[]{'<'});
        String none = server.serve("/none", 404, "text/plain", new byte[]{'-'});
        for (String[] pair : new String[][]{{html, "text/html"}, {none, "404"}}) {
            Intent intent = request(pair[0], file)
                    .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
            assertEquals(List.of("DOWNLOADING", "ERROR"), run(intent));
            // The message names the cause: the rejected type for the page, the status code for the
            // missing file.
            assertTrue(last("ERROR_MESSAGE").contains(pair[1]));
        }
        // Neither failure leaves a file behind at the target path.
        assertFalse(new File(file).exists());
    }

    @Test
    public void requestWithoutUriOrPathIsInvalid() {
        // Missing URI, missing path, or neither: each gives a lone ERROR without DOWNLOADING,
        // carrying the invalid-parameters string resource.
        for (Intent intent : new Intent[]{request(null, "a.mp3"), request("http://a/a.mp3", null), new Intent()}) {
            assertEquals(List.of("ERROR"), run(intent));
            assertEquals(context.getString(R.string.error_invalid_parameters), last("ERROR_MESSAGE"));
        }
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws IOException {
        File file = new File(context.getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[]{1});
        Intent intent = request(server.serve("/kept.mp3", 200, "audio/mpeg", new byte[]{2}), file.getPath());
        // With OVERWRITE false and the target already present, only DOWNLOADED is sent, naming the
        // existing file.
        assertEquals(List.of("DOWNLOADED"), run(intent.putExtra(X + "OVERWRITE", false)));
        assertEquals(file.getAbsolutePath(), last("TO_PATH"));
        // The server counted no requests, so the existing file was kept without any network
        // traffic.
        assertEquals(0, server.requests.get());
    }
}
