/*
 * Tests Audio519660_PlaylistManager by starting its actions through Host and waiting for the
 * broadcast each one replies with. The cases are a save and reload round trip, expansion from
 * resource arrays, the NOT_FOUND, STALE and error outcomes of a load, cancellation, and the status
 * readers. Playlists are put in place through the manager's static current playlist. The status
 * stored in shared preferences is read back after each step.
 */
package com.lanmerix.maybika.my_agii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared by actions ("action.") and broadcasts ("broadcast."). Without its trailing dot it is
     * also the shared preferences name that holds STATUS.
     */
    private static final String PREFIX = "com.lanmerix.maybika.my_agii.Audio519660.PlaylistManager.";
    private static final String EXTRA = "com.lanmerix.maybika.my_agii.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Before
    public void setUp() {
        host.listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    /**
     * Explicit intent to the manager for PREFIX + "action." + action; the FILENAME extra is added
     * even when the name is null.
     */
    private Intent intent(final String action, final String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Audio519660_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * EXPAND builds items from four parallel string arrays. With SAVE_AFTER_EXPANDING it also
     * writes the file, so callers wait for SAVED.
     */
    private Intent expand(final String filename) {
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Starts the intent and waits for the broadcast; returns it.
     */
    private Intent run(final Intent intent, final String reply) {
        // Forgets earlier broadcasts, so last(reply) can only return this run's reply.
        host.forget();
        app.startService(intent);
        host.until(() -> host.last(reply) != null);
        return host.last(reply);
    }

    private static PlaylistStatus status() {
        return Audio519660_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        // The expander pairs the arrays by index, so the second item is built from element 1 of
        // each.
        final Playlist.Expander expander = new Playlist.Expander("id9", "Nine");
        expander.author = "Ann";
        Audio519660_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {"http://h/1.mp3", "http://h/2.m3u"},
                new String[] {"One", "Two"}, new String[] {"First", "Second"}, new String[] {"audio", "playlist"}).build());
        // SAVE replies with the file name and leaves the status SAVED.
        assertEquals("p.dat", run(intent("SAVE", "p.dat"), SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared, so the playlist checked next can only have come from the file.
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        final Intent loaded = run(Audio519660_PlaylistManager.createLoadIntent(app, "p.dat"), LOADED);
        assertEquals("id9", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load leaves FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
        assertEquals("Nine", playlist.title);
        assertEquals("Ann", playlist.author);
        assertEquals(2, playlist.items.size());
        final AudioItem second = playlist.items.get(1);
        assertEquals("http://h/2.m3u Two Second playlist",
                second.uri + " " + second.title + " " + second.description + " " + second.type);
    }

    @Test
    public void expandBuildsItemsFromTheResourcesAndSaves() {
        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("base", "Base").build());
        run(expand("p.dat"), SAVED);
        assertEquals("base", host.last(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        final Playlist playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is the very object held in AudioService's static playlist field.
        assertSame(playlist, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        final String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // One item per entry of playlist_files; the last item takes the last file and the last
        // track type.
        assertEquals(files.length, playlist.items.size());
        final AudioItem last = playlist.items.get(files.length - 1);
        assertEquals(files[files.length - 1], last.uri);
        assertEquals(app.getResources().getStringArray(R.array.playlist_track_types)[files.length - 1], last.type);
        assertTrue(app.getFileStreamPath("p.dat").exists());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertEquals("NOT_FOUND", run(Audio519660_PlaylistManager.createLoadIntent(app, "none.dat"), NOT_LOADED)
                .getStringExtra(EXTRA + "STATUS"));

        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("old", "Old").build());
        run(intent("SAVE", "old.dat"), SAVED);
        // Lets the saved file grow older than the 1 ms maximum age used next, so the load reports
        // STALE.
        Thread.sleep(5);
        final Intent stale = Audio519660_PlaylistManager.createLoadIntent(app, "old.dat")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", run(stale, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        // An empty file name replies with ERROR and ERROR_LOADING, not NOT_LOADED.
        assertEquals("ERROR_LOADING", run(intent("LOAD", ""), ERROR).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() {
        // Host's constructor cleared the current playlist, so there is nothing to expand.
        assertEquals("ERROR_EXPANDING", run(expand("p.dat"), ERROR).getStringExtra(EXTRA + "STATUS"));
        assertNull(host.last(EXPANDED));
    }

    @Test
    public void cancelTurnsLoadAndExpandIntoCancelled() {
        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("c", "C").build());
        run(intent("SAVE", "c.dat"), SAVED);
        // The same instance Host delivered SAVE to.
        final Audio519660_PlaylistManager manager = host.service(Audio519660_PlaylistManager.class);
        // CANCEL arrives through onStartCommand. The two onHandleIntent calls below run on this
        // thread, so their status can be checked right after each call.
        manager.onStartCommand(intent("CANCEL", null), 0, 100);
        manager.onHandleIntent(Audio519660_PlaylistManager.createLoadIntent(app, "c.dat"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        manager.onHandleIntent(expand("c.dat"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertNull(host.last(EXPANDED));
    }

    @Test
    public void statusReadersReportTheStoredStatus() {
        final Application context = app;
        // Writes the raw STATUS string without going through the manager. SAVING counts as
        // saving-or-expanding, but not as loading or as expanding.
        context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
        assertTrue(Audio519660_PlaylistManager.isSavingOrExpanding(context));
        assertFalse(Audio519660_PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(Audio519660_PlaylistManager.isExpanding(context));
        context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING satisfies both the loading-or-expanding reader and the expanding reader.
        assertTrue(Audio519660_PlaylistManager.isLoadingOrExpanding(context) && Audio519660_PlaylistManager.isExpanding(context));
    }
}
