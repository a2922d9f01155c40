/*
 * Keeps the audio cache index: each remote URI maps to a CacheItem that holds its file name,
 * download flag, status, progress and temporary path. Every change goes through entry(), which
 * creates missing entries and evicts the oldest ones past the capacity. Listeners are told of
 * changes only after the map's lock is released. write and read save and restore the index as a
 * binary stream. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater call these.
 */
package id.pritafen.lagudangdutoffline;

import android.net.Uri;
import android.os.Environment;

import id.pritafen.lagudangdutoffline.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI to CacheItem, with the directory the files are kept in. Every change to an
 * entry is told to the status listener. Past the capacity the oldest entry is dropped and its file
 * deleted, which the delete listener hears of.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String fromUri, String fileName, boolean isDeleted);
	}

	/** Stands for "no map"; nothing is ever put in it. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners may be set from any thread, so each use reads the field once into a local
	 * before calling it.
	 */
	volatile DeleteListener deleteListener;
	volatile PendingTask.CacheStatusListener listener;

	private final int capacity;
	/**
	 * Insertion order is age order, so the first entry is the oldest and is evicted first. Guarded
	 * by this.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/** The app's own folder on external storage, so no permission is needed from Android 4.4 on. */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/id.pritafen.lagudangdutoffline/files/audio_cache").getAbsolutePath();
	}

	/** The hash keeps two URIs that end in the same name apart. */
	private static String fileNameFor(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and dash become "_". For example
		// "a b.mp3" becomes "a_b.mp3". A URI with no path segment gives an empty name.
		name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		// The hash is printed as eight hex digits in two's complement, so a hash of -1 gives
		// "ffffffff_a_b.mp3".
		return String.format("%08x_%s", fromUri.hashCode(), name);
	}

	/** FileDownloader writes TO_PATH through this partial file and renames it when complete. */
	static String tempPathOf(String path) {
		return path + ".part";
	}

	synchronized boolean isTracked(String fromUri) {
		return items.containsKey(fromUri);
	}

	synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An untracked URI reads as CacheItem.empty() rather than null, so the getters below need
		// no null check.
		return (item != null) ? item : CacheItem.empty();
	}

	CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	boolean isDownloaded(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	/** Never null: an untracked URI gets the path it would be downloaded to. */
	synchronized String getPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return new File(getDirectory(), (item != null) ? item.fileName : fileNameFor(fromUri)).getPath();
	}

	String createTempPath(String fromUri) {
		return tempPathOf(getPath(fromUri));
	}

	synchronized void setTempPath(String fromUri, String tempPath) {
		entry(fromUri).tempPath = tempPath;
	}

	String getTempPath(String fromUri) {
		return getItem(fromUri).tempPath;
	}

	void setStatus(String fromUri, CacheStatus status) {
		synchronized (this) {
			entry(fromUri).status = status;
		}
		// The listener is called after the lock is released, so it can call back into this map
		// without holding the lock.
		changed(fromUri, status);
	}

	void setComplete(String fromUri, boolean isComplete) {
		CacheStatus status;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			item.downloaded = isComplete;
			status = item.status;
		}
		changed(fromUri, status);
	}

	void setProgress(String fromUri, int progress) {
		CacheStatus status;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			item.progress = progress;
			status = item.status;
		}
		changed(fromUri, status);
	}

	void setProgress(String fromUri, int progress, CacheStatus status) {
		synchronized (this) {
			CacheItem item = entry(fromUri);
			item.progress = progress;
			item.status = status;
		}
		changed(fromUri, status);
	}

	/** Takes in the entries of other; where both track a URI, other's entry wins. */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> merged;
		synchronized (other) {
			// A snapshot of other is taken under other's lock alone, and this map is then changed
			// under its own lock, so the two locks are never held at once.
			merged = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll does not go through entry(), so the capacity is not enforced, no file is
			// deleted and no listener is told. A URI already present keeps its place in the age
			// order.
			items.putAll(merged);
		}
	}

	private void changed(String fromUri, CacheStatus status) {
		PendingTask.CacheStatusListener statusListener = listener;
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	/** The entry of fromUri, made if missing; making one may drop the oldest past the capacity. */
	private CacheItem entry(String fromUri) {
		// Callers hold this map's lock, so the lookup, the insert and the eviction happen as one
		// step.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			item.fileName = fileNameFor(fromUri);
			items.put(fromUri, item);
			Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			// Example: with capacity 2 and entries A and B, adding C makes the size 3. The
			// iterator yields A, which is removed and its file deleted. The size is then 2, so the
			// loop stops.
			while (items.size() > capacity && oldest.hasNext()) {
				Map.Entry<String, CacheItem> dropped = oldest.next();
				// The new entry is skipped, so it is never evicted in the same call that adds it,
				// even when the capacity is 0.
				if (dropped.getValue() != item) {
					oldest.remove();
					deleteFile(dropped.getKey(), new File(getDirectory(), dropped.getValue().fileName).getPath());
				}
			}
		}
		return item;
	}

	private void deleteFile(final String fromUri, final String path) {
		// Only a file that exists is handed to FileDeleteTask. For a file that was never
		// downloaded, the delete listener hears nothing.
		if (new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleted(boolean isDeleted) {
					// The listener is read when the deletion finishes, not when it was requested,
					// so a listener set in the meantime is the one told.
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(fromUri, path, isDeleted);
					}
				}
			}).execute(path);
		}
	}

	/** Writes every entry but the temp paths, which belong to downloads of this run only. */
	synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		// Layout: an int count, then for each entry the URI, file name, downloaded flag, status
		// name and progress. read must take the fields in exactly this order.
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.fileName);
			data.writeBoolean(item.downloaded);
			data.writeUTF(item.status.name());
			data.writeInt(item.progress);
		}
		data.flush();
	}

	/** Adds the entries written by write; no listener hears of them. */
	synchronized void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		// Entries are put in stored order, so the oldest-first order survives a save and load. A
		// URI already in the map gets the stored item but keeps its place in the order.
		for (int count = data.readInt(); count > 0; count--) {
			String fromUri = data.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = data.readUTF();
			item.downloaded = data.readBoolean();
			item.status = CacheStatus.valueOf(data.readUTF());
			item.progress = data.readInt();
			items.put(fromUri, item);
		}
	}
}
