/*
 * Keeps a cache of downloaded audio, one item per URI, and reports its state as app-wide
 * broadcasts. Clients either bind through LocalBinder and call the AudioCacheStore methods, which
 * forward to the held cache or return empty defaults when it is null, or send start commands whose
 * action picks save, load, download or delete. Downloading, saving and loading are handed to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services. The three inner receivers take
 * their result broadcasts, update item status in the cache and re-send them under this service's
 * own AudioCache actions. The saving and loading flags, with their filenames, keep persistence in
 * order: a load that arrives during a save waits in pendingLoadFilename until that save ends.
 */
package com.meldetec.kicauburungwalet;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheStore method here forwards to cache. cache is null only after onDestroy; then
 * the getters return NONE, false or empty values and the setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setStatusListener(AudioCacheStore.StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void updateItem(String fromUri, int bytesRead,
                                 CacheItem.Status status) {
        if (cache != null) {
            cache.updateItem(fromUri, bytesRead, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean state) {
        if (cache != null) {
            cache.setDownloaded(fromUri, state);
        }
    }

    /**
     * Returns false when there is no cache, when the URI is null or empty, or when a fresh
     * download is needed while NetworkChecker reports no network. Otherwise it returns true, even
     * though the download finishes only later, through the FileDownloader broadcasts.
     */
    public final boolean download(String fromUri, boolean overwrite,
                                  boolean autoplay) {
        boolean success = true;
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            success = false;
        } else {
            // With overwrite set, the stored downloaded flag is ignored, so the item is queued
            // again whenever the network is available.
            boolean downloaded = overwrite ? false : cache
                    .isDownloaded(fromUri);
            if (downloaded) {
                String filePath = cache.getFilePath(fromUri);
                // The downloaded flag alone is not trusted. For example, if the flag is true but
                // the file was removed from disk, downloaded becomes false and the network branch
                // below queues a new download.
                downloaded = new File(filePath).exists();
                if (downloaded) {
                    // A file that is still present is marked READY and announced with
                    // ALREADY_IN_CACHE, which carries the autoplay request so a listener can play
                    // it without downloading.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldetec.kicauburungwalet.extra.FROM_URI", fromUri);
                    intent.putExtra("com.meldetec.kicauburungwalet.extra.TO_PATH", filePath);
                    intent.putExtra("com.meldetec.kicauburungwalet.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                }
            }
            if (!downloaded) {
                if (NetworkChecker.isAvailable()) {
                    // QUEUED is set before the downloader starts. The downloader receiver later
                    // moves the item to DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // Ensure we have a directory for download
                    new File(cache.getCachePath()).mkdirs();
                    // A new path is created and stored for every queued download, and TO_PATH is
                    // read back from the stored value.
                    String filePath = cache.createFilePath(fromUri);
                    cache.setFilePath(fromUri, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.meldetec.kicauburungwalet.extra.FROM_URI", fromUri);
                    intent.putExtra("com.meldetec.kicauburungwalet.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.meldetec.kicauburungwalet.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.meldetec.kicauburungwalet.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.meldetec.kicauburungwalet.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.meldetec.kicauburungwalet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no ERROR_MESSAGE. It is sent when a
     * saver, loader or downloader failure comes without a message.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.meldetec.kicauburungwalet.extra.FILE", "");
        sendBroadcast(error);
    }

    /**
     * Called by the status listener that onCreate and the loader receiver attach to the cache. The
     * status goes out as its enum name string, and the URI goes under FILE.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kicauburungwalet.extra.STATUS", status.name());
        intent.putExtra("com.meldetec.kicauburungwalet.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    private final Handler handler;

    /**
     * A single external listener, called after the STATUS_CHANGE broadcast. Setting a new one
     * replaces the old one, and null turns it off.
     */
    private AudioCacheStore.StatusListener statusListener;

    @Override
    public final boolean containsItem(String fromUri) {
        return cache != null ? cache.containsItem(fromUri) : false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri)
                : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String createFilePath(String fromUri) {
        return cache != null ? cache.createFilePath(fromUri) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole map in the intent. It skips a null or empty name, a
     * null cache, and a name equal to the save already running. A repeated request for the same
     * file therefore starts no second saver. A different name does start one and replaces
     * savingFilename.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because every value this class assigns to cache is an AudioCacheMap.
            intent.putExtra("com.meldetec.kicauburungwalet.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache);
            intent.putExtra("com.meldetec.kicauburungwalet.extra.FILENAME", filename);
            saving = true;
            savingFilename = filename;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader. The loaded map replaces cache only when LOADED arrives for this
     * same filename. The guards match saveCache, so a request for the file already loading is
     * ignored. It does not check saving; onStartCommand does the deferring.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.meldetec.kicauburungwalet.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);
            // Clearing a matching pending name keeps the saver receiver from starting the same
            // load a second time.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Returns false unless there is a cache, a non-empty URI, a network reported by
     * NetworkChecker, and an item marked downloaded. True means only that these checks passed. The
     * result of the file delete arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        boolean success = true;
        if (cache == null || fromUri == null || fromUri.length() <= 0
                || !NetworkChecker.isAvailable()
                || !cache.isDownloaded(fromUri)) {
            success = false;
        } else {
            final String path = cache.getFilePath(fromUri);
            // An empty stored path leaves the item as it is, while the method still returns true.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // FileDeleteTask receives the path through execute. The callback changes the
                    // cache only once the delete result is known.
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // After a successful delete the item stays in the cache,
                                        // with downloaded false and status READY. A later download
                                        // call therefore queues it again instead of reporting
                                        // ALREADY_IN_CACHE.
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri,
                                                CacheItem.Status.READY);
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                "com.meldetec.kicauburungwalet.AudioCache.broadcast.DELETED");
                                        intent.addCategory(
                                                Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(
                                                "com.meldetec.kicauburungwalet.extra.FROM_URI",
                                                fromUri);
                                        intent.putExtra("com.meldetec.kicauburungwalet.extra.TO_PATH",
                                                path);
                                        sendBroadcast(intent);
                                    } else {
                                        // The message is formatted from a string resource with the
                                        // path as its argument. It is sent with the URI under
                                        // FILE.
                                        String errorMessage =
                                                getString(R.string.unable_to_delete_file,
                                                        path);
                                        Intent intent = new Intent();
                                        intent.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.ERROR");
                                        intent.addCategory(
                                                Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(
                                                "com.meldetec.kicauburungwalet.extra.ERROR_MESSAGE",
                                                errorMessage);
                                        intent.putExtra("com.meldetec.kicauburungwalet.extra.FILE",
                                                fromUri);
                                        sendBroadcast(intent);
                                    }
                                }
                            });
                    task.execute(path);
                } else {
                    // A file already missing from disk is treated as deleted at once, with no
                    // callback and no broadcast.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
        }
        return success;
    }

    /**
     * Used for both saver and loader cancellations. The extra holds the cache filename, not an
     * item URI.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.meldetec.kicauburungwalet.extra.FILENAME", filename);
        sendBroadcast(cancelled);
    }

    /**
     * Backing store for all items. It is replaced as a whole when a cache file finishes loading,
     * and set to null in onDestroy.
     */
    private AudioCacheStore cache;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Each flag stays true while its helper service works on the paired filename. The receivers
     * ignore replies that carry any other filename.
     */
    private boolean saving;
    private String savingFilename;
    private boolean loading;
    private String loadingFilename;

    /**
     * Name of a load requested while a save was running; empty means none. It is compared with
     * equals, so it must not hold an old name once its load has started.
     */
    String pendingLoadFilename = "";
    /**
     * Name of the last file that loaded successfully. onDestroy saves the cache back to it, and an
     * empty value skips that save.
     */
    String loadedFilename = "";

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the saver's three outcomes the same way, apart from the broadcast it re-sends. In
     * each case saving is cleared before any pending load starts, so loadCache runs with no save
     * in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.kicauburungwalet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
                // Matching savingFilename drops replies from an earlier save that a later
                // saveCache call with another name replaced.
                if (filename != null && filename.equals(savingFilename)) {
                    Intent saved = new Intent();
                    saved.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.meldetec.kicauburungwalet.extra.FILENAME", filename);
                    sendBroadcast(saved);
                    saving = false;
                    savingFilename = "";
                    // Example: while a.dat is saving, LOAD_CACHE for b.dat stores b.dat as
                    // pending. When SAVED for a.dat arrives, saving turns false and
                    // loadCache(b.dat) starts the loader.
                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.meldetec.kicauburungwalet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.meldetec.kicauburungwalet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles the loader's results. Only LOADED changes the cache; on CANCELLED or ERROR the
     * current cache stays in use and loadedFilename is kept.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.kicauburungwalet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The loaded map replaces the cache object entirely. The listener attached to
                    // the old map in onCreate therefore no longer applies, and a new one is
                    // attached below.
                    cache = (AudioCacheMap) intent
                            .getParcelableExtra("com.meldetec.kicauburungwalet.extra.AUDIO_CACHE");
                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }
                    // Forwards as onCreate does: the STATUS_CHANGE broadcast first, then the
                    // external listener if one is set.
                    cache.setStatusListener(new StatusListener() {

                        @Override
                        public void onStatusChanged(String fromUri,
                                                    CacheItem.Status status) {
                            broadcastStatusChange(fromUri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.meldetec.kicauburungwalet.extra.FILENAME", filename);
                    sendBroadcast(loaded);
                    loading = false;
                    loadingFilename = "";
                }

            } else if ("com.meldetec.kicauburungwalet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }

            } else if ("com.meldetec.kicauburungwalet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }

    }

    /**
     * Maps FileDownloader results to item status. Results for URIs that are not in the cache are
     * ignored. cache is read without a null check; onDestroy unregisters this receiver before it
     * sets cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.kicauburungwalet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.containsItem(fromUri)) {
                    String toPath = intent
                            .getStringExtra("com.meldetec.kicauburungwalet.extra.TO_PATH");
                    // Besides the status change, a DOWNLOADING broadcast is sent that carries the
                    // downloader's target path.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent downloading = new Intent();
                    downloading.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.meldetec.kicauburungwalet.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.meldetec.kicauburungwalet.extra.TO_PATH", toPath);
                    sendBroadcast(downloading);
                }
            }
            // This check is a separate if rather than an else-if. An intent has a single action,
            // so at most one branch runs.
            if ("com.meldetec.kicauburungwalet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.containsItem(fromUri)) {
                    String toPath = intent
                            .getStringExtra("com.meldetec.kicauburungwalet.extra.TO_PATH");
                    // The downloaded flag is set before the status. The autoplay flag from the
                    // downloader's reply is passed on so a listener can start playing toPath.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.meldetec.kicauburungwalet.extra.AUTOPLAY",
                            false);
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.meldetec.kicauburungwalet.extra.FROM_URI", fromUri);
                    downloaded.putExtra("com.meldetec.kicauburungwalet.extra.TO_PATH", toPath);
                    downloaded.putExtra("com.meldetec.kicauburungwalet.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloaded);
                }

            } else if ("com.meldetec.kicauburungwalet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.containsItem(fromUri)) {
                    // A cancelled download keeps its downloaded flag and file path; only its
                    // status changes.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }

            } else if ("com.meldetec.kicauburungwalet.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.meldetec.kicauburungwalet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.containsItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String error = intent
                            .getStringExtra("com.meldetec.kicauburungwalet.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded together with the URI. Otherwise
                    // the generic error with an empty FILE extra is sent.
                    if (error != null && error.length() > 0) {
                        Intent downloadError = new Intent();
                        downloadError.setAction("com.meldetec.kicauburungwalet.AudioCache.broadcast.ERROR");
                        downloadError.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadError.putExtra("com.meldetec.kicauburungwalet.extra.ERROR_MESSAGE", error);
                        downloadError.putExtra("com.meldetec.kicauburungwalet.extra.FILE", fromUri);
                        sendBroadcast(downloadError);
                    } else {
                        broadcastError();
                    }
                }
            }
        }

    }

    /**
     * cache is filled here, so the store methods work even before onCreate. onCreate replaces it
     * only when it is null or the EMPTY map.
     */
    public AudioCacheService() {
        loadedFilename = "";
        pendingLoadFilename = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this instance, so bound clients call its
        // public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // EMPTY is compared by identity, so only that exact shared instance is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setStatusListener(new AudioCacheStore.StatusListener() {
            @Override
            public void onStatusChanged(String fromUri,
                                        CacheItem.Status status) {
                broadcastStatusChange(fromUri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is created and registered only while its field is null, so it is never
        // registered twice. Every filter includes CATEGORY_DEFAULT, the same category that every
        // broadcast in this class adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.meldetec.kicauburungwalet.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.kicauburungwalet.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.kicauburungwalet.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.kicauburungwalet.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);

            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.kicauburungwalet.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meldetec.kicauburungwalet.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meldetec.kicauburungwalet.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving and loading state starts cleared when its receiver is registered, so
                // a stale flag cannot hold back a load.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.kicauburungwalet.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meldetec.kicauburungwalet.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.kicauburungwalet.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Context.RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU). With it, a receiver gets
     * no broadcasts from other apps. Older releases use the two-argument registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver,
                                     IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before cache is cleared, so no result handler can run
        // later against a null cache.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // Runs after savingFilename has been reset, so the duplicate check in saveCache cannot
        // skip this last save. If nothing was loaded, loadedFilename is empty and no save starts.
        saveCache(loadedFilename);

        if (cache != null) {
            cache.setStatusListener(null);
        }
        // From here on the store methods return their defaults. download and deleteItem return
        // false, and saveCache and loadCache do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // equals is called on the action, so every start intent must carry one of the actions
        // below.
        String action = intent.getAction();
        if (action.equals("com.meldetec.kicauburungwalet.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.meldetec.kicauburungwalet.AudioCache.action.SAVE_CACHE")) {
            // save cache
            String filename = intent
                    .getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Save and load fall back to the same default name. A SAVE_CACHE and a LOAD_CACHE
                // without names therefore use the same file.
                filename = "com.meldetec.kicauburungwalet_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.meldetec.kicauburungwalet.AudioCache.action.LOAD_CACHE")) {
            // load cache
            String filename = intent
                    .getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.meldetec.kicauburungwalet_cache.dat";
            }
            // A load asked for while a save is in flight waits until the saver reports.
            if (saving) {
                pendingLoadFilename = filename;
            } else {
                loadCache(filename);
            }
        } else if (action.equals("com.meldetec.kicauburungwalet.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.meldetec.kicauburungwalet.AudioCache.action.DOWNLOAD")) {
            // download a file into the cache
            String fromUri = intent
                    .getStringExtra("com.meldetec.kicauburungwalet.extra.FROM_URI");
            boolean overwrite = intent
                    .getBooleanExtra("com.meldetec.kicauburungwalet.extra.OVERWRITE", false);
            boolean autoplay = intent
                    .getBooleanExtra("com.meldetec.kicauburungwalet.extra.AUTOPLAY", false);
            // The boolean result is dropped here; callers learn the outcome only through the
            // broadcasts.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.meldetec.kicauburungwalet.AudioCache.action.DELETE")) {
            // delete a file from the cache
            String fromUri = intent
                    .getStringExtra("com.meldetec.kicauburungwalet.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // With START_NOT_STICKY, a killed service is not recreated unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

}
