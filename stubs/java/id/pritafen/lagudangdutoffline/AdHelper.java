package id.pritafen.lagudangdutoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ads and leaves the
 * screens' ad container empty.
 */
public class AdHelper {

    /** Would load a banner into the container; loads nothing. */
    public static void load(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads when a screen comes back; does nothing. */
    public static void resume() {
    }
}
