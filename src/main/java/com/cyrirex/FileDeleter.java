/*
 * Deletes files through AsyncTask: doInBackground deletes every given path on a worker thread and
 * folds the outcomes into one flag, which onPostExecute hands to the listener on the main thread.
 */
package com.cyrirex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener, on the main thread, whether all of
 * them are gone. A file that is already gone counts as deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for(String path : paths) {
            File file = new File(path);
            // delete() also returns false for a missing file, so exists() decides: a file that is
            // gone still counts, and one that is still there fails the whole run.
            if(!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null listener the result is dropped.
        if(this.listener != null)
            this.listener.onResult(success);
    }
}
