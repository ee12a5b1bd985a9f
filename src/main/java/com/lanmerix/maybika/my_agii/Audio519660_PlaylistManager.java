/*
 * An IntentService that loads, expands and saves a playlist, one intent at a time, on its worker
 * thread. It keeps its status in a field and mirrors it into SharedPreferences, so static helpers
 * can read it from other components. Results reach listeners as local broadcasts. The loaded or
 * expanded playlist lives in a static field shared across the process, and AudioService is told
 * about each load and expansion. A CANCEL intent is caught in onStartCommand on the main thread.
 * There it sets the cancel flag and marks the running serializer or expander, and the worker
 * checks these after its work returns.
 */
package com.lanmerix.maybika.my_agii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519660_PlaylistManager extends IntentService
{
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so later LOAD and EXPAND intents handled by the same
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process. A successful load or
     * expansion sets it, as does setCurrentPlaylist, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the work in progress and cancel it.
     */
    private volatile Playlist.Serializer playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Read by broadcastError and onDestroy; setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    
    public Audio519660_PlaylistManager() {
        super("Audio519660_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.action.LOAD", null, context, Audio519660_PlaylistManager.class);
        intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or FAILED, when the playlist is stale, or on an I/O
     * error. On a cancelled or failed read, no status is set here, so it stays LOADING from the
     * caller.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.Serializer();
        if (this.playlistLoader != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before the read, so age is measured from the start of loading.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.read(this, fileName);
                if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.Serializer.LoadState.FAILED) {
                    // Example: with a one-day maximum, a timestamp 25 hours old gives an age over
                    // the limit and status STALE.
                    final long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // With a positive maximum age, playlists that are too old or dated in the future are stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.playlistLoader, this, (byte)0);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                // A missing file becomes NOT_FOUND without a stack trace; other I/O errors are
                // printed and become ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(failure);
        }
        return playlist;
    }
    
    /**
     * These checks read the stored preference, not the field, so any component holding a
     * ContextWrapper can query them.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return "com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio519660_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null source, or a null or empty name, skips straight to ERROR_SAVING and an error
     * broadcast. An I/O failure ends the same way. Success broadcasts PLAYLIST_SAVED with the file
     * name.
     */
    private void savePlaylist(final Playlist source, final String name) {
        if (source != null && name != null && !"".equals(name)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.Serializer(source);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                final Playlist.Serializer writer = this.playlistLoader;
                // The state is kept on the serializer so onDestroy can see a write in progress;
                // onDestroy does not mark it cancelled while the status is SAVING.
                writer.state = Playlist.Serializer.LoadState.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(name, Context.MODE_PRIVATE)));
                    writer.write(dataOutputStream);
                    // FINISHED is set before flush and close, so if either of those fails the
                    // state reads FINISHED while the status becomes ERROR_SAVING.
                    writer.state = Playlist.Serializer.LoadState.FINISHED;
                }
                catch (IOException ex) {
                    writer.state = Playlist.Serializer.LoadState.FAILED;
                    // Rethrown so the finally block still closes the stream before the outer catch
                    // leads to ERROR_SAVING.
                    throw ex;
                }
                finally {
                    // The stream is flushed and closed even after a failed write or flush; an
                    // IOException from either also ends in ERROR_SAVING.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // Reached only when write, flush and close all succeed.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME", name);
                this.broadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(name, null);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio519660_PlaylistManager.currentPlaylist;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is on disk before the next
                // step of the worker runs.
                edit.commit();
            }
        }
    }
    
    /**
     * The error broadcast carries the current status name, so receivers can tell which step
     * failed; file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this process-local manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled on destroy, but not while the status is SAVING,
        // so a save in progress is not flagged.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.state == Playlist.Serializer.LoadState.PENDING
                || this.playlistLoader.state == Playlist.Serializer.LoadState.RUNNING)) {
            this.playlistLoader.state = Playlist.Serializer.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.state == Playlist.Expander.ExpandState.PENDING
                || this.playlistExpander.state == Playlist.Expander.ExpandState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // LOAD reads the named file, then broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
            // ERROR.
            if ("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME");
                // The default when the extra is absent is one day.
                final long maxAgeMillis = intent.getLongExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // A cancel from any source is reported as CANCELLED_LOADING, even if a
                    // playlist came back. The status then replaces FRESH, and the static playlist
                    // is not updated.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // Stored before the broadcast so receivers can fetch it with
                                // getCurrentPlaylist.
                                Audio519660_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME", fileName);
                                broadcast.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(broadcast);
                            }
                            return;
                        }
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the read failed or stopped without an exception.
                        broadcast.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // Reached when the file name is missing or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // EXPAND builds a new playlist from the current playlist's metadata plus four
            // string-array resources whose ids arrive as extras.
            if ("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = Audio519660_PlaylistManager.currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // A missing extra defaults to 0, which is not a valid resource id, so
                    // getStringArray on it throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving needs the flag and a non-empty name. A null name passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the base id and title here, and the other
                            // metadata is copied onto it just below.
                            this.playlistExpander = new Playlist.Expander(basePlaylist.id, basePlaylist.title);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.Expander playlistExpander = this.playlistExpander;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.artwork = basePlaylist.artwork;
                                playlistExpander.category = basePlaylist.category;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancelled expansion drops
                    // its result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            Audio519660_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread and moves the status on to
                            // SAVING, then SAVED or ERROR_SAVING.
                            this.savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when no current playlist exists to expand.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist the static field holds; a null one ends in
                // ERROR_SAVING.
                this.savePlaylist(Audio519660_PlaylistManager.currentPlaylist, intent.getStringExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME"));
            }
            // The CANCEL action is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach work
        // already running on the worker. The CANCEL intent is still passed to super and queued,
        // and onHandleIntent matches no branch for it.
        if (intent != null && "com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Serializer.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf with no start id asks the service to stop even with intents still queued.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
