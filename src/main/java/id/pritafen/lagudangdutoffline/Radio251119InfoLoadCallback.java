/*
 * Handles the end of a tag lookup for item on Radio251119. The loaded TrackMetadata, or null when
 * nothing was read, supplies artist, album and year, while title and description always come from
 * the item itself. The lookup task and the pending item are released before dialog 2 opens.
 */
package id.pritafen.lagudangdutoffline;

/**
 * Fills the track-info fields from the looked-up metadata, then shows dialog 2 in place of dialog
 * 3.
 */
final class Radio251119InfoLoadCallback
        implements InfoCallback
{

    final Radio251119 radio;

    final AudioItem item;

    Radio251119InfoLoadCallback(Radio251119 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        // The task reference is dropped as soon as its result arrives, before any field is
        // written.
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        // With null metadata the fields are set to empty strings instead of null.
        if(metadata != null)
        {
            // Individual tags can still be null here, because TrackMetadata keeps null for each
            // tag the file lacks.
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // No value is ever supplied for this field here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The view is refreshed only after every field is set.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // The pending item is cleared just before the dialog opens, after showingTrackInfo is
        // already true.
        radio.clearTrackInfoItem();
        radio.showDialog(2);
    }
}
