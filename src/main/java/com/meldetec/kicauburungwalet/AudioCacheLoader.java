/*
 * Turns a saved cache file back into an AudioCacheMap on the IntentService worker thread and
 * answers with a broadcast that carries the file name. onStart records each requested name in a
 * shared set before the intent is queued, and onHandleIntent removes it once its result is built.
 * onDestroy then reports CANCELLED for any name still in the set, so a request whose work never
 * ran still gets an answer.
 */
package com.meldetec.kicauburungwalet;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads FILENAME from the app's files folder back into an AudioCacheMap, off the main thread,
 * and reports LOADED with the map, or ERROR; CANCELLED for each request left unfinished when the
 * service is stopped.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Names queued but not yet answered, in arrival order. The set is synchronized because onStart
     * adds on the main thread while onHandleIntent removes on the worker thread.
     */
    private final Set<String> unfinished = Collections.synchronizedSet(new LinkedHashSet<String>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Recorded before super.onStart queues the intent, so the name is already pending when the
        // worker can first pick it up.
        unfinished.add(intent.getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME"));
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Copies the set to an array, so the loop does not walk the synchronized set while the
        // worker may still remove from it.
        for (String filename : unfinished.toArray(new String[0])) {
            sendBroadcast(broadcast("CANCELLED", filename));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
        Intent result;
        Parcel parcel = Parcel.obtain();
        // openFileInput reads from the app's private files folder. A missing file throws an
        // IOException, which becomes ERROR.
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // The whole file is read into memory first because Parcel.unmarshall takes a byte
            // array. setDataPosition(0) then rewinds, so createFromParcel starts at the first
            // field and not where unmarshall left off.
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            result = broadcast("LOADED", filename);
            result.putExtra("com.meldetec.kicauburungwalet.extra.AUDIO_CACHE",
                    AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            result = broadcast("ERROR", filename);
        } finally {
            // Returns the pooled Parcel on every path. The map has already been fully built from
            // it by this point.
            parcel.recycle();
        }
        // Removed before sending, so onDestroy does not also report CANCELLED for this name.
        unfinished.remove(filename);
        sendBroadcast(result);
    }

    private Intent broadcast(String name, String filename) {
        Intent intent = new Intent("com.meldetec.kicauburungwalet.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kicauburungwalet.extra.FILENAME", filename);
        return intent;
    }
}
