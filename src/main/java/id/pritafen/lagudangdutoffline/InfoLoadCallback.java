package id.pritafen.lagudangdutoffline;

/**
 * Shows the track info dialog once track details arrive for one item.
 */
final class InfoLoadCallback implements InfoCallback {
    final Radio251118 radio;
    final AudioItem item;

    InfoLoadCallback(Radio251118 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        // The get-track-info dialog is closed before the track info dialog is shown with the new
        // details.
        radio.removeDialog(Radio251118.DIALOG_GET_TRACK_INFO);

        radio.clearTrackInfoTask();

        // New information has been provided. Display it.
        radio.trackInfoTitle = item.title;

        // Null metadata blanks these fields, so values from a previous track do not linger.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoItem();
        radio.showDialog(Radio251118.DIALOG_TRACK_INFO);
    }
}
