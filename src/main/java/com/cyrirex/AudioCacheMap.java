/*
 * Holds per-address state in an insertion-ordered LinkedHashMap guarded by the instance's monitor.
 * Every setter goes through put, which appends a missing address and calls trim to evict from the
 * oldest end, deleting evicted saved files through FileDeleter. Status setters notify only after
 * releasing the lock. save and load turn entries into tab-separated lines and back, while merge
 * and the getters work on copies.
 */
package com.cyrirex;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: one {@link CacheItem} per address, oldest first, at most capacity of them. Past
 * the capacity the oldest entry is dropped, and its saved file is deleted and reported to the
 * delete listener. The map is safe to use from the service and from its worker threads.
 *
 * A cache file holds one line per entry, oldest first: address, path, saved, status and progress,
 * separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String saveAs, String filepath, boolean deleted);
    }

    /**
     * A map of capacity 0: whatever is put in it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // told of every status change
    volatile StatusListener statusListener;
    // told of the deletion of the file of a dropped entry
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder "audio" in the app's cache folder (where Android points java.io.tmpdir). The
     * application is taken from the framework, since the map is handed no Context.
     */
    public String getDirectory() {
        // Only builds the path; the folder itself is not created here.
        return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getPath();
    }

    /**
     * The file for an address in getDirectory(): the same address always gives the same name.
     */
    public String createPath(String saveAs) {
        String name = UUID.nameUUIDFromBytes(saveAs.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String saveAs, String path) {
        put(saveAs).path = path;
    }

    public synchronized String getPath(String saveAs) {
        CacheItem item = this.items.get(saveAs);
        return (item != null)? item.path : "";
    }

    public synchronized void setSaved(String saveAs, boolean saved) {
        put(saveAs).saved = saved;
    }

    public synchronized boolean isSaved(String saveAs) {
        CacheItem item = this.items.get(saveAs);
        return item != null && item.saved;
    }

    public void setStatus(String saveAs, CacheItem.Status status) {
        synchronized(this) {
            // put may add the address and evict the oldest entry. With capacity 0 the new entry is
            // evicted at once and the status lands on a detached item, yet the listener is still
            // told.
            put(saveAs).status = status;
        }
        // Called after leaving the lock, so a listener that calls back into this map or blocks
        // does not do so while holding its monitor.
        statusChanged(saveAs, status);
    }

    public synchronized CacheItem.Status getStatus(String saveAs) {
        CacheItem item = this.items.get(saveAs);
        return (item != null)? item.status : CacheItem.Status.READY;
    }

    public synchronized void setProgress(String saveAs, int progress) {
        put(saveAs).progress = progress;
    }

    /**
     * Sets the status, and raises the progress to minProgress if it is lower.
     */
    public void setStatusWithProgress(String saveAs, int minProgress, CacheItem.Status status) {
        synchronized(this) {
            CacheItem item = put(saveAs);
            item.status = status;
            // Progress never goes down here: progress 30 with minProgress 50 becomes 50, while
            // progress 70 stays 70.
            item.progress = Math.max(item.progress, minProgress);
        }
        statusChanged(saveAs, status);
    }

    public synchronized boolean contains(String saveAs) {
        return this.items.containsKey(saveAs);
    }

    /**
     * A copy of the entry, or an empty one for an address the map does not hold.
     */
    public synchronized CacheItem getItem(String saveAs) {
        CacheItem item = this.items.get(saveAs);
        return (item != null)? item.copy() : CacheItem.empty();
    }

    /**
     * The entry's file as a file: URL, or "" when the entry has no path.
     */
    public String getFileUrl(String saveAs) {
        String path = getPath(saveAs);
        return (path.length() > 0)? Uri.fromFile(new File(path)).toString() : "";
    }

    /**
     * Takes in the other map's entries; where both hold an address, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is taken, so no thread holds
        // two maps' monitors at once and a.merge(b) racing b.merge(a) cannot deadlock.
        Map<String, CacheItem> entries = other.copyItems();
        synchronized(this) {
            // An address already held gets the other map's value but keeps its position; new
            // addresses are appended as newest.
            this.items.putAll(entries);
            trim();
        }
    }

    /**
     * Writes the map to a cache file. Cache files are written by one thread at a time.
     */
    void save(File file) throws IOException {
        // The snapshot is taken under the map lock and the file is written under the class lock,
        // so the map stays usable during the disk write and writes from any two maps never
        // interleave.
        Map<String, CacheItem> entries = copyItems();
        synchronized(AudioCacheMap.class) {
            try(Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                for(Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                    CacheItem item = entry.getValue();
                    writer.write(entry.getKey() + "\t" + item.path + "\t" + item.saved + "\t"
                            + item.status.name() + "\t" + item.progress + "\n");
                }
            }
        }
    }

    /**
     * Reads a cache file written by save. A line that is not an entry throws an IOException, an
     * unknown status or a bad number an IllegalArgumentException.
     */
    static AudioCacheMap load(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so a line ending in a tab still counts
                // five fields and fails in parsing instead of here.
                String[] fields = line.split("\t", -1);
                if(fields.length != 5)
                    throw new IOException("not a cache entry: " + line);
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.saved = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                // Written straight to items, skipping put and its per-line trim. A repeated
                // address keeps its first position with the later line's values, and an empty file
                // gives an empty map.
                map.items.put(fields[0], item);
            }
        }
        synchronized(map) {
            map.trim();
        }
        return map;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for(Map.Entry<String, CacheItem> entry : this.items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    // The entry of the address, added as the newest if missing. Called holding the lock.
    private CacheItem put(String saveAs) {
        // Example at capacity 2 holding a and b: put(c) appends c, size 3 exceeds 2, and trim
        // removes a, deleting a's file if a was saved with a path. An address already held keeps
        // its place, so age counts from first insertion, not last use.
        CacheItem item = this.items.get(saveAs);
        if(item == null) {
            item = new CacheItem();
            this.items.put(saveAs, item);
            trim();
        }
        return item;
    }

    // Drops the oldest entries past the capacity and deletes their saved files. Called holding
    // the lock.
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        while(this.items.size() > this.capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            CacheItem item = oldest.getValue();
            // Only entries marked saved with a non-empty path have a file to delete; others are
            // just dropped.
            if(item.saved && item.path.length() > 0)
                deleteFile(oldest.getKey(), item.path);
        }
    }

    private void deleteFile(final String saveAs, final String path) {
        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                // Read when the result arrives, not when the delete starts, so the listener set at
                // that moment is told; null means no report.
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if(listener != null)
                    listener.onDeleteResult(saveAs, path, success);
            }
        });
        fileDeleter.execute(path);
    }

    private void statusChanged(String saveAs, CacheItem.Status status) {
        // Read once into a local so the field turning null between the check and the call cannot
        // throw.
        StatusListener listener = this.statusListener;
        if(listener != null)
            listener.onStatusChanged(saveAs, status);
    }
}
