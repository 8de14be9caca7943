/*
 * Declares the cache operations that a bound client calls. Every one is keyed by a saveAs address
 * except getCacheDirectory, setCurrent and mergeAndDelete, which takes a file name. They cover
 * starting and cancelling downloads, deleting and merging, reading an entry's state and paths, and
 * setting its status, progress and pin.
 */
package com.cyrirex;

import android.app.PendingIntent;

/**
 * The calls that a client bound to {@link AudioCacheService} makes through its {@link ServiceBinder}.
 */
public interface AudioCacheController {
    boolean download(String saveAs, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);
    boolean downloadDefault(String saveAs);
    void cancelDownload(String saveAs);
    boolean delete(String saveAs);
    void mergeAndDelete(String filename);
    void setCurrent(String newCurrentKey);
    boolean isLoaded(String saveAs);
    CacheItem getItem(String saveAs);
    boolean isSaved(String saveAs);
    String getFileUrl(String saveAs);
    String getCachedPath(String saveAs);
    String getCacheDirectory();
    void setStatus(String saveAs, CacheItem.Status status);
    void setStatusWithProgress(String saveAs, int min_progress, CacheItem.Status status);
    void updateProgress(String saveAs, int progress);
    void setPinned(String saveAs, boolean pinned);
}
