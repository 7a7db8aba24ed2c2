/*
 * Holds the listener counts, status, bitrate and song title parsed from a stream's status page,
 * plus one shared instance that stands for no information.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

/**
 * A live stream's status, as its Shoutcast-style status page (/7.html) gives it: current
 * listeners, status (1 online), peak, max, unique listeners, bitrate and song title.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts empty, so the shared empty instance has a title of "" rather than null.
     */
    private String streamTitle = "";

    /** No information: compared by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the comma-separated line in the page's body; the song title, last, may itself hold
     * commas. Null for a page that is not a status page.
     */
    static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // No body, or a closing tag before the opening one, means the page is not a status page.
        if (start == -1 || end < start)
            return null;
        // The limit of 7 leaves any later commas in the title: "5,1,10,100,4,128,A, B" gives the
        // title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // If any of the first six fields is not an integer, the whole page is rejected.
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
