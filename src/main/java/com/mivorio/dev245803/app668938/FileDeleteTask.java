/*
 * An AsyncTask that deletes the given paths off the main thread, then passes one success flag to
 * the callback in onPostExecute on the main thread.
 */
package com.mivorio.dev245803.app668938;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then reports on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as success, and the loop goes on after a failed delete. With
            // no paths the result is true.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Called without a null check, so the callback must not be null.
        callback.onComplete(success);
    }
}
