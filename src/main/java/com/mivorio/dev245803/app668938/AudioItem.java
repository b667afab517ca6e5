package com.mivorio.dev245803.app668938;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a bundled asset, a file on the device, a remote file, a live
 * stream or a feed entry that expands into episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. Each kind has the word that names it in the
     * {@code PodcastNNNNN_track_types} resource arrays.
     */
    public enum TrackType {
        ASSET("asset"), FILE("file"), REMOTE("remote"), STREAM("stream"), FEED("feed");

        final String word;

        TrackType(String word) {
            this.word = word;
        }

        /** @return {@code true} for a live stream, which is never downloaded or cached. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** @return the kind named by the word, or {@code null} for an unknown word. */
        static TrackType fromWord(String word) {
            for (TrackType type : values()) {
                if (type.word.equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return null;
        }
    }

    public final String title;
    public final String description;
    public final String uri;
    public final String artist;
    public final String album;
    public final String date;
    public final String year;
    /** Duration in seconds, 0 when unknown. */
    public final int duration;
    public final TrackType type;

    AudioItem(String title, String description, String uri, String artist, String album, String date,
              String year, int duration, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.artist = artist;
        this.album = album;
        this.date = date;
        this.year = year;
        this.duration = duration;
        this.type = type;
    }

    /** @return an item that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", null, null, null, null, null, 0, null);
    }

    /** @return {@code true} when the other item is the same track (same URI). */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** @return {@code true} for a network file or stream. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /** @return {@code true} for a bundled asset (under the playlist's folder). */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type == TrackType.STREAM;
    }

    /** @return {@code true} when the item can't be played (a feed entry or an unknown kind). */
    public boolean isUnsupported() {
        return type == null || type == TrackType.FEED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeString(year);
        dest.writeInt(duration);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String date = in.readString();
            String year = in.readString();
            int duration = in.readInt();
            String type = in.readString();
            return new AudioItem(title, description, uri, artist, album, date, year, duration,
                    type == null ? null : TrackType.valueOf(type));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
