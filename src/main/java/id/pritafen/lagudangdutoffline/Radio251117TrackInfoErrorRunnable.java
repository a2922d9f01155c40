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
      // Closes dialog 3 first; the value 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
