package id.pritafen.lagudangdutoffline;

/**
 * Same steps as the metadata callback, but with no metadata: artist, album, year and shoutcast are
 * blank. Title and description come from the item.
 */
final class Audio441268ShowTrackInfoRunnable implements Runnable {
    final Audio441268 this$0;
    final AudioItem val$item;

    Audio441268ShowTrackInfoRunnable(final Audio441268 audio, final AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
