package com.cyrirex;

// SKELETON: to be completed (issue 5)
public class TrackSource {
}
