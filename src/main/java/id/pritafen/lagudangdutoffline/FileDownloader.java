/*
 * Handles download and cancel requests for the audio cache in a background service. onStartCommand
 * records each cancel in cancelTimes on the main thread as it arrives. onHandleIntent works
 * through queued requests one at a time on the service's worker thread and reads that map before
 * and during each copy. Every outcome leaves as a local broadcast that reply builds and send
 * delivers.
 */
package id.pritafen.lagudangdutoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a partial file next to TO_PATH and renames it to TO_PATH when
 * complete. Replies with FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR; each reply carries every extra of its request. A request without an action is a download;
 * FileDownloader.action.CANCEL stops the downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

	/** Time of the latest cancel request per URI. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * This runs on the main thread before the intent is queued, and the worker thread reads
	 * cancelTimes during a download, hence the ConcurrentHashMap. A cancel without TIMESTAMP takes
	 * the current time, so it stops every earlier request for that URI.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted here, so it reaches the download that is running or queued. It still
		// goes through the queue, so the service stops once the queue is empty.
		if (intent != null && "id.pritafen.lagudangdutoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI");
			if (fromUri != null) {
				cancelTimes.put(fromUri, intent.getLongExtra("id.pritafen.lagudangdutoffline.extra.TIMESTAMP",
					System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A request counts as cancelled when the latest cancel for its URI is at or after its
	 * TIMESTAMP; a request without one counts as 0, so any recorded cancel stops it. Example: a
	 * request at 1000 and a cancel at 1500 give cancelled, while a new request at 2000 is not.
	 */
	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI"));
		return cancelTime != null
			&& cancelTime >= request.getLongExtra("id.pritafen.lagudangdutoffline.extra.TIMESTAMP", 0L);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents pass through the queue as well and end here; only intents without an
		// action are downloads.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI");
		String toPath = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.TO_PATH");
		// A cancel that arrived while this request waited in the queue stops it before any
		// connection is made.
		if (isCancelled(intent)) {
			send(reply("CANCELLED", intent));
			return;
		}
		send(reply("DOWNLOADING", intent));
		// The partial file is kept apart from TO_PATH, so a half-written download never sits under
		// the final name.
		File tempFile = new File(AudioCacheMap.tempPathOf(toPath));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any final status other than 200 becomes an ERROR reply through the catch below.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("id.pritafen.lagudangdutoffline.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, in lower case, so
			// "Audio/MPEG; charset=x" is checked as "audio/mpeg"; list entries must therefore be
			// lower case.
			if (contentType != null && unacceptable != null
				&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				long done = 0, lastReport = 0;
				// The cancel check comes after each read, so the chunk just read is dropped and
				// the partial file is deleted below.
				for (int count; (count = in.read(buffer)) != -1; ) {
					if (isCancelled(intent)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					// Progress goes out at most every 500 ms; lastReport starts at 0, so the first
					// chunk always reports.
					if (now - lastReport >= 500) {
						lastReport = now;
						Intent progress = reply("PROGRESS", intent);
						progress.putExtra("id.pritafen.lagudangdutoffline.extra.PROGRESS_BYTES", done);
						progress.putExtra("id.pritafen.lagudangdutoffline.extra.TOTAL_BYTES", total);
						send(progress);
					}
				}
			} finally {
				// Both streams close before the rename, so the file is complete when it takes the
				// final name.
				out.close();
				in.close();
			}
			if (cancelled) {
				tempFile.delete();
				send(reply("CANCELLED", intent));
				return;
			}
			// A failed rename is thrown into the same catch, which deletes the partial file and
			// replies ERROR.
			if (!tempFile.renameTo(new File(toPath))) {
				throw new IOException("Cannot move " + tempFile + " to " + toPath);
			}
			send(reply("DOWNLOADED", intent));
		} catch (IOException e) {
			// Deleting here covers a failure at any step; ERROR_MESSAGE carries the exception's
			// toString.
			tempFile.delete();
			Intent error = reply("ERROR", intent);
			error.putExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE", e.toString());
			send(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The action is the broadcast prefix followed by what, for example PROGRESS, and
	 * CATEGORY_DEFAULT is added so receiver filters that name that category match.
	 */
	private Intent reply(String what, Intent request) {
		Intent broadcast = new Intent("id.pritafen.lagudangdutoffline.FileDownloader.broadcast." + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		return broadcast;
	}

	/**
	 * LocalBroadcastManager delivers only inside this process and on the main thread, even though
	 * send is called from the worker thread.
	 */
	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
