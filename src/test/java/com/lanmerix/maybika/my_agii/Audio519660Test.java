/*
 * Drives the Audio519660 screen under Robolectric against a local HTTP server, whose map ties each
 * path to a content type and a body. The ShadowMediaPlayer create listener keeps the newest player
 * in player[0], so assertPlaying can check what plays. launchWith saves a playlist file before
 * launch, so the screen loads those items rather than its resource list. The tests cover first
 * start and reload, playback and its failures, downloading and deleting, the cache after a
 * restart, the track info dialog and AspectRatioImageView sizing.
 */
package com.lanmerix.maybika.my_agii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio519660Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final, because the restart test replaces it with a new Host.
     */
    private Host host = new Host();
    private ActivityController<Audio519660> launched;
    /**
     * An array, so that the create-listener lambda can store into it.
     */
    private final MediaPlayer[] player = new MediaPlayer[1];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The server is started before the files are added, so its threads may read the map while
        // this thread writes to it.
        final Map<String, String[]> files = new ConcurrentHashMap<>();
        server = Host.serve(files);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // /gone.m3u and /one.mp3 are never added; the failure test expects HTTP 404 for /gone.m3u.
        files.put("/song.mp3", new String[] {"audio/mpeg", "0123456789"});
        files.put("/two.mp3", new String[] {"audio/mpeg", "9876543210"});
        // The first non-comment line is /one.mp3, so this playlist plays one.mp3 even though
        // /two.mp3 follows.
        files.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,One\n" + base + "/one.mp3\n" + base + "/two.mp3\n"});
        // The PLS entry File1 points at /two.mp3.
        files.put("/list.pls", new String[] {"audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/two.mp3\n"});
        // Holds only a comment line, so the lookup finds no track.
        files.put("/empty.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n"});
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
    }

    @After
    public void tearDown() {
        // Zero means stop at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Saves a playlist of (path on the server, track type) pairs where the screen loads it from.
     */
    private Audio519660 launchWith(final String... pathsAndTypes) throws Exception {
        // An odd trailing argument is ignored; ("/song.mp3", "audio") gives one item titled "Track
        // 0" at base + "/song.mp3".
        final int count = pathsAndTypes.length / 2;
        final String[] files = new String[count];
        final String[] types = new String[count];
        final String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = base + pathsAndTypes[2 * i];
            types[i] = pathsAndTypes[2 * i + 1];
            titles[i] = "Track " + i;
            // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay;
            // the shadow player needs one for each source it opens.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // titles serves as both titles and descriptions, so item i's description is also "Track
        // i".
        final Playlist playlist = new Playlist.Expander("t", "Test list").expand(files, titles, titles, types).build();
        // Mode 0 is Context.MODE_PRIVATE; the file is written and closed before launch reads it.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Audio519660.PLAYLIST_FILENAME, 0))) {
            new Playlist.Serializer(playlist).write(out);
        }
        launched = host.launch();
        return launched.get();
    }

    /**
     * The screen's cache file as it stands on disk, or null while it can't be read whole.
     */
    private AudioCacheMap savedCache() {
        try {
            return AudioCacheLoader.load(app, Audio519660.CACHE_FILENAME);
        } catch (IOException e) {
            return null;
        }
    }

    private String row(final Audio519660 screen, final int position) {
        // A row's item is its display string, e.g. "Track 0 - DOWNLOADED" after a download.
        return (String) screen.<ListView>findViewById(R.id.list).getItemAtPosition(position);
    }

    private void click(final Audio519660 screen, final int position) {
        final ListView list = screen.findViewById(R.id.list);
        // Cleared so that assertPlaying waits for a player this click creates, not the previous
        // one.
        player[0] = null;
        list.performItemClick(list, position, position);
        host.until(() -> true);
    }

    /**
     * Chooses an entry of an item's context menu.
     */
    private void contextMenu(final Audio519660 screen, final int position, final int id) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // The proxy answers getItemId with id and every other method with info, which covers
        // getMenuInfo. In these tests, id 1 downloads, 2 deletes and 3 shows track info.
        screen.onContextItemSelected((MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
                new Class<?>[] {MenuItem.class}, (proxy, method, args) -> "getItemId".equals(method.getName()) ? id : info));
    }

    private void assertPlaying(final String location) {
        host.until(() -> player[0] != null && player[0].isPlaying());
        // Both sides go through DataSource.toDataSource, so the same string compares equal.
        assertEquals(DataSource.toDataSource(location), shadowOf(player[0]).getDataSource());
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoad() {
        // No playlist file exists yet, so the screen builds its list from the resource arrays.
        final ActivityController<Audio519660> first = host.launch();
        final Audio519660 screen = first.get();
        assertEquals(app.getString(R.string.playlist_title), screen.getTitle().toString());
        final String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, screen.<ListView>findViewById(R.id.list).getCount());
        assertEquals(titles[0], row(screen, 0));
        final View artwork = screen.findViewById(R.id.artwork);
        assertTrue(artwork instanceof AspectRatioImageView && artwork.getHeight() > 0);
        // Waits for SAVED so that the next launch finds the file and reports FRESH.
        host.until(() -> Audio519660_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        first.destroy();

        final Audio519660 later = new Host().launch().get();
        assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(app));
        assertEquals(titles[titles.length - 1], row(later, titles.length - 1));
    }

    @Test
    public void clickPlaysTheTrackOrTheFirstTrackOfAPlaylistAndStopStops() throws Exception {
        // Rows: 0 is a plain track, 1 an M3U list, 2 a PLS list, and 3 and 4 are the tracks those
        // lists name.
        final Audio519660 screen = launchWith("/song.mp3", "audio", "/list.m3u", "playlist", "/list.pls", "playlist",
                "/one.mp3", "audio", "/two.mp3", "audio");
        click(screen, 0);
        assertPlaying(base + "/song.mp3");
        click(screen, 1);
        assertPlaying(base + "/one.mp3");
        click(screen, 2);
        assertPlaying(base + "/two.mp3");
        // Menu item 4 stops playback; END is the shadow state after release.
        shadowOf(screen).clickMenuItem(4);
        host.until(() -> true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void playbackFailuresShowToasts() throws Exception {
        final Audio519660 screen = launchWith("/empty.m3u", "playlist", "/gone.m3u", "playlist");
        click(screen, 0);
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // This is the TrackLookup -3 message, stored through PlayLookedUpTrack and shown as a
        // toast.
        assertEquals("No track in the playlist " + base + "/empty.m3u", ShadowToast.getTextOfLatestToast());
        click(screen, 1);
        // The -1 message reads "Unable to read the playlist URL: HTTP 404 ...: URL", so it
        // contains this text.
        host.until(() -> ShadowToast.getTextOfLatestToast().contains("gone.m3u: HTTP 404"));

        // A source the player cannot take.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/empty.m3u"), new IllegalArgumentException());
        screen.startService(new android.content.Intent("com.lanmerix.maybika.my_agii.AudioService.action.PLAY",
                android.net.Uri.parse(base + "/empty.m3u"), screen, AudioService.class));
        host.until(() -> app.getString(R.string.unable_to_play).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contextMenuDownloadsPlaysTheFileAndDeletesIt() throws Exception {
        final Audio519660 screen = launchWith("/song.mp3", "audio");
        contextMenu(screen, 0, 1);
        host.until(() -> row(screen, 0).equals("Track 0 - DOWNLOADED"));
        // The download went through AudioCacheService, which maps the URL to its local path.
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String path = cache.getFilePath(base + "/song.mp3");
        // Playback now opens the local file, which needs its own MediaInfo.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(screen, 0);
        assertPlaying(path);

        contextMenu(screen, 0, 2);
        host.until(() -> row(screen, 0).equals("Track 0 - READY"));
        // Deleting removes the file and returns the row to READY.
        assertFalse(new File(path).exists());
    }

    @Test
    public void aDeletedDownloadStaysDeletedAfterARestart() throws Exception {
        final Audio519660 screen = launchWith("/song.mp3", "audio", "/two.mp3", "audio");
        // Records AudioCache SAVED broadcasts for host.last.
        host.listen("com.lanmerix.maybika.my_agii.AudioCache.broadcast.SAVED");
        // One download at a time, each saved, so the delete below comes after every save as a user's would.
        for (int position = 0; position < 2; position++) {
            // Forgetting before each download lets the wait below see this download's SAVED, not
            // the previous one's.
            host.forget();
            contextMenu(screen, position, 1);
            final String downloaded = "Track " + position + " - DOWNLOADED";
            final int row = position;
            host.until(() -> row(screen, row).equals(downloaded)
                    && host.last("com.lanmerix.maybika.my_agii.AudioCache.broadcast.SAVED") != null);
        }
        // The service times changes in milliseconds; a user's delete comes later than the last save's reply.
        Thread.sleep(5);
        contextMenu(screen, 1, 2);
        host.until(() -> row(screen, 1).equals("Track 1 - READY"));
        // Stops and then destroys, then waits until the cache file on disk keeps song.mp3 and no
        // longer has two.mp3.
        launched.stop().destroy();
        host.until(() -> {
            final AudioCacheMap saved = savedCache();
            return saved != null && saved.isCached(base + "/song.mp3") && !saved.isCached(base + "/two.mp3");
        });

        host = new Host();
        // The playlist is read before the cache file, so only the cache's LOADED can show the download.
        host.hold(AudioCacheLoader.class);
        final Audio519660 later = host.launch().get();
        host.release();
        host.until(() -> row(later, 0).equals("Track 0 - DOWNLOADED"));
        // Row 1 is not DOWNLOADED after the restart, and clicking it plays the network URL.
        assertFalse(row(later, 1).endsWith("DOWNLOADED"));
        click(later, 1);
        assertPlaying(base + "/two.mp3");
    }

    @Test
    public void trackInfoShowsTheTagsOrTheDescriptionOrAToast() throws Exception {
        final Audio519660 screen = launchWith("/song.mp3", "audio", "/list.m3u", "playlist", "/bad.mp3", "audio");
        // The empty header map matches TrackInfo.read, which uses the header-map overload for http
        // URLs.
        final DataSource song = DataSource.toDataSource(base + "/song.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        // This retriever source fails, so row 2 ends in the unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/bad.mp3", new HashMap<>()), new IllegalArgumentException());

        contextMenu(screen, 0, 3);
        // A progress dialog is up before the read finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.until(() -> screen.showingTrackInfo);
        final AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track 0", shadowOf(info).getTitle().toString());
        // The message holds the artist and genre tags and the description; no album was registered
        // for this source.
        assertEquals("Ann\nJazz\nTrack 0", shadowOf(info).getMessage().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        info.dismiss();
        // Dismissing the dialog clears showingTrackInfo.
        host.until(() -> !screen.showingTrackInfo);

        // Row 1 is a playlist, so its message is only the description "Track 1".
        contextMenu(screen, 1, 3);
        host.until(() -> screen.showingTrackInfo);
        assertEquals("Track 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        contextMenu(screen, 2, 3);
        host.until(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsAttributes() {
        // The drawable is 100 by 50, a 2:1 ratio.
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        final FrameLayout root = new FrameLayout(app);
        root.setId(R.id.root);
        // The root fills a 400 by 400 window, so @id/root can be found as a reference view.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root, new FrameLayout.LayoutParams(400, 400));
        // Traces: width 300 gives height 150, which fits under 200; "width" ignores the 1000
        // height; "height" 150 gives width 300; ratio 0.25 of the 400 root caps the height at 100,
        // so the width becomes 200.
        final String[][] cases = {
                // scaleBy, height ratio, reference view, width spec, height spec, expected size
                {"width|height", "1.0", "@id/root", "300", "200", "300x150"},
                {"width", "1.0", "@id/root", "300", "1000", "300x150"},
                {"height", "1.0", "@id/root", "1000", "150", "300x150"},
                {"width|height", "0.25", "@id/root", "300", "200", "200x100"},
                // No ancestor in the window carries the id: the box stays unbounded.
                {"width|height", "0.25", "@id/list", "300", "200", "300x150"},
        };
        for (final String[] c : cases) {
            final AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.scaleBy, c[0])
                    .addAttribute(R.attr.heightRatio, c[1])
                    .addAttribute(R.attr.referenceView, c[2])
                    .build());
            view.setImageDrawable(drawable);
            // Each case measures a fresh view as the root's only child.
            root.removeAllViews();
            root.addView(view);
            view.measure(MeasureSpec.makeMeasureSpec(Integer.parseInt(c[3]), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Integer.parseInt(c[4]), MeasureSpec.EXACTLY));
            assertEquals(c[5], view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
        }
    }
}
