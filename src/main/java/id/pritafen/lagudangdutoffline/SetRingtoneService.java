/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. The handler
 * derives a file name, copies the bytes, registers the copy, and only then changes the system
 * default. Every failure returns before that last step and answers with ERROR instead.
 */
package id.pritafen.lagudangdutoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset from
 * its playlist folder, or a remote file) into the public Ringtones, Notifications or Alarms
 * directory, adds it to the media store and sets it as the default sound of that type. Answers with
 * the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The first three strings are intent extra keys for a request. RINGTONE_SET and ERROR are the
     * local broadcast actions of the answer, and ERROR_MESSAGE carries the error's text.
     */
    static final String AUDIO_ITEM = "id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // For example, the uri "music/lagu1.mp3" gives "lagu1.mp3". A null item, or a uri with no
        // path, gives null and ends the request with the no-track error.
        String name = (item != null) ? Uri.parse(item.uri).getLastPathSegment() : null;
        if (name == null) {
            sendError(getString(R.string.set_ringtone_error_no_track));
            return;
        }

        // TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms. Any other value,
        // TYPE_RINGTONE included, maps to Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // FileOutputStream truncates, so a file with the same name in that directory is
        // overwritten.
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            // An asset is at <folder>/<uri>, or at <uri> when the playlist has no folder
            InputStream in = item.isAsset()
                    ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // Copies 8192 bytes at a time; read returns -1 at the end of the stream.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The nested finally blocks close the output even when a read or write throws,
                    // then the input.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The partly written file is removed, and the media store and default sound are left
            // unchanged.
            file.delete();
            sendError(getString(R.string.set_ringtone_error_copy, item.title));
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The size is read after the copy, so it is the number of bytes actually written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Guessed from the file name's extension, which can give null for an unknown extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For the three RingtoneManager types, exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            sendError(getString(R.string.set_ringtone_error_media_store, item.title));
            return;
        }
        // Setting the default needs the media store uri, so it happens only after the insert has
        // succeeded.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
    }

    private void sendError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, message));
    }
}
