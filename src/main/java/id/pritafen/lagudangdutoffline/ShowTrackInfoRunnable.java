/*
 * Shows the track info dialog using only the item's title and description, leaving the artist,
 * album, year and shoutcast fields blank.
 */
package id.pritafen.lagudangdutoffline;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio251118 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio251118 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The get-track-info dialog is closed and the track info task and item are cleared before
        // the fields are reset and the dialog is shown.
        radio.removeDialog(Radio251118.DIALOG_GET_TRACK_INFO);
        radio.clearTrackInfoTask();
        radio.clearTrackInfoItem();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio251118.DIALOG_TRACK_INFO);
    }
}
