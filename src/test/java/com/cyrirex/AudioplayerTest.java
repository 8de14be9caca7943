/*
 * Every test runs against both player screen classes, each as its own parameterized run. start
 * writes a playlist file and launches the screen; drive then plays the part of Android, running
 * each started service until one is AudioService, whose play intent it returns unrun. Clicks and
 * long clicks on the grid's cells go through the screen's own handlers. Controllers of screens and
 * long-lived services are kept in started for teardown.
 */
package com.cyrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Start, tap and long-press, and their error paths, for each of the two player screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {
    @Parameters(name = "{0}")
    public static List<Object[]> players() {
        // One run per screen class; the name pattern labels each run with its class.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1597687504_a15362e18f.class}, {Audioplayer_1597687502_f618a0e5f7.class}});
    }

    private final Class<? extends PlayerActivity> player;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The screens and services started, destroyed after each test so that their receivers go. */
    private final List<ComponentController<?, ?>> started = new ArrayList<>();

    public AudioplayerTest(Class<? extends PlayerActivity> player) {
        this.player = player;
    }

    @Before
    public void runInfoReadsInline() {
        // AsyncTask work runs on the calling thread at once; results it posts back still need
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void destroyStarted() {
        started.forEach(ComponentController::destroy);
    }

    @Test
    public void startShowsSavedPlaylistOrExpandsAndSavesOne() throws Exception {
        // One track, so its title shows in the first cell.
        RecyclerView grid = start(new AudioItem("http://127.0.0.1/a.mp3", "Song", "", "audio/mpeg"));
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals("Song", title(grid, 0));

        // No file yet: the screen makes the playlist, expands it from the resources and saves it.
        File file = app.getFileStreamPath(app.getString(R.string.playlist_filename));
        // The first start left the playlist file behind; deleting it makes the next start find
        // none.
        assertTrue(file.delete());
        // No tracks given, so nothing is written before the screen starts.
        grid = start();
        assertEquals(3, grid.getChildCount());
        assertEquals("Night", title(grid, 2));
        // The file exists again only because the screen saved the playlist it made.
        assertTrue(file.exists());
    }

    @Test
    public void tapDownloadsTrackThenPlaysCachedFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with 4 bytes of audio/mpeg, so the cached file's length shows the whole body
        // arrived.
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            RecyclerView grid = start(new AudioItem(url, "Song", "", "audio/mpeg"));
            // The tap starts the download; drive runs the services until the play intent for
            // AudioService appears.
            grid.getChildAt(0).performClick();
            Intent play = drive();
            assertEquals("Song", play.getStringExtra(AudioService.EXTRA_TITLE));
            String path = play.getStringExtra(AudioService.EXTRA_SOURCE);
            assertEquals(4, Files.readAllBytes(new File(path).toPath()).length);

            // Cached now: played at once, with no download.
            grid.getChildAt(0).performClick();
            // Taken straight from the queue, without drive: the tap started AudioService directly.
            play = shadowOf(app).getNextStartedService();
            assertEquals(AudioService.ACTION_PLAY, play.getAction());
            assertEquals(path, play.getStringExtra(AudioService.EXTRA_SOURCE));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void longPressShowsTrackInfoUntilDismissed() throws Exception {
        // An empty file: the metadata comes from the shadow retriever, keyed by the path, not from
        // the file's contents.
        String path = cachedFile();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "Song", "", "audio/mpeg");
        // A path on the item marks the track as cached, so its info is read from that file.
        item.path = path;
        RecyclerView grid = start(item);

        AlertDialog dialog = longPress(grid, 0);
        // Empty fields stay in the message as empty lines, e.g. Comment with nothing after it; the
        // last line depends on the screen class.
        assertEquals("Title: Song\nArtist: Ann\nAlbum: Best\nGenre: Pop\nComment: \n" + location(item),
                shadowOf(dialog).getMessage().toString());
        assertTrue(infoShown(grid));
        dialog.dismiss();
        // The screen's flag clears only once the dismissal has been processed on the main looper.
        idle();
        assertFalse(infoShown(grid));
    }

    @Test
    public void errorsShowTheirText() throws Exception {
        // Three tracks for three errors: an empty address, no cached file, and a cached file whose
        // metadata read throws.
        AudioItem noFile = new AudioItem("http://127.0.0.1/b.mp3", "B", "", "audio/mpeg");
        AudioItem unreadable = new AudioItem("http://127.0.0.1/c.mp3", "C", "", "audio/mpeg");
        unreadable.path = cachedFile();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.path),
                new IllegalArgumentException());
        RecyclerView grid = start(new AudioItem("", "A", "", "audio/mpeg"), noFile, unreadable);

        grid.getChildAt(0).performClick();
        assertEquals("This track has no address", ShadowToast.getTextOfLatestToast());

        // No cached file: title and address only (NoFileCallback).
        assertEquals("Title: B\nArtist: \nAlbum: \nGenre: \nComment: \n" + location(noFile),
                shadowOf(longPress(grid, 1)).getMessage().toString());

        // Reading fails: the loading dialog goes, a toast and no info dialog (FailureCallback).
        longPress(grid, 2);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        PlayerActivity screen = (PlayerActivity) grid.getContext();
        // The loading dialog is gone, yet it was the last dialog shown, so it was shown and then
        // removed.
        assertNull(shadowOf(screen).getDialogById(PlayerActivity.DIALOG_LOADING_TRACK_INFO));
        assertEquals(PlayerActivity.DIALOG_LOADING_TRACK_INFO, (int) shadowOf(screen).getLastShownDialogId());

        // No active network: a tap on a track that is not cached fails before any service starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        grid.getChildAt(1).performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Saves a playlist file of the tracks (none: no file), starts the screen, loads the playlist. */
    private RecyclerView start(AudioItem... tracks) throws Exception {
        // With no tracks the existing file, if any, is left as it is.
        if (tracks.length > 0) {
            Playlist playlist = new Playlist("p", "Mix");
            playlist.tracks.addAll(Arrays.asList(tracks));
            new Playlist.PlaylistFile(playlist).save(app, app.getString(R.string.playlist_filename));
        }
        // setup takes the screen through create, start and resume; the controller is kept so it is
        // destroyed after the test.
        PlayerActivity activity = started(Robolectric.buildActivity(player).setup()).get();
        // Runs the services the screen started while loading; none of them may ask for playback.
        assertNull(drive());
        return activity.trackList;
    }

    /**
     * Runs each service started so far as Android would, until a player's play intent comes.
     */
    @SuppressWarnings("unchecked")
    private Intent drive() throws Exception {
        // Each start returned is removed, and services started while one runs join the queue, so
        // the loop ends when nothing is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(i.getComponent().getClassName());
            if (service == AudioService.class) {
                // Returned, not run, so the caller can read the play intent.
                return i;
            }
            if (IntentService.class.isAssignableFrom(service)) {
                // Intent services handle their intent synchronously here and are not kept for
                // destruction.
                Robolectric.buildIntentService((Class<IntentService>) service, i).create().handleIntent();
            }
            else {
                // Other services get a start command and stay alive until destroyStarted.
                started(Robolectric.buildService((Class<Service>) service, i).create().startCommand(0, 1));
            }
            // Delivers broadcasts the service sent, which may start further services for the loop
            // to pick up.
            idle();
        }
        return null;
    }

    private <C extends ComponentController<?, ?>> C started(C controller) {
        started.add(controller);
        return controller;
    }

    private AlertDialog longPress(RecyclerView grid, int position) {
        grid.getChildAt(position).performLongClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String cachedFile() throws Exception {
        File file = new File(app.getCacheDir(), "c" + System.nanoTime() + ".mp3");
        new FileOutputStream(file).close();
        return file.getPath();
    }

    /** The info dialog's last line: the 1504 screen shows the cached file, the 1502 the address. */
    private String location(AudioItem item) {
        // For the first class a track without a cached file shows an empty last line.
        return player == Audioplayer_1597687504_a15362e18f.class ? (item.path != null ? item.path : "") : item.url;
    }

    private static boolean infoShown(RecyclerView grid) {
        Object screen = grid.getContext();
        // Each screen class keeps its own flag field for the open info dialog.
        return screen instanceof Audioplayer_1597687504_a15362e18f
                ? ((Audioplayer_1597687504_a15362e18f) screen).trackInfoShown
                : ((Audioplayer_1597687502_f618a0e5f7) screen).showingInfo;
    }

    private static String title(RecyclerView grid, int position) {
        return ((TextView) grid.getChildAt(position)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
