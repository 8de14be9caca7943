package com.cyrirex;

// SKELETON: to be completed (issue 5)
public class MediaResult extends TrackSource {
}
