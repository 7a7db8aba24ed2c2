/*
 * Tag values for one file; each starts as an empty string, not null.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
