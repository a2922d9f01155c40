/*
 * Runs the lookup on the AsyncTask worker thread for the URL in params[0], then passes the
 * TrackMetadata, or null, to the callback on the main thread.
 */
package id.pritafen.lagudangdutoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackMetadata> {

    private final InfoCallback callback;

    RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Opens the URL with an empty header map.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A URL that cannot be opened or read ends here with null, the same result as a file
            // without tags.
            return null;
        } finally {
            // Runs on every path, including after the return statements above.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null result still reaches the callback, which then fills blank fields.
        callback.onTrackInfoLoaded(metadata);
    }
}
