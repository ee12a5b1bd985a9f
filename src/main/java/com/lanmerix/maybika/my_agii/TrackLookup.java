/*
 * Fetches a playlist URL on a background thread and scans it line by line for the first track.
 * Failures are recorded in errorMessage and errorCode, which onPostExecute reads on the main
 * thread. AsyncTask makes the background writes visible there.
 */
package com.lanmerix.maybika.my_agii;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Finds the first track of an M3U or PLS playlist at a URL. On the main thread the callback hears
 * onLookupError (-1 I/O error, -3 no track) after a failure, then always onLookupResult.
 */
final class TrackLookup extends AsyncTask<String, Void, TrackResult> {

    interface PlaylistCallback {
        void onLookupError(String msg, int what);

        void onLookupResult(TrackResult result);
    }

    private final PlaylistCallback callback;
    private String errorMessage;
    private int errorCode;

    TrackLookup(final PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL given to execute is used.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            final int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + urls[0]);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // M3U: the first line that is not a comment. PLS, which starts with [playlist]:
                // the File1= entry.
                boolean pls = false;
                String line;
                // For example, "#EXTM3U", "#EXTINF:-1,One", ".../one.mp3" returns .../one.mp3,
                // while "[playlist]", "NumberOfEntries=1", "File1=.../two.mp3" skips the count
                // line and returns .../two.mp3.
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls ? line.regionMatches(true, 0, "File1=", 0, 6) : !line.startsWith("#")) {
                        // Returning here still runs the finally block, so the connection is
                        // closed.
                        return new TrackResult(pls ? line.substring(6).trim() : line);
                    }
                }
            }
            // Reached when the text ends without a match, e.g. a file holding only "#EXTM3U".
            errorCode = -3;
            errorMessage = "No track in the playlist " + urls[0];
        } catch (IOException e) {
            errorCode = -1;
            // A 404 gives, e.g., "Unable to read the playlist URL: HTTP 404 Not Found: URL".
            errorMessage = "Unable to read the playlist " + urls[0] + ": " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Failures still return a result, with a null url.
        return new TrackResult(null);
    }

    @Override
    protected void onPostExecute(final TrackResult result) {
        if (errorMessage != null) {
            callback.onLookupError(errorMessage, errorCode);
        }
        callback.onLookupResult(result);
    }
}
