/*
 * Declares the read and write operations on per-URI cache records, keyed throughout by the URI
 * string. Reads of an unknown URI and writes that create a record are left to the implementation.
 */
package com.meldetec.kicauburungwalet;

/**
 * The audio cache: a record per URI of where its file is, whether it is downloaded, its status and
 * its progress. AudioCacheMap holds the records; AudioCacheService forwards these calls to it.
 */
public interface AudioCacheStore {

    /**
     * In AudioCacheMap this is called by setStatus after the new status is stored, and updateItem
     * reaches it through setStatus.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * Computes a path for a URI without recording it; setFilePath is what stores one.
     */
    String createFilePath(String fromUri);

    boolean containsItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getCachePath();

    void setStatusListener(StatusListener listener);

    void setStatus(String fromUri, CacheItem.Status status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean state);

    void setProgress(String fromUri, int progress);

    /**
     * Stores the byte count and the new status in one call.
     */
    void updateItem(String fromUri, int bytesRead, CacheItem.Status status);
}
