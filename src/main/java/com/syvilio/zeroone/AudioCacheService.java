/*
 * Keeps one current AudioCacheMap of cached audio items for a named cache file, starts downloads
 * into it, and reports every result to the rest of the app as in-process local broadcasts.
 * Downloads, loading and saving run in separate services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) that this service starts with intents and then follows
 * through four receivers registered in onCreate and removed in onDestroy. Maps pass between these
 * services through the static audioCacheMaps registry keyed by cache file name, so intents carry
 * only names. activeDownloads, pendingUris and the foreground notification track running
 * downloads; when the count drops to zero the current file is saved if changed and the
 * notification is removed. lastChangeTime, lastHandledTime and saveStartTime decide whether a save
 * is needed, and savingFileName, loadingFileName and queuedFileName keep a load from overlapping a
 * save of the same file.
 */
package com.syvilio.zeroone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by forwarding each query and change to currentMap, with fixed
 * fallbacks once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * The value passed as the first constructor argument of every AudioCacheMap this service
     * creates: the field initializer, onCreate and switchToFile.
     */
    static int maxCacheSize() {
        return 1024;
    }

    // For posting notifications:
    private NotificationManager notificationManager;
    /**
     * Built once by getDownloadNotification and reused, so the progress handler and download()
     * change the same builder and its settings carry into every later build.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Counts downloads this service holds the foreground notification for. It is raised in
     * startForegroundNotification and for downloads started elsewhere that are seen here, and
     * lowered by the finish, cancel and error handlers, which clamp it at zero.
     */
    private int activeDownloads;

    /**
     * Each call raises the count and posts the notification under the same id as the progress
     * updates, so a second download only replaces the shown notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Name of the cache file whose map is currentMap; only switchToFile sets it. Downloads are
     * tagged with it, and the downloader receiver compares the tag with it to decide whether a
     * broadcast belongs to the current map.
     */
    String currentFileName = "";
    /**
     * The file whose save is running, or empty when none is. startSaver drops a second save of
     * this name, and loadFile queues a load of it.
     */
    private String savingFileName;
    /**
     * The file whose load is running. The loader receiver only acts on CANCELLED, ERROR and
     * non-merge FILE_NOT_FOUND results for this name.
     */
    private String loadingFileName;
    /**
     * A single slot: a later load request for a file that is being saved replaces an earlier one,
     * and the slot is emptied once that load starts.
     */
    private String queuedFileName = "";
    /**
     * Static, so other services reach the maps through getMap. It is created on the first
     * registerMap; as a ConcurrentHashMap its puts and gets need no outside locking.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * A null or empty key is ignored. A null map removes the key, so registerMap("a", null)
     * unregisters "a" and leaves other entries alone.
     */
    public static void registerMap(String key, AudioCacheMap cacheMap) {
        if( key != null && key.length() > 0 ) {
            if( audioCacheMaps == null ) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if( cacheMap != null ) {
                audioCacheMaps.put(key, cacheMap);
            }
            else {
                audioCacheMaps.remove( key );
            }
        }
    }

    /**
     * Records a true flag under "notfound_" plus the name in the private preferences file
     * "AudioCacheService"; apply() writes it to disk asynchronously. A null or empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs;
            prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if( editor != null ) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver gets only the file name in its intent, so the map is registered under that name
     * first for it to look up. saveStartTime is stamped here so the SAVED handler can mark exactly
     * the changes made before this moment as saved.
     */
    private void startSaver( final String filename, final AudioCacheMap cacheMap ) {
        if( filename != null && filename.length() > 0 && cacheMap != null ) {
            // Asking again for a save that is already running does nothing, so repeated
            // end-of-download saves cannot start the saver twice for one file.
            if( !filename.equals(savingFileName) ) {
                final Intent myIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerMap(filename, cacheMap);
                myIntent.putExtra(EXTRA_FILENAME, filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                // startForegroundService is needed to start a service from the background on
                // Android O and later; the started service then has to call startForeground
                // itself.
                ContextCompat.startForegroundService(AudioCacheService.this, myIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getMap( String filename ) {
        if( filename != null && filename.length() > 0 ) {
            if( audioCacheMaps != null ) {
                return audioCacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Saves only when a change is newer than the last completed save. With no current file name,
     * startSaver gets an empty name and does nothing.
     */
    private void saveCurrentFile() {
        if( needsSave() ) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Stamped by every status change and by a finished load or merge. needsSave compares it with
     * lastHandledTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save of the file being saved succeeds, to that save's start time. Example: a
     * change at 1000, a save starting at 1500 and a change at 1700 leave lastHandledTime at 1500,
     * so needsSave stays true for the change at 1700.
     */
    private long lastHandledTime;
    private long saveStartTime;

    /**
     * URIs whose downloads are counted in activeDownloads. It is null whenever empty: each removal
     * that empties it sets it to null, and addPendingUri creates it again.
     */
    private Set<String> pendingUris;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so none of
     * them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The channel id "audio_cache" must match the channel created in onCreate for the notification
     * to show on Android O and later. setOnlyAlertOnce keeps the frequent progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if( downloadNotificationBuilder == null ) {
            downloadNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false); // We don't want to show a timestamp with each note.
        }
        return downloadNotificationBuilder;
    }

    /**
     * Given to every map this service uses. A successful deletion reports path and result as a
     * DELETED broadcast; a failure reports an error whose message is built from the result.
     */
    private AudioCacheMap.MapListener deleteListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleted( final String path, final String result, boolean success ) {
            if( success ) {
                broadcastDeleted(path, result);
            }
            else {
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, result));
            }
        }
    };

    /**
     * Ready as soon as the service object exists. onCreate keeps it unless it is null or EMPTY,
     * and attaches the status listener to it.
     */
    AudioCacheMap currentMap = new AudioCacheMap( maxCacheSize(), deleteListener );

    /**
     * Because every status change stamps lastChangeTime, any change makes needsSave true. The
     * status travels as its enum name, and the listener set through setStatusListener is called
     * after the broadcast.
     */
    private CacheController.StatusListener statusCallback = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged( String key, CacheItem.Status status ) {
            Intent broadcastIntent;
            lastChangeTime = System.currentTimeMillis();

            broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
            broadcastIntent.putExtra(EXTRA_FILE_KEY, key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if( statusListener != null ) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Follows the five downloader broadcasts. Each action is tested in its own if, and each
     * handler ignores a broadcast unless its download was tagged with the current file name or the
     * current map already holds the URI.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, final Intent intent ) {
            // Get the action.
            final String action;
            action = intent.getAction();

            String currentFileFilter = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download started while "a" was current still carries "a" after a switch
            // to "b", so isCurrent is false and only the currentMap.contains check can apply the
            // result to b's map.
            boolean isCurrent = (currentFileFilter != null && currentFileFilter.equals(currentFileName));

            // Marks the item as downloading and relays the event to the app as
            // ACTION_BROADCAST_DOWNLOADING with both paths.
            if( "com.syvilio.zeroone.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromPath != null && fromPath.length() > 0
                    && (isCurrent || currentMap.contains(fromPath)) ) {
                final String toPath = intent.getStringExtra("com.syvilio.zeroone.extra.TO_PATH");
                currentMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
                // Downloads started elsewhere but seen here are counted and tracked too, so their
                // later finish lowers the active count.
                if( !isPending(fromPath) ) {
                    // A download started by download() is already pending and counted, so this
                    // branch adds nothing for it. Example: download() makes the count 1 and
                    // pending {u}; DOWNLOADING for u sees u pending and leaves the count at 1.
                    activeDownloads++;
                }
                addPendingUri(fromPath);

                final Intent localIntent;
                localIntent = new Intent();
                localIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FROM_URI, fromPath);
                localIntent.putExtra("com.syvilio.zeroone.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            // Applies a finished download to the current map, starts playback when asked, settles
            // the count and, when the download was tagged with another file, passes it to the
            // updater for that file.
            if( "com.syvilio.zeroone.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromPath != null && fromPath.length() > 0 ) {
                    if( isCurrent || currentMap.contains(fromPath) ) {
                        boolean decrementCount;
                        final String toPath = intent.getStringExtra("com.syvilio.zeroone.extra.TO_PATH");
                        currentMap.setCached(fromPath, true);
                        currentMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        if( autoplay ) {
                            PendingIntent launchIntent;
                            // The PendingIntent travels from download() through the downloader's
                            // broadcast extras; send() asks its target to launch.
                            launchIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if( launchIntent != null ) {
                                try {
                                    launchIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // The pending intent is no longer valid; nothing to launch.
                                }
                            }
                        }
                        // Computed before u is removed from pendingUris, because isPending(u) is
                        // false after the removal and a pending download would then never be
                        // uncounted.
                        decrementCount = (isCurrent || isPending(fromPath));

                        if (pendingUris != null) {
                            pendingUris.remove(fromPath);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromPath, toPath);

                        // When the last counted download ends, the current file is saved if
                        // changed and stopForeground(true) also removes the notification. The
                        // clamp to zero covers an end broadcast for a download that was never
                        // counted.
                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentFile();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the branch above applied the result, so a download of
                    // another file that the current map also holds is recorded in both places.
                    if( !isCurrent ) {
                        // The download belongs to another cache file: let the updater record it there.
                        final String toPath = intent.getStringExtra("com.syvilio.zeroone.extra.TO_PATH");
                        // Only forwarded when the tag, the URI and the target path are all
                        // non-empty.
                        if( (currentFileFilter != null && !currentFileFilter.isEmpty())
                            && fromPath != null && !fromPath.isEmpty()
                            && (toPath != null && !toPath.isEmpty()) ) {
                            // The new intent carries all extras of the downloader broadcast,
                            // including the autoplay ones, plus the cache file name, KEY and PATH,
                            // which the updater's broadcasts report back under the same keys.
                            final Intent myIntent = new Intent("com.syvilio.zeroone.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if( intent != null ) {
                                myIntent.putExtras(intent.getExtras());
                            }
                            myIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileFilter);
                            myIntent.putExtra("com.syvilio.zeroone.extra.KEY", fromPath);
                            myIntent.putExtra("com.syvilio.zeroone.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, myIntent);
                        }
                    }
                }
            }
            // Shows bytes done out of total in the download notification, labelled with the last
            // segment of the target path.
            if( "com.syvilio.zeroone.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromPath != null && fromPath.length() > 0 && (isCurrent || currentMap.contains(fromPath) )) {
                long progressBytes;
                long totalBytes;

                progressBytes = intent.getLongExtra("com.syvilio.zeroone.extra.PROGRESS_BYTES", 0);
                totalBytes    = intent.getLongExtra("com.syvilio.zeroone.extra.TOTAL_BYTES", 0);

                String filename = "";
                String toPath = intent.getStringExtra("com.syvilio.zeroone.extra.TO_PATH");
                if (toPath != null) {
                    filename = toPath;
                    // A '/' is looked for first and a '\' only when there is none. Example:
                    // "/data/c/abc.mp3" gives "abc.mp3"; a path with no separator is shown whole.
                    int sepPos = filename.lastIndexOf('/');
                    if (sepPos < 0) {
                        sepPos = filename.lastIndexOf('\\');
                    }
                    if (sepPos >= 0) {
                        filename = filename.substring(sepPos + 1);
                    }
                }

                    Notification notification;
                    notification = getDownloadNotification()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id replaces its content instead
                    // of adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item cancelled and uncounts the download the same way DOWNLOADED does, but
            // sends no broadcast of its own.
            if( "com.syvilio.zeroone.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromPath != null && fromPath.length() > 0
                        && (isCurrent || currentMap.contains(fromPath)) ) {
                    currentMap.setStatus(fromPath, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(fromPath)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromPath);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item failed, reports the error, and uncounts the download like CANCELLED.
            if( "com.syvilio.zeroone.FileDownloader.broadcast.ERROR".equals(action) ) {
                final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromPath != null && fromPath.length() > 0
                        && (isCurrent || currentMap.contains(fromPath)) ) {

                    currentMap.setStatus(fromPath, CacheItem.Status.ERROR);

                    // A downloader message goes out under EXTRA_ERROR_MESSAGE. Without a message, the
                    // generic error broadcast with an empty file name is sent.
                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent localIntent;
                        localIntent = new Intent();
                        localIntent.setAction(ACTION_BROADCAST_ERROR);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);

                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }

                    // Like the other end handlers, a download tagged with the current file is
                    // uncounted even when it is not pending; the clamp keeps the count at zero or
                    // above.
                    if (isCurrent || isPending(fromPath)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromPath);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a save only for a result naming the file being saved, then starts the load that was
     * queued behind it. Only SAVED advances lastHandledTime, so after CANCELLED or ERROR needsSave
     * stays true and the next saveCurrentFile tries again.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, final Intent intent ) {
            // Get the action.
            final String action;
            action = intent.getAction();

            if( "com.syvilio.zeroone.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                final String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                // Two nested ifs without braces: both the null check and the name match must hold.
                if( savedFile != null )
                if( savingFileName != null && savedFile.equals(savingFileName) ) {
                    // Marks the changes made before the save started as saved, so a change made
                    // while it ran still needs a save.
                    lastHandledTime = saveStartTime;
                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, savedFile);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before loadFile, since loadFile queues any name equal to
                    // savingFileName and would otherwise queue the same load again instead of
                    // starting it.
                    savingFileName = "";
                    if( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadFile(queuedFileName);
                        // Also empties the slot when loadFile started nothing because that file
                        // was already loading.
                        queuedFileName = "";
                    }
                }
            }
            if( "com.syvilio.zeroone.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                final String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                if( savedFile != null )
                    if( savingFileName != null && savedFile.equals(savingFileName) ) {
                        // The saver's cancel is relayed to the app as the service's own CANCELLED
                        // broadcast naming the file.
                        broadcastCancelled(savedFile);
                        savingFileName = "";
                        if( queuedFileName != null && queuedFileName.length() > 0 ) {
                        	loadFile(queuedFileName);
				            queuedFileName = "";
			            }
                    }
            }
            if( "com.syvilio.zeroone.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                final String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                if( savedFile != null )
                    if( savingFileName != null && savedFile.equals(savingFileName) ) {
                        // The saver's failure reaches the app only as the generic error broadcast,
                        // without the file name.
                        broadcastError();
                        savingFileName = "";
                    	if( queuedFileName != null && queuedFileName.length() > 0 ) {
		                    loadFile(queuedFileName);
		                    queuedFileName = "";
	                    }
                    }
            }
        }
    }

    /**
     * Handles loader results. Its actions are chained with else if, and the MERGE_AND_DELETE extra
     * picks between folding another file into the current map and making a loaded file current.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, final Intent intent ) {
            // Get the action.
            final String action;
            action = intent.getAction();

            if( "com.syvilio.zeroone.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                final String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                if( loadedFile != null && loadedFile.length() > 0 ) {
                    // With the flag, the map registered under a file other than the current one
                    // absorbs the current entries and becomes current under currentFileName, and
                    // the loaded file is then deleted, marked not found and unregistered.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.syvilio.zeroone.extra.MERGE_AND_DELETE", false);
                    if( mergeAndDelete ) {
                        boolean merged = false;
									if( !loadedFile.equals(currentFileName) ) {

                            // Nothing is merged and no LOADED is sent when no map is registered
                            // under the loaded name.
                            AudioCacheMap map = AudioCacheService.getMap(loadedFile);

                            if( map != null ) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusCallback;

                                if( map != currentMap && currentMap != null ) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                // Registered under the current name so getMap and later saves of
                                // the current file find the merged map.
                                registerMap(currentFileName, currentMap);
                                File file;
                                String filePath;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the file is looked for.
                                file = getFileStreamPath(loadedFile);
                                filePath = file.getAbsolutePath();

                                if( file.exists() ) {
                                    FileDeleteTask task;

                                    task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // Nothing to do once the merged file is gone.
                                        }
                                    });
                                    // The deletion runs as a background task; the empty callback
                                    // means its outcome is not reported.
                                    task.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, loadedFile);
                                if( audioCacheMaps != null ) {
                                    audioCacheMaps.remove(loadedFile);
                                }
                                merged = true;
                            }
                        }
												// Stamping a change makes needsSave true, so the
												// merged map is saved under the current name at the
												// next saveCurrentFile.
												if( merged ) {
													lastChangeTime = System.currentTimeMillis();
													broadcastLoaded(loadedFile);
												}
                    }
                    else
                    if( loadedFile.equals(currentFileName) || loadedFile.equals(loadingFileName) ) {
                        // switchToFile with merge true folds the entries from before the load into
                        // the loaded map, and makes a requested file current.
                        switchToFile(loadedFile, true);

                        if( loadedFile.equals(queuedFileName) ) {
                            queuedFileName = "";
                        }
			            // A merged-in load counts as a change, so the combined map will be written
			            // back.
			            lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                        loadingFileName = "";
                    }
                }
            }
            else if( "com.syvilio.zeroone.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                // Only a cancel of the running load is relayed and clears it; other names are
                // ignored.
                final String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                if( loadedFile != null && loadedFile.equals(loadingFileName) ) {
                    broadcastCancelled(loadedFile);
                    loadingFileName = "";
                }
            }
            else if( "com.syvilio.zeroone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                // With the flag, the missing file is only recorded in preferences and no error is
                // sent; otherwise a missing file that was being loaded becomes a generic error.
                final String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.syvilio.zeroone.extra.MERGE_AND_DELETE", false);
		            if( mergeAndDelete ) {
		                markNotFound(AudioCacheService.this, loadedFile);
                }
		            else
                if( loadedFile != null && loadedFile.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if( "com.syvilio.zeroone.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                // A load error is reported only for the running load and not for a merge.
                final String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.syvilio.zeroone.extra.MERGE_AND_DELETE", false);
		            if( mergeAndDelete ) {
		            }
		            else
                if( loadedFile != null && loadedFile.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles results of the updater, which records downloads into other cache files. SAVED always
     * relays DOWNLOADED, while SAVED, CANCELLED and ERROR all uncount the download when it is
     * still pending here.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, final Intent intent ) {
            // Get the action.
            final String action;
            action = intent.getAction();

            if( "com.syvilio.zeroone.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String fromUri = intent.getStringExtra("com.syvilio.zeroone.extra.KEY");
                if( fromUri != null && fromUri.length() > 0 ) {
                    final String toPath = intent.getStringExtra("com.syvilio.zeroone.extra.PATH");
		            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

		            if( autoplay ) {
			            PendingIntent launchIntent;
			            launchIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			            if( launchIntent != null ) {
				            try {
					            launchIntent.send();
				            } catch (PendingIntent.CanceledException ex) {
					            // The pending intent is no longer valid; nothing to launch.
				            }
			            }
		            }
                    // Only a pending download is uncounted, so a result for one already settled by
                    // the downloader receiver leaves the count alone.
                    if( isPending(fromUri) ) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            AudioCacheService.this.stopForeground(true);
                        }
		            }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // A cancelled update sends no broadcast; it only releases a pending download's count.
            if( "com.syvilio.zeroone.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                final String fromUri = intent.getStringExtra("com.syvilio.zeroone.extra.KEY");
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( isPending(fromUri) ) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
	                    if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // Like CANCELLED: no broadcast, only the count of a pending download is released.
            if( "com.syvilio.zeroone.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                final String fromUri = intent.getStringExtra("com.syvilio.zeroone.extra.KEY");
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( isPending(fromUri) ) {
                        if( pendingUris != null ) {
                            pendingUris.remove(fromUri);
                            if( pendingUris.isEmpty() ) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
	                    if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sets up the broadcast manager, notification channel, current map and all four receivers.
     * Each receiver is registered only if its field is still null, and savingFileName and
     * loadingFileName start empty with their receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // Android O and later need a notification channel.
	    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
		    NotificationChannel channel;
		    channel = new NotificationChannel("audio_cache",
			    getString(R.string.audio_manager_notification_channel),
			    NotificationManager.IMPORTANCE_LOW);
		    // Low importance and a secret lock-screen setting keep the download notification quiet
		    // and off the lock screen.
		    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    // We don't want badges.
		    channel.setShowBadge(false);
		    // We don't need lights.
		    channel.enableLights(false);
		    // We don't need vibration.
		    channel.enableVibration(false);
		    notificationManager.createNotificationChannel(channel);
	    }

        // Also replaces the EMPTY map, so changes never go into that shared instance.
        if( currentMap == null || currentMap == AudioCacheMap.EMPTY ) {
            currentMap = new AudioCacheMap( maxCacheSize(), deleteListener );
        }
        // Attached here rather than in the field initializer, so status changes reach
        // statusCallback only once the broadcast manager it uses is set.
        currentMap.statusListener = statusCallback;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.syvilio.zeroone.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syvilio.zeroone.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syvilio.zeroone.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syvilio.zeroone.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syvilio.zeroone.FileDownloader.broadcast.ERROR");
            // A filter that lists CATEGORY_DEFAULT still matches intents that carry that category,
            // as the ones this service sends do.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                    filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.syvilio.zeroone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syvilio.zeroone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syvilio.zeroone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver,
                    filter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.syvilio.zeroone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syvilio.zeroone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syvilio.zeroone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syvilio.zeroone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver,
                    filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.syvilio.zeroone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syvilio.zeroone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syvilio.zeroone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver,
                    filter);
        }
    }

    /**
     * Adds nothing to the base behaviour; the maps are not trimmed on low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, so bound clients call its
        // CacheController methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        // Returning true makes Android call onRebind instead of onBind when a client binds again.
        return true;
    }

    /**
     * Handles started-service requests by action. START and SET_ITEM only make sure the service
     * runs; a missing file name in SAVE_CACHE or LOAD_CACHE falls back to the current file.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        action = intent.getAction();

        // The setup already happened in onCreate, so starting the service is all this action does.
        if( action.equals(ACTION_START) ) {
        }
        else if( action.equals(ACTION_SAVE_CACHE) ) {
            String filename;
            boolean onlyIfChanged;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            if( (filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0 ) {
                filename = currentFileName;
            }

            // Without EXTRA_ONLY_IF_CHANGED the save always runs; with it, only when needsSave is
            // true.
            onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if( onlyIfChanged && !needsSave() ) {
            }
            else {
                // The current map is saved under the requested name even when it differs from the
                // current file; an empty name with no current file saves nothing.
                saveFile(filename);
            }
        }
        else if( action.equals(ACTION_LOAD_CACHE) ) {
            String filename;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            if( (filename == null || filename.length() == 0)
		        && currentFileName != null && currentFileName.length() > 0 ) {
                filename = currentFileName;
            }
            // Loading the current file again starts a fresh load unless it is being saved, when it
            // is queued, or already loading.
            loadFile(filename);
        }
        else if( action.equals(ACTION_SET_ITEM) ) {
        }
        else if( action.equals(ACTION_DOWNLOAD) ) {
            final String fromPath;
            final boolean overwrite;
		    final boolean autoplay;
		    final PendingIntent launchIntent;

            fromPath = intent.getStringExtra(EXTRA_FROM_URI);
            overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
		    autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

		    launchIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The launch intent may be null; download() only forwards it when present.
            download(fromPath, overwrite, autoplay, launchIntent);
        }
        else if( action.equals(ACTION_DELETE) ) {
            final String fromPath;

            fromPath = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(fromPath);
        }

        // START_NOT_STICKY means Android does not restart the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

	@Override
	public void onTaskRemoved( Intent intent ) {
		// Removing the app's task changes nothing here beyond the base behaviour.
		super.onTaskRemoved( intent );

	}

	/**
	 * Receivers are removed first so no broadcast lands in a service being torn down.
	 * saveCurrentFile must run before currentMap is cleared, because startSaver needs the map and
	 * registers it for the saver service.
	 */
	@Override
    public void onDestroy() {
        if( fileDownloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentFile();

        if( currentMap != null ) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
	    // From here the public methods fall back to their empty results, since each checks
	    // currentMap for null.
	    currentMap = null;

        super.onDestroy();
    }

    /**
     * A set, so adding a URI twice keeps one entry, and one removal clears it.
     */
    private void addPendingUri(String uri) {
        if (pendingUris == null) {
            pendingUris = new android.support.v4.util.ArraySet<>();
        }

        pendingUris.add(uri);
    }

    /**
     * Saves the current map under the given name and registers it there, whatever file it was
     * loaded from.
     */
    final void saveFile( String filename ) {
        startSaver( filename, currentMap );
    }

    /**
     * These setters do nothing after onDestroy has cleared the map.
     */
    public final void setItemPosition( String path, int position ) {
        if( currentMap != null ) {
            currentMap.setPosition( path, position );
        }
    }

    public final void setItemStateAt( String path, int position, CacheItem.Status status ) {
        if( currentMap != null ) {
            currentMap.setStatusAt(path, position, status);
        }
    }

    public final void setItemFlag( String path, boolean flag ) {
        if( currentMap != null ) {
            currentMap.setCached( path, flag );
        }
    }

    public final void setItemState( String path, CacheItem.Status status ) {
        if( currentMap != null ) {
            currentMap.setStatus(path, status);
        }
    }

    /**
     * A single listener: each setStatusListener replaces it, and null stops the forwarding from
     * statusCallback.
     */
    private CacheController.StatusListener statusListener;

    @Override
    public final void setStatusListener( CacheController.StatusListener listener ) {
        statusListener = listener;
    }

    /**
     * Tells the app that a requested file is already on disk, with its source URI and stored path,
     * instead of downloading it again.
     */
    private void broadcastAlreadyInCache( String fromUri, String toPath ) {
        Intent localIntent;

        localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra("com.syvilio.zeroone.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(localIntent);

    }

    /**
     * Sent for a download applied to the current map and for every SAVED result of the updater.
     */
    final void broadcastDownloaded( String fromUri, String toPath ) {
        Intent localIntent;

        localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra("com.syvilio.zeroone.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted( String fromUri, String toPath ) {
        Intent localIntent;

        localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_DELETED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra("com.syvilio.zeroone.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(localIntent);

    }

    final void broadcastLoaded(String filename) {
        Intent localIntent;

        localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent;

        localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty EXTRA_ERROR_FILE and no message, so receivers cannot tell which file
     * failed.
     */
    final void broadcastError() {
        Intent localIntent;

        localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_ERROR_FILE, "");

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for deletion failures; the message is a formatted string resource.
     */
    final void broadcastErrorMessage( String filename, String message ) {
        Intent localIntent;

        localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localIntent.putExtra(EXTRA_ERROR_FILE, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * False for a null URI and whenever no download is pending, since the set is then null.
     */
    final boolean isPending( String uri ) {
        return ( pendingUris != null && uri != null && pendingUris.contains(uri) );
    }

    /**
     * Strictly greater: a change stamped in the same millisecond a save starts counts as saved.
     * Example: change at 1500, save start 1500, lastHandledTime 1500 after SAVED, so no save is
     * needed.
     */
    private boolean needsSave() {
        return (lastChangeTime > lastHandledTime);
    }

    /**
     * Starts the loader unless this file is already loading. A file that is being saved is queued
     * until the save ends. A matching queued name is cleared because the load has started.
     */
    final void loadFile( String filename ) {
        if( filename != null && filename.length() > 0 ) {
            // A load of the file being saved waits in queuedFileName and starts from the saver
            // receiver once the save ends, so the file is not read while it is being written.
            if( filename.equals(savingFileName) ) {
                queuedFileName = filename;
            }
            else if( !filename.equals(loadingFileName) ) {
                Intent myIntent;

                myIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                myIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFileName = filename;
                // startService rather than startForegroundService, unlike the saver.
                startService(myIntent);
                if( filename.equals( queuedFileName ) ) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * With no registered map, a new empty one becomes current at once, is registered, and is
     * filled by a load that is started. With a registered map, it takes over the listeners and,
     * when merge is true, absorbs the entries of the map being left. currentFileName changes last
     * in both cases.
     */
    final void switchToFile( String filename, boolean merge ) {
        AudioCacheMap switchToMap;

        switchToMap = getMap( filename );
        if( switchToMap == null ) {
            currentMap = new AudioCacheMap( maxCacheSize(), deleteListener );
            currentMap.statusListener = statusCallback;
	        registerMap(filename, currentMap);
	        loadFile(filename);
        }
        else {
            switchToMap.deleteListener = deleteListener;
            switchToMap.statusListener = statusCallback;

            if( merge ) {
                if( currentMap != null && switchToMap != currentMap ) {
                    // The map being switched to absorbs the old current map, not the reverse.
                    switchToMap.merge( currentMap );
                }
            }

            currentMap = switchToMap;
        }
        currentFileName = filename;
    }

    @Override
    public final boolean requestDownload( String fromUri ) {
        // A plain download: no overwrite, no autoplay, no launch intent.
        return download( fromUri, false, false, null );
    }

    /**
     * Returns true when the URI is already downloading, already on disk, or a download was
     * started, and false with no map, an empty URI or no connection. A cached entry whose file has
     * gone is downloaded again even without overwrite.
     */
    @Override
    public final boolean download( final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent launchIntent ) {
        if (isPending(fromUri)) {
            return true;
        }

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite && currentMap.isCached(fromUri)) {
                String toPath;

                toPath = currentMap.getFilePath( fromUri );
                File file = new File(toPath);

                // Only an existing file counts as cached; otherwise control falls through to a new
                // download.
                if (file.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache( fromUri, toPath );
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {

                // Marked QUEUED before the downloader starts, so listeners see it queued until its
                // DOWNLOADING broadcast arrives.
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache directory and any missing parents; an existing directory is
                // left alone and the result is not checked.
                new File(currentMap.getDirectory()).mkdirs();
                // The destination path is created by the map and stored on the item, and the
                // intent reads it back from the map.
                String toPath = currentMap.createFilePath( fromUri );
                currentMap.setFilePath(fromUri, toPath);

                final Intent myIntent;
                myIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                myIntent.putExtra(EXTRA_FROM_URI, fromUri);
                myIntent.putExtra("com.syvilio.zeroone.extra.TO_PATH", currentMap.getFilePath(fromUri));
                myIntent.putExtra("com.syvilio.zeroone.extra.ACCEPT_HEADER", "audio/*");
	            myIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the file that is current now, so the receiver can tell
                // later whether it still belongs to the current map.
                myIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                myIntent.putExtra("com.syvilio.zeroone.extra.TIMESTAMP", System.currentTimeMillis());
	            if( launchIntent != null ) {
		            myIntent.putExtra(EXTRA_AUTOPLAY_INTENT, launchIntent);
	            }
                myIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // The downloader receives text/html as the only MIME type listed as unacceptable.
                myIntent.putStringArrayListExtra("com.syvilio.zeroone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download that is started is counted, since only it sends a finish broadcast.
                startForegroundNotification(getDownloadNotification()
                        .setContentText("")
                        .build());
                // Started after the count is raised, so the count is already up when the
                // downloader's broadcasts for this download come in.
                startService(myIntent);
                // Marks the URI pending so its DOWNLOADING broadcast does not count it a second
                // time, and its end broadcast does uncount it.
                addPendingUri(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteCachedFile( final String fromUri ) {
        // Only an entry marked cached is deleted, and only while connected.
        if( currentMap != null && fromUri != null && fromUri.length() > 0
		        && ConnectivityChecker.isConnected() && currentMap.isCached(fromUri) ) {

            final String toPath;

            toPath = currentMap.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file;
                file = new File(toPath);

                if( file.exists() ) {
                    FileDeleteTask task;
                    final AudioCacheMap map = currentMap;

                    // The deletion runs in the background, and its outcome updates the map and the
                    // app only after this method has returned.
                    task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete( boolean success ) {
                            // The callback updates the map and reports the result once the
                            // deletion finishes. It uses the map the deletion started from, which
                            // stays set even after the service is destroyed.
                            if( success ) {
                                map.setCached(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    currentMap.setCached(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // True means the request was accepted, not that the file is gone; an empty stored path
            // also returns true with nothing changed.
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem( String key ){
        // After onDestroy the lookups return CacheItem.empty(), false or an empty string instead
        // of failing.
        if( currentMap != null ) {
            return currentMap.getItem( key );
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem( String key ) {
        if( currentMap != null ) {
            return currentMap.contains( key );
        }
        return false;
    }

    @Override
    public final boolean isCached( String key ) {
        if( currentMap != null ) {
            return currentMap.isCached( key );
        }
        return false;
    }

    @Override
    public final String getFilePath( String key ) {
        if( currentMap != null ) {
            return currentMap.getFilePath( key );
        }
        return "";
    }

    @Override
    public final String getItemFileName( String key ) {
        if( currentMap != null ) {
            return currentMap.getFileName( key );
        }
        return "";
    }

    public final String getCacheDirectory() {
        if( currentMap != null ) {
            return currentMap.getDirectory();
        }
        return "";
    }
// START local broadcasts sent by service
	public final static String EXTRA_FILE_KEY = "com.syvilio.zeroone.extra.FILE";
	/**
	 * Holds CacheItem.Status.name(), so Status.valueOf turns it back into the enum.
	 */
	public final static String EXTRA_STATUS_KEY = "com.syvilio.zeroone.extra.STATUS";
	public final static String EXTRA_ERROR_MESSAGE = "com.syvilio.zeroone.extra.ERROR_MESSAGE";
	/**
	 * Holds the same key string as EXTRA_FILE_KEY, so the status-change file and the error file
	 * are read under one key.
	 */
	public final static String EXTRA_ERROR_FILE = "com.syvilio.zeroone.extra.FILE";
	/**
	 * Sent once the saver confirms the file being saved, with that file's name.
	 */
	public final static String ACTION_BROADCAST_SAVED = "com.syvilio.zeroone.AudioCache.broadcast.SAVED";
	public final static String ACTION_BROADCAST_LOADED = "com.syvilio.zeroone.AudioCache.broadcast.LOADED";
	public final static String ACTION_BROADCAST_CANCELLED = "com.syvilio.zeroone.AudioCache.broadcast.CANCELLED";
	/**
	 * Sent with a message and file for deletion failures, with only a message for downloader
	 * errors, and with an empty file for other failures.
	 */
	public final static String ACTION_BROADCAST_ERROR = "com.syvilio.zeroone.AudioCache.broadcast.ERROR";
	public final static String ACTION_BROADCAST_DOWNLOADED = "com.syvilio.zeroone.AudioCache.broadcast.DOWNLOADED";
	public final static String ACTION_BROADCAST_DOWNLOADING = "com.syvilio.zeroone.AudioCache.broadcast.DOWNLOADING";
	public final static String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.syvilio.zeroone.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String ACTION_BROADCAST_DELETED = "com.syvilio.zeroone.AudioCache.broadcast.DELETED";
	/**
	 * Sent for every status change of an item in a map that uses statusCallback, with the item key
	 * and status name.
	 */
	public final static String ACTION_BROADCAST_STATUS_CHANGE = "com.syvilio.zeroone.AudioCache.broadcast.STATUS_CHANGE";
// END local broadcasts sent by service
// START intent actions received by service
	public static final String ACTION_DELETE = "com.syvilio.zeroone.AudioCache.action.DELETE";
	/**
	 * Takes EXTRA_FROM_URI plus the optional EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
	 * EXTRA_AUTOPLAY_INTENT.
	 */
	public static final String ACTION_DOWNLOAD = "com.syvilio.zeroone.AudioCache.action.DOWNLOAD";
	/**
	 * Only starts the service; onStartCommand does nothing else for it.
	 */
	public static final String ACTION_START = "com.syvilio.zeroone.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.syvilio.zeroone.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.syvilio.zeroone.AudioCache.action.SAVE_CACHE";
	/**
	 * Accepted by onStartCommand but changes nothing; items are changed through the bound setters.
	 */
	public static final String ACTION_SET_ITEM = "com.syvilio.zeroone.AudioCache.action.SET_ITEM";
// END intent actions received by service
	public static final String EXTRA_ONLY_IF_CHANGED = "com.syvilio.zeroone.extra.ONLY_IF_CHANGED";
	/**
	 * Names a cache file in requests to this service and in its exchanges with the saver and
	 * loader.
	 */
	public static final String EXTRA_FILENAME = "com.syvilio.zeroone.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.syvilio.zeroone.extra.FROM_URI";
	/**
	 * Carries the cache file a download belongs to, from download() through the downloader's
	 * broadcasts to the updater.
	 */
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.syvilio.zeroone.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_OVERWRITE = "com.syvilio.zeroone.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.syvilio.zeroone.extra.AUTOPLAY";
	/**
	 * A PendingIntent sent when a download started with autoplay finishes.
	 */
	public static final String EXTRA_AUTOPLAY_INTENT = "com.syvilio.zeroone.extra.AUTOPLAY_INTENT";

}
