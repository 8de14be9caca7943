package com.cyrirex;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be completed (issue 3)
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
