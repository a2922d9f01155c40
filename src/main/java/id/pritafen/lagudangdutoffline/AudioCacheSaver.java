/*
 * Saves a registered cache map to the app's private files on a worker thread, as a foreground
 * service so it is allowed to run to the end. The map is taken from AudioCacheService by the file
 * name in the request, and the outcome is broadcast locally. AudioCacheUpdater reuses both the
 * notification and the write helper.
 */
package id.pritafen.lagudangdutoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files, then replies AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME. Started as
 * a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** On the "audio_cache" channel that AudioCacheService makes. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOngoing(true)
			.build();
	}

	static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
		// MODE_PRIVATE without MODE_APPEND replaces any earlier contents, so the file holds only
		// what this write produced.
		OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
		try {
			cacheMap.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Foreground is entered when the service is created, before any intent is handled, so the
		// notification shows for the whole save.
		startForeground(R.id.audio_cache_save_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// The reply starts as ERROR, so both an unregistered file name and a failed write report
		// ERROR. An unregistered name leaves the file untouched.
		String reply = "ERROR";
		if (cacheMap != null) {
			try {
				write(this, filename, cacheMap);
				reply = "SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		Intent broadcast = new Intent("id.pritafen.lagudangdutoffline.AudioCacheSaver.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader and updater, the reply carries only FILENAME and not the request's
		// other extras.
		broadcast.putExtra("id.pritafen.lagudangdutoffline.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
