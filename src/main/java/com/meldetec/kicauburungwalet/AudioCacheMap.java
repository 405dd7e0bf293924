/*
 * Keeps the per-URI cache records in memory and converts them to and from a Parcel. Getters never
 * add records: an unknown URI yields a fresh NONE item, so reads answer empty strings and false.
 * Setters go through item(), which creates the record on first write, and only setStatus notifies
 * the listener. The parcel layout written by writeToParcel is read back field for field by the
 * private constructor, so the two must change together.
 */
package com.meldetec.kicauburungwalet;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from URI to CacheItem, with the folder the files go to. It is
 * Parcelable so that it travels in intent extras and is saved in its parcel form; the status
 * listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * One shared instance for every user of EMPTY. Its cachePath is fixed when the class is first
     * loaded.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Keyed by the URI string exactly as given. HashMap iteration means the parcel lists items in
     * no fixed order.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private final String cachePath;
    /**
     * Not parcelled, so a map made by CREATOR has no listener until one is set.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
        // Derived from external storage alone, so every instance made this way has the same
        // folder.
        cachePath = new File(Environment.getExternalStorageDirectory(),
                "com.meldetec.kicauburungwalet/audio").getPath();
    }

    /**
     * Reads in the order writeToParcel wrote: the path, the count, then per item the URI,
     * filePath, downloaded as 0 or 1, status name, progress and bytesRead.
     */
    private AudioCacheMap(Parcel in) {
        cachePath = in.readString();
        // A count of 0 or less adds no items.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String fromUri = in.readString();
            item.filePath = in.readString();
            item.downloaded = in.readInt() != 0;
            // valueOf throws IllegalArgumentException for a name not in Status. The loader catches
            // that as a load error.
            item.status = CacheItem.Status.valueOf(in.readString());
            item.progress = in.readInt();
            item.bytesRead = in.readInt();
            // A URI repeated in the parcel keeps its later record.
            items.put(fromUri, item);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cachePath);
        // The count goes first so the reader knows how many item groups follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
            // The status is stored by name, so reordering the enum keeps saved files readable but
            // renaming a constant does not.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.bytesRead);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The item of fromUri, created when the map has none yet. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // For an unknown URI this returns a detached item, so writes to it never reach the map.
        // containsItem tells the two cases apart.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri) {
        String filePath = getFilePath(fromUri);
        // For example, /music/chirp.mp3 gives chirp.mp3.
        return filePath.length() > 0 ? new File(filePath).getName() : "";
    }

    @Override
    public String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(cachePath, name != null ? name : "").getPath();
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        // Only status changes reach the listener. Path, download flag, progress and bytes read
        // change silently.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean state) {
        item(fromUri).downloaded = state;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void updateItem(String fromUri, int bytesRead, CacheItem.Status status) {
        // bytesRead is stored before setStatus, so a listener that reads the item sees the new
        // count.
        item(fromUri).bytesRead = bytesRead;
        setStatus(fromUri, status);
    }
}
