package id.pritafen.lagudangdutoffline;

final class Radio251117MetadataCallback implements MetadataFetchTask.TrackCallback {
   final Radio251117 radio;
   final AudioItem item;

   Radio251117MetadataCallback(Radio251117 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(StreamMetadata metadata) {
      this.radio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; all other codes are
      // ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
