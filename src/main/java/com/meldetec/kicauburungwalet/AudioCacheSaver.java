/*
 * Writes a cache map, passed as an intent extra, to a private file on the IntentService worker
 * thread and answers SAVED or ERROR with the file name. As in the loader, onStart puts each name
 * in a pending set and onHandleIntent takes it out before broadcasting. onDestroy sends CANCELLED
 * for names that were never handled.
 */
package com.meldetec.kicauburungwalet;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Writes the AUDIO_CACHE map in its parcel form to FILENAME in the app's files folder, off the
 * main thread, and reports SAVED or ERROR; CANCELLED for each request left unfinished when the
 * service is stopped.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Synchronized because the main thread adds names while the worker thread removes them.
     */
    private final Set<String> unfinished = Collections.synchronizedSet(new LinkedHashSet<String>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        unfinished.add(intent.getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME"));
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (String filename : unfinished.toArray(new String[0])) {
            sendBroadcast(broadcast("CANCELLED", filename));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.meldetec.kicauburungwalet.extra.FILENAME");
        // A missing extra leaves cache null. The resulting NullPointerException from writeToParcel
        // is caught as ERROR.
        AudioCacheMap cache = intent
                .getParcelableExtra("com.meldetec.kicauburungwalet.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            // marshall yields the raw parcel bytes that the loader later feeds back to unmarshall.
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        // Removed before the broadcast, so onDestroy does not also send CANCELLED for this name.
        unfinished.remove(filename);
        sendBroadcast(broadcast(result, filename));
    }

    private Intent broadcast(String name, String filename) {
        Intent intent = new Intent("com.meldetec.kicauburungwalet.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kicauburungwalet.extra.FILENAME", filename);
        return intent;
    }
}
