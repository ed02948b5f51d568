/*
 * Describes one playlist track and carries it between components as a Parcelable. Identity is uri
 * plus title (isSameAs, areSame), which AudioService uses to tell whether a PLAY names the track
 * already loaded. The type decides where a track plays from and whether it may be downloaded. The
 * constructor replaces null text with "", so the comparisons never meet a null uri or title.
 */
package com.belnorex.bible.king.james;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist, built from an entry of the four arrays AudioNNNNNN_track_files, _titles,
 * _descriptions and _types. The uri of an "asset" track is its path in the app's assets; the others
 * are http(s) addresses. The tags (artist, album, year) are filled in when the track info is read.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, from its type string in AudioNNNNNN_track_types.
     */
    public enum Type {
        ASSET, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type of a type string ("asset", "url", "stream", "podcast"); anything else is a URL.
         */
        public static Type fromString(String type) {
            // equalsIgnoreCase(null) is false, so a null or unknown string falls through to URL,
            // and "url" needs no case of its own.
            if ("asset".equalsIgnoreCase(type)) {
                return ASSET;
            } else if ("stream".equalsIgnoreCase(type)) {
                return STREAM;
            } else if ("podcast".equalsIgnoreCase(type)) {
                return PODCAST;
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        // The type is stored as given, and artist, album and year start out null.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Fields are read in the order writeToParcel writes them, and the type comes back by its
        // ordinal. This constructor, writeToParcel and the order of Type's constants must
        // therefore change together.
        type = Type.values()[in.readInt()];
    }

    /**
     * A shared item that is no track: it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether two items are the same track (the same uri and title); two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Description, type and tags play no part: two items with the same uri and title are the
        // same track.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Whether the uri is an http(s) address, one that can be shared.
     */
    public boolean isRemote() {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Whether the track is served over http(s) rather than shipped in the assets, so that it can be
     * downloaded; callers leave out live streams.
     */
    public boolean isDownloadable() {
        // An ASSET track is never downloadable, even when its uri happens to start with http.
        return !isAsset() && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeInt(type.ordinal());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
