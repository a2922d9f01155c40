/*
 * Links a MetadataFetchTask to Audio441268. A successful fetch passes the item and its metadata to
 * showTrackInfo. A failure only records the url, and only for some error codes.
 */
package id.pritafen.lagudangdutoffline;

final class Audio441268MetadataCallback implements MetadataFetchTask.TrackCallback {
    final Audio441268 audio;
    final AudioItem item;

    Audio441268MetadataCallback(final Audio441268 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // The url is kept in lastBadHtml only for ERROR_HTTP and ERROR_PARSE; other errors are
        // ignored.
        if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_PARSE) {
            // Each qualifying error overwrites any earlier value.
            audio.lastBadHtml = url;
        }
    }
}
