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
    public final void onError(final String html, final int code) {
        // The html is kept in lastBadHtml only for codes -3 and -1; other errors are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
