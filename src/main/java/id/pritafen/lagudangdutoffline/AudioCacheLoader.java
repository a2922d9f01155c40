/*
 * Loads a saved cache map file in the background and registers it with AudioCacheService under its
 * file name. The request's extras go back unchanged on the reply, so a receiver can tell which
 * load it is hearing about. A missing file and a read failure give different replies.
 */
package id.pritafen.lagudangdutoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from the app's files and registers the map with
 * AudioCacheService.putCacheMap, then replies AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or
 * ERROR with the extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		// The map gets the default capacity and no delete listener, so nothing hears of files
		// dropped while it is filled.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		InputStream in = context.openFileInput(filename);
		try {
			cacheMap.read(in);
		} finally {
			in.close();
		}
		return cacheMap;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FILENAME");
		String reply;
		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
			reply = "LOADED";
		} catch (FileNotFoundException e) {
			reply = "FILE_NOT_FOUND";
		} catch (IOException e) {
			reply = "ERROR";
		}
		Intent broadcast = new Intent("id.pritafen.lagudangdutoffline.AudioCacheLoader.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so the reply still carries FILENAME,
		// MERGE_AND_DELETE and anything else the sender put in.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
