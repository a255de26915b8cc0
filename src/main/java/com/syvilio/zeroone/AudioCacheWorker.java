package com.syvilio.zeroone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Each request is answered with
 * one local broadcast, com.syvilio.zeroone.[class name].broadcast.[result], that repeats the
 * request's extras; a service destroyed during the work answers CANCELLED instead.
 */
abstract class AudioCacheWorker extends IntentService {

    /**
     * Shared by every worker; each removes its notification before answering.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set by onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;
    private final boolean foreground;
    LocalBroadcastManager broadcastManager;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    /**
     * Does the work of one request and gives the result's name.
     */
    abstract String handle(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Started with startForegroundService, so the service must show that it works.
        if (foreground) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
        String result = handle(intent);
        if (foreground) {
            // true also removes the notification.
            stopForeground(true);
        }
        Intent reply = new Intent("com.syvilio.zeroone." + getClass().getSimpleName() + ".broadcast."
                + (cancelled ? "CANCELLED" : result));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Repeats the extras so a receiver can tell which file or key the reply is about.
        reply.putExtras(intent);
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
