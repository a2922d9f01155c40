/*
 * Base AsyncTask for the track info lookups, adding release, which frees a MediaMetadataRetriever
 * and ignores the IOException release can throw.
 */
package id.pritafen.lagudangdutoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The task behind the track info dialog; the screens keep the running one in a field to cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Released as far as it goes
        }
    }
}
