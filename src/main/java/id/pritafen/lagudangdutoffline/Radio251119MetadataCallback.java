package id.pritafen.lagudangdutoffline;

/**
 * Shows track info for item when the metadata fetch succeeds.
 */
final class Radio251119MetadataCallback
        implements MetadataFetchTask.TrackCallback
{

    final Radio251119 radio;

    final AudioItem item;

    Radio251119MetadataCallback(Radio251119 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string; every other error code is ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
