/*
 * Downloads one URL per intent into a local file and sends broadcasts keyed by the source URI. It
 * checks the HTTP status and the content type before creating the file, announces DOWNLOADING,
 * then copies the body in chunks while watching a flag that onDestroy sets. On cancellation or an
 * IOException the partly written file is deleted. The connection is closed in finally whenever it
 * was opened.
 */
package com.meldetec.kicauburungwalet;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH off the main thread and reports through FileDownloader broadcasts:
 * DOWNLOADING once data comes, then DOWNLOADED, ERROR, or CANCELLED when the service is stopped
 * during a transfer. No partial file is left behind.
 */
public class FileDownloader extends IntentService {

    /**
     * volatile because onDestroy sets it on the main thread while the copy loop reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set first, so a copy in progress stops at its next chunk.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.meldetec.kicauburungwalet.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.meldetec.kicauburungwalet.extra.TO_PATH");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.meldetec.kicauburungwalet.extra.UNACCEPTABLE_MIME_TYPES");
        // The target File is made up front so both the cancel path and the catch can delete it.
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.meldetec.kicauburungwalet.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request. 4xx and 5xx answers return their code here
            // instead of throwing.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Keeps only the media type, so text/html; charset=utf-8 becomes text/html. A missing
            // header gives an empty string.
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            // Integer division accepts exactly 200 through 299. A 404 gives 4 and is reported with
            // its status line, such as 404 Not Found.
            if (code / 100 != 2) {
                broadcastError(fromUri, code + " " + connection.getResponseMessage());
                return;
            }
            // Checked before any file is created, so a refused type leaves nothing on disk.
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(fromUri, mimeType);
                return;
            }
            // Sent once the status and type have passed, before any body bytes are read.
            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra("com.meldetec.kicauburungwalet.extra.TO_PATH", toPath);
            sendBroadcast(downloading);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect after at most the
                // current 8192-byte chunk.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Tested after the streams close, so the file is no longer held open when it is
            // deleted.
            if (cancelled) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            Intent downloaded = broadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.meldetec.kicauburungwalet.extra.TO_PATH", toPath);
            // AUTOPLAY is copied from the request and defaults to false.
            downloaded.putExtra("com.meldetec.kicauburungwalet.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.meldetec.kicauburungwalet.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            file.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent("com.meldetec.kicauburungwalet.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kicauburungwalet.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastError(String fromUri, String reason) {
        Intent error = broadcast("ERROR", fromUri);
        // The message is the localized unable_to_download_file text with the URI and the reason
        // filled in.
        error.putExtra("com.meldetec.kicauburungwalet.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_download_file, fromUri, reason));
        sendBroadcast(error);
    }
}
