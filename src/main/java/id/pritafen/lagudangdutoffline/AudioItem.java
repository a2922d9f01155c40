/*
 * Describes one playlist track as a Parcelable, so it can travel in intents and bundles between
 * the screens and AudioService. TrackType decides where a track is played from and whether the
 * cache may download it. isSameTrack and same define track identity, which AudioService uses to
 * recognise the paused track and to find it again in a newer playlist copy.
 */
package id.pritafen.lagudangdutoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is played from, what kind it is, and the text shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. A playlist's {@code <Screen>_track_types} array names it per track in
     * lower case: "live_stream", "asset" or "remote_file".
     */
    public enum TrackType {
        /** A radio stream at a URL; it has no end and no length. */
        LIVE_STREAM,
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file at a URL, which may be downloaded to the cache. */
        REMOTE_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type a track-types entry names, e.g. "live_stream" gives LIVE_STREAM. */
        public static TrackType parse(String name) {
            // Trimming and upper-casing with Locale.US lets " Live_Stream " parse as LIVE_STREAM
            // on any device locale. A name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** The stream or file URL, or for an asset its file name within the playlist's folder. */
    public String uri;
    /**
     * Decides how AudioService opens the track: ASSET goes through the playlist folder, and every
     * other type is a URL passed to MediaPlayer.
     */
    public TrackType type;

    /**
     * Artist, album and year are left null here and are set only through their fields.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track; it matches no playlist entry. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    /** True when the uri is a network address, so it is worth showing with the title. */
    public boolean isStream() {
        // True for both LIVE_STREAM and REMOTE_FILE, since only ASSET is excluded.
        return type != TrackType.ASSET;
    }

    /** True for a remote file, which the cache may download. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The same track: same kind, uri and title. */
    public boolean isSameTrack(AudioItem other) {
        // Artist, album, year and description are ignored. TextUtils.equals treats two null values
        // as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /** Like isSameTrack, where two nulls are the same too. */
    public static boolean same(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    /**
     * Fields are read in the same order writeToParcel writes them. Adding a field means changing
     * both in step.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        // The type travels by constant name and is read back with valueOf, so renaming a constant
        // breaks parcels made with the old name.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
