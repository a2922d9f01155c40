/*
 * A Runnable that removes dialog 3 from the given Audio441268, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package id.pritafen.lagudangdutoffline;

import android.widget.Toast;

final class Audio441268TrackInfoErrorRunnable implements Runnable {
    final Audio441268 audio;

    Audio441268TrackInfoErrorRunnable(final Audio441268 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
