/*
 * Declares the one method through which track tag loaders hand back their result.
 */
package id.pritafen.lagudangdutoffline;

/**
 * Receives a track's tags on the main thread; null when none could be read.
 */
interface InfoCallback {

    void onTrackInfoLoaded(TrackMetadata metadata);
}
