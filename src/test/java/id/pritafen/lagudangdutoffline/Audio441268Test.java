/*
 * Robolectric tests for the Audio441268 screen, launched through SystemHost with AudioService,
 * whose playlist folder is Audio441268/playlist_1 and whose sources each report 65000 ms. The
 * service is fetched once in open() and kept for the whole test. The context menu is driven by
 * entry title rather than index: contextMenu scans the dialog's list adapter for the matching
 * MenuItem. assertPlaying checks the service state, the playlist folder, the current uri and the
 * on-screen title in one step. The tests cover launch, playback controls, mode buttons, track info
 * with and without tags, setting a ringtone, and sharing.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The second offline-songs screen, started as the launcher starts it, with its service and manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio441268Test {

    private SystemHost<Audio441268> host;
    private Audio441268 screen;
    /**
     * Cached once in open(); no test here rebuilds the host, so the reference stays valid.
     */
    private AudioService service;

    @Before
    public void open() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new SystemHost<>(Audio441268.class, AudioService.class);
        screen = host.start(new Intent(Intent.ACTION_MAIN));
        service = host.service(AudioService.class);
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    /** A long press on the row, then the context menu's item with that title. */
    private void contextMenu(int position, String title) {
        // performLongClick returns whether a listener handled the press, so a row without a
        // context menu fails here, not at the cast below.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each adapter item is a MenuItem. The first one whose title matches is clicked and the
        // host idled; if none matches, the test fails naming the title.
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                host.idle();
                return;
            }
        }
        fail("no " + title);
    }

    /**
     * Searching from the window's decor view finds the player title wherever it sits in the
     * layout, not only inside the recycler.
     */
    private void assertPlaying(String file, String title) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Audio441268/playlist_1", service.getPlaylist().folder);
        assertEquals(file, service.getCurrentItem().uri);
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
        assertEquals("Lagu Dangdut 2", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // getChildCount counts attached row views, so all three tracks must be laid out.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Tone C5", text(row(0), R.id.title));
        assertEquals("Placeholder tone, 587 Hz", text(row(1), R.id.description));
        assertEquals("Tone G5", text(row(2), R.id.title));
        // Launching alone starts track_1.wav.
        assertPlaying("track_1.wav", "Tone C5");
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(2).performClick();
        host.idle();

        assertPlaying("track_3.wav", "Tone G5");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseStopNextAndPrevious() {
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next from the paused state resumes playing, on track_2.wav.
        tap(R.id.next);
        assertPlaying("track_2.wav", "Tone D5");
        tap(R.id.prev);
        assertPlaying("track_1.wav", "Tone C5");

        tap(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theModeButtonsSetShuffleAndCycleRepeat() {
        // One press turns shuffle on; three presses on repeat go ONE_TRACK, ALL_TRACKS, then back
        // to OFF.
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shared by both info tests; it asserts that the chosen entry actually opened a dialog.
     */
    private Dialog trackInfo(int position) {
        contextMenu(position, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trackInfoShowsTheTagsTheHostReads() throws Exception {
        // The host's retriever knows an asset by where it starts in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio441268/playlist_1/track_2.wav")) {
            // Building the source from the descriptor, offset and length puts it through the
            // transform above, so it resolves to the same string as the source the screen opens on
            // that asset.
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
        }

        // Row 1 is track_2. No title tag was added, so the title shown is the item's own "Tone
        // D5", next to the registered tags.
        Dialog dialog = trackInfo(1);

        assertEquals("Tone D5", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Rhoma", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Begadang", text(dialog.getWindow().getDecorView(), R.id.album_text));
        assertEquals("1978", text(dialog.getWindow().getDecorView(), R.id.year_text));
        assertEquals("Placeholder tone, 587 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoWithoutTagsShowsTheItemsOwnTitleAndDescription() {
        // Row 2 (track_3) has no tags, so the artist field and the year heading are hidden, not
        // left blank.
        Dialog dialog = trackInfo(2);

        assertEquals("Tone G5", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertEquals("Placeholder tone, 784 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void aTrackBecomesTheRingtone() {
        // The host's part: storage is mounted, the app may write it, and the media store takes the copy
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // register() returns the rows inserted into the media store, in insertion order.
        List<ContentValues> mediaStore = SetRingtoneServiceTest.MediaStoreHost.register();

        contextMenu(1, "Set as ringtone");

        // The copy goes to the public Ringtones directory under the asset's file name and must
        // hold data.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_2.wav");
        assertTrue(copy.length() > 0);
        assertEquals(copy.getAbsolutePath(), mediaStore.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The default ringtone points at the media-store row inserted for the copy, which gets id
        // 1 as the first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrack() {
        contextMenu(1, "Share");

        // Sharing starts an ACTION_SEND activity whose text names row 1's track.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone D5", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
