/*
 * Relays a stream metadata fetch for item to the radio screen. On success, showTrackInfo gets the
 * item together with the metadata; on failure, only the url may be kept in radio.lastBadHtml.
 */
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
   public final void onError(String url, int errorCode) {
      // Only ERROR_HTTP and ERROR_PARSE keep the stream's url in lastBadHtml; all other codes
      // are ignored.
      if(errorCode == MetadataFetchTask.ERROR_HTTP || errorCode == MetadataFetchTask.ERROR_PARSE) {
         this.radio.lastBadHtml = url;
      }

   }
}
