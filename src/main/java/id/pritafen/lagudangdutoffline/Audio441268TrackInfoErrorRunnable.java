package id.pritafen.lagudangdutoffline;

import android.widget.Toast;

final class Audio441268TrackInfoErrorRunnable implements Runnable {
    final Audio441268 this$0;

    Audio441268TrackInfoErrorRunnable(final Audio441268 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
