/*
 * Takes the result of a tag lookup for item and switches the radio screen from dialog 3 to dialog
 * 2. The title and description come from the item; artist, album and year come from the tags. The
 * finished task and the pending item are cleared on the radio before the dialog opens.
 */
package id.pritafen.lagudangdutoffline;

final class Radio251117InfoLoadCallback implements InfoCallback {
   final Radio251117 radio;
   final AudioItem item;

   Radio251117InfoLoadCallback(Radio251117 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackMetadata metadata) {
      // Dialog 3 goes first and the finished task is released, so the screen no longer holds a
      // lookup that has already ended.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfoTask();
      this.radio.trackInfoTitle = this.item.title;
      // A null metadata object clears artist, album and year, so the dialog never shows values
      // left over from a previous track.
      if(metadata != null) {
         // TrackMetadata keeps null for each tag the file lacks, so a partly tagged file can still
         // hand nulls to these fields.
         this.radio.trackInfoArtist = metadata.artist;
         this.radio.trackInfoAlbum = metadata.album;
         this.radio.trackInfoYear = metadata.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.resetTrackInfoScroll();
      // All fields and showingTrackInfo are set before showDialog(2) is called.
      this.radio.showingTrackInfo = true;
      this.radio.clearTrackInfoItem();
      this.radio.showDialog(2);
   }
}
