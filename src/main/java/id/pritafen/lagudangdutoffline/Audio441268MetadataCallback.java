package id.pritafen.lagudangdutoffline;

final class Audio441268MetadataCallback implements MetadataFetchTask.TrackCallback {
    final Audio441268 this$0;
    final AudioItem val$item;

    Audio441268MetadataCallback(final Audio441268 audio, final AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata track) {
        this$0.showTrackInfo(val$item, track);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // lastBadHtml is kept only for codes -3 and -1; other errors are ignored.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = lastBadHtml;
        }
    }
}
