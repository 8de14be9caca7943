package com.cyrirex;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be completed (issue 3)
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
