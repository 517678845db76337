/*
 * Parcelable value for one track, holding its uri, type and display fields. Two items count as the
 * same track when their type and uri match (matches, areSame), so titles and tags never affect
 * identity. The parcel writes and reads the fields in one fixed order, with the type stored as its
 * enum name.
 */
package com.Beldaria.AllSongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote audio file, a live stream or a remote
 * playlist (.m3u / .pls) that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, as named in the track type arrays ("asset", "file", "stream", "playlist"). */
    public static enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            // Only STREAM counts. AudioService uses this to skip storing positions and to retry
            // failed playback.
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.uri = in.readString();
        // Fields are read in exactly the order writeToParcel writes them.
        this.type = Type.valueOf(in.readString());
    }

    /** An item that matches no track: it stands in so that no item of a list counts as playing. */
    public static AudioItem empty() {
        // An empty uri with type FILE matches only another item with an empty uri and type FILE.
        return new AudioItem("", "", "", Type.FILE);
    }

    /** Null-safe: true when both are null or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if(a == null || b == null) {
            // With exactly one null, a == b is false; with both null it is true.
            return a == b;
        }
        return a.matches(b);
    }

    /** A track bundled under assets/&lt;playlist folder&gt;/. */
    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /** The uri is a web link (shared along with the title). */
    public boolean isLink() {
        return !isAsset() && this.uri != null && this.uri.contains("://");
    }

    /** A remote file the cache can download. */
    public boolean isCacheable() {
        // STREAM and PLAYLIST links are therefore never cacheable; only FILE links are.
        return this.type == Type.FILE && isLink();
    }

    public boolean matches(AudioItem other) {
        // Titles and descriptions are ignored, so two FILE items with the same uri match even when
        // named differently.
        return other != null && this.type == other.type
                && (this.uri == null ? other.uri == null : this.uri.equals(other.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.uri);
        dest.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
