package id.pritafen.lagudangdutoffline;

/**
 * Forwards metadata results for one item to the radio.
 */
final class MetadataCallback implements MetadataFetchTask.TrackCallback {
    final Radio251118 radio;
    final AudioItem item;

    MetadataCallback(Radio251118 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only ERROR_HTTP and ERROR_PARSE keep the stream's url on the radio; any other error is dropped.
        if (reason == MetadataFetchTask.ERROR_HTTP || reason == MetadataFetchTask.ERROR_PARSE) {
            radio.lastBadHtml = url;
        }
    }
}
