/*
 * On create, the screen registers for its manager's playlist broadcasts and asks the manager to
 * load the playlist file. A NOT_LOADED answer makes a fresh playlist and asks for an expand from
 * resource arrays, and a LOADED or EXPANDED answer fills the grid. A tap hands the track to the
 * subclass's resolve(), and a long-press shows a waiting dialog while TrackInfoTask reads the
 * file's metadata off the main thread. infoTask links that dialog to the task, so cancelling the
 * dialog cancels the read, and endInfoWait() unlinks it once the info arrives.
 */
package com.cyrirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share: the playlist loaded (or made and expanded) through the
 * screen's playlist manager and shown in a grid, a tap that plays a track, a long-press that reads
 * its track info, and the two dialogs. Each screen gives its manager, its resolver and its
 * callbacks.
 */
abstract class PlayerActivity extends Activity {
    /**
     * Ids for showDialog(); the Activity creates each dialog once through onCreateDialog and keeps
     * it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * The number of columns in the grid.
     */
    static final int SPAN_COUNT = 2;

    RecyclerView trackList;
    /**
     * Replaced by the loaded playlist's own list, not a copy; the adapter always reads this field.
     */
    List<AudioItem> tracks = new ArrayList<>();
    /** The text of the info dialog, made from the screen's info fields. */
    String infoText;
    /** The running read of a track's info, while dialog 3 waits for it. */
    AsyncTask<Void, Void, Runnable> infoTask;
    /**
     * Kept so onDestroy can unregister the same receiver.
     */
    private BroadcastReceiver playlistReceiver;

    /** The action prefix of the screen's playlist manager. */
    abstract String getActionPrefix();
    abstract Class<?> getManagerClass();
    abstract Intent createLoadIntent(String filename);
    abstract Playlist getPlaylist();
    abstract void setPlaylist(Playlist playlist);
    /** Resolves the track through the screen's listener and returns the error text it kept. */
    abstract String resolve(AudioItem item);
    abstract TrackInfoCallback createInfoCallback(AudioItem item);
    abstract Runnable createNoFileCallback(AudioItem item);
    abstract Runnable createFailureCallback();
    /** Clears the screen's flag for the info dialog. */
    abstract void onInfoDismissed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.trackList = new RecyclerView(this);
        this.trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        this.trackList.setAdapter(new TrackAdapter());
        this.setContentView(this.trackList);

        final String prefix = this.getActionPrefix();
        this.playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                    // no playlist file yet: make the playlist, expand it from the resources, save it
                    PlayerActivity.this.setPlaylist(new Playlist(getString(R.string.playlist_id),
                            getString(R.string.playlist_name)));
                    // The manager's PLAYLIST_EXPANDED answer comes back to this receiver and shows
                    // the playlist.
                    PlayerActivity.this.startService(createExpandIntent());
                }
                else {
                    // Shows whatever getPlaylist() returns at that moment; a null playlist leaves
                    // the grid as it is.
                    showPlaylist(PlayerActivity.this.getPlaylist());
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load below starts, so a quick answer is not lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);

        this.startService(this.createLoadIntent(this.getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; otherwise the local broadcast manager would
        // keep holding this receiver and, through it, the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        super.onDestroy();
    }

    /**
     * The manager's action and extra names are built from its prefix and the names that all
     * managers share.
     */
    Intent createExpandIntent() {
        Intent intent = new Intent(this.getActionPrefix() + "action.EXPAND", null, this, this.getManagerClass());
        // Only the ids of the four resource arrays are sent, not their contents.
        intent.putExtra(Audioplayer_1597687504_a15362e18f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1597687504_a15362e18f_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1597687504_a15362e18f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1597687504_a15362e18f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // The same file name that onCreate loads, so the next load finds the saved playlist.
        intent.putExtra(Audioplayer_1597687504_a15362e18f_PlaylistManager.EXTRA_FILENAME, this.getString(R.string.playlist_filename));
        intent.putExtra(Audioplayer_1597687504_a15362e18f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    void showPlaylist(Playlist playlist) {
        if (playlist != null) {
            this.tracks = playlist.tracks;
            // Rebinds every cell, since the whole list may have changed.
            this.trackList.getAdapter().notifyDataSetChanged();
        }
    }

    void onTrackClick(AudioItem item) {
        // null means the resolve went ahead; any text is an error to show.
        String error = this.resolve(item);
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /** Has {@link AudioService} play the resolved track. */
    void play(AudioItem item, TrackSource source) {
        // Only the file path and the title go to AudioService.
        this.startService(AudioService.createPlayIntent(this, source.path, item.title));
    }

    void onTrackLongClick(AudioItem item) {
        // The waiting dialog is shown before the task starts, and infoTask is set before any
        // result can arrive, because onPostExecute runs later on this same main thread.
        this.showDialog(DIALOG_LOADING_TRACK_INFO);
        this.infoTask = new TrackInfoTask(item.path, this.createInfoCallback(item),
                this.createNoFileCallback(item), this.createFailureCallback()).execute();
    }

    /** The info arrived: the wait for it is over and cancelling dialog 3 no longer stops it. */
    void endInfoWait() {
        this.infoTask = null;
    }

    String formatInfo(String title, String artist, String album, String genre, String comment, String location) {
        // Null fields become empty text, so the formatted info never shows the word null.
        return this.getString(R.string.track_info_text, text(title), text(artist), text(album),
                text(genre), text(comment), text(location));
    }

    private static String text(String s) {
        return s != null ? s : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOADING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    // Null once the info has arrived or the read was already cancelled.
                    if (infoTask != null) {
                        // A cancelled AsyncTask skips onPostExecute, so none of the three
                        // callbacks runs.
                        infoTask.cancel(true);
                        infoTask = null;
                    }
                }
            });
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // infoText must hold the text before showDialog(DIALOG_TRACK_INFO) is called.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(this.infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Lets the screen clear its flag however the dialog closes, whether by OK or
                    // by back.
                    onInfoDismissed();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the artist, album and genre of a cached file in the background, then runs on the main
     * thread the callback for the outcome: the info (null when the file holds none), no cached
     * file, or a failed read.
     */
    private static final class TrackInfoTask extends AsyncTask<Void, Void, Runnable> {
        private final String path;
        private final TrackInfoCallback callback;
        private final Runnable noFile;
        private final Runnable failure;

        TrackInfoTask(String path, TrackInfoCallback callback, Runnable noFile, Runnable failure) {
            this.path = path;
            this.callback = callback;
            this.noFile = noFile;
            this.failure = failure;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            // Checked on the worker thread before a retriever is made; a track that was never
            // downloaded has no path.
            if (this.path == null || !new File(this.path).exists()) {
                return this.noFile;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this.path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // When all three are missing the result is null rather than an empty TrackInfo, so
                // the callback can tell a file without tags.
                final TrackInfo info = (artist == null && album == null && genre == null)
                        ? null : new TrackInfo(artist, album, genre);
                // The info is wrapped in a Runnable so onPostExecute can run any of the three
                // outcomes the same way on the main thread.
                return new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(info);
                    }
                };
            }
            catch (RuntimeException e) {
                // setDataSource reports an unreadable file with IllegalArgumentException, a
                // runtime exception, so it lands here.
                return this.failure;
            }
            finally {
                try {
                    // Runs on every exit to free the retriever; the catch exists because release()
                    // is declared to throw IOException, and a failed release is ignored.
                    retriever.release();
                }
                catch (IOException e) { }
            }
        }

        @Override
        protected void onPostExecute(Runnable outcome) {
            outcome.run();
        }
    }

    /** The grid's cells: each track's title; a tap plays it, a long-press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding in pixels on all four sides.
            view.setPadding(24, 24, 24, 24);
            // ViewHolder is abstract, so an empty subclass is made.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The listeners are set on every bind because a recycled cell shows a different track
            // each time.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTrackClick(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onTrackLongClick(item);
                    // Returning true consumes the long-press, so no tap follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
