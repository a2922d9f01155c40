/*
 * Connects a Radio251119 stream metadata fetch to the screen. A loaded StreamMetadata goes to
 * showTrackInfo with the same item, and an HTTP or parse failure records the url in
 * radio.lastBadHtml.
 */
package id.pritafen.lagudangdutoffline;

/**
 * Shows track info for item when the metadata fetch succeeds.
 */
final class Radio251119MetadataCallback
        implements MetadataFetchTask.TrackCallback
{

    final Radio251119 radio;

    final AudioItem item;

    Radio251119MetadataCallback(Radio251119 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_HTTP and ERROR_PARSE keep the url; every other error code is ignored.
        if(code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_PARSE)
            radio.lastBadHtml = url;
    }
}
