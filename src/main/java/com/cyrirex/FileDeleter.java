package com.cyrirex;

import android.os.AsyncTask;

// SKELETON: to be completed (issue 3)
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
        return false;
    }
}
