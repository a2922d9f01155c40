/*
 * Takes the result of a track-info load and copies it into the Audio441268 track-info fields,
 * along with the item's own title and description, before changing which dialog is shown. Both
 * references are set at construction, so each instance serves one item.
 */
package id.pritafen.lagudangdutoffline;

/**
 * Fills the track-info fields from the fetched metadata, then replaces dialog 3 with dialog 2.
 */
final class Audio441268InfoLoadCallback implements InfoCallback {
    final Audio441268 audio;
    final AudioItem item;

    Audio441268InfoLoadCallback(final Audio441268 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year blank rather than null.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths, whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // The flag and every field are set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.clearTrackInfoItem();
        audio.showDialog(2);
    }
}
