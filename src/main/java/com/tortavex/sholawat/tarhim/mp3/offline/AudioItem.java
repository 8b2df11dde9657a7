/*
 * A parcelable, immutable description of one playlist track. It holds text tags, a URI and a
 * source type. Tracks are compared by full equality or by their normalized URI through
 * isSameTrack. Parcel writing and reading use one fixed field order. Instances are made through
 * AudioItemBuilder, whose fields go into the constructor unchanged.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum AudioItemType {
        ASSET, FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built with every field null, so its type falls back to ASSET.
     */
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String uri;
    public final String description;
    public final AudioItemType type;

    AudioItem(String title, String artist, String album, String year, String uri,
            String description, AudioItemType type) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.uri = uri;
        this.description = description;
        // A null type becomes ASSET, so type is never null. writeToParcel relies on that when it
        // calls type.name().
        this.type = type != null ? type : AudioItemType.ASSET;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for an http or https URI. */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    /** A remote file can be kept in the offline cache; a live stream is checked apart. */
    public boolean isDownloadable() {
        // Decided by the URI alone, so any item with an http or https URI counts, whatever its
        // type.
        return isRemote();
    }

    /** The URI without surrounding spaces or a trailing slash, for comparing tracks. */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Two items are the same track when they are equal or name the same URI, ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same track; one null alone is not.
            return a == b;
        }
        return a.equals(b) || (a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed. Equal items have equal URIs, so this agrees with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads back in this exact order, so the two methods must change
        // together.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is stored by enum name, so renaming a constant breaks parcels written with
            // the old name.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), AudioItemType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class AudioItemBuilder {
        public String title;
        public String artist;
        public String album;
        public String year;
        public String uri;
        public String description;
        public AudioItemType type;

        public AudioItem build() {
            return new AudioItem(title, artist, album, year, uri, description, type);
        }
    }
}
