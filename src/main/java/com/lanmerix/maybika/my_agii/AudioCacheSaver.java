/*
 * Writes a registered cache map to its private file on the service's worker thread and reports the
 * result as a local broadcast. save is also called directly by AudioCacheUpdater. The service goes
 * foreground in onCreate, before any intent is handled.
 */
package com.lanmerix.maybika.my_agii;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file and answers SAVED, ERROR or
 * CANCELLED with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set on the main thread by onDestroy while onHandleIntent may still be writing.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this with startForegroundService, so it must go foreground at once.
     * The channel is AudioCacheService's.
     */
    static void showForegroundNotification(final android.app.Service service) {
        // The ongoing download-icon notification keeps the service in the foreground while it
        // writes.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    static void save(final Context context, final String filename, final AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's content, and closing the stream flushes the buffer
        // before save returns.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String reply = "SAVED";
        // With no map registered under the name, the file is left untouched and ERROR is sent.
        if (map == null) {
            reply = "ERROR";
        } else {
            try {
                save(this, filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                reply = "ERROR";
            }
        }
        // The file has already been written; destruction only turns a SAVED reply into CANCELLED.
        if (stopped && "SAVED".equals(reply)) {
            reply = "CANCELLED";
        }
        // The reply becomes the action suffix, for example "...AudioCacheSaver.broadcast.SAVED".
        final Intent broadcast = new Intent("com.lanmerix.maybika.my_agii.AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
