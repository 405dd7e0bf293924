/*
 * Tests AudioCacheService through the same paths a real client uses: commands through
 * startCommand, calls through the LocalBinder, and answers through broadcasts caught by a
 * receiver. Each test binds a fresh service and records every broadcast and every status the
 * listener hears. AudioCacheHost.runStartedServices then runs the worker services a command asked
 * for, so each test can check the final records. Downloads are served by a local HttpServer on a
 * free port, and cached files go to the path the service itself creates.
 */
package com.meldetec.kicauburungwalet;

import static com.meldetec.kicauburungwalet.AudioCacheHost.PREFIX;
import static com.meldetec.kicauburungwalet.AudioCacheHost.runStartedServices;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Never served. Tests that use it only touch the records and local files, not the network.
     */
    private static final String URI = "http://127.0.0.1/birds/chirp.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in order. Tests clear it to look only at what comes next.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Statuses given to the status listener, compared with the STATUS_CHANGE broadcasts.
     */
    private final List<CacheItem.Status> heard = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void listenAndBind() {
        AudioCacheHost.setUpHost(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });
        bind();
    }

    @SuppressWarnings("unchecked")
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent()))
                .getService();
        // A later LOAD_CACHE must keep this listener working, which saveThenLoadBringsItemsBack
        // checks.
        service.setStatusListener((fromUri, status) -> heard.add(status));
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes the server at once, so its port is freed between tests.
            server.stop(0);
        }
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static void idle() {
        // Runs whatever the main looper has queued, which is where registered broadcasts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent last(String name) {
        // Scans the whole list, so the latest match wins.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
        }
        return names;
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts, in order, as their STATUS extras.
     */
    private List<String> statusChanges() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /** Serves body at path from a local HTTP server and answers its URL. */
    private String serve(String path, String contentType, int code, byte[] body)
            throws IOException {
        if (server == null) {
            // Port 0 picks a free port. The server is created once per test, and later paths share
            // it.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Passing the body length sets Content-Length, so even a 404 answer carries its 10
            // bytes.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Marks URI downloaded into path, which is made a file holding bytes or a folder. */
    private File cached(File path, boolean folder) throws IOException {
        // Makes the cache folder first, since createFilePath only names a path.
        path.getParentFile().mkdirs();
        if (folder) {
            // A folder holding a file cannot be removed by File.delete, which makes the delete
            // fail.
            path.mkdirs();
            new File(path, "inside.mp3").createNewFile();
        } else {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(new byte[] {1, 2, 3});
            }
        }
        // Sets the record directly instead of downloading, so these tests need no server.
        service.setFilePath(URI, path.getPath());
        service.setDownloaded(URI, true);
        return path;
    }

    @Test
    public void boundClientUsesStoreUntilDestroy() {
        service.setStatus(URI, CacheItem.Status.READY);
        service.setFilePath(URI, "/music/chirp.mp3");
        service.setProgress(URI, 40);
        service.updateItem(URI, 1234, CacheItem.Status.DOWNLOADING);
        idle();
        // Only setStatus and updateItem report statuses; setFilePath and setProgress do not.
        assertEquals(asList(CacheItem.Status.READY, CacheItem.Status.DOWNLOADING), heard);
        assertEquals(asList("READY", "DOWNLOADING"), statusChanges());
        // STATUS_CHANGE names the URI in FILE rather than in FROM_URI.
        assertEquals(URI, last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        CacheItem item = service.getItem(URI);
        assertEquals(40, item.getProgress());
        assertEquals(1234, item.getBytesRead());
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertEquals("chirp.mp3", service.getFileName(URI));
        // An unknown URI reads as NONE without being added.
        assertEquals(CacheItem.Status.NONE, service.getItem("http://127.0.0.1/other").getStatus());
        assertFalse(service.containsItem("http://127.0.0.1/other"));

        // After destroy the service answers as if empty: NONE, empty paths and strings, and a
        // refused download.
        controller.destroy();
        assertEquals(CacheItem.Status.NONE, service.getItem(URI).getStatus());
        assertEquals(CacheItem.Status.NONE, service.getStatus(URI));
        assertEquals("", service.getFilePath(URI));
        assertEquals("", service.getFileName(URI));
        assertEquals("", service.createFilePath(URI));
        assertEquals("", service.getCachePath());
        assertFalse(service.containsItem(URI));
        assertFalse(service.download(URI, false, false));
    }

    @Test
    public void startAndSetItemAreAcceptedWithNothingToDo() {
        // START and SET_ITEM return START_NOT_STICKY without broadcasting or starting another
        // service.
        assertEquals(Service.START_NOT_STICKY,
                controller.get().onStartCommand(action("START"), 0, 1));
        assertEquals(Service.START_NOT_STICKY,
                controller.get().onStartCommand(action("SET_ITEM"), 0, 2));
        idle();
        assertTrue(broadcasts.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFetchesFileOnceAndAgainOnOverwrite() throws Exception {
        // 20000 bytes span three 8192-byte read chunks. The i * 7 pattern varies, so a dropped or
        // reordered chunk would show.
        byte[] audio = new byte[20000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        String uri = serve("/birds/chirp.mp3", "audio/mpeg", 200, audio);
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true));
        runStartedServices();
        // QUEUED comes from the service before the downloader runs, followed by DOWNLOADING and
        // DOWNLOADED from the downloader's broadcasts.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getFilePath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.isDownloaded(uri));

        broadcasts.clear();
        // A second download of a downloaded URI returns true but starts nothing and answers
        // ALREADY_IN_CACHE.
        assertTrue(service.download(uri, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        idle();
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));

        broadcasts.clear();
        // With the second argument true, the URI is fetched again and goes through the same three
        // statuses.
        assertTrue(service.download(uri, true, false));
        runStartedServices();
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
    }

    @Test
    public void downloadOfRefusedAnswerEndsInError() throws Exception {
        // Served as text/html with a charset parameter. Its ERROR shows the type is refused once
        // the parameter is stripped.
        String page = serve("/page.html", "text/html; charset=utf-8", 200, new byte[10]);
        // The 404 is refused by the status check even though the type is audio.
        String missing = serve("/gone.mp3", "audio/mpeg", 404, new byte[10]);
        assertTrue(service.download(page, false, false));
        assertTrue(service.download(missing, false, false));
        runStartedServices();
        // Both downloads are requested before any worker runs, so both QUEUED statuses come first.
        assertEquals(asList("QUEUED", "QUEUED", "ERROR", "ERROR"), statusChanges());
        assertEquals(CacheItem.Status.ERROR, service.getStatus(page));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(missing));
        Intent error = last("ERROR");
        String file = error.getStringExtra(EXTRA + "FILE");
        // The test accepts either URI as the last ERROR, and the message must name that URI.
        assertTrue(asList(page, missing).contains(file));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(file));
        // The refused page leaves no file at its path.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isDownloaded(missing));
        // An empty URI is refused outright.
        assertFalse(service.download("", false, false));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        // A 3-byte file stands for a downloaded track at the path the service would choose.
        File file = cached(new File(service.createFilePath(URI)), false);
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", URI));
        runStartedServices();
        assertFalse(file.exists());
        Intent deleted = last("DELETED");
        assertEquals(URI, deleted.getStringExtra(EXTRA + "FROM_URI"));
        // DELETED reports the removed path as TO_PATH.
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isDownloaded(URI));
        // After deletion the record goes back to READY, with downloaded false.
        assertEquals(CacheItem.Status.READY, service.getStatus(URI));
    }

    @Test
    public void deleteReportsFailureResetsGoneFileAndRefusesItemNotDownloaded()
            throws Exception {
        File folder = cached(new File(service.createFilePath(URI)), true);
        // deleteItem returns true when the delete starts. The failure arrives later as an ERROR
        // broadcast, and the record stays downloaded.
        assertTrue(service.deleteItem(URI));
        runStartedServices();
        Intent error = last("ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(URI, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isDownloaded(URI));

        // Made and then removed, so the record says downloaded while nothing is on disk.
        File gone = new File(folder.getParentFile(), "gone.mp3");
        cached(gone, false).delete();
        broadcasts.clear();
        assertTrue(service.deleteItem(URI));
        idle();
        // For a file already gone, only a STATUS_CHANGE is sent, with no DELETED or ERROR.
        assertEquals(asList("STATUS_CHANGE"), actions());
        assertFalse(service.isDownloaded(URI));
        assertEquals(CacheItem.Status.READY, service.getStatus(URI));

        // Once the record is no longer downloaded, deleteItem refuses and returns false.
        assertFalse(service.deleteItem(URI));
    }

    @Test
    public void saveThenLoadBringsItemsBack() throws Exception {
        service.setFilePath(URI, "/music/chirp.mp3");
        service.setDownloaded(URI, true);
        service.setStatus(URI, CacheItem.Status.DOWNLOADED);
        start(action("SAVE_CACHE"));
        runStartedServices();
        // Without a FILENAME extra, save and load both use this default name.
        assertEquals("com.meldetec.kicauburungwalet_cache.dat",
                last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Changed after saving, so the load has to restore the saved values.
        service.setFilePath(URI, "");
        service.setDownloaded(URI, false);
        service.setStatus(URI, CacheItem.Status.ERROR);
        start(action("LOAD_CACHE"));
        runStartedServices();
        assertEquals("com.meldetec.kicauburungwalet_cache.dat",
                last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/chirp.mp3", service.getFilePath(URI));
        assertTrue(service.isDownloaded(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(URI));

        // After the load replaces the records, the listener and the broadcasts still fire once per
        // change.
        heard.clear();
        broadcasts.clear();
        service.setStatus(URI, CacheItem.Status.READY);
        idle();
        assertEquals(asList(CacheItem.Status.READY), heard);
        assertEquals(asList("READY"), statusChanges());
    }

    @Test
    public void destroyAfterLoadSavesToLoadedFile() throws Exception {
        // Saving and then loading under a custom name makes that the name destroy saves to.
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "birds.dat"));
        runStartedServices();
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "birds.dat"));
        runStartedServices();
        // Changed only after the last save, so it survives the rebind only if destroy saved it.
        service.setDownloaded(URI, true);
        controller.destroy();
        runStartedServices();

        // A new service has empty records until it loads the file.
        bind();
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "birds.dat"));
        runStartedServices();
        assertTrue(service.isDownloaded(URI));
    }

    @Test
    public void loadOfMissingFileEndsInError() throws Exception {
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
        runStartedServices();
        // The loader's ERROR is the only broadcast, with no status changes.
        assertEquals(asList("ERROR"), actions());
    }

    @Test
    public void loadAskedDuringSaveWaitsForSaved() throws Exception {
        // Sent back to back, before any worker runs.
        start(action("SAVE_CACHE"));
        start(action("LOAD_CACHE"));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Only the saver has been started. The load waits for SAVED, so it reads the finished
        // file.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(),
                started.get(0).getComponent().getClassName());
        runStartedServices();
        assertEquals(asList("SAVED", "LOADED"), actions());
    }
}
