package id.pritafen.lagudangdutoffline;

/**
 * Fills the track-info fields from the fetched metadata, then replaces dialog 3 with dialog 2.
 */
final class Audio441268InfoLoadCallback implements InfoCallback {
    final Audio441268 this$0;
    final AudioItem val$item;

    Audio441268InfoLoadCallback(final Audio441268 audio, final AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata trackMetadata) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // Null metadata leaves artist, album and year blank rather than null.
        if (trackMetadata != null) {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
    }
}
