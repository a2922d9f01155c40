/*
 * Opens dialog 2 for item without any looked-up data. It takes down dialog 3, releases the task
 * and the pending item, keeps only the item's title and description, blanks the rest, resets the
 * scroll and sets showingTrackInfo before showDialog.
 */
package id.pritafen.lagudangdutoffline;

/**
 * Same display as the info callback, but with no metadata: only the title and description are
 * filled.
 */
final class Radio251119ShowTrackInfoRunnable
        implements Runnable
{

    final Radio251119 radio;

    final AudioItem item;

    Radio251119ShowTrackInfoRunnable(Radio251119 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        // The pending item is dropped before the fields are filled, and the scroll reset comes
        // after.
        radio.clearTrackInfoItem();
        radio.trackInfoTitle = item.title;
        // Empty strings rather than null, so the dialog shows no leftovers from an earlier track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
