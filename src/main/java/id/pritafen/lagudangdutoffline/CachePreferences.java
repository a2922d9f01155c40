/*
 * Answers from live platform calls, not stored settings, whether the cache may keep files and
 * whether downloads may start; both methods are static and read the device state again on every
 * call.
 */
package id.pritafen.lagudangdutoffline;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The two switches of the audio cache, read from the device's state: cached files are kept while
 * external storage is mounted, and downloads run while a network other than loopback is up.
 */
final class CachePreferences {

	private CachePreferences() {
	}

	static boolean isCacheEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isDownloadAllowed() {
		// One interface that is up, is not loopback and has at least one address is enough; the
		// enumeration is null when the device reports no interfaces at all.
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()
					&& networkInterface.getInetAddresses().hasMoreElements()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no network information: treated as offline
		}
		return false;
	}
}
