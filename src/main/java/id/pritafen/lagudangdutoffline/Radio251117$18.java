package id.pritafen.lagudangdutoffline;

import android.widget.Toast;

final class Radio251117$18 implements Runnable {
   final Radio251117 radio;

   Radio251117$18(Radio251117 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Closes dialog 3 first; the value 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
