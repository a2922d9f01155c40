/*
 * Holds four tags read through MediaMetadataRetriever.extractMetadata. read returns null instead
 * of an object whose four tags are all null, so callers only need to test for null once.
 */
package id.pritafen.lagudangdutoffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file. A tag the file does not have is null.
 */
public class TrackMetadata {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags from a retriever that has its data source set; null when it has none. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file does not have.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with only a year tag still gives an object, with year set and the other three
        // null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackMetadata(title, artist, album, year);
    }
}
