package com.cyrirex;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be completed (issue 3)
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
