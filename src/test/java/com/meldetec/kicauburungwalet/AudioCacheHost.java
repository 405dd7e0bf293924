/*
 * Drives AudioCacheService by hand under Robolectric, which records started services but does not
 * run them itself. setUpHost registers one receiver for all AudioCache broadcasts and sends
 * AsyncTasks to a real thread pool while counting them. runStartedServices then loops until
 * nothing is pending: it drains the main looper, creates and starts each service the app asked
 * for, and drops workers that have stopped themselves. The run test parses the intents property,
 * sends each intent, waits for its work and prints the record of every FROM_URI seen; the test
 * class reuses both static helpers.
 */
package com.meldetec.kicauburungwalet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: does for AudioCacheService what Android, its host, does, here under Robolectric. It
 * creates and binds the service, hands it the intents named in the system property "intents" (an
 * action name, then its extras as KEY=value: "DOWNLOAD FROM_URI=http://... SAVE_CACHE"), runs each
 * service that it asks to start, prints every AudioCache broadcast and, after each intent, the
 * store's record of each URI given, then destroys the service. Not part of the test run; the
 * README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

    static final String PREFIX = "com.meldetec.kicauburungwalet.";

    /**
     * Started worker services that have not yet stopped. The list is static, so it is shared by
     * every caller of runStartedServices.
     */
    private static final List<ServiceController<? extends Service>> workers = new ArrayList<>();

    /**
     * Number of AsyncTasks queued or running. It is incremented before the task is submitted, so
     * the count is never zero while a task waits.
     */
    private static final AtomicInteger backgroundTasks = new AtomicInteger();

    /**
     * Registers receiver for every AudioCache broadcast, and counts the AsyncTasks that run so
     * that runStartedServices can wait for them.
     */
    static void setUpHost(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // These names match the suffixes of AudioCache broadcast actions. An action not listed
        // here is not received.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
                "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Needed because every sender adds CATEGORY_DEFAULT, and an intent matches a filter only
        // if the filter holds all of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
        // Replaces the AsyncTask executor so each task runs on the real thread pool and stays
        // counted until its background work ends. Its result still arrives through the main
        // looper, which runStartedServices drains.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws does not keep
                    // runStartedServices waiting until the deadline.
                    backgroundTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * Runs each service that was asked to start, as Android would, and delivers what the workers
     * post to the main thread, until no work is left (at most 20 seconds).
     */
    static void runStartedServices() throws Exception {
        // The deadline ends the loop after 20 seconds even if a worker never stops, and the method
        // then returns without failing.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Delivers queued broadcasts and posted results first, since these may start more
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Robolectric only records startService calls. This loop creates each requested
            // service by its class name and feeds it the intent, as Android would.
            while ((next = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                Class<? extends Service> worker = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Service.class);
                // startCommand delivers the intent. The IntentService then works on its own thread
                // and stops itself when its queue is empty.
                workers.add(Robolectric.buildService(worker, next).create().startCommand(0, 1));
            }
            // A worker counts as done once it has called stopSelf.
            workers.removeIf(worker -> shadowOf(worker.get()).isStoppedBySelf());
            // All three conditions must hold in the same pass: no worker running, no background
            // task, and an idle main looper.
            if (workers.isEmpty() && backgroundTasks.get() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            // The short sleep lets worker threads make progress between passes.
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        setUpHost(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prints each broadcast as its short name followed by KEY=value pairs with the
                // extra prefix cut off, e.g. DOWNLOADED FROM_URI=... TO_PATH=...
                StringBuilder line = new StringBuilder(intent.getAction()
                        .substring((PREFIX + "AudioCache.broadcast.").length()));
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    line.append(' ').append(key.substring((PREFIX + "extra.").length()))
                            .append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        });
        ServiceController<AudioCacheService> controller = Robolectric
                .buildService(AudioCacheService.class).create();
        // onBind returns a LocalBinder whose service is the same object the controller manages.
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((LocalBinder<AudioCacheService>) controller.get()
                .onBind(new Intent())).getService();

        List<Intent> intents = new ArrayList<>();
        Set<String> uris = new LinkedHashSet<>();
        // Without the property, the run sends only START.
        for (String word : System.getProperty("intents", "START").trim().split("\\s+")) {
            // The limit of 2 keeps any later '=' inside the value, as in a URL query.
            String[] pair = word.split("=", 2);
            // A word without '=' starts a new intent, and a KEY=value word adds an extra to the
            // latest one. The list must therefore begin with an action name.
            if (pair.length == 1) {
                intents.add(new Intent(PREFIX + "AudioCache.action." + word));
            } else if (pair[0].equals("OVERWRITE") || pair[0].equals("AUTOPLAY")) {
                intents.get(intents.size() - 1).putExtra(PREFIX + "extra." + pair[0],
                        Boolean.parseBoolean(pair[1]));
            } else {
                intents.get(intents.size() - 1).putExtra(PREFIX + "extra." + pair[0], pair[1]);
                // Each FROM_URI is remembered once, in first-seen order, for the status lines.
                if (pair[0].equals("FROM_URI")) {
                    uris.add(pair[1]);
                }
            }
        }
        for (Intent intent : intents) {
            System.out.println("> " + intent.getAction().substring(
                    (PREFIX + "AudioCache.action.").length()));
            controller.withIntent(intent).startCommand(0, 1);
            // Waits until the command and any services it started have finished before printing
            // the records.
            runStartedServices();
            for (String uri : uris) {
                // An unknown URI has an empty path, which prints as an empty filePath with
                // bytesOnDisk=none.
                File file = new File(service.getFilePath(uri));
                System.out.println("  " + uri + ": status=" + service.getStatus(uri)
                        + " filePath=" + file + " downloaded=" + service.isDownloaded(uri)
                        + " bytesOnDisk=" + (file.isFile() ? file.length() : "none"));
            }
        }
        // Destroying the service can start worker services of its own, such as a save, so those
        // are run to the end as well.
        controller.destroy();
        runStartedServices();
    }
}
