/*
 * Marks one key as downloaded in a named cache file and writes the whole map back, all on the
 * service's worker thread. It uses the registered map when there is one, so the change is visible
 * at once; otherwise it reads the file, or starts empty when the file is missing. The service goes
 * foreground in onCreate, as the saver does.
 */
package com.lanmerix.maybika.my_agii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: SET_DOWNLOADED marks KEY as
 * cached at PATH in the map of AUDIO_CACHE_FILENAME and writes that map back. SAVED echoes the
 * request's extras; ERROR and CANCELLED carry KEY.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set on the main thread by onDestroy while onHandleIntent may still be writing.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.lanmerix.maybika.my_agii.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.KEY");
        final String path = intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.PATH");
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.KEY", key);
        String reply = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, which the save below then creates.
                    map = new AudioCacheMap(null);
                }
            }
            // Setting the path first deletes an older, different file recorded for this key.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            // On a registered map this change reaches its status listener.
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            if (stopped) {
                reply = "CANCELLED";
            } else {
                // Success copies the request's extras, so SAVED carries FILENAME, KEY and PATH;
                // CANCELLED and ERROR carry only KEY.
                broadcast.putExtras(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCacheUpdater.broadcast." + reply);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
