package com.cyrirex;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be completed (issue 4)
public class Playlist {
    public String id;
    public String name;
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

    public static class PlaylistFile {
        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestampMillisecs;

        public PlaylistFile() { }
        public PlaylistFile(Playlist playlist) { }

        public void open(Context context, String filename) throws IOException { }
        public Playlist readPlaylist(Context context) { return null; }
        public void save(Context context, String filename) throws IOException { }
        public boolean isReading() { return false; }
        public boolean isWriting() { return false; }
        public boolean isFailed() { return false; }
        public boolean isCancelled() { return false; }
    }

    public static class PlaylistExpander {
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

        public PlaylistExpander(String id, String name) { }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        public Playlist build() { return null; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isStarted() { return false; }
        public boolean isRunning() { return false; }
    }
}
