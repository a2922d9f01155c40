/*
 * Runs after a failed lookup on Radio251119. It touches the dialog and shows a toast with the
 * radio activity as context, so it belongs on the main thread.
 */
package id.pritafen.lagudangdutoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class Radio251119TrackInfoErrorRunnable
        implements Runnable
{

    final Radio251119 radio;

    Radio251119TrackInfoErrorRunnable(Radio251119 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
