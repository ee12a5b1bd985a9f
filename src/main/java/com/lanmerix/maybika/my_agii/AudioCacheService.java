/*
 * Keeps a per-cache-file map from audio URIs to downloaded files and drives helper services that
 * download, save, load and update those files. Requests arrive as start intents through
 * onStartCommand or as direct calls through the binder, and each helper's local broadcast replies
 * are turned into AudioCache broadcasts. The shared state is the current map and its file name,
 * the names of the save and load in flight, a set of pending download URIs, and a counter that
 * keeps the service in the foreground while downloads run. A static registry maps file names to
 * maps and is shared by every instance. onCreate must register the receivers before any work, and
 * activity and save times decide whether a save is needed.
 */
package com.lanmerix.maybika.my_agii;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * URIs with a download started here or reported as downloading. The set is null while empty:
     * it is created on the first add, and every removal path sets it back to null when the last
     * entry goes, so readers check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() that have not yet ended. DOWNLOADED, CANCELLED and
     * ERROR replies lower it, and it is clamped at 0. Reaching 0 starts a save if anything changed
     * and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Map for currentFilename. selectFile and merge-and-delete loads replace it with a registered
     * map, and it becomes null only in onDestroy after the receivers are gone. That is why the
     * receiver handlers use it without a null check.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the cache file that cacheMap belongs to, empty until selectFile runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it, and each download is stamped with it so that replies can be
     * matched to the right cache.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSave skips a second save of the same name, and
     * saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. loadFile skips a repeat request for it, and loader
     * replies clear it once the load ends.
     */
    private String loadingFilename;
    /**
     * File to load once the current save ends. Saver replies load it and then clear it. loadFile
     * and a matching LOADED reply also clear it, so it is not loaded twice.
     */
    private String queuedFilename = "";
    /**
     * Time in milliseconds of the latest status change or merge. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Start time of the last save whose SAVED reply arrived. It is 0 until then.
     */
    private long lastSaveTime;
    /**
     * When the save in flight started; its SAVED reply makes this lastSaveTime.
     */
    private long saveStartTime;
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy, so each one is registered at most once per lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused. Text and progress set by one caller stay on the builder until another
     * caller overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Registry from cache file name to map, shared across the process. It is created on the first
     * registration, and nothing in onDestroy clears it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Handed to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast that carries the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Attached to every map this service uses. Each state change stamps lastActivityTime,
     * broadcasts STATUS_CHANGE with the state's enum name and the URI, and then forwards the
     * change to the client listener if one is set.
     */
    private AudioCacheController.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.ItemState state) {
            // This stamp is what makes hasUnsavedChanges true. For example, a change at 5000 ms
            // after a confirmed save that started at 4000 ms is unsaved.
            lastActivityTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.STATUS", state.name());
            broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FILE", uri);
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * A map exists from construction, before onCreate runs. onCreate keeps this map unless it is
     * null or the shared EMPTY map.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the bound methods, such as download and selectFile, through the binder
        // returned here.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        /**
         * If you don't return true, onRebind() won't be called when
         * components rebind!
         */
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before the receivers below are registered and before any broadcast
        // helper runs, because all of them use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification needs an existing channel. The builder uses the id
        // "audio_cache", so that channel is created here with low importance, hidden on the lock
        // screen, and with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is replaced here so that status and delete listeners are never attached to
        // the shared map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Connects the constructor's map to STATUS_CHANGE broadcasts and to activity time.
        cacheMap.statusListener = statusListener;
        /**
         * Register receiver for FileDownloader downloads
         */
        if (downloaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        /**
         * Register receiver for saves to disk
         */
        if (saverReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.lanmerix.maybika.my_agii.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanmerix.maybika.my_agii.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanmerix.maybika.my_agii.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name here means no save is treated as in flight when the service
                // starts.
                savingFilename = "";
            }
        }
        /**
         * Register receiver for loads from disk
         */
        if (loaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clearing the name here means no load is treated as in flight when the service
                // starts.
                loadingFilename = "";
            }
        }
        /**
         * Register receiver for AudioCacheUpdater
         */
        if (updaterReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.lanmerix.maybika.my_agii.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanmerix.maybika.my_agii.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanmerix.maybika.my_agii.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it unless start intents are still pending.
        final String action = intent.getAction();
        // START does nothing more than make sure the service is created and its receivers are
        // registered.
        if (action.equals("com.lanmerix.maybika.my_agii.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanmerix.maybika.my_agii.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // filename stays null or empty and startSave returns without saving.
            String filename =
                    intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED defaults to false, which means the save always runs. When it is
            // true, the save runs only if a status change came after the start of the last
            // confirmed save.
            final boolean onlyIfChanged =
                    intent.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanmerix.maybika.my_agii.AudioCache.action.LOAD_CACHE")) {
            // The same fallback applies to loads. loadFile then ignores an empty name or a name
            // that is already loading.
            String filename =
                    intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
            return START_NOT_STICKY;
        }
        // SET_ITEM is accepted and changes nothing.
        if (action.equals("com.lanmerix.maybika.my_agii.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanmerix.maybika.my_agii.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download() is dropped here. Callers of this action learn the
            // outcome only from the broadcasts it sends.
            final String uri =
                    intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.OVERWRITE", false);
            final boolean autoplay =
                    intent.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.AUTOPLAY", false);
            final PendingIntent autoplayPendingIntent =
                    intent.getParcelableExtra("com.lanmerix.maybika.my_agii.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayPendingIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.lanmerix.maybika.my_agii.AudioCache.action.DELETE")) {
            final String uri =
                    intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI");
            // The result is dropped here as well. On success, DELETED or ERROR broadcasts report
            // the outcome.
            deleteCachedFile(uri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so helper replies that arrive later are not handled.
     * saveIfChanged then runs while cacheMap is still set, because startSave returns early for a
     * null map.
     */
    @Override
    public void onDestroy() {
        /**
         * Remove receiver for FileDownloader downloads
         */
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        /**
         * Remove receiver for AudioCacheSaver saves
         */
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Any save still in flight is no longer tracked once its receiver is gone.
            savingFilename = "";
        }
        /**
         * Remove receiver for AudioCacheLoader loads
         */
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        /**
         * Remove receiver for AudioCacheUpdater
         */
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save is started under currentFilename with the current map, which startSave
        // registers in the static registry first.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay reachable through the static registry, so its listeners are
            // detached to stop it calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Built on the "audio_cache" channel as an ongoing, silent download notification that alerts
     * only once. download resets the content text to empty on each start, and PROGRESS replies set
     * the text and the bar.
     */
    NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The client's listener, told of each status change after the STATUS_CHANGE broadcast; null
     * removes it.
     */
    final void setStatusListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean isTracked(String uri) {
        // After onDestroy has cleared the map, every query returns a neutral value: false here,
        // CacheItem.empty() from getItem, and an empty string from getFilePath.
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean downloadFile(final String uri) {
        // A plain download: it does not overwrite a cached file and does not autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Returns true once a cached URI is being handled, before the delete finishes. It returns true
     * even when the stored path is empty. The real outcome arrives later as a DELETED or ERROR
     * broadcast. It returns false with no map, an empty URI, no connection reported by
     * ConnectivityChecker, or an uncached URI.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap == null) {
            return false;
        }
        if ((uri != null) && (uri.length() > 0)) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.isCached(uri)) {
                    final String path = cacheMap.getFilePath(uri);
                    if ((path != null) && (path.length() > 0)) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // FileDeleter runs with the path and reports back through the
                            // listener. A successful delete clears the flag and resets the state.
                            final FileDeleter deleter =
                                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                // The flag is cleared before the state changes to
                                                // READY. That state change fires statusListener,
                                                // which marks the map as unsaved.
                                                cacheMap.setFlag(uri, false);
                                                cacheMap.setState(uri, CacheItem.ItemState.READY);
                                                broadcastDeleted(uri, path);
                                            } else {
                                                /**
                                                 * Failed to delete cached file
                                                 */
                                                broadcastError(
                                                        uri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            deleter.execute(path);
                        } else {
                            // File has already been deleted, so make this a complete deletion.
                            cacheMap.setFlag(uri, false);
                            // No DELETED broadcast is sent in this branch. Only the map entry is
                            // reset, and that still produces a STATUS_CHANGE broadcast.
                            cacheMap.setState(uri, CacheItem.ItemState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * A null cache removes the entry for the name, and an empty or null name is ignored. Because
     * the registry is static, a map registered by one instance can be found by any later one.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() == 0)) {
            /**
             * Can't register a null filename
             */
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, when nothing has been registered yet, or for an unknown
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if ((filename == null) || (filename.length() == 0)) {
            /**
             * Can't get a cache for null filename
             */
            return result;
        }
        if (caches != null) {
            result = caches.get(filename);
        }
        return result;
    }

    /**
     * Reads the flag stored under "notfound_" plus the file name in the private
     * "AudioCacheService" preferences. The filename must not be null, because its length is read
     * before any check. Only markNotFound sets the flag, and nothing in this class clears it.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            final SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename,
                        false);
            }
        }
        return false;
    }

    /**
     * apply() writes the flag in the background, so a read straight after this call still sees the
     * value through the same SharedPreferences object.
     */
    private static void markNotFound(final Context context,
                                     final String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            /**
             * Can't mark a null filename as not found -- nothing to do.
             */
            return;
        }
        final SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * When no map is registered under the name, a new map gets this service's listeners, becomes
     * current, is registered, and a load is started. When a map is found, its listeners are
     * reattached. If asIs is true and the found map differs from the current one, the current
     * entries are merged into it before switching. Both paths end by making filename the current
     * name.
     */
    final void selectFile(final String filename, final boolean asIs) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            /**
             * Create new cache
             */
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            cacheMap = cache;
            registerCache(filename, cacheMap);
            /**
             * Start loading the newly-created cache
             */
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            if (asIs && (cacheMap != null) && (cache != cacheMap)) {
                /**
                 * Merge the current cache into theirs
                 */
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }
        currentFilename = filename;
    }

    private boolean hasUnsavedChanges() {
        // Times are in milliseconds. For example, activity at 5000 with the last confirmed save
        // started at 4000 means unsaved. lastSaveTime is when that save started, so activity while
        // it was in flight still counts as unsaved. Both start at 0, so nothing is unsaved until
        // the first status change.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename. startSave does nothing if that name is still empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name, even if nothing changed. startSave also
     * registers the map under that name, so saving under a new name makes the map findable by it.
     */
    final void saveCache(final String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The intent carries only the file name, so the map is first put in the static registry under
     * that name. saveStartTime records when this save began, and the SAVED reply copies it into
     * lastSaveTime. Changes made while the save runs therefore still count as unsaved.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if ((filename == null) ||
                (filename.length() == 0) || (map == null)) {
            /**
             * Cannot save an unnamed or missing cache
             */
            return;
        }
        // Ignore attempts to save an already-saving cache.
        if (!filename.equals(savingFilename)) {
            // A save of a different name while another save is in flight replaces savingFilename.
            // Replies for the earlier save are then ignored.
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.lanmerix.maybika.my_agii.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts the saver as a foreground service on API 26 and later, where a
            // background start of a plain service is not allowed.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final boolean isPendingDownload(final String uri) {
        return (pendingDownloads != null) && (uri != null) &&
                pendingDownloads.contains(uri);
    }

    /**
     * ArraySet keeps each URI once, so re-adding a URI after a DOWNLOADING reply changes nothing.
     */
    private void addPendingDownload(final String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Returns true if the URI is already pending, already cached with its file on disk (broadcast
     * as ALREADY_IN_CACHE), or newly started. Returns false with no map, an empty URI, or no
     * connection. If the cached file has vanished, the URI is downloaded again. overwriteCache
     * true skips the cached-file check.
     */
    public final boolean download(final String uri, final boolean overwriteCache,
                     final boolean autoPlayAtEnd,
                     final PendingIntent autoplayPendingIntent) {
        if (isPendingDownload(uri)) {
            /**
             * We already have a download pending with that 'uri'
             */
            return true;
        }
        if (cacheMap == null) {
            return false;
        }
        if ((uri != null) && (uri.length() > 0)) {
            // Example: a cached URI whose file exists only gets its state set to READY and a
            // broadcast. No counter changes and no foreground start happen.
            if (!overwriteCache && cacheMap.isCached(uri)) {
                /**
                 * File with 'uri' is already cached; report it if the file still exists
                 */
                final String filePath = cacheMap.getFilePath(uri);
                final File cachedFile = new File(filePath);
                if (cachedFile.exists()) {
                    cacheMap.setState(uri, CacheItem.ItemState.READY);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI", uri);
                    broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // The builder's text is reset so that the last file's name is not shown. Any
                // earlier progress setting stays on the builder.
                final Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                // The counter is raised and the service made foreground only for a download that
                // starts. DOWNLOADED, CANCELLED and ERROR replies from FileDownloader or
                // AudioCacheUpdater lower it again.
                ++activeDownloads;
                // Every download uses the same notification id, so concurrent downloads share one
                // foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                // The state becomes QUEUED and the target path is generated and stored before
                // FileDownloader starts, so the TO_PATH it receives matches the map. The result of
                // mkdirs is not checked.
                cacheMap.setState(uri, CacheItem.ItemState.QUEUED);
                final String directoryName = cacheMap.getDirectory();
                (new File(directoryName)).mkdirs();
                final String filePath = cacheMap.generateFilename(uri);
                cacheMap.setFilePath(uri, filePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI", uri);
                intent.putExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.lanmerix.maybika.my_agii.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanmerix.maybika.my_agii.extra.AUTOPLAY", autoPlayAtEnd);
                // The current cache name is stamped on the request. If the user switches cache
                // files before the reply arrives, the reply is routed to AudioCacheUpdater for the
                // old file.
                intent.putExtra("com.lanmerix.maybika.my_agii.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lanmerix.maybika.my_agii.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPendingIntent != null) {
                    intent.putExtra("com.lanmerix.maybika.my_agii.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }
                // The downloader always receives OVERWRITE false. overwriteCache only decides
                // whether the cached-file shortcut above is skipped.
                intent.putExtra("com.lanmerix.maybika.my_agii.extra.OVERWRITE", false);
                final ArrayList<String> badMimeTypes = new ArrayList<>();
                // text/html is passed as the only MIME type in the unacceptable list.
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lanmerix.maybika.my_agii.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                /**
                 * Record fact that a download is now pending with this uri.
                 */
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * These three setters pass through to the current map and do nothing when it is null.
     */
    public final void setItemState(final String uri, final CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final void setItemFlag(final String uri, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    public final void setItemProgress(final String uri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Tells clients that a cache file finished loading or was merged in, naming that file.
     */
    final void broadcastLoaded(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when a save or load of the named file is cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A name that is already loading is not started twice. The name stays in loadingFilename until
     * a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply clears it.
     */
    final void loadFile(final String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lanmerix.maybika.my_agii.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Clearing the matching queued name stops a later saver reply from starting this load a
        // second time.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Error tied to a URI, carrying a readable message.
     */
    final void broadcastError(final String from, final String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FILE", from);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error with an empty FILE and no message, used when no URI or text is available, such as
     * after a failed save or load.
     */
    final void broadcastGenericError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a finished download, giving the source URI and the local path.
     */
    final void broadcastDownloaded(final String from, final String to) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI", from);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a removed cached file, giving the source URI and the path it had.
     */
    final void broadcastDeleted(final String from, final String to) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI", from);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles AudioCacheSaver replies. Each one is acted on only when its FILENAME matches
     * savingFilename. Each matching reply clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcast) {
            final String action = broadcast.getAction();
            if ("com.lanmerix.maybika.my_agii.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
                if (filename != null) {
                    if (!filename.equals(savingFilename)) {
                        /**
                         * Save complete, but it was not for the file we assume we're saving
                         */
                        return;
                    }
                    // Example: a save starts at 4000 ms, a status change comes at 4500 ms, and
                    // SAVED arrives at 6000 ms. lastSaveTime becomes 4000, which is below 4500, so
                    // the map still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent rebroadcast = new Intent();
                    rebroadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.SAVED");
                    rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    rebroadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(rebroadcast);
                    // The name is cleared before the queued load starts, so a new save of the same
                    // file can start again.
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.lanmerix.maybika.my_agii.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
                if (filename != null) {
                    if (!filename.equals(savingFilename)) {
                        /**
                         * Save cancelled for a file we assume we're not saving
                         */
                        return;
                    }
                    // CANCELLED is rebroadcast, and lastSaveTime is left as it was, so the changes
                    // still count as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.lanmerix.maybika.my_agii.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
                if (filename != null) {
                    if (!filename.equals(savingFilename)) {
                        /**
                         * Save failed for a file we assume we're not saving
                         */
                        return;
                    }
                    // A failed save leaves lastSaveTime unchanged, so the next saveIfChanged
                    // retries it.
                    broadcastGenericError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED reply for the current file adopts the
     * registered map. A MERGE_AND_DELETE LOADED reply folds another file's map into the current
     * one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcast) {
            final String action = broadcast.getAction();
            if ("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // The merge runs only for a name other than currentFilename that has a
                    // registered map. If either condition fails, nothing is merged, nothing is
                    // broadcast, and loadingFilename is left as it was.
                    final boolean mergeAndDelete =
                            broadcast.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if ((filename != null) &&
                                (filename.length() > 0) &&
                                !filename.equals(currentFilename)) {
                            /**
                             * Merge in the cache of the other file, and delete the other file.
                             */
                            final AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteListener =
                                            deleteListener;
                                    otherCache.statusListener =
                                            statusListener;

                                    // The current entries go into the other map, and that map then
                                    // becomes current and is registered under currentFilename.
                                    // This way the merged result is saved under the current name.
                                    if ((otherCache != cacheMap) && (cacheMap != null)) {
                                        /**
                                         * Merge the current cache into theirs
                                         */
                                        otherCache.mergeFrom(cacheMap);
                                    }

                                    cacheMap = otherCache;

                                    registerCache(currentFilename, cacheMap);
                                }
                                /**
                                 * Now remove the file from the file system
                                 */
                                final File file = getFileStreamPath(filename);
                                final String deletePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter =
                                            new FileDeleter(new FileDeleter.DeleteResultListener() {

                                                @Override
                                                public void onResult(boolean result) {
                                                    // The result of deleting the merged file is not used.
                                                }
                                            });
                                    deleter.execute(deletePath);
                                }
                                /**
                                 * Mark this .agii file as not-found
                                 */
                                markNotFound(AudioCacheService.this, filename);
                                /**
                                 * Remove the file from the service's internal cache of caches
                                 */
                                if ((filename != null) && (filename.length() > 0) && (caches != null)) {
                                    // The other name is dropped from the registry. The merged map
                                    // stays reachable under currentFilename.
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the activity time makes the next saveIfChanged write the
                            // merged map.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // asIs true adopts the map registered under this name and merges the
                            // current map's entries into it, if the two maps differ.
                            selectFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // The loader registered the map under its name, so a later
                            // selectFile finds it; the load is no longer in flight.
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            // Acted on only for the load in flight, which is then no longer tracked.
            if ("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
                boolean mergeAndDelete = broadcast.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged as not found. There is no broadcast, and
                // loadingFilename is left as it was.
                if (mergeAndDelete) {
                    /**
                     * Mark this .agii file as not-found.
                     */
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.lanmerix.maybika.my_agii.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FILENAME");
                boolean mergeAndDelete = broadcast.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete load are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply is acted on when it carries the current cache's name
     * or when the current map tracks its URI. The counter is lowered only for current-cache
     * replies or pending URIs, because only those were counted by download(). Receivers are live
     * only between onCreate and onDestroy, and cacheMap is never null in that window.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcast) {
            final String action = broadcast.getAction();
            /**
             * Name of the cache file the download was started for.
             */
            final String filename =
                    broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "A" was current, and "B" is now current. The reply
            // carries "A", so isForCurrentCache is false and the map is updated only if "B" also
            // tracks the URI.
            final boolean isForCurrentCache =
                    (filename != null) && filename.equals(currentFilename);
            if ("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) &&
                        (isForCurrentCache || cacheMap.isTracked(from))) {
                    final String to =
                            broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH");
                    cacheMap.setState(from, CacheItem.ItemState.DOWNLOADING);
                    /**
                     * Re-add this to the set of pending downloads.
                     */
                    addPendingDownload(from);
                    final Intent rebroadcast = new Intent();
                    rebroadcast.setAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.DOWNLOADING");
                    rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    rebroadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI", from);
                    rebroadcast.putExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(rebroadcast);
                }
            } // otherwise ignore this broadcast

            if ("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (isForCurrentCache || cacheMap.isTracked(from)) {
                        final String to =
                                broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH");
                        cacheMap.setFlag(from, true);
                        cacheMap.setState(from, CacheItem.ItemState.DOWNLOADED);
                        final boolean autoPlayAtEnd =
                                broadcast.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.AUTOPLAY", false);
                        if (autoPlayAtEnd) {
                            final PendingIntent autoplayPendingIntent =
                                    broadcast.getParcelableExtra("com.lanmerix.maybika.my_agii.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (final PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }
                        /**
                         * Dequeue this 'from' since we now have the downloaded
                         * file for it.
                         */
                        final boolean decrementDownloads = isForCurrentCache || isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (decrementDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // A save is started for the state changes made by the finished
                                // downloads, and then the foreground notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block also runs when the URI was already handled above for a map that
                    // tracks it. The other cache file is updated through AudioCacheUpdater, which
                    // gets every downloader extra plus the cache name, KEY and PATH.
                    if (!isForCurrentCache) {
                        /**
                         * The download belongs to another cache file, so its
                         * downloaded state is recorded on disk by an
                         * AudioCacheUpdater.
                         */

                        final String to =
                                broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() &&
                                (from != null) && !from.isEmpty() &&
                                (to != null) && !to.isEmpty()) {
                            final Intent intent = new Intent("com.lanmerix.maybika.my_agii.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (broadcast != null) {
                                intent.putExtras(broadcast.getExtras());
                            }
                            intent.putExtra("com.lanmerix.maybika.my_agii.extra.AUDIO_CACHE_FILENAME", filename);
                            intent.putExtra("com.lanmerix.maybika.my_agii.extra.KEY", from);
                            intent.putExtra("com.lanmerix.maybika.my_agii.extra.PATH", to);
                            // The updater's SAVED, CANCELLED or ERROR reply comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
                return;
            }
            if ("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) &&
                        (isForCurrentCache || cacheMap.isTracked(from))) {
                    final long progressBytes =
                            broadcast.getLongExtra("com.lanmerix.maybika.my_agii.extra.PROGRESS_BYTES", 0);
                    final long totalBytes =
                            broadcast.getLongExtra("com.lanmerix.maybika.my_agii.extra.TOTAL_BYTES", 0);
                    final String to =
                            broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH");
                    String contentText = "";
                    if (to != null) {
                        // Only the file name part of TO_PATH is shown, cut at the last '/' or else
                        // the last '\\'. For example, /x/y/song.mp3 shows as song.mp3.
                        int lastSlashIndex = to.lastIndexOf('/');
                        if (lastSlashIndex < 0) {
                            lastSlashIndex = to.lastIndexOf('\\');
                        }
                        if (lastSlashIndex >= 0) {
                            contentText = to.substring(lastSlashIndex + 1);
                        } else {
                            contentText = to;
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting with the startForeground id updates the foreground notification
                    // itself.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                } // otherwise ignore the broadcast
                return;
            }
            if ("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) &&
                        (isForCurrentCache || cacheMap.isTracked(from))) {
                    // The state becomes CANCELLED for any matching reply. The counter drops only
                    // for a current-cache reply or a pending URI.
                    cacheMap.setState(from, CacheItem.ItemState.CANCELLED);
                    if (isForCurrentCache || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.lanmerix.maybika.my_agii.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) &&
                        (isForCurrentCache || cacheMap.isTracked(from))) {
                    // The message text is rebroadcast when present. Otherwise a generic error with
                    // an empty FILE is sent.
                    cacheMap.setState(from, CacheItem.ItemState.ERROR);
                    final String message =
                            broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        broadcastError(from, message);
                    } else {
                        broadcastGenericError();
                    }
                    if (isForCurrentCache || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file. Only
     * a URI still pending here changes the pending set and the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcast) {
            final String action = broadcast.getAction();
            if ("com.lanmerix.maybika.my_agii.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    final String path =
                            broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.PATH");
                    final boolean autoPlayAtEnd =
                            broadcast.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.AUTOPLAY", false);
                    if (autoPlayAtEnd) {
                        final PendingIntent autoplayPendingIntent =
                                broadcast.getParcelableExtra("com.lanmerix.maybika.my_agii.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                // The autoplay intent is sent even if it was already sent for this
                                // download in FileDownloaderReceiver. A cancelled intent is
                                // ignored.
                                autoplayPendingIntent.send();
                            } catch (final PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // A URI is still pending here only if the DOWNLOADED reply did not remove it,
                    // that is, when the current map did not track it. This way each download
                    // lowers the counter exactly once.
                    if (isPendingDownload(uri)) {
                        /**
                         * Dequeue this 'uri' since we now have the downloaded
                         * file for it.
                         */
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        /**
                         * Re-broadcast the message
                         */
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }
            if ("com.lanmerix.maybika.my_agii.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    // A cancelled update sends no broadcast. It only ends the pending bookkeeping
                    // for a URI still pending.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.lanmerix.maybika.my_agii.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri =
                        broadcast.getStringExtra("com.lanmerix.maybika.my_agii.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    // A failed update is handled the same way. There is no broadcast, and a
                    // still-pending URI is dequeued and counted down.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
