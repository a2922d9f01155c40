/*
 * Opens dialog 2 for item without any looked-up data. It closes dialog 3 and drops the pending
 * task and item, keeps only the title and description, and blanks artist, album, year and
 * shoutcast. It then resets the scroll and marks showingTrackInfo.
 */
package id.pritafen.lagudangdutoffline;

final class Radio251117ShowTrackInfoRunnable implements Runnable {
   final Radio251117 radio;
   final AudioItem item;

   Radio251117ShowTrackInfoRunnable(Radio251117 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfoTask();
      this.radio.clearTrackInfoItem();
      this.radio.trackInfoTitle = this.item.title;
      // Empty strings rather than null, so nothing left over from the previous track is shown.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.resetTrackInfoScroll();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
