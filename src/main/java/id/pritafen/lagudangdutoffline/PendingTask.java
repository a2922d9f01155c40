/*
 * Declares the calls a bound client makes on the audio cache service, every one keyed by the
 * source URI string: starting and cancelling downloads, deleting cached files, and reading or
 * updating the CacheItem behind a URI.
 */
package id.pritafen.lagudangdutoffline;

import android.app.PendingIntent;

/**
 * What the audio cache service offers its bound clients: downloads into the cache, and the cache
 * entry (file, status, stored position) of each URI.
 */
public interface PendingTask {

	/** Told of every change to an entry of the cache map it listens to. */
	interface CacheStatusListener {
		/**
		 * Receives the URI whose entry changed together with its new status.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}

	boolean download(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

	void cancelDownload(String fromUri);

	boolean deleteCache(String fromUri);

	CacheItem getItem(String fromUri);

	boolean isTracked(String fromUri);

	boolean isDownloaded(String fromUri);

	String getPath(String fromUri);

	String getTempPath(String fromUri);

	void setProgress(String fromUri, int progress);

	void setProgress(String fromUri, int progress, CacheItem.CacheStatus status);

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setComplete(String fromUri, boolean isComplete);
}
