/*
 * Shows the track-info dialog for one item using only data the item carries. It is packaged as a
 * Runnable bound to that item at construction.
 */
package id.pritafen.lagudangdutoffline;

/**
 * Same steps as Audio441268InfoLoadCallback, but with no metadata: artist, album, year and
 * shoutcast are blank. Title and description come from the item.
 */
final class Audio441268ShowTrackInfoRunnable implements Runnable {
    final Audio441268 audio;
    final AudioItem item;

    Audio441268ShowTrackInfoRunnable(final Audio441268 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        // Unlike the metadata callback, this clears the stored item before any field is written,
        // not just before showDialog.
        audio.clearTrackInfoItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
