package com.cyrirex;

// SKELETON: to be completed (issue 5)
public class MediaResolver {
    public interface Listener {
        void onResult(MediaResult result);
        void onError(String message, int code);
    }
}
