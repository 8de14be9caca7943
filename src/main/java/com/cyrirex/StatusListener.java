/*
 * A single callback, given the entry's saveAs key and its new status.
 */
package com.cyrirex;

/**
 * Told of every status change of an {@link AudioCacheMap} entry.
 */
public interface StatusListener {
    void onStatusChanged(String saveAs, CacheItem.Status status);
}
