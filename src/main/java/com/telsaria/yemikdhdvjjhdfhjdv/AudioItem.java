/*
 * Describes a playlist track and how the player and cache treat it. The type and uri decide
 * whether it is an asset, remote, cacheable or a live stream. isSameAs compares type, uri and
 * title to tell whether two instances are one track. The Parcelable methods carry all seven fields
 * in a fixed order.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is the track's address: a file name in the playlist's asset
 * folder, or an http(s) address of a remote file, live stream or feed. It is also the cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of entry, named in a page's track_types array.
     */
    public enum Type {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * A feed is replaced by its tracks when the playlist is expanded.
         */
        public boolean isExpandable() {
            return this == FEED;
        }

        /**
         * The type a track_types entry names: asset, file, stream or feed.
         */
        static Type fromName(String name) {
            // "stream" gives STREAM. Locale.US keeps upper-casing independent of the device
            // language, and an unknown name throws IllegalArgumentException.
            return valueOf(name.toUpperCase(Locale.US));
        }
    }

    /**
     * A single shared instance with blank text and type FILE.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public Type type = Type.FILE;

    public AudioItem(String title, String description, String uri, Type type) {
        // Null text becomes "", so startsWith, equals and length checks never meet null; the type
        // is stored as given.
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.uri = uri != null ? uri : "";
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type != Type.ASSET && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream has no end.
     */
    public boolean isCacheable() {
        // A remote STREAM is not cacheable, while a remote FILE or FEED is.
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are not compared, so the same uri and type under a
        // different title counts as a different track.
        return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; one null and one item are not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in CREATOR.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so the uri is read before the type name,
            // matching the write order.
            AudioItem item = new AudioItem(title, description, in.readString(), Type.valueOf(in.readString()));
            // The constructor has no parameters for these three, so they are set afterwards.
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
