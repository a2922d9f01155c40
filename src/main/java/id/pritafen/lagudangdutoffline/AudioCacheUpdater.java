/*
 * Marks one key as downloaded in a cache map and saves that map at once, all on a foreground
 * worker thread. The map comes from AudioCacheService, or is read from its file or made fresh, and
 * is then registered so later requests share the same instance. The outcome is sent as a local
 * broadcast that echoes the request's extras.
 */
package id.pritafen.lagudangdutoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import id.pritafen.lagudangdutoffline.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache map of AUDIO_CACHE_FILENAME, a map other than
 * the one in use, and saves that file. The map is taken from AudioCacheService.getCacheMap, else
 * read from its file (a new map if there is none). Replies AudioCacheUpdater.broadcast.SAVED or
 * ERROR with the extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null
			|| !"id.pritafen.lagudangdutoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.KEY");
		String reply;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
				// Registering the map that was read or created makes the next request for this
				// file find it in memory instead of reading the file again.
				AudioCacheService.putCacheMap(filename, cacheMap);
			}
			// Each setter notifies the map's status listener once, first with the old status and
			// then with DOWNLOADED. A key not yet tracked is created here and may evict the oldest
			// entry past the capacity.
			cacheMap.setComplete(key, true);
			cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
			// The in-memory map is changed before the write, so if the write fails the map keeps
			// the change and the reply is still ERROR.
			AudioCacheSaver.write(this, filename, cacheMap);
			reply = "SAVED";
		} catch (IOException e) {
			reply = "ERROR";
		}
		Intent broadcast = new Intent("id.pritafen.lagudangdutoffline.AudioCacheUpdater.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
