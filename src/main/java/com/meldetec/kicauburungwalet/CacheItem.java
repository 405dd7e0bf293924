/*
 * Holds one URI's cache record as package-private fields that AudioCacheMap writes and other code
 * only reads through the getters.
 */
package com.meldetec.kicauburungwalet;

/**
 * The record of one URI in the audio cache.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts empty rather than null, so getFileName can test its length.
     */
    String filePath = "";
    boolean downloaded;
    Status status = Status.NONE;
    /**
     * progress and bytesRead start at 0 and are stored as given, with no range check.
     */
    int progress;
    int bytesRead;

    /** A fresh item with status NONE, not held by any cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public int getBytesRead() {
        return bytesRead;
    }
}
