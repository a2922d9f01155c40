package id.pritafen.lagudangdutoffline;

import android.widget.Toast;

/**
 * Replaces the get-track-info dialog with a long toast when track info fails.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio251118 radio;

    TrackInfoErrorRunnable(Radio251118 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio251118.DIALOG_GET_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
