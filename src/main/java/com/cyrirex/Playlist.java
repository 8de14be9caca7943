/*
 * Playlist holds the data, and its two nested helpers produce it. PlaylistFile reads and writes it
 * as a single JSON object and guards each run with a volatile state; another thread may set that
 * state to CANCELLED, and finish() only moves it out of READING or WRITING. PlaylistExpander
 * collects tracks through addTracks() and builds a new Playlist from them and its own public
 * settings, unless cancel() was called first. Neither helper interprets the settings; they only
 * carry them over.
 */
package com.cyrirex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its tracks and the settings that the playlist managers carry over.
 * {@link PlaylistFile} reads and saves it in the app's files directory; {@link PlaylistExpander}
 * builds a new one from arrays of track data.
 */
public class Playlist {
    public String id;
    public String name;
    /**
     * Filled by open() and build(); both add to this list rather than replace it.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public int currentIndex;
    public boolean shuffle;
    public int repeatMode;
    public boolean autoPlay;
    public String rootDir;
    public String cachePath;
    public String cacheName;
    public int flag;
    public String description;
    public String artwork;
    public String author;
    public String genre;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist file: one JSON object with the time it was saved ("timestamp"), every field of
     * the playlist (a null field is left out) and its tracks ("tracks", an array of objects with
     * url, title, description, type and path).
     */
    public static class PlaylistFile {
        /**
         * PENDING until open() or save() starts; READING or WRITING then ends in DONE, FAILED or
         * CANCELLED.
         */
        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a read or a write under way; it is checked
         * before each track.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved.
         */
        public long timestampMillisecs;
        /**
         * Given to the constructor for save(), and set by open() only after every track is read.
         */
        private Playlist playlist;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file from the app's files directory. Content that is not a playlist
         * file leaves this file failed; a cancel leaves it cancelled, with no playlist.
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if the file cannot be read.
         */
        public void open(Context context, String filename) throws IOException {
            // Set before anything else, so a cancel from another thread can land at any point of
            // the read.
            this.state = LoadState.READING;
            // A missing file throws FileNotFoundException here; the finally below leaves the state
            // FAILED, and the exception goes on to the caller.
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // All the bytes are gathered before decoding, so a UTF-8 character split across
                // two buffers still decodes whole.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Numbers and flags are required: a missing one throws JSONException and leaves
                // the file FAILED. Text fields fall back to null, which restores a field that
                // save() left out.
                this.timestampMillisecs = json.getLong("timestamp");
                final Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.currentIndex = json.getInt("currentIndex");
                result.shuffle = json.getBoolean("shuffle");
                result.repeatMode = json.getInt("repeatMode");
                result.autoPlay = json.getBoolean("autoPlay");
                result.rootDir = json.optString("rootDir", null);
                result.cachePath = json.optString("cachePath", null);
                result.cacheName = json.optString("cacheName", null);
                result.flag = json.getInt("flag");
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.genre = json.optString("genre", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel returns without setting this.playlist, and the finally's finish()
                    // leaves CANCELLED as it is.
                    if (this.state == LoadState.CANCELLED) {
                        return;
                    }
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.optString("url", null),
                            track.optString("title", null),
                            track.optString("description", null),
                            track.optString("type", null));
                    item.path = track.optString("path", null);
                    result.tracks.add(item);
                }
                // Set only after the loop, so readPlaylist() never returns a playlist that is only
                // partly filled.
                this.playlist = result;
                // DONE here makes the finally's finish(FAILED) a no-op, since the state is no
                // longer READING.
                this.finish(LoadState.DONE);
            }
            catch (JSONException e) {
                // Not a playlist file: the finally block leaves it FAILED.
            }
            finally {
                // Reached on every exit; it changes the state only when the read stopped while
                // still READING, that is, on a JSONException or a read error.
                this.finish(LoadState.FAILED);
            }
        }

        /**
         * @return The playlist that open() read, or null if it read none.
         */
        public Playlist readPlaylist(Context context) {
            // Returns the same object on every call, not a copy.
            return this.playlist;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time, to the
         * app's files directory. The file is written only once every track is in, so a cancel
         * leaves the file as it was and throws.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = LoadState.WRITING;
            try {
                final long now = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                // now is written into the file, and it is kept in timestampMillisecs only after
                // the write succeeds.
                json.put("timestamp", now);
                json.put("id", this.playlist.id);
                json.put("name", this.playlist.name);
                json.put("currentIndex", this.playlist.currentIndex);
                json.put("shuffle", this.playlist.shuffle);
                json.put("repeatMode", this.playlist.repeatMode);
                json.put("autoPlay", this.playlist.autoPlay);
                // JSONObject.put with a null value removes the key, so null text fields are left
                // out of the file.
                json.put("rootDir", this.playlist.rootDir);
                json.put("cachePath", this.playlist.cachePath);
                json.put("cacheName", this.playlist.cacheName);
                json.put("flag", this.playlist.flag);
                json.put("description", this.playlist.description);
                json.put("artwork", this.playlist.artwork);
                json.put("author", this.playlist.author);
                json.put("genre", this.playlist.genre);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.tracks) {
                    // The thrown exception passes the catch below, which takes only JSONException,
                    // and finish() keeps the state CANCELLED.
                    if (this.state == LoadState.CANCELLED) {
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    }
                    tracks.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type)
                            .put("path", item.path));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                this.timestampMillisecs = now;
                this.finish(LoadState.DONE);
            }
            catch (JSONException e) {
                // Wrapped so callers handle a single exception type; the finally then sets FAILED.
                throw new IOException(e);
            }
            finally {
                this.finish(LoadState.FAILED);
            }
        }

        /**
         * Ends a read or a write with the given state, unless it was cancelled or has ended.
         */
        private void finish(LoadState end) {
            // A read cancelled midway stays CANCELLED, and a read that reached DONE stays DONE
            // when the finally calls finish(FAILED).
            if (this.state == LoadState.READING || this.state == LoadState.WRITING) {
                this.state = end;
            }
        }

        /**
         * Each of these getters reads the volatile state once, and its answer may change right
         * after.
         */
        public boolean isReading() {
            return this.state == LoadState.READING;
        }

        public boolean isWriting() {
            return this.state == LoadState.WRITING;
        }

        public boolean isFailed() {
            return this.state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the given id and name from arrays of track data; the public fields
     * are copied into the playlist by build().
     */
    public static class PlaylistExpander {
        /**
         * Set these before build(), the only place they are read.
         */
        public int currentIndex;
        public boolean shuffle;
        public int repeatMode;
        public boolean autoPlay;
        public String rootDir;
        public String cachePath;
        public String cacheName;
        public int flag;
        public String description;
        public String artwork;
        public String author;
        public String genre;

        private final String id;
        private final String name;
        /**
         * Collects tracks across addTracks() calls; build() copies it, so each build includes
         * every track added so far.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        // Started: tracks are being or have been added and build() has not run yet. Running:
        // tracks are being added.
        private volatile boolean started;
        /**
         * Volatile so another thread can poll progress and cancel a running addTracks().
         */
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one track for each entry of the four arrays; a cancel stops it before the next
         * track.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.started = true;
            this.running = true;
            // titles, descriptions and trackTypes must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException stops the loop; with 3 files and a cancel after the
            // second track, 2 tracks are kept.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            this.running = false;
            return this;
        }

        /**
         * @return The playlist with the id, the name, the copied fields and the tracks, or null if
         * the expander was cancelled.
         */
        public Playlist build() {
            // Cleared even when cancelled, so isStarted() is false after any build().
            this.started = false;
            if (this.cancelled) {
                // cancel() is never undone, so every later build() also returns null.
                return null;
            }
            final Playlist playlist = new Playlist(this.id, this.name);
            // The new list holds the same AudioItem objects as the expander.
            playlist.tracks.addAll(this.tracks);
            playlist.currentIndex = this.currentIndex;
            playlist.shuffle = this.shuffle;
            playlist.repeatMode = this.repeatMode;
            playlist.autoPlay = this.autoPlay;
            playlist.rootDir = this.rootDir;
            playlist.cachePath = this.cachePath;
            playlist.cacheName = this.cacheName;
            playlist.flag = this.flag;
            playlist.description = this.description;
            playlist.artwork = this.artwork;
            playlist.author = this.author;
            playlist.genre = this.genre;
            return playlist;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isStarted() {
            return this.started;
        }

        public boolean isRunning() {
            return this.running;
        }
    }
}
