/*
 * Keeps a map of downloaded audio entries for the current cache file and drives downloads, loads
 * and saves by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * It then updates that map from the local broadcasts those services send back. Callers use the
 * PendingTask methods or start commands. download() raises a foreground notification and records
 * the URI as pending, and the downloader and updater receivers release both on an outcome. Loads
 * and saves run asynchronously: loadFile and saveFile record the name in flight, and the receivers
 * act only on broadcasts that name it. Maps are shared by file name through the static cacheMaps
 * registry, and each change is rebroadcast locally for other components.
 */
package id.pritafen.lagudangdutoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import id.pritafen.lagudangdutoffline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that tracks downloaded audio files in a cache map, downloads them through
 * FileDownloader, and loads and saves cache maps through AudioCacheLoader and AudioCacheSaver.
 */

public class AudioCacheService extends Service implements PendingTask {

	
	/**
	 Capacity used for new cache maps.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Maps each cache file name to its AudioCacheMap. It is created lazily by putCacheMap as a
	 * ConcurrentHashMap. Being static, it is shared by every instance of the service and is not
	 * cleared by onDestroy.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 Downloads started by this service that are still running.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Built once by getNotificationBuilder and reused, so each progress update only changes the
	 * text and progress bar on the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Both are System.currentTimeMillis values. lastChangeTime is set on status changes, merges
	 * and loads, and lastSaveTime is set only on a successful save. A change at 5000 after a save
	 * at 4000 therefore reads as unsaved.
	 */
	private long lastChangeTime, lastSaveTime;

	/**
	 * Counts downloads holding the foreground notification. It rises once for each download() call
	 * that starts FileDownloader. It falls on a DOWNLOADED, CANCELLED or ERROR outcome for the
	 * current file or for a pending URI. At zero the cache is saved if it changed and the
	 * notification is removed, and the count is clamped so extra outcomes cannot push it below
	 * zero.
	 */
	private int foregroundCount;
	/**
	 * The count rises before startForeground. Every call uses the same notification id, so several
	 * downloads share one notification and only the count tells how many are still open.
	 */
	private void showForeground(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Stores the map for a file name, or removes the entry when the map is null. A null or empty
	 * name is ignored, so no map is ever registered under an empty name.
	 */
	public static void putCacheMap(String cacheFile, AudioCacheMap cacheMap) {
		if (cacheFile != null && cacheFile.length()>0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(cacheFile, cacheMap);
				} else {
					cacheMaps.remove(cacheFile);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name or before any map was stored; callers treat null as no
	 * map registered for that name.
	 */
	public static AudioCacheMap getCacheMap(String cacheFile) {
		if (cacheFile != null && cacheFile.length()>0 && cacheMaps != null) {
			return cacheMaps.get(cacheFile);
		}
		return null;
	}
	
	/**
	 * The not-found flag for a file is stored under the key formed by the marker prefix followed
	 * by the cache file name.
	 */
	private static final String CACHE_SERVICE_PREFERENCES = "AudioCacheService",
		NOTFOUND_PREFERENCE_MARKER = "notfound_";

	// Remembers cache files that were not found, so they are not loaded for merging again.
	private static void markNotFound(Context context, String cacheFile) {
		// The flag is written with apply(), which returns at once and persists in the background;
		// isMarkedNotFound reads it back under the same key.
		if (cacheFile != null && cacheFile.length()>0) {
			SharedPreferences preferences = context.getSharedPreferences(
				CACHE_SERVICE_PREFERENCES, MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(NOTFOUND_PREFERENCE_MARKER+cacheFile, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Defaults to false for a null or empty name or an absent key, so only names marked by
	 * markNotFound are skipped by mergeCache.
	 */
	private static boolean isMarkedNotFound(Context context, String cacheFile) {
		boolean isNotFound = false;
		if (cacheFile != null && cacheFile.length()>0) {
			SharedPreferences preferences = context.getSharedPreferences(
				CACHE_SERVICE_PREFERENCES, MODE_PRIVATE);
			if (preferences != null) {
				isNotFound = preferences.getBoolean(
					NOTFOUND_PREFERENCE_MARKER+cacheFile, false);
			}
		}
		return isNotFound;
	}

	/**
	 * Each receiver is created and registered in onCreate only while it is null, and is
	 * unregistered and set back to null in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles FileDownloader broadcasts. An event affects the map in use when it names the current
	 * cache file or when the map already tracks its URI; events for other files are passed to
	 * AudioCacheUpdater once downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFile = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.AUDIO_CACHE_FILENAME");
			// download() and cancelDownload put currentFilename into this extra. A match therefore
			// means the request was made while the same file was current, and a missing extra
			// gives false.
			boolean isCurrent = audioCacheFile != null && audioCacheFile.equals(currentFilename);

			if ("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					// The URI is also added to pendingDownloads here. Because it is a set, a URI
					// already added by download() stays a single entry.
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						String path = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, path);
					}
				}
			}
			if ("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						String path = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH");
						cacheMap.setComplete(fromUri, true);
						cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
						// The autoplay PendingIntent is read from the downloader broadcast and
						// sent; a PendingIntent that was already cancelled is ignored.
						if (intent.getBooleanExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {

								}
							}
						}
						// notify must be read before the URI is removed below. Afterwards
						// isPending would be false, and a pending download for another file would
						// never lower the count.
						boolean notify = isCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// An emptied set is dropped to null; isPending and addPendingDownload
							// both handle null.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);
						// Example: with two downloads open the count is 2. The first DOWNLOADED
						// leaves 1 and keeps the notification. The second reaches 0, saves if
						// changed and removes the notification.
						if (notify) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download finished for another cache file is written into that file through
					// AudioCacheUpdater, because the map in use belongs only to the current file.
					// If this map also tracks the URI, the block above has already updated it.
					if (!isCurrent) {
						String path = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH");
						if (audioCacheFile != null && audioCacheFile.length()>0
							&& fromUri != null && fromUri.length()>0
							&& path != null && path.length()>0) {
							Intent updater = new Intent("id.pritafen.lagudangdutoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every downloader extra, such as AUTOPLAY and
								// AUTOPLAY_INTENT, into the updater request. The three puts after
								// it then set the file name, key and path explicitly.
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("id.pritafen.lagudangdutoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
							updater.putExtra("id.pritafen.lagudangdutoffline.extra.KEY", fromUri);
							updater.putExtra("id.pritafen.lagudangdutoffline.extra.PATH", path);
							// ContextCompat calls startForegroundService on Android O and later
							// and plain startService before that.
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			else if ("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						// Missing byte counts default to 0.
						long progress = intent.getLongExtra("id.pritafen.lagudangdutoffline.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("id.pritafen.lagudangdutoffline.extra.TOTAL_BYTES", 0L);
						String fileName = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH");
						if (fileName != null) {
							String toPath = fileName;
							// Only the last path segment is shown. A TO_PATH of
							// /data/cache/song.mp3 displays song.mp3, and the backslash is tried
							// only when no slash is present.
							int pathIndex = toPath.lastIndexOf('/');
							if (pathIndex < 0) {
								pathIndex = toPath.lastIndexOf('\\');
							}
							if (pathIndex >= 0) {
								fileName = toPath.substring(pathIndex + 1);
							} else {
								fileName = toPath;
							}
						} else {
							fileName = "";
						}
						// Reusing the same builder and notification id updates the foreground
						// notification in place instead of posting a new one.
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)progress, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					// The status is set for any tracked URI, but the count is lowered only for
					// current-file or pending downloads, so an unrelated cancel cannot end the
					// notification.
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheStatus.ERROR);
						// A downloader message is passed on through broadcastErrorMessage(String),
						// which puts it in the FILE extra; without a message a generic error is
						// sent.
						String msg = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE");
						if (msg != null && msg.length()>0) {
							broadcastErrorMessage(msg);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver outcomes only for the name in savingFilename and ignores the others.
	 * Each outcome clears savingFilename so saveFile can start a new save, then starts a load of
	 * pendingFilename if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.lagudangdutoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String saved = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
				if (saved != null && saved.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
					// hasChangesSinceSave still reports changes and the next saveIfChanged tries
					// again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(saved);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length()>0) {
						// loadFile also clears pendingFilename when the names match; the
						// assignment after it covers the case where loadFile skipped because that
						// load was already in flight.
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("id.pritafen.lagudangdutoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String saved = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
				if (saved != null && saved.equals(savingFilename)) {
					broadcastCancelled(saved);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length()>0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("id.pritafen.lagudangdutoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String saved = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
				if (saved != null && saved.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length()>0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader outcomes. Broadcasts with MERGE_AND_DELETE come from mergeCache and
	 * fold another file into the map in use; the others end a load started by loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loaded = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
				if (loaded != null && loaded.length()>0) {
					if (intent.getBooleanExtra("id.pritafen.lagudangdutoffline.extra.MERGE_AND_DELETE", false)) {
						if (loaded.length() > 0 &&
							!loaded.equals(currentFilename)) {
							// The merged file's map is looked up by its name. If none is
							// registered, nothing is merged, nothing is deleted and no LOADED
							// broadcast is sent.
							AudioCacheMap targetMap = getCacheMap(loaded);
							if (targetMap != null) {
								targetMap.deleteListener = deleteListener;
								targetMap.listener = statusListener;
								// Entries of the map in use are merged into the loaded map. The
								// loaded map then becomes the map in use and is registered under
								// the current file name, so the merged entries are saved with the
								// current file.
								if (targetMap != cacheMap && cacheMap != null)
								{
									targetMap.mergeFrom(cacheMap);
								}
								cacheMap = targetMap;
								putCacheMap(currentFilename, cacheMap);
								// getFileStreamPath resolves the name in the app's private files
								// directory. The file is deleted on a FileDeleteTask, and the
								// result of the deletion is ignored.
								File file = getFileStreamPath(loaded);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean isDeleted) {
											// nothing to do once the merged file is gone
										}
									});
									deleteTask.execute(path);
								}
								// The merged name is marked not found and removed from the
								// registry, so mergeCache will not load it again even if the
								// deletion failed.
								markNotFound(AudioCacheService.this, loaded);
								if (loaded != null && loaded.length()>0
									&& cacheMaps != null) {
									cacheMaps.remove(loaded);
								}
								// Setting lastChangeTime makes the merged result count as unsaved
								// for the next saveIfChanged.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(loaded);
							}
						}
						// Merge broadcasts end here, so they never clear loadingFilename or end a
						// normal load.
						return;
					}
					// Only a load of the current file replaces the map in use; loads of other
					// names only end their load. setCurrentFile with preserveChanges merges the
					// entries in use into the loaded map, so changes made while the load ran are kept.
					if (loaded.equals(currentFilename)) {
						setCurrentFile(loaded, true);
						if (loaded.equals(pendingFilename)) {
							pendingFilename = "";
						}
						// A completed load counts as a change, so the map with merged entries is
						// saved on the next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loaded);
						loadingFilename = "";
					} else if (loaded.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			} else if ("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String loaded = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
				if (loaded != null && loaded.equals(loadingFilename)) {
					broadcastCancelled(loaded);
					loadingFilename = "";
				}
			} else if ("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String loaded = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
				// A merged file that does not exist is marked, so mergeCache skips it from then
				// on; no error is broadcast for it.
				if (intent.getBooleanExtra("id.pritafen.lagudangdutoffline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, loaded);
					return;
				}
				if (loaded != null && loaded.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String loaded = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
				// Merge errors are dropped without a broadcast, and the name is not marked, so a
				// later mergeCache tries that file again.
				if (intent.getBooleanExtra("id.pritafen.lagudangdutoffline.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (loaded != null && loaded.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles outcomes from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * finished for another cache file. For URIs still in pendingDownloads, each outcome also
	 * releases the pending entry and lowers the foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.lagudangdutoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.KEY");
				if (fromUri != null && fromUri.length()>0) {
					String path = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.PATH");
					if (intent.getBooleanExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}
					// DOWNLOADED is broadcast in both branches; only a pending URI also clears its
					// entry and lowers the count.
					boolean notify = isPending(fromUri);
					if (notify) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("id.pritafen.lagudangdutoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancel and error outcomes are not rebroadcast here; they only release a pending
				// URI and its share of the foreground count.
				String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.KEY");
				if (fromUri != null && fromUri.length()>0) {
					boolean notify = isPending(fromUri);
					if (notify) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("id.pritafen.lagudangdutoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.KEY");
				if (fromUri != null && fromUri.length()>0) {
					boolean notify = isPending(fromUri);
					if (notify) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate; every receiver registration and broadcast method uses it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Given to every map this service uses. It reports a deletion made by the map as DELETED, or
	 * as an ERROR whose message names the file.
	 */
	private AudioCacheMap.DeleteListener deleteListener
		= new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String fromUri, String fileName, boolean isDeleted) {
			if (isDeleted) {
				broadcastDeleted(fromUri, fileName);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};

	/**
	 * Created when the service object is built, so the PendingTask methods have a map before any
	 * cache file is set; onCreate attaches statusListener to it.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
	
	/**
	 * Attached to the map in use. Each status change marks the cache as changed, broadcasts
	 * STATUS_CHANGE and is forwarded to listener when that is set.
	 */
	private PendingTask.CacheStatusListener statusListener
		= new PendingTask.CacheStatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status);
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	private PendingTask.CacheStatusListener listener;
	
	/**
	 * Saves the current file only when a change is newer than the last successful save; saveFile
	 * ignores an empty current name.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			long elapsed = System.currentTimeMillis();
			saveFile(currentFilename);
		}
	}
	
	/**
	 * currentFilename names the file whose map is in use. loadingFilename and savingFilename name
	 * the load and save in flight and are empty when none is. pendingFilename is a load to start
	 * once the running save ends.
	 */
	private String currentFilename = "", loadingFilename, savingFilename, pendingFilename = "";

	/**
	 * Starts AudioCacheLoader unless a load of that same name is in flight. loadingFilename is set
	 * before the start, so a second call for the name is skipped, while a different name simply
	 * replaces it. A null or empty name does nothing.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length()>0) {
			if (!filename.equals(loadingFilename)) {
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra("id.pritafen.lagudangdutoffline.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(loader);
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}
	
	/**
	 * Makes the map registered for filename the one in use. Without one, an empty map is
	 * registered and a load starts; its LOADED broadcast comes back here with preserveChanges set.
	 * With one, the listeners are reattached and, if preserveChanges, the entries of the previous
	 * map are merged in.
	 */
	private void setCurrentFile(String filename, boolean preserveChanges) {
		AudioCacheMap targetMap = getCacheMap(filename);
		if (targetMap == null) {
			targetMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			targetMap.listener = statusListener;
			putCacheMap(filename, targetMap);
			loadFile(filename);
		} else {
			targetMap.deleteListener = deleteListener;
			targetMap.listener = statusListener;
			if (preserveChanges && cacheMap != null
				&& targetMap != cacheMap) {
				targetMap.mergeFrom(cacheMap);
			}
		}
		cacheMap = targetMap;
		currentFilename = filename;
	}

	/**
	 * Registers the map in use under filename before starting AudioCacheSaver, so the name in the
	 * intent refers to that map. A save of the name already in flight is skipped until the saver
	 * reports back.
	 */
	private void saveFile(String filename) {
		if (filename != null && filename.length()>0 && cacheMap != null) {
			if (!filename.equals(savingFilename)) {
				Intent saver = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, cacheMap);
				saver.putExtra("id.pritafen.lagudangdutoffline.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, saver);
			}
		}
	}
	
	/**
	 * False for a null URI or when no download is pending.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null
			&& pendingDownloads.contains(fromUri);
	}
	
	/**
	 * Creates the set lazily; because it is a set, adding the same URI twice keeps one entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		if (pendingDownloads != null) {
			pendingDownloads.add(fromUri);
		}
	}

	// PendingTask implementation
	@Override
	final public boolean download(String fromUri) {
		// Same as the full form with overwrite and autoplay off and no autoplay intent.
		return download(fromUri, false, false, null);
	}

	@Override
	final public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
		// A URI that is already pending reports success without starting a second download or
		// raising the count again.
		if (isPending(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length()>0) {
			// A download starts when overwrite is asked, the entry is not downloaded, or its file
			// is gone. Example: a downloaded entry whose file was removed from storage is fetched
			// again. It returns false when CachePreferences forbids downloads.
			if (overwrite || !cacheMap.isDownloaded(fromUri)
				|| !new File(cacheMap.getPath(fromUri)).exists()) {
				if (CachePreferences.isDownloadAllowed()) {
					cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

					// Makes sure the cache directory exists before FileDownloader writes into it;
					// the result of mkdirs is not checked.
					File directory = new File(cacheMap.getDirectory());
					directory.mkdirs();
					// The temp path is stored in the map before the download starts, so
					// getTempPath can return it while the file is being fetched.
					String tempPath = cacheMap.createTempPath(fromUri);
					cacheMap.setTempPath(fromUri, tempPath);
					Intent download = new Intent(this, FileDownloader.class);
					download.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", fromUri);
					download.putExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
					download.putExtra("id.pritafen.lagudangdutoffline.extra.ACCEPT_HEADER", "audio/*");
					download.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", autoplay);
					// The current file name travels with the request and comes back in
					// FileDownloader's broadcasts. FileDownloaderReceiver uses it to tell
					// downloads of the current file from those of a file that has since been
					// switched away.
					download.putExtra("id.pritafen.lagudangdutoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
					download.putExtra("id.pritafen.lagudangdutoffline.extra.TIMESTAMP", System.currentTimeMillis());
					if (intent != null) {
						download.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY_INTENT", intent);
					}
					download.putExtra("id.pritafen.lagudangdutoffline.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					download.putStringArrayListExtra("id.pritafen.lagudangdutoffline.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
					// The foreground notification and count are raised only for a download that starts.
					Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
					showForeground(notification);
					startService(download);
					// The URI becomes pending after the downloader is started; the isPending check
					// at the top then stops a repeated request from counting twice.
					addPendingDownload(fromUri);
					return true;
				}
			} else {
				// An entry that is downloaded with its file present is set READY and reported with
				// ALREADY_IN_CACHE; no foreground count is taken.
				cacheMap.setStatus(fromUri, CacheStatus.READY);
				String path = cacheMap.getPath(fromUri);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}
		return false;
	}
	
	@Override
	final public void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING entries are cancelled. The status and foreground count change
		// only when FileDownloader's CANCELLED broadcast comes back to FileDownloaderReceiver.
		if (cacheMap != null && fromUri != null && fromUri.length()>0) {
			CacheStatus status = cacheMap.getStatus(fromUri);
			if (status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING) {
				Intent cancelDownload = new Intent("id.pritafen.lagudangdutoffline.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				cancelDownload.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", fromUri);
				cancelDownload.putExtra("id.pritafen.lagudangdutoffline.extra.TIMESTAMP", System.currentTimeMillis());
				cancelDownload.putExtra("id.pritafen.lagudangdutoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelDownload);
			}
		}
	}
	
	@Override
	final public boolean deleteCache(final String fromUri) {
		// Returns true for a downloaded entry while downloads are allowed, before the asynchronous
		// deletion has finished, and false otherwise. An entry whose file is already missing is
		// reset at once.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (CachePreferences.isDownloadAllowed()) {
				if (cacheMap.isDownloaded(fromUri)) {
					final String path = cacheMap.getPath(fromUri);
					if (path != null && path.length()>0) {
						File file = new File(path);
						if (file.exists()) {
							// The item is reset in the map it was deleted from, even if the
							// current file has changed or the service has ended by then.
							final AudioCacheMap deletedFrom = cacheMap;
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleted(boolean isDeleted) {
									
									if (isDeleted) {
										deletedFrom.setComplete(fromUri, false);
										deletedFrom.setStatus(fromUri, CacheStatus.READY);
										broadcastDeleted(fromUri, path);
									} else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							deleteTask.execute(path);
						} else {
							cacheMap.setComplete(fromUri, false);
							cacheMap.setStatus(fromUri, CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Empty when no map is in use, for example after onDestroy.
	 */
	final public String getDirectory() {
		String directory = "";
		if (cacheMap != null) {
			directory = cacheMap.getDirectory();
		}
		return directory;
	}

	// Path of a file in the cache directory, given its name (CacheItem.fileName).
	final public String getCacheFilePath(String fileName) {
		return new File(getDirectory(), fileName).getPath();
	}

	// Loads another cache file so that it is merged into the current one and then deleted.
	final public void mergeCache(String filename) {
		// filename must not be null. The current file and names marked not found are skipped; the
		// loaded map is handled by the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("id.pritafen.lagudangdutoffline.extra.FILENAME", filename);
			loader.putExtra("id.pritafen.lagudangdutoffline.extra.MERGE_AND_DELETE", true);
			startService(loader);
		}
	}

	// Switches to another cache file, saving the current one first if there is one.
	final public void setCacheFile(String filename) {
		// filename must not be null. With no current name yet, the new file becomes current and
		// keeps the entries gathered so far. Otherwise the current map is registered and saved
		// under its old name, and the new file's map replaces it without merging.
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				putCacheMap(currentFilename, cacheMap);
				saveFile(currentFilename);
			}
			setCurrentFile(filename, false);
		}
	}
	
	@Override
	final public CacheItem getItem(String fromUri) {
		// Each getter below falls back to an empty item, false or an empty string when no map is
		// in use.
		CacheItem item = CacheItem.empty();
		if (cacheMap != null) {
			item = cacheMap.getItem(fromUri);
		}
		return item;
	}

	@Override
	final public boolean isTracked(String fromUri) {
		boolean isTracked = false;
		if (cacheMap != null) {
			isTracked = cacheMap.isTracked(fromUri);
		}
		return isTracked;
	}

	@Override
	final public boolean isDownloaded(String fromUri) {
		boolean isDownloaded = false;
		if (cacheMap != null) {
			isDownloaded = cacheMap.isDownloaded(fromUri);
		}
		return isDownloaded;
	}
	
	@Override
	final public String getPath(String fromUri) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getPath(fromUri);
		}
		return path;
	}

	@Override
	final public String getTempPath(String fromUri) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getTempPath(fromUri);
		}
		return path;
	}

	@Override
	final public void setProgress(String fromUri, int progress) {
		// The setters below write to the map in use and do nothing when there is none.
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@Override
	final public void setProgress(String fromUri, int progress,
								  CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress, status);
		}
	}

	@Override
	final public void setStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	final public void setComplete(String fromUri, boolean isComplete) {
		if (cacheMap != null) {
			cacheMap.setComplete(fromUri, isComplete);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built lazily on the audio_cache channel created in onCreate. Ongoing and alert-once, so
		// repeated progress updates do not alert again and the user cannot swipe the notification
		// away.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. Low importance, with lights, vibration
		// and badge off, keeps frequent progress updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			// Configure the notification channel.
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY map, so the statusListener set next is never
		// attached to the shared EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		}
		cacheMap.listener = statusListener;
		
		// Each receiver is registered once, with a filter listing exactly the actions its
		// onReceive checks.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("id.pritafen.lagudangdutoffline.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("id.pritafen.lagudangdutoffline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("id.pritafen.lagudangdutoffline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("id.pritafen.lagudangdutoffline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Registering the saver receiver also clears savingFilename, so no save counts as
				// in flight when the service starts.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise, no load counts as in flight at start; loadingFilename is null until
				// here.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("id.pritafen.lagudangdutoffline.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("id.pritafen.lagudangdutoffline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("id.pritafen.lagudangdutoffline.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	
	/**
	 * All broadcasts below stay inside the app through LocalBroadcastManager and carry
	 * CATEGORY_DEFAULT.
	 */
	private void broadcastAlreadyInCache(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", fromUri);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastDownloading(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", fromUri);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastDownloaded(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", fromUri);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastDeleted(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", fromUri);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Used for load and save cancellations; callers pass a cache file name, which is sent in the
	 * FILENAME extra.
	 */
	final void broadcastCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FILENAME", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * A generic error carries an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The message is sent in the FILE extra rather than in ERROR_MESSAGE.
	 */
	private void broadcastErrorMessage(String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FILE", message);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A per-URI error, with the URI in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String fromUri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastLoaded(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * STATUS is sent as the enum constant's name, so a receiver can turn it back into a value with
	 * CacheStatus.valueOf.
	 */
	private void broadcastStatusChange(String fromUri, CacheStatus status) {
		Intent broadcast = new Intent();
		broadcast.setAction("id.pritafen.lagudangdutoffline.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.STATUS", status.name());
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Both times start at 0, so nothing counts as changed until a status change, merge or load
	 * sets lastChangeTime.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}
	
	@Override
	public void onDestroy() {

		// Receivers are unregistered first, so no broadcast reaches a map that is being detached
		// below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This runs after savingFilename was cleared, so saveFile is not skipped as a duplicate;
		// the resulting SAVED broadcast is no longer handled by this instance.
		saveIfChanged();
		if (cacheMap != null) {
			// The map can stay in the static registry and be picked up by a later instance, which
			// attaches its own listeners in setCurrentFile.
			cacheMap.listener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Commands are dispatched by action; START and SET_ITEM only start the service.
		String action = intent.getAction();
		if (action.equals("id.pritafen.lagudangdutoffline.AudioCache.action.START")) {
			// do nothing
		} else if (action.equals("id.pritafen.lagudangdutoffline.AudioCache.action.SAVE_CACHE")) {
			String targetFile = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
			// Without a FILENAME extra the current file is used; with neither, saveFile ignores
			// the request.
			if ((targetFile == null || targetFile.length()==0) &&
				currentFilename != null && currentFilename.length()>0) {
				targetFile = currentFilename;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
			// successful save.
			if (!intent.getBooleanExtra("id.pritafen.lagudangdutoffline.extra.ONLY_IF_CHANGED", false)
				|| hasChangesSinceSave()) {
				saveFile(targetFile);
			}
		} else if (action.equals("id.pritafen.lagudangdutoffline.AudioCache.action.LOAD_CACHE")) {
			String targetFile = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
			if ((targetFile == null || targetFile.length()==0) &&
				currentFilename != null && currentFilename.length()>0) {
				targetFile = currentFilename;
			}
			loadFile(targetFile);
		} else if (action.equals("id.pritafen.lagudangdutoffline.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI"),
				intent.getBooleanExtra("id.pritafen.lagudangdutoffline.extra.OVERWRITE", false),
				intent.getBooleanExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", false),
				intent.getParcelableExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("id.pritafen.lagudangdutoffline.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// until a new command arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
}
