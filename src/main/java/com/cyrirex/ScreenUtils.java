package com.cyrirex;

import android.content.Context;

// SKELETON: to be completed (issue 5)
public final class ScreenUtils {
    public static boolean isTablet(Context context) { return false; }
    public static int getScreenWidthPixels(Context context) { return 0; }
}
