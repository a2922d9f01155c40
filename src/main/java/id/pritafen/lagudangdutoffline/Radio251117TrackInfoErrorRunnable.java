/*
 * Reports a failed track info lookup on the radio screen with the unable_to_get_track_info string,
 * using the radio activity as the toast's context.
 */
package id.pritafen.lagudangdutoffline;

import android.widget.Toast;

final class Radio251117TrackInfoErrorRunnable implements Runnable {
   final Radio251117 radio;

   Radio251117TrackInfoErrorRunnable(Radio251117 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Closes dialog 3 first, then shows a long toast.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
