/*
 * Loads a cache file on the service's worker thread and reports the outcome as a local broadcast.
 * load is also called directly by AudioCacheUpdater. A map is registered with AudioCacheService
 * only when it was read fully and the service was not destroyed in the meantime.
 */
package com.lanmerix.maybika.my_agii;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a map, registers it under that name and answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread by onDestroy while onHandleIntent may still be reading.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        // The map is built with no delete listener.
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
        String reply;
        try {
            final AudioCacheMap map = load(this, filename);
            // A map read after destruction is dropped instead of registered.
            if (stopped) {
                reply = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                reply = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from a read error, so a caller can start with an
            // empty cache.
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        // The reply becomes the action suffix, for example "...AudioCacheLoader.broadcast.LOADED".
        final Intent broadcast = new Intent("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed from the request, false when absent.
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
