/*
 * Deletes each given path on a background thread and reports one combined result to the listener
 * on the main thread.
 */
package com.lanmerix.maybika.my_agii;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the listener hears on the main thread whether every file
 * was deleted.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleter(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;
        for (final String path : paths) {
            // File.delete returns false for a missing file too; one failure clears result, but the
            // loop still tries every remaining path.
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        listener.onResult(result);
    }
}
