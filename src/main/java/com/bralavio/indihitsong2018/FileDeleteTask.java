/*
 * Runs the deletes on an AsyncTask worker thread and passes one combined result to the callback on
 * the UI thread.
 */
package com.bralavio.indihitsong2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure: with three paths and the
            // second missing, the first and third are still deleted and the result is false. With
            // no paths the result is true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
