/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the shared playlist with tracks from string-array resources, and saves a playlist to a file. The
 * action of each incoming Intent picks a branch in onHandleIntent, and each outcome goes out as a
 * local broadcast carrying a file name, a playlist id or a status name. setStatus keeps progress
 * in an instance field and also persists it to shared preferences, so the static readStatus and
 * is* helpers can query it from any context. The static sharedPlaylist passes playlists between
 * requests: loads and expansions write to it, and expand and save read from it. A CANCEL intent is
 * caught in onStartCommand on the main thread, so it can flag a job that is already running on the
 * worker.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Audioplayer_1597687504_a15362e18f_PlaylistManager extends IntentService
{
    /**
     * Used both as the shared-preferences file name for the persisted status and, with a trailing
     * dot, as the prefix of every action and broadcast name.
     */
    private static final String PREFS_NAME = "com.cyrirex.Audioplayer_1597687504_a15362e18f.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = "com.cyrirex.PlaylistManager.extra.";

    // Intent actions.
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

    // Intent broadcasts.
    public static final String BROADCAST_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extended data included with the intents and broadcasts.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * A load compares this against the file's age. Zero or a negative value turns the age check
     * off, and when the extra is absent the load uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Takes effect only when EXTRA_FILENAME is also non-empty; the expanded playlist is then saved
     * to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name at the moment an error or not-loaded broadcast is sent.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Playlist handed between requests and other components for the whole process.
     * setSharedPlaylist writes it, and so do the loaded and expanded broadcasts just before they
     * are sent. The expand and save branches read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and polled by onHandleIntent on
     * the worker thread. It is volatile, like the fields below it, so the worker sees the change.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the file being read or written so that a cancel or onDestroy can mark it cancelled
     * mid-operation. It is replaced on every load and save.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last persisted status; error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597687504_a15362e18f_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1597687504_a15362e18f_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an {@link Intent} to load a {@link Playlist} with the {@link #ACTION_LOAD}
     * action.
     * @param context The {@link Context} to use.
     * @param filename The name of the file to load.
     * @return The created {@link Intent}.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        // The null data URI and the class target make this an explicit intent that reaches only
        // this service.
        final Intent result = new Intent(Audioplayer_1597687504_a15362e18f_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1597687504_a15362e18f_PlaylistManager.class);
        result.putExtra(Audioplayer_1597687504_a15362e18f_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns the freshness check off, so the file is read whatever its
        // timestamp. Without this extra the load would fall back to one day.
        result.putExtra(Audioplayer_1597687504_a15362e18f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Opens filename and, if the open neither failed nor was cancelled, reads the playlist when it
     * is fresh enough. Every other path returns null and leaves the outcome in status: NOT_FOUND,
     * ERROR_LOADING, STALE, or LOADING after a cancel.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs)
    {
        Playlist result = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null)
        {
            try
            {
                // Taken before open, so the age is measured from the start of the request and not
                // from after a slow open.
                final long startMillisecs = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                // A cancelled open returns null and leaves the status at LOADING; a failed one
                // returns null with ERROR_LOADING, which the NOT_LOADED broadcast then reports.
                if (this.playlistFile.isFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed())
                {
                    // Example: with maxAgeMillisecs 86400000, a file stamped two hours before the
                    // start gives 7200000, which is in range, so it is read. A stamp three days
                    // old gives 259200000 and STALE. A stamp later than the start gives a negative
                    // age, which counts as stale unless the check is off.
                    final long ageMillisecs = startMillisecs - this.playlistFile.timestampMillisecs;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        result = this.playlistFile.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for a cancel and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to tell a missing file apart from a read error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the last-saved state of the request.
     * @param contextWrapper A {@link ContextWrapper} to utilize.
     * @return The {@link PlaylistStatus} of the current/most recent loading/expansion operation.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when nothing has been persisted yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Retrieve the settings from persistent storage.
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException if the stored text is not an enum
                // constant name. Only names written by putStatus should be stored under this key.
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Stores the given reference as the playlist that a later EXPAND or SAVE request will use.
     */
    static void setSharedPlaylist(final Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Success sets SAVED and sends the saved broadcast. A null playlist, a null or empty filename,
     * or an IOException instead ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);

            this.playlistFile = new Playlist.PlaylistFile(playlist);
            //noinspection ConstantConditions
            if (this.playlistFile != null)
            {
                try
                {
                    this.playlistFile.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    this.broadcastPlaylistSaved(filename);

                    // Returning here skips the shared error path below, which the null-input and
                    // exception cases reach.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Fall through to broadcast error...
                }
            }
            else
            {
                return;
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);

        this.broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        // Save the status locally and persist it.
        this.status = status;
        this.putStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key,
                           final PlaylistStatus status)
    {
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key,
                        status.name());
                // commit writes synchronously, so the status is stored before the caller's next
                // step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * A null argument is left out of the intent. The status name is always included, so receivers
     * can tell the kind of failure from it.
     */
    private void broadcastError(final String filename,
                                final String playlistID)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (Audioplayer_1597687504_a15362e18f_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too, so a caller sees the service as busy during either phase.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audioplayer_1597687504_a15362e18f_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the IntentService is saving or expanding a playlist.
     * @param contextWrapper A {@link ContextWrapper} to utilize.
     * @return Whether the IntentService is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audioplayer_1597687504_a15362e18f_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper uses this manager; onCreate runs before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A file in use during SAVING is left untouched. Otherwise, a file still reading or
        // writing is marked cancelled, which loadPlaylist and onHandleIntent detect through
        // isCancelled.
        if (this.status != PlaylistStatus.SAVING &&
            this.playlistFile != null &&
            (this.playlistFile.isReading() || this.playlistFile.isWriting()))
        {
            this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null &&
            (this.playlistExpander.isStarted() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one intent at a time in arrival order. LOAD reads a file
     * and broadcasts loaded, not-loaded or error. EXPAND builds a new playlist from the shared one
     * plus resource arrays. SAVE writes the shared playlist.
     */
    @Override protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audioplayer_1597687504_a15362e18f_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Persisted before the filename check, so even a bad request passes through
                // LOADING before it ends in ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, the freshness limit used when the intent carries no max
                // age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can come from the flag, the file or the expander. Any of them turns
                    // the outcome into CANCELLED_LOADING, even if a playlist was read.
                    if (!this.cancelled &&
                        (this.playlistFile == null || !this.playlistFile.isCancelled()) &&
                        (this.playlistExpander == null || !this.playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            this.broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            // Covers missing, stale and failed files. The broadcast carries the
                            // status that loadPlaylist set, so receivers can tell these cases
                            // apart.
                            this.broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                        this.broadcastError(filename, null);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(filename, null);
                }
            }
            else if (Audioplayer_1597687504_a15362e18f_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared playlist; if none is set, the request
                // ends in ERROR_EXPANDING.
                final Playlist playlist = Audioplayer_1597687504_a15362e18f_PlaylistManager.sharedPlaylist;
                String sourcePlaylistID = null;
                Playlist expandedPlaylist = null;
                if (playlist != null)
                {
                    sourcePlaylistID = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent, so callers must
                    // supply all four arrays.
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is chained only when both a non-empty filename and the flag are
                    // present.
                    final boolean saveAfterExpanding = (filename != null && !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The expander is created with the source's id and name. The lines
                            // below copy the rest of the source's metadata before the tracks are
                            // added.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesID);
                                final String[] titles = resources.getStringArray(titlesID);
                                final String[] descriptions = resources.getStringArray(descriptionsID);
                                final String[] trackTypes = resources.getStringArray(trackTypesID);

                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.genre = playlist.genre;

                                expandedPlaylist = this.playlistExpander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel from onStartCommand during addTracks
                    // wins over any playlist that was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, sourcePlaylistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified first. broadcastPlaylistExpanded then replaces
                        // sharedPlaylist with the expanded one, so a later SAVE request writes the
                        // expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        this.broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding)
                        {
                            // Runs after the expanded broadcast has gone out. A failed save moves
                            // status to ERROR_SAVING and sends its own error broadcast.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                        this.broadcastError(null, sourcePlaylistID);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, sourcePlaylistID);
                }
            }
            else if (Audioplayer_1597687504_a15362e18f_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again for valid input. Setting it here also covers the
                // null-input path, which goes straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                this.savePlaylist(Audioplayer_1597687504_a15362e18f_PlaylistManager.sharedPlaylist,
                                  intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (Audioplayer_1597687504_a15362e18f_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a CANCEL reach a job already
     * running in onHandleIntent. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent ignores it there.
     */
    @Override public int onStartCommand(final Intent intent,
                                        final int flags,
                                        final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audioplayer_1597687504_a15362e18f_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.playlistFile != null)
                {
                    this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }

                // Asks the service to stop; onDestroy then repeats the cancellation for any file
                // or expander still active.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Published before the broadcast goes out, so a receiver can fetch the playlist with
            // getSharedPlaylist and match it by the id in the intent.
            Audioplayer_1597687504_a15362e18f_PlaylistManager.sharedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist,
                                         final String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with expansion, the shared playlist is set before sending so receivers can find
            // it by the broadcast's id.
            Audioplayer_1597687504_a15362e18f_PlaylistManager.sharedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells the receiver whether the file was missing, stale or failed to load.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }
}
