package id.pritafen.lagudangdutoffline;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when track info fails.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio251118 radio;

    TrackInfoErrorRunnable(Radio251118 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
