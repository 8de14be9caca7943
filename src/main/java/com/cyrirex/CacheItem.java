/*
 * Holds the cache's record for one address in public fields that callers write directly, and
 * copy() gives a duplicate whose fields can change without touching the stored entry.
 */
package com.cyrirex;

/**
 * One entry of an {@link AudioCacheMap}: the download status of an address, the path of its file,
 * whether that file is saved (kept in the cache) and the download progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public boolean saved;
    public int progress;

    /**
     * The entry of an address that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Package-private, so only classes in com.cyrirex make copies.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = this.status;
        item.path = this.path;
        item.saved = this.saved;
        item.progress = this.progress;
        return item;
    }
}
