package com.cyrirex;

// SKELETON: to be completed (issue 3)
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String saveAs, String filepath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() { return ""; }
    public String createPath(String saveAs) { return ""; }
    public void setPath(String saveAs, String path) { }
    public String getPath(String saveAs) { return ""; }
    public void setSaved(String saveAs, boolean saved) { }
    public boolean isSaved(String saveAs) { return false; }
    public void setStatus(String saveAs, CacheItem.Status status) { }
    public CacheItem.Status getStatus(String saveAs) { return CacheItem.Status.READY; }
    public void setProgress(String saveAs, int progress) { }
    public void setStatusWithProgress(String saveAs, int minProgress, CacheItem.Status status) { }
    public boolean contains(String saveAs) { return false; }
    public CacheItem getItem(String saveAs) { return CacheItem.empty(); }
    public String getFileUrl(String saveAs) { return ""; }
    public void merge(AudioCacheMap other) { }
}
