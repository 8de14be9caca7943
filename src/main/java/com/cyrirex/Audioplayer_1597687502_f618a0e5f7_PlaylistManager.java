/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent routes each request by action.
 * Load reads a playlist file and checks its age, expand rebuilds the current playlist from four
 * string-array resources and may save it, and save writes the current playlist to a named file.
 * Every step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static status helpers can read it from any context. The static current playlist is replaced when
 * a load or expansion succeeds, and it is the input for both expand and save.
 */
package com.cyrirex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597687502_f618a0e5f7_PlaylistManager extends IntentService {
    //
    // Supported intent actions
    //
    private static final String ACTION_PREFIX = "com.cyrirex.Audioplayer_1597687502_f618a0e5f7.PlaylistManager.";

    /**
     * Exposes the prefix that every action and broadcast name in this class is built from.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The four request actions; only LOAD has a builder method in this class, while the others are
     * matched in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    ///
    /// Broadcast actions
    ///
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    ///
    /// Request parameters
    ///
    private static final String EXTRA_PARAM_PREFIX = "com.cyrirex.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";

    ///
    /// Status values returned as response parameters in case of errors.
    ///
    private static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX + "STATUS";


    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS,
     * while other components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597687502_f618a0e5f7_PlaylistManager() {
        super("Audioplayer_1597687502_f618a0e5f7_PlaylistManager");
    }

    ///
    /// Returns an intent for loading a playlist.
    ///
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist, which only runs when maxAge
        // > 0; the 24-hour default there applies only when this extra is absent.
        Intent i = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1597687502_f618a0e5f7_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Static, so the playlist is shared by every instance of the service in the process and is not
     * tied to one request.
     */
    static
    Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static
    void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1597687502_f618a0e5f7_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    ///
    /// The current playlist.
    ///
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast method relies on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Used for both reading and saving; cancelAction and onDestroy flag it from the main thread
     * while the worker polls it, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by cancelAction; the load and expand paths check it between steps.
     */
    private volatile boolean cancelled;

    private void loadPlaylist(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With the default of 86,400,000 ms (24 h), a file stamped 90,000,000 ms before the
        // request is reported STALE.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        // A missing or empty filename fails before any file access, with status ERROR_LOADING; the
        // ERROR broadcast includes the filename only when it is non-null.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked before the result, so a cancelled load reports CANCELLED_LOADING
        // even if a playlist was read, and currentPlaylist is not replaced.
        if (cancelled || (loader != null && loader.isCancelled()) ||
                (playlistBuilder != null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
        }
        else {
            // A null result is broadcast with the status the inner loadPlaylist left, such as
            // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell missing, outdated and
            // unreadable files apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    ///
    /// Saves the current playlist to disk.
    ///
    private void savePlaylistWrapper(Intent intent) {
        // Saves whatever currentPlaylist holds when this intent is handled, that is, the result of
        // the last successful load or expansion.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
    }

    ///
    /// Saves the given playlist to disk.
    ///
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, meaning nothing has been loaded, or a missing filename ends with
        // ERROR_SAVING and no file write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader means a later cancel or onDestroy sees this save; onDestroy leaves it
        // alone while status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            // A failed write sends an ERROR broadcast with status ERROR_SAVING; no PLAYLIST_SAVED
            // is sent.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    ///
    /// Returns the playlist loaded from disk.
    ///
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        loader = new Playlist.PlaylistFile();
        if (loader == null) return null;
        try {
            // The clock is read before opening, so the age is measured from the start of the
            // request.
            long saveTime = System.currentTimeMillis();
            loader.open(this, filename);
            // A failed open records ERROR_LOADING; a cancelled open leaves the status at LOADING,
            // and the caller then turns it into CANCELLED_LOADING.
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }
            // A negative age means the stored timestamp lies in the future, and with maxAge > 0
            // that also counts as stale; for example, a stamp 5,000 ms ahead gives an age of
            // -5,000.
            long age = saveTime - loader.timestampMillisecs;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            // FRESH is set before AudioService is told, so a status read during that callback
            // already shows FRESH.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    ///
    /// Expand the currently loaded playlist by building it and possibly saving it.
    ///
    private void expandPlaylist(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        if (currentPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // Captured up front so every cancel and error broadcast below can carry the playlist id.
        String playlistId = currentPlaylist.id;
        // Resource ids default to 0 when absent and go straight to Resources.getStringArray, which
        // throws Resources.NotFoundException for an id that does not exist, so callers must send
        // all four.
        int audiosResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty filename turns off saving.
        boolean shouldSave = (filename != null && !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        Playlist playlist;
        // A cancel that arrived before this point skips the build entirely; one that arrives
        // during the build is seen through playlistBuilder.isCancelled().
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        else {
            playlist = expandPlaylist(playlistId, audiosResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
        }
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist; broadcastPlaylistExpanded then replaces
            // currentPlaylist with it.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(playlist);
            // Saving uses the expanded playlist and this intent's filename; its own outcome is
            // broadcast separately, as PLAYLIST_SAVED or ERROR, after PLAYLIST_EXPANDED.
            if (shouldSave) {
                savePlaylist(playlist, filename);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    ///
    /// Expand the current playlist from the given string array resources.
    ///
    private Playlist expandPlaylist(String playlistId, int audiosResourceId,
                                    int titlesResourceId, int descriptionsResourceId, int trackTypeResourceId) {
        Playlist playlist = null;
        Resources res = getResources();
        if (res == null) return null;
        if (currentPlaylist != null) {
            // The expander starts from the current playlist's id and name; rootDir, cachePath,
            // cacheName and flag are copied before build so the new playlist keeps those settings.
            playlistBuilder = new Playlist.PlaylistExpander(
                    currentPlaylist.id, currentPlaylist.name);
            if (playlistBuilder != null) {
                String[] audios = res.getStringArray(audiosResourceId);
                String[] titles = res.getStringArray(titlesResourceId);
                String[] descriptions = res.getStringArray(descriptionsResourceId);
                String[] trackTypes = res.getStringArray(trackTypeResourceId);
                playlistBuilder.rootDir = currentPlaylist.rootDir;
                playlistBuilder.cachePath = currentPlaylist.cachePath;
                playlistBuilder.cacheName = currentPlaylist.cacheName;
                playlistBuilder.flag = currentPlaylist.flag;
                playlist = playlistBuilder.addTracks(audios, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    ///
    /// Cancel the current action.
    ///
    private void cancelAction(Intent intent) {
        // Runs on the main thread from onStartCommand while the worker may be in the middle of a
        // request; the flag and the loader state are what the worker's checks look at.
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistBuilder != null) {
            playlistBuilder.cancel();
        }
        // stopSelf() without a start id stops the service no matter how many intents are still
        // queued, and leads to onDestroy.
        stopSelf();
    }

    static
    boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any context even when the service is not
        // running; the value is whatever the last setStatus wrote.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static
    boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static
    boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    ///
    /// Read the playlist status stored in preferences.
    ///
    static
    PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been saved; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException. The preferences
        // file name must match the one in saveStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String key = "STATUS";
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.cyrirex.Audioplayer_1597687502_f618a0e5f7.PlaylistManager",
                MODE_PRIVATE
        );
        if (prefs != null && prefs.contains(key)) {
            status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a loader that is still reading or writing is flagged
        // CANCELLED, so an interrupted write is not cut short by this check.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            // Cancel loading.
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            // Cancel building.
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    ///
    /// Sets the status and save to preferences.
    ///
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting on every change lets readStatus report progress to code outside the service.
        saveStatus("STATUS", status);
    }

    ///
    /// Saves the playlist status to preferences.
    ///
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.cyrirex.Audioplayer_1597687502_f618a0e5f7.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the broadcast that usually follows.
                editor.commit();
            }
        }
    }

    ///
    /// Broadcast an error together with the current status.
    ///
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so setStatus must be called before broadcastError for the error
        // to describe the right failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    ///
    /// Broadcast on information that the playlist has been loaded.
    ///
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    ///
    /// Broadcast on information that the playlist has been expanded.
    ///
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // The expanded playlist becomes the current playlist.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending for the same reason as in broadcastPlaylistLoaded.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    ///
    /// Broadcast on information that the playlist has been saved.
    ///
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers requests here one at a time on its worker thread, in the order
        // they arrived.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                loadPlaylist(intent);
            }
            else if (ACTION_EXPAND.equals(action)) {
                expandPlaylist(intent);
            }
            else if (ACTION_SAVE.equals(action)) {
                savePlaylistWrapper(intent);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker is busy with the very
            // request being cancelled and would only reach a queued cancel afterwards.
            if (ACTION_CANCEL.equals(action)) {
                cancelAction(intent);
            }
        }
        // The intent is still passed on, so CANCEL is also queued for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
