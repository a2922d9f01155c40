/*
 * Checks that SetRingtoneService copies an asset track into the public ringtones directory,
 * inserts it into the media store and makes it the default sound, or else broadcasts an error. A
 * recording media-store provider keeps every inserted row, and a local broadcast receiver collects
 * the service's replies. setSound delivers the intent the way the system would, and then each test
 * reads both lists.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();

    /**
     * This is a field initializer, so every test instance registers a fresh provider under
     * MediaStore.AUTHORITY and starts with no rows.
     */
    private final List<ContentValues> mediaStore = MediaStoreHost.register();

    /** The host's media store as an app of this target SDK sees it: it takes the file path. */
    static final class MediaStoreHost extends ContentProvider {
        /**
         * register returns this very list, so the tests read inserted values directly instead of
         * querying.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        /** Registers a new one; its rows are the values inserted, row n has id n + 1. */
        static List<ContentValues> register() {
            MediaStoreHost host = new MediaStoreHost();
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, host);
            return host.rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id comes from the list size after adding, so the first insert returns uri/1. The
            // ringtone test expects exactly that URI as the default.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void listen() {
        // Both the success and the error actions land in replies in arrival order, so each test
        // can assert on replies.get(0).
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /** Plays the system's part: delivers the screen's intent to the service. */
    private void setSound(String file, int type) {
        // The first test opens the asset at the AUDIO_FOLDER extra joined with this file name, so
        // that is where the copied track comes from.
        AudioItem item = new AudioItem(file, "Lagu Satu", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_FOLDER", "Audio440871/playlist_0")
                .putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the copy and the inserts are
        // finished before the looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so replies stays empty until it
        // is idled here.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        setSound("track_2.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.RINGTONE_SET, replies.get(0).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_2.wav");
        try (InputStream asset = app.getAssets().open("Audio440871/playlist_0/track_2.wav")) {
            // The buffer is sized from the copy. readFully fails if the asset is shorter, and the
            // -1 check fails if it is longer, so the two files must match byte for byte.
            byte[] expected = new byte[(int) copy.length()];
            new DataInputStream(asset).readFully(expected);
            assertEquals(-1, asset.read());
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        }
        // The row carries the copy's absolute path in DATA, as the provider comment above
        // describes.
        assertEquals(copy.getAbsolutePath(), mediaStore.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(mediaStore.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The id is 1 because the copy was the first row inserted.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackItCannotReadIsAnError() {
        // The assets hold no missing.wav, so the service must answer with exactly one ERROR reply
        // carrying a message and leave the alarm default unset.
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals(1, replies.size());
        assertEquals(SetRingtoneService.ERROR, replies.get(0).getAction());
        assertNotNull(replies.get(0).getStringExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
