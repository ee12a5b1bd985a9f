/*
 * Runs AudioCacheService against a local HTTP server that serves one audio body and one HTML page.
 * Host delivers each started intent to one service instance per class and runs the main looper.
 * Each test checks three kinds of result: the local broadcasts Host records, the state names from
 * the status listener, and the files written under the app's files directory. setUp selects
 * c.agii, waits for its failing first load, then clears the recorded broadcasts, so each test
 * starts with an empty cache and a clean broadcast record.
 */
package com.lanmerix.maybika.my_agii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's broadcast actions; the event name is appended, as in BROADCAST +
     * "DOWNLOADED".
     */
    private static final String BROADCAST = "com.lanmerix.maybika.my_agii.AudioCache.broadcast.";
    /**
     * Prefix of extra keys, used both for extras sent to the service and for those read from its
     * broadcasts.
     */
    private static final String EXTRA = "com.lanmerix.maybika.my_agii.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with each test instance; its constructor clears the static state an earlier test could
     * leave behind.
     */
    private final Host host = new Host();
    /**
     * State names in the order the listener reports them; the first test expects exactly QUEUED,
     * DOWNLOADING, DOWNLOADED.
     */
    private final List<String> states = new ArrayList<>();
    private HttpServer server;
    private String song;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 gives a free port. /song.mp3 serves ten bytes as audio/mpeg, /page.mp3 serves
        // HTML under an .mp3 name, and any other path gets 404.
        server = Host.serve(Map.of("/song.mp3", new String[] {"audio/mpeg", "0123456789"},
                "/page.mp3", new String[] {"text/html; charset=utf-8", "<html></html>"}));
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        ConnectivityChecker.init(app);
        // Cached files go under files/audio; the download test checks that paths start with this
        // directory.
        AudioCacheMap.directory = new File(app.getFilesDir(), "audio").getPath();
        host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE");
        // Host creates the single instance and registers its binder, so intents started later
        // reach this same object.
        cache = host.service(AudioCacheService.class);
        cache.selectFile("c.agii", false);
        cache.setStatusListener((uri, state) -> states.add(state.name()));
        // No c.agii yet: its load ends in ERROR.
        host.until(() -> host.last(BROADCAST + "ERROR") != null);
        // Drops the broadcasts from setup, so last() in a test sees only what that test caused.
        host.forget();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Fails at once if the request is refused, as it is when offline; otherwise waits until the
     * service reports the song cached.
     */
    private void download() {
        assertTrue(cache.downloadFile(song));
        host.until(() -> cache.isCached(song));
    }

    @Test
    public void downloadActionCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        // One-element array, so the anonymous receiver can set a flag that the wait lambda below
        // reads.
        final boolean[] autoplayed = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                autoplayed[0] = true;
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // Starts the DOWNLOAD action the way an outside caller would, with a PendingIntent to fire
        // on completion. The wait below needs both the DOWNLOADED broadcast and that
        // PendingIntent's broadcast.
        app.startService(new Intent("com.lanmerix.maybika.my_agii.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE)));
        host.until(() -> host.last(BROADCAST + "DOWNLOADED") != null && autoplayed[0]);

        final String path = cache.getFilePath(song);
        assertTrue(path.startsWith(AudioCacheMap.directory) && path.endsWith(".mp3"));
        // The cached file holds exactly the served body.
        assertEquals("0123456789", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(cache.isCached(song));
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem(song).state);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertEquals(song, host.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("DOWNLOADED", host.last(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        // A second request for a cached URI still returns true, but it answers ALREADY_IN_CACHE
        // with the same path instead of downloading again.
        assertTrue(cache.downloadFile(song));
        host.until(() -> host.last(BROADCAST + "ALREADY_IN_CACHE") != null);
        assertEquals(path, host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No download started, so the service does not stay in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadFailsOnHtmlOnHttpErrorsAndOffline() {
        // Same server: /page.mp3 answers text/html and /missing.mp3 answers 404.
        final String page = song.replace("song", "page");
        final String missing = song.replace("song", "missing");
        assertTrue(cache.downloadFile(page));
        assertTrue(cache.downloadFile(missing));
        // Both requests are accepted up front and fail only later, ending in the ERROR item state.
        host.until(() -> cache.getItem(page).state == CacheItem.ItemState.ERROR
                && cache.getItem(missing).state == CacheItem.ItemState.ERROR);
        assertFalse(cache.isCached(page) || new File(cache.getFilePath(page)).exists());
        final Intent error = host.last(BROADCAST + "ERROR");
        // Whichever error arrived last, its message contains the file name it reports.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(error.getStringExtra(EXTRA + "FILE")));

        // Removes the active network. downloadFile then returns false and the URI is not tracked
        // at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(song));
        assertFalse(cache.isTracked(song));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download();
        final File file = new File(cache.getFilePath(song));
        assertTrue(cache.deleteCachedFile(song));
        host.until(() -> host.last(BROADCAST + "DELETED") != null);
        assertFalse(file.exists() || cache.isCached(song));
        // After deletion the item stays tracked, in READY state.
        assertEquals(CacheItem.ItemState.READY, cache.getItem(song).state);

        // A file already gone completes the deletion without a broadcast.
        host.forget();
        // Flags the item again, though its file was deleted above.
        cache.setItemFlag(song, true);
        assertTrue(cache.deleteCachedFile(song));
        // A condition that is already true makes until deliver pending starts and idle the looper
        // once, then return.
        host.until(() -> true);
        assertFalse(cache.isCached(song));
        assertNull(host.last(BROADCAST + "DELETED"));
    }

    @Test
    public void savedCacheIsLoadedByANewService() {
        download();
        // With ONLY_IF_CHANGED the save still happens, because the download changed the cache;
        // SAVED names the current file.
        app.startService(new Intent("com.lanmerix.maybika.my_agii.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        assertEquals("c.agii", host.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Registers null under c.agii before a service built outside Host selects the file. The
        // wait needs that service to report the song cached with the same path.
        AudioCacheService.registerCache("c.agii", null);
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile("c.agii", false);
        host.until(() -> fresh.isCached(song));
        assertEquals(cache.getFilePath(song), fresh.getFilePath(song));
    }

    @Test
    public void aChangeMadeWhileASaveIsInFlightIsSavedByTheNextConditionalSave() throws Exception {
        // Waits for the save the download triggered, so the conditional save below depends only on
        // the later change.
        download();
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        cache.saveCache("c.agii");
        // The saver writes and replies; its reply waits on the main looper while the item changes.
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Spins until the saver's work has posted to the main looper, which is then no longer
        // idle.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(1);
        }
        Thread.sleep(5);
        // The change happens after the saver has written, but while its reply is still unhandled
        // on the looper.
        cache.setItemState(song, CacheItem.ItemState.READY);
        host.until(() -> true);
        host.forget();
        app.startService(new Intent("com.lanmerix.maybika.my_agii.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        // Reads c.agii straight from disk, so this checks the stored file, not the service's
        // memory.
        assertEquals(CacheItem.ItemState.READY, AudioCacheLoader.load(app, "c.agii").getItem(song).state);
    }

    @Test
    public void aLoadOfAnotherFileDoesNotBlockLaterLoadsOfIt() throws Exception {
        // An empty map saved as other.agii, so a load of it succeeds.
        AudioCacheSaver.save(app, "other.agii", new AudioCacheMap(null));
        app.startService(new Intent("com.lanmerix.maybika.my_agii.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "other.agii"));
        host.until(() -> AudioCacheService.getCache("other.agii") != null);
        // Selecting and loading that same file afterwards must still end in LOADED; the test times
        // out if the earlier load left it blocked.
        cache.selectFile("other.agii", false);
        cache.loadFile("other.agii");
        host.until(() -> host.last(BROADCAST + "LOADED") != null);
    }

    @Test
    public void mergeAndDeleteFoldsTheOtherFileIntoTheCurrentCache() throws Exception {
        // One cached, flagged entry saved as other.agii.
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("http://h/x.mp3", "/x.mp3");
        other.setFlag("http://h/x.mp3", true);
        AudioCacheSaver.save(app, "other.agii", other);
        // Sent straight to AudioCacheLoader: MERGE_AND_DELETE folds the entries into the selected
        // c.agii cache and removes other.agii.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.agii")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.until(() -> host.last(BROADCAST + "LOADED") != null && !app.getFileStreamPath("other.agii").exists());
        assertTrue(cache.isCached("http://h/x.mp3"));
        assertTrue(AudioCacheService.isNotFound(app, "other.agii"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // Requested while c.agii is selected; the switch to other.agii happens before the download
        // finishes.
        assertTrue(cache.downloadFile(song));
        cache.selectFile("other.agii", false);
        host.until(() -> host.last(BROADCAST + "DOWNLOADED") != null);
        // The record is read from c.agii on disk, while the current cache, now other.agii, does
        // not track the song.
        final AudioCacheMap recorded = AudioCacheLoader.load(app, "c.agii");
        assertTrue(recorded.isCached(song));
        assertEquals(host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"), recorded.getFilePath(song));
        assertFalse(cache.isTracked(song));
    }
}
