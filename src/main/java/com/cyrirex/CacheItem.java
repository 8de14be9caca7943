package com.cyrirex;

// SKELETON: to be completed (issue 3)
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public boolean saved;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
