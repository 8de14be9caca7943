/*
 * Wraps one MediaResolver made from the given context and passes each of its two outcomes straight
 * on to the caller's Listener. The loader keeps no state besides the resolver, so one instance can
 * serve several loads.
 */
package com.cyrirex;

import android.content.Context;

/**
 * {@link MediaResolver} under the names that one of the two player screens uses: the result
 * arrives as onSourceReady, an error message and its code as onError.
 */
public class TrackSourceLoader {
    public interface Listener {
        void onSourceReady(TrackSource source);
        void onError(String message, int code);
    }

    private final MediaResolver resolver;

    public TrackSourceLoader(Context context) {
        this.resolver = new MediaResolver(context);
    }

    public void load(AudioItem item, final Listener listener) {
        this.resolver.resolve(item, new MediaResolver.Listener() {
            @Override
            public void onResult(MediaResult result) {
                // The resolver's result is handed on without conversion, so a MediaResult is
                // itself a TrackSource.
                listener.onSourceReady(result);
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message, code);
            }
        });
    }
}
