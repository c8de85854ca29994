/*
 * Holds one immutable playlist track. Playlist's loader and expander create it, and AudioScreen
 * lists its title and requests its path.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * One track of a playlist. The path is a URL or a file.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String type;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
