package com.mivorio.dev530702.app1075310;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file (cacheable) or a live
 * stream. The uri is also the key of the track in the download cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in the *_track_types arrays. FEED entries are expanded
     * into one REMOTE item per episode.
     */
    public enum Type {
        /**
         * These names are matched against the arrays' entries and stored in parcels, so renaming a
         * constant changes both.
         */
        ASSET, FILE, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Case-insensitive; an unknown name gives REMOTE for an http(s) uri, else ASSET.
         */
        static Type parse(String name, String uri) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    /**
     * This is a shared sentinel, and its fields are public, so writing to it changes what every
     * caller of empty() sees.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The feed's pubDate text. */
    public String publishDate;
    /** In seconds; 0 when unknown. */
    public int duration;
    /**
     * Items built without a type are taken as ASSET.
     */
    public Type type = Type.ASSET;

    AudioItem() {
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // STREAM counts as remote but is not cacheable, and FEED is neither.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isUncacheable() {
        return !isCacheable();
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    /**
     * Same track: same uri. Never true for null or for the empty item.
     */
    public boolean isSameItem(AudioItem other) {
        // Two null uris never match, and EMPTY never matches, even itself.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false instead of throwing.
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(publishDate);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.publishDate = in.readString();
            item.duration = in.readInt();
            // An unknown type name throws IllegalArgumentException.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
