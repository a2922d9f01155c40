/*
 * Runs File.delete on each given path on the AsyncTask background thread and hands one combined
 * result to an optional callback on the main thread.
 */
package id.pritafen.lagudangdutoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleted(boolean isDeleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean isDeleted = true;
		for (String path : paths) {
			// The non-short-circuit &= still tries every path after a failure; with no paths the
			// result stays true.
			isDeleted &= new File(path).delete();
		}
		return isDeleted;
	}

	@Override
	protected void onPostExecute(Boolean isDeleted) {
		if (callback != null) {
			callback.onDeleted(isDeleted);
		}
	}
}
