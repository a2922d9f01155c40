package id.pritafen.lagudangdutoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer for the screens that bind it (skeleton).
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private final IBinder binder = new ServiceBinder<>(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
