package com.mivorio.dev530702.app1075310;

/**
 * The tags embedded in a file: artist, album and year (each null when the file has none).
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /**
     * The constructor is package-private, so only classes in this package create instances, and
     * the fields never change.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
