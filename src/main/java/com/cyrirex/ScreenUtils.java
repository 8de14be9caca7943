/*
 * Both methods read the context's resources on every call, so their answers follow configuration
 * changes and nothing is cached.
 */
package com.cyrirex;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the screen: whether the device is a tablet, and
 * how wide its screen is.
 */
public final class ScreenUtils {
    /**
     * A tablet is a device whose smallest screen width is at least 600dp, in either orientation.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of the screen in pixels in portrait, that is the shorter side of the display.
     */
    public static int getScreenWidthPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same answer in either orientation, e.g. 1080x1920 and
        // 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
