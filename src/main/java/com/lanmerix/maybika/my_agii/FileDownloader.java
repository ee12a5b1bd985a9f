/*
 * Serves download requests one at a time. When TO_PATH already exists and OVERWRITE is false, it
 * answers at once. Otherwise it fetches FROM_URI, refuses non-2xx answers and media types listed
 * in UNACCEPTABLE_MIME_TYPES, and copies the body to TO_PATH in 16 KB chunks. Each stage goes out
 * as a local broadcast made by reply and sent by send. The stopped flag is the only state shared
 * between threads: onDestroy sets it, and the copy loop polls it between chunks to cut the
 * download short and remove the partial file.
 */
package com.lanmerix.maybika.my_agii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. It answers DOWNLOADING, PROGRESS, then DOWNLOADED with
 * the request's extras, ERROR with ERROR_MESSAGE, or CANCELLED when the service is destroyed
 * mid-download. Every reply carries FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    /**
     * Set on the main thread by onDestroy while onHandleIntent may still be reading.
     */
    private volatile boolean stopped;

    /**
     * The name goes to IntentService, which handles one request at a time on its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so the copy loop sees it at its next chunk.
        stopped = true;
        super.onDestroy();
    }

    private Intent reply(final Intent request, final String action) {
        // The action is the prefix plus the stage, so DOWNLOADED gives the action ending in
        // broadcast.DOWNLOADED; receivers filter on that and on the default category.
        final Intent broadcast = new Intent("com.lanmerix.maybika.my_agii.FileDownloader.broadcast." + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI",
                request.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI"));
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.lanmerix.maybika.my_agii.extra.AUDIO_CACHE_FILENAME"));
        broadcast.putExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH",
                request.getStringExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH"));
        return broadcast;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    private void send(final Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String from = intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.FROM_URI");
        // TO_PATH must be set: new File with a null string throws NullPointerException before any
        // reply goes out.
        final File target = new File(intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.lanmerix.maybika.my_agii.extra.OVERWRITE", false) && target.exists()) {
            // putExtras copies every request extra, OVERWRITE and ACCEPT_HEADER among them, so
            // DOWNLOADED carries everything that was asked for.
            send(reply(intent, "DOWNLOADED").putExtras(intent));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            final String accept = intent.getStringExtra("com.lanmerix.maybika.my_agii.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Integer division keeps only the first digit: 200 and 206 pass, while 304 and 404
            // throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            // The media type without parameters, e.g. "text/html; charset=utf-8" gives "text/html".
            final String contentType = connection.getContentType();
            final List<String> unacceptable =
                    intent.getStringArrayListExtra("com.lanmerix.maybika.my_agii.extra.UNACCEPTABLE_MIME_TYPES");
            // Listed types must be lowercase to match, because "Audio/MPEG; q=1" is reduced to
            // "audio/mpeg" before the lookup.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + from);
            }
            // getContentLengthLong gives -1 when the server sends no length; progressBytes then
            // never equals it, and only the time rule sends PROGRESS.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The chunk just read is dropped; the streams close and the stopped check
                    // below removes the file.
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Progress goes out at most every quarter second, and once at the end.
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 250 || progressBytes == totalBytes) {
                        lastProgressTime = now;
                        send(reply(intent, "PROGRESS")
                                .putExtra("com.lanmerix.maybika.my_agii.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.lanmerix.maybika.my_agii.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } catch (IOException e) {
                // Only a partly written file is removed; a refused answer leaves TO_PATH as it was.
                target.delete();
                throw e;
            }
            if (stopped) {
                target.delete();
                // CANCELLED carries only the three extras that reply copies.
                send(reply(intent, "CANCELLED"));
                return;
            }
            send(reply(intent, "DOWNLOADED").putExtras(intent));
        } catch (IOException e) {
            // Every failure, the HTTP and content-type checks included, ends in ERROR with the
            // exception message, e.g. "HTTP 404 Not Found: " followed by FROM_URI.
            send(reply(intent, "ERROR").putExtra("com.lanmerix.maybika.my_agii.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs after DOWNLOADED, CANCELLED and ERROR alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
