package com.cyrirex;

// SKELETON: to be completed (issue 3)
public final class NetworkChecker {
    public static boolean isAvailable() {
        return true;
    }
}
