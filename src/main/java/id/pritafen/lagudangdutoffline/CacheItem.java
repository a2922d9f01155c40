/*
 * Holds the state of one cached URI as plain public fields that the cache code reads and writes
 * directly.
 */
package id.pritafen.lagudangdutoffline;

/**
 * One entry of the audio cache: the file a URI is kept in and the state of that URI.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** The file is complete and kept in the cache. */
	public boolean downloaded;
	/** Name of the file in the cache directory. */
	public String fileName = "";
	public CacheStatus status = CacheStatus.NONE;
	/** Stored position, set through setProgress. */
	public int progress;
	/** Partial file of a running download; not saved with the map. */
	String tempPath = "";

	/** A new entry for a URI the cache does not track. */
	public static CacheItem empty() {
		// Each call gives a new object with the field defaults (not downloaded, empty file name,
		// NONE, progress 0), so callers can change it without touching another entry.
		return new CacheItem();
	}
}
