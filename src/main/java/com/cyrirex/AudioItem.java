/*
 * A plain holder with public mutable fields; the constructor leaves path null until it is set, and
 * only the 1504 player shows it.
 */
package com.cyrirex;

/**
 * One track of a playlist: its address, its title, description and type, and the path of its
 * cached file once that is known.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String type;
    public String path;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
