/*
 * Extracts track tags off the caller's thread: doInBackground opens a MediaMetadataRetriever over
 * the asset's byte range and converts it with TrackMetadata.read. onPostExecute hands the result,
 * which may be null, to the InfoCallback supplied by the screen.
 */
package id.pritafen.lagudangdutoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which it closes afterwards.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Assets opened with openFd share the package file's descriptor, so the offset and
            // length are needed to select just this asset's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while reading tags becomes a null result instead of an
            // exception.
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is always released
            // and the descriptor always closed, whatever happened.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing left to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfoLoaded(metadata);
    }
}
