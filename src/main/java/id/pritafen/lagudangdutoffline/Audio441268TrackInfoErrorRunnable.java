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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
