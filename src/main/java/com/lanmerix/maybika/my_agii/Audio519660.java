/*
 * Shows the current playlist as a list and plays, downloads or describes its items. onCreate
 * registers for playlist and cache broadcasts, then starts and binds the cache service and asks
 * the playlist manager to load the saved playlist. Every reply ends in showPlaylist, except
 * PLAYLIST_NOT_LOADED, which first builds the base playlist from resources. cacheService stays
 * null until the binding completes, so each use of it checks for null and falls back to the item's
 * own uri or does nothing. The static helpers give the lookup and track-info callback classes
 * access to this activity's private fields and dialogs.
 */
package com.lanmerix.maybika.my_agii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's screen: the playlist's artwork and rows. A click plays an item, its context menu
 * downloads it, deletes the download or shows its tags.
 */
public class Audio519660 extends Activity {
    /**
     * Name of the private playlist file that is loaded at start and written after the base
     * playlist is expanded.
     */
    static final String PLAYLIST_FILENAME = "playlist.dat";
    /**
     * Cache file the bound service is told to select once it connects.
     */
    static final String CACHE_FILENAME = "audio_cache.agii";

    /**
     * Toast text playLookedUpTrack shows when a lookup returns no url.
     */
    String trackLookupError = "";
    /**
     * Title of dialog 2; the other info fields are joined by buildInfoText into its message.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * Cleared when the user dismisses dialog 2.
     */
    boolean showingTrackInfo;
    /**
     * Text of dialog 2, built by buildInfoText from the info fields.
     */
    private String infoText = "";
    /**
     * Kept so onDestroy can cancel a read that is still running; forgetTrackInfoReader clears it.
     */
    private TrackInfoReader trackInfoReader;
    private AudioCacheService cacheService;
    /**
     * Rows and items share positions because showPlaylist fills the adapter in items order, so a
     * row's position indexes this list.
     */
    private List<AudioItem> items = Collections.emptyList();
    private ArrayAdapter<String> adapter;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity on the main thread, so posted info callbacks run there after
     * showDialog(3) returns.
     */
    private final Handler handler = new Handler();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent broadcast) {
            // PLAYLIST_LOADED, PLAYLIST_EXPANDED and the cache's LOADED all just redraw the list;
            // only a failed load builds the base playlist.
            if ("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast.getAction())) {
                // No usable saved playlist: expand the base playlist from the resources and save it.
                final Playlist.Expander base = new Playlist.Expander(getString(R.string.playlist_id), getString(R.string.playlist_title));
                base.description = getString(R.string.playlist_description);
                base.author = getString(R.string.playlist_author);
                base.category = getString(R.string.playlist_category);
                Audio519660_PlaylistManager.setCurrentPlaylist(base.build());
                // The extras carry the resource ids of the parallel file, title, description and
                // type arrays, and ask that the expanded playlist be saved under PLAYLIST_FILENAME
                // so the next start can load it.
                final Intent intent = new Intent("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.action.EXPAND", null, Audio519660.this, Audio519660_PlaylistManager.class);
                intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.lanmerix.maybika.my_agii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(intent);
            } else {
                showPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Works only because AudioCacheService's onBind returns a LocalBinder wrapping itself.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.selectFile(CACHE_FILENAME, false);
            // Status changes may arrive off the main thread, so the redraw is posted to it;
            // onDestroy removes this listener.
            cacheService.setStatusListener((uri, state) -> runOnUiThread(Audio519660.this::showPlaylist));
            // Redraws at once so rows drawn before the binding gain their cache states.
            showPlaylist();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        // Set before any cache map builds a file path, since generateFilename resolves names
        // against this folder.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
        setContentView(R.layout.audio519660);
        // Backed by a fresh ArrayList because showPlaylist calls clear and add, which a fixed-size
        // list would reject.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final IntentFilter filter = new IntentFilter("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.lanmerix.maybika.my_agii.AudioCache.broadcast.LOADED");
        // The senders add CATEGORY_DEFAULT, and a filter matches only when it holds every category
        // of the broadcast.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the services start, so none of their replies can
        // arrive unheard.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        final Intent cacheIntent = new Intent("com.lanmerix.maybika.my_agii.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        // Both started and bound, so the service keeps running after this activity unbinds.
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        // The load result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // playlistReceiver.
        startService(Audio519660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    /**
     * Puts what the user downloaded or deleted on disk before Android may end the process.
     */
    @Override
    protected void onStop() {
        final Intent intent = new Intent("com.lanmerix.maybika.my_agii.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
        intent.putExtra("com.lanmerix.maybika.my_agii.extra.ONLY_IF_CHANGED", true);
        startService(intent);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver and the status listener are removed before unbinding, so no redraw reaches
        // a destroyed activity.
        broadcastManager.unregisterReceiver(playlistReceiver);
        if (cacheService != null) {
            cacheService.setStatusListener(null);
        }
        unbindService(cacheConnection);
        if (trackInfoReader != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no dialog
            // follows.
            trackInfoReader.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * One row per item: its title, and its cache state once the cache tracks it.
     */
    private void showPlaylist() {
        final Playlist playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
        // Null until the playlist manager has a playlist; a later broadcast calls this again.
        if (playlist == null) {
            return;
        }
        setTitle(playlist.title);
        items = playlist.items;
        adapter.clear();
        for (final AudioItem item : items) {
            // A tracked item shows its state name, for example "Intro - DOWNLOADING"; an untracked
            // one shows only its title.
            if (cacheService != null && cacheService.isTracked(item.uri)) {
                adapter.add(item.title + " - " + cacheService.getItem(item.uri).state.name());
            } else {
                adapter.add(item.title);
            }
        }
    }

    private void onItemClick(final AudioItem item) {
        // A complete local copy wins over everything, then a "playlist" item is resolved to a
        // track, and otherwise the uri is streamed.
        if (cacheService != null && cacheService.isCached(item.uri)) {
            play(cacheService.getFilePath(item.uri));
        } else if ("playlist".equals(item.type)) {
            // The lookup runs on the item's uri and hands its result to PlayLookedUpTrack.
            new TrackLookup(new PlayLookedUpTrack(this, item)).execute(item.uri);
        } else {
            play(item.uri);
        }
    }

    private void play(final String location) {
        // The location travels as intent data, which AudioService reads back with getDataString.
        startService(new Intent("com.lanmerix.maybika.my_agii.AudioService.action.PLAY", Uri.parse(location), this, AudioService.class));
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Ids 1 to 3 are the cases matched in onContextItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.delete_download);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The long-pressed row's position indexes items, as a click does.
        final AudioItem item = items.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case 1:
                // Without a bound service the request is dropped, but the selection still counts
                // as handled.
                if (cacheService != null) {
                    cacheService.downloadFile(item.uri);
                }
                return true;
            case 2:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(item.uri);
                }
                return true;
            case 3:
                showTrackInfo(item);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Id 4 stays apart from the context menu's ids 1 to 3.
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.stop);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == 4) {
            startService(new Intent("com.lanmerix.maybika.my_agii.AudioService.action.STOP", null, this, AudioService.class));
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dialog 3 shows while the tags are read; a playlist item has none, so it shows its title and
     * description at once.
     */
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog shows first; the playlist-item branch posts its callback so it runs
        // after this method returns.
        showDialog(3);
        if ("playlist".equals(item.type)) {
            handler.post(new ShowItemInfo(this, item));
            return;
        }
        // Tags are read from the local copy when one is complete, otherwise from the uri.
        final String location = cacheService != null && cacheService.isCached(item.uri)
                ? cacheService.getFilePath(item.uri) : item.uri;
        trackInfoReader = new TrackInfoReader(item);
        trackInfoReader.execute(location);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 3) {
            // Activity creates a managed dialog once per id and reuses it on later showDialog
            // calls.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            // Title and text are fixed when the dialog is built, which is why removeInfoDialog
            // must run before showing new info.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * A track lookup ended: play the track it found, or show why there is none.
     */
    static void playLookedUpTrack(final Audio519660 audio, final AudioItem item, final TrackResult result) {
        // A null url means the lookup found no track.
        if (result.url != null) {
            audio.play(result.url);
        } else {
            Toast.makeText(audio, audio.trackLookupError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 keeps its first title and text unless removed, so it is removed before new info.
     */
    static void removeInfoDialog(final Audio519660 audio) {
        audio.removeDialog(2);
    }

    static void buildInfoText(final Audio519660 audio) {
        final StringBuilder text = new StringBuilder();
        // Joins the non-empty fields in this order with newlines; artist "A", album "", genre "G"
        // and the rest empty give "A\nG", and all empty gives "".
        for (final String field : new String[] {audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoDescription}) {
            if (field != null && field.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(field);
            }
        }
        audio.infoText = text.toString();
    }

    static void forgetTrackInfoReader(final Audio519660 audio) {
        // Cleared once the reader is done, so onDestroy does not cancel a finished task.
        audio.trackInfoReader = null;
    }

    /**
     * Reads the tags off the main thread; ShowTrackInfo shows them, ShowTrackInfoError tells that
     * they could not be read.
     */
    private final class TrackInfoReader extends AsyncTask<String, Void, TrackInfo> {
        private final AudioItem item;
        /**
         * onPostExecute branches on this flag rather than on a null result.
         */
        private boolean failed;

        TrackInfoReader(final AudioItem item) {
            this.item = item;
        }

        @Override
        protected TrackInfo doInBackground(final String... locations) {
            try {
                // Only the first location is read.
                return TrackInfo.read(locations[0]);
            } catch (IOException | RuntimeException e) {
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(final TrackInfo trackInfo) {
            if (failed) {
                // On failure the reader is forgotten and the error is posted; on success the tags
                // go straight to ShowTrackInfo.
                forgetTrackInfoReader(Audio519660.this);
                handler.post(new ShowTrackInfoError(Audio519660.this));
            } else {
                new ShowTrackInfo(Audio519660.this, item).onTrackInfo(trackInfo);
            }
        }
    }
}
