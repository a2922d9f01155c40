/*
 * Wraps the player-mode setting stored under the key PLAYER_MODE.
 */
package id.pritafen.lagudangdutoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public class PodcastPreferences {
    private static final String PLAYER_MODE = "PLAYER_MODE";

    /** The saved player mode, STREAM when none was saved. */
    public static PlayerMode getPlayerMode(Context context) {
        // valueOf requires the stored string to be an exact PlayerMode name; any other string
        // throws IllegalArgumentException.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
