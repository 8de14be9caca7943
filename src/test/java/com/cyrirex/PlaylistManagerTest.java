/*
 * Runs each playlist manager service through the same requests and checks two outputs. The first
 * is the local broadcasts it answers with, recorded in got as the action suffix plus its STATUS
 * extra. The second is the status in the application's shared preferences, recorded in statuses by
 * a change listener. setUp registers both listeners before creating the service and installs the
 * sample playlist, so every case starts from a known current playlist. run calls onHandleIntent
 * directly and then idles the main looper, so broadcasts arrive before the next assertion; a
 * cancel goes through onStartCommand, either before a request or from inside the listener at a
 * chosen status.
 */
package com.cyrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Loading, expanding, saving, cancelling and reading the status, with their rules, run through
 * each of the three playlist managers as Android starts them: an intent to onHandleIntent, the
 * answer as a local broadcast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; intent() and the receiver join it to short names such as FILENAME
     * or STATUS.
     */
    private static final String X = "com.cyrirex.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used both as MAX_AGE_MILLISECS and as the offset for stamps one day
     * ahead or two days back.
     */
    private static final long DAY = 86400000L;

    /** Each manager: its class, action prefix, current playlist setter and getter, the fields its
     * expansion copies, and its status as "STATUS isLoading isSaving isExpanding". */
    @Parameters
    public static List<Object[]> managers() {
        // Each row calls its status getters in a fixed order, so every manager prints a four-word
        // string. The getters differ by class, yet each expected status string below must hold for
        // all three rows.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1597687498_57746ac22a_PlaylistManager.class, Audioplayer_1597687498_57746ac22a_PlaylistManager.getActionPrefix(),
                (Consumer<Playlist>) Audioplayer_1597687498_57746ac22a_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1597687498_57746ac22a_PlaylistManager::getCurrentPlaylist,
                "currentIndex shuffle repeatMode autoPlay",
                (Function<ContextWrapper, String>) c -> Audioplayer_1597687498_57746ac22a_PlaylistManager.readStatus(c) + " "
                    + Audioplayer_1597687498_57746ac22a_PlaylistManager.isLoading(c) + " "
                    + Audioplayer_1597687498_57746ac22a_PlaylistManager.isSaving(c) + " "
                    + Audioplayer_1597687498_57746ac22a_PlaylistManager.isExpanding(c)},
            {Audioplayer_1597687502_f618a0e5f7_PlaylistManager.class, Audioplayer_1597687502_f618a0e5f7_PlaylistManager.getActionPrefix(),
                (Consumer<Playlist>) Audioplayer_1597687502_f618a0e5f7_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1597687502_f618a0e5f7_PlaylistManager::getCurrentPlaylist,
                "rootDir cachePath cacheName flag",
                (Function<ContextWrapper, String>) c -> Audioplayer_1597687502_f618a0e5f7_PlaylistManager.readStatus(c) + " "
                    + Audioplayer_1597687502_f618a0e5f7_PlaylistManager.isLoadingOrExpanding(c) + " "
                    + Audioplayer_1597687502_f618a0e5f7_PlaylistManager.isSavingOrExpanding(c) + " "
                    + Audioplayer_1597687502_f618a0e5f7_PlaylistManager.isExpanding(c)},
            {Audioplayer_1597687504_a15362e18f_PlaylistManager.class, Audioplayer_1597687504_a15362e18f_PlaylistManager.getActionPrefix(),
                (Consumer<Playlist>) Audioplayer_1597687504_a15362e18f_PlaylistManager::setSharedPlaylist,
                (Supplier<Playlist>) Audioplayer_1597687504_a15362e18f_PlaylistManager::getSharedPlaylist,
                "description artwork author genre",
                (Function<ContextWrapper, String>) c -> Audioplayer_1597687504_a15362e18f_PlaylistManager.readStatus(c) + " "
                    + Audioplayer_1597687504_a15362e18f_PlaylistManager.isLoading(c) + " "
                    + Audioplayer_1597687504_a15362e18f_PlaylistManager.isSavingOrExpanding(c) + " "
                    + Audioplayer_1597687504_a15362e18f_PlaylistManager.isExpanding(c)}});
    }

    /**
     * Filled by the runner from one row of managers() for each run; cls is both the class svc is
     * built from and the target of every intent.
     */
    @Parameter(0) public Class<? extends IntentService> cls;
    @Parameter(1) public String prefix;
    @Parameter(2) public Consumer<Playlist> set;
    @Parameter(3) public Supplier<Playlist> get;
    /**
     * Space-separated names of public Playlist fields, compared by reflection after expanding.
     */
    @Parameter(4) public String copied;
    @Parameter(5) public Function<ContextWrapper, String> status;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /**
     * The listener sends CANCEL when the newest status starts with this. The default "-" begins
     * none of the statuses expected here, so nothing is cancelled unless a case sets it.
     */
    private String cancelAt = "-";
    /**
     * Built anew in setUp; the listener needs it to deliver CANCEL while a request is still
     * running.
     */
    private IntentService svc;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Strips the action prefix, so entries read like "broadcast.PLAYLIST_LOADED null"; a
            // missing STATUS extra shows as null.
            got.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(X + "STATUS"));
        }
    };

    /** Records each status change, read from the application, and cancels at the one named. */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
        statuses.add(status.apply(app));
        // Looks only at the newest status, so a cancel is sent at every change whose status begins
        // with cancelAt.
        if (statuses.get(statuses.size() - 1).startsWith(cancelAt)) {
            // Goes through onStartCommand rather than run, so the CANCEL reaches the service while
            // the request that wrote this status is still inside onHandleIntent.
            svc.onStartCommand(intent("CANCEL"), 0, 2);
        }
    };

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The preferences name is the prefix without its last character. Registering before the
        // service is created means no status write is missed.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).registerOnSharedPreferenceChangeListener(listener);
        // create() runs onCreate but handles no intent; requests arrive only through run().
        svc = Robolectric.buildIntentService(cls).create().get();
        // The current playlist SAVE writes; the LOAD cases clear it first so a loaded playlist is
        // visibly new.
        set.accept(sample());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action, Object... extras) {
        // Explicit intent to the service class, with an action such as prefix + "action.LOAD".
        final Intent intent = new Intent(prefix + "action." + action, null, app, cls);
        // Extras come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the missing value, and each value must be Serializable for the cast.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + extras[i], (Serializable) extras[i + 1]);
        }
        return intent;
    }

    private void run(String action, Object... extras) {
        // As IntentServiceController.handleIntent() does, with this request's intent.
        ReflectionHelpers.callInstanceMethod(svc, "onHandleIntent", ClassParameter.from(Intent.class, intent(action, extras)));
        // Delivers the broadcasts queued on the main looper before the caller checks got.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expand(Object... extras) {
        // Expects exactly four extras after the four resource array ids: FILENAME and
        // SAVE_AFTER_EXPANDING, each followed by its value.
        run("EXPAND", "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
                "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
                "TRACK_TYPES_RES_ID", R.array.playlist_track_types, extras[0], extras[1], extras[2], extras[3]);
    }

    /**
     * Sets every field a manager copies, plus a second track with a null description and a cached
     * path, so a dropped field or a mishandled null changes the dump. author is left at Playlist's
     * default.
     */
    private static Playlist sample() {
        final Playlist p = new Playlist("id1", "Walks");
        p.currentIndex = 1;
        p.shuffle = true;
        p.repeatMode = 2;
        p.autoPlay = true;
        p.rootDir = "root";
        p.cachePath = "cache/path";
        p.cacheName = "walks";
        p.flag = 3;
        p.description = "Outdoors";
        p.artwork = "art.png";
        p.genre = "ambient";
        p.tracks.add(new AudioItem("http://h/a.mp3", "A", "first", "audio/mpeg"));
        p.tracks.add(new AudioItem("http://h/b.ogg", "B", null, "audio/ogg"));
        p.tracks.get(1).path = "/cache/b.ogg";
        return p;
    }

    private static String dump(Playlist p) {
        // Joins every field with no separators, so it is only fit for equality checks; a null
        // prints as "null".
        final StringBuilder s = new StringBuilder(p.id + p.name + p.currentIndex + p.shuffle + p.repeatMode + p.autoPlay
                + p.rootDir + p.cachePath + p.cacheName + p.flag + p.description + p.artwork + p.author + p.genre);
        for (AudioItem t : p.tracks) {
            s.append('|').append(t.url).append(t.title).append(t.description).append(t.type).append(t.path);
        }
        return s.toString();
    }

    private Playlist read(String filename) throws Exception {
        // The file must be opened before readPlaylist is called.
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, filename);
        return file.readPlaylist(app);
    }

    private void write(String filename, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Saves the sample playlist with its stamp set to the given time. */
    private void saveStamped(String filename, long stamp) throws Exception {
        new Playlist.PlaylistFile(sample()).save(app, filename);
        // Rewrites only the "timestamp" key of the saved JSON; the rest of the file stays as save
        // wrote it.
        write(filename, new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8"))
                .put("timestamp", stamp).toString());
    }

    @Test
    public void loadsPlaylistFileWithEveryFieldAndTrack() throws Exception {
        new Playlist.PlaylistFile(sample()).save(app, "p.json");
        set.accept(null);
        run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", DAY);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED null"), got);
        assertEquals(dump(sample()), dump(get.get()));
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        // A file never written gives NOT_FOUND, and non-JSON text gives ERROR_LOADING. The stored
        // status keeps the last result with every flag cleared.
        run("LOAD", "FILENAME", "missing.json");
        write("bad.json", "not a playlist");
        run("LOAD", "FILENAME", "bad.json");
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND",
                "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), got);
        assertEquals("ERROR_LOADING false false false", status.apply(app));
    }

    @Test
    public void maxAgeZeroTurnsCheckOffAndFutureOrOldStampIsStale() throws Exception {
        final long now = System.currentTimeMillis();
        // A stamp one day ahead loads when max age is 0, because that turns the check off. With
        // max age DAY the same stamp is STALE, and so is one two days old.
        saveStamped("p.json", now + DAY);
        run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 0L);
        run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", DAY);
        saveStamped("p.json", now - 2 * DAY);
        run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", DAY);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED null", "broadcast.PLAYLIST_NOT_LOADED STALE",
                "broadcast.PLAYLIST_NOT_LOADED STALE"), got);
    }

    @Test
    public void expandsFromResourcesAndSaves() throws Exception {
        expand("FILENAME", "e.json", "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED null", "broadcast.PLAYLIST_SAVED null"), got);
        // The expanded playlist is also the very object AudioService holds in its static playlist
        // field.
        final Playlist out = get.get();
        assertSame(out, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        final AudioItem t = out.tracks.get(2);
        // Expanding keeps the sample's id and name and builds three tracks from the resource
        // arrays; the third track's values come from those arrays.
        assertEquals("id1 Walks 3 https://audio.example.com/tracks/night.mp3 Night A slow close audio/mpeg",
                out.id + " " + out.name + " " + out.tracks.size() + " " + t.url + " " + t.title + " " + t.description + " " + t.type);
        // Each manager copies its own four fields from the earlier playlist; the field name serves
        // as the assertion message.
        for (String f : copied.split(" ")) {
            assertEquals(f, Playlist.class.getField(f).get(sample()), Playlist.class.getField(f).get(out));
        }
        // The saved file reads back to the same dump as the playlist in memory.
        assertEquals(dump(out), dump(read("e.json")));
    }

    @Test
    public void saveAfterExpandingWithEmptyFileNameDoesNotSave() {
        // An empty FILENAME still expands but skips the save, so no PLAYLIST_SAVED is sent and the
        // status ends at EXPANDED.
        expand("FILENAME", "", "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED null"), got);
        assertEquals("EXPANDED false false false", status.apply(app));
    }

    @Test
    public void savesCurrentPlaylistOrReportsError() throws Exception {
        run("SAVE", "FILENAME", "s.json");
        // An empty file name and a null current playlist each give ERROR with ERROR_SAVING; only
        // the first save's file is checked afterwards.
        run("SAVE", "FILENAME", "");
        set.accept(null);
        run("SAVE", "FILENAME", "s.json");
        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED null", "broadcast.ERROR ERROR_SAVING",
                "broadcast.ERROR ERROR_SAVING"), got);
        assertEquals(dump(sample()), dump(read("s.json")));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // One cancel sent before any request is expected to cancel both the next load and the
        // following expand. p.json does not exist here, yet CANCELLED_LOADING is reported rather
        // than NOT_FOUND.
        svc.onStartCommand(intent("CANCEL"), 0, 1);
        run("LOAD", "FILENAME", "p.json");
        expand("FILENAME", "e.json", "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"), got);
        assertEquals("CANCELLED_EXPANDING false false false", status.apply(app));
    }

    @Test
    public void cancelArrivingDuringLoadOutranksLoadedPlaylist() throws Exception {
        new Playlist.PlaylistFile(sample()).save(app, "p.json");
        set.accept(null);
        // The listener cancels as soon as the status turns FRESH, after the file passed its age
        // check. The load must then end cancelled, and the current playlist must stay null.
        cancelAt = "FRESH";
        run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", DAY);
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_LOADING"), got);
        assertNull(get.get());
    }

    @Test
    public void statusIsReadFromAnyContext() {
        run("LOAD", "FILENAME", "missing.json");
        expand("FILENAME", "e.json", "SAVE_AFTER_EXPANDING", true);
        // Each entry is read from the application context inside the listener, not from the
        // service. Each request writes a start and an end status, and an expand with save passes
        // through EXPANDING, EXPANDED, SAVING and SAVED.
        assertEquals(Arrays.asList("LOADING true false false", "NOT_FOUND false false false",
                "EXPANDING true true true", "EXPANDED false false false",
                "SAVING false true false", "SAVED false false false"), statuses);
    }
}
