/*
 * Robolectric tests that drive the Audio440871 screen through SystemHost, which starts the
 * activity together with AudioService and later hands back the running service. open() makes every
 * media source report 60000 ms and launches the screen with a MAIN intent. The helpers find views,
 * click and then idle the host, long-press a row and pick a context-menu entry by index, and pull
 * the ACTION_SEND text out of the next started activity. Each test acts on the UI, lets posted
 * work run with host.idle(), and then checks the service's state and what the views show. Tests
 * that reopen the screen tear the old activity down through host.controller first.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio440871 as the launcher opens it: its songs play through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio440871Test {

    /**
     * Built again for every test in open(); the mode-persistence test replaces it with a fresh
     * host to check that settings survive.
     */
    private SystemHost<Audio440871> host;
    /**
     * Reassigned whenever the host restarts or recreates the activity, so the helpers always read
     * the live screen.
     */
    private Audio440871 screen;

    @Before
    public void open() {
        // The host's media: every song lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The host gets both the activity class and the service class, so the screen can be
        // launched with its service and player() can reach that service.
        host = new SystemHost<>(Audio440871.class, AudioService.class);
        screen = host.start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Asks the host on every call instead of caching, so it still matches after a test swaps in a
     * new host.
     */
    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click runs the work the click posted, so assertions see the service and
     * views after the change.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    /**
     * getChildAt indexes the views attached to the RecyclerView, not adapter positions; the tests
     * use rows 0 to 2 of the three-track list.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The long press opens a framework AlertDialog, and clickOnItem picks an entry by index. In
     * these tests 0 is track info, 1 to 3 set ringtone, notification and alarm, and 4 shares.
     */
    private void chooseFromContextMenu(int position, int entry) {
        row(position).performLongClick();
        host.idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        host.idle();
    }

    /**
     * Returns the resource id the button's drawable was inflated from, which is how the two repeat
     * icons are told apart.
     */
    private int icon(int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Consumes the next started activity, so each call sees a different intent; it fails unless
     * that intent is a send.
     */
    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherWithItsTitleAndTracksAndPlaysTheFirst() {
        // A launcher query limited to this package checks the manifest entry and its label, not
        // just the running activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(screen.getPackageName());
        boolean listed = false;
        // The |= accumulation passes if any resolved entry matches both the class name and the
        // label.
        for (ResolveInfo entry : screen.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= entry.activityInfo.name.equals(Audio440871.class.getName())
                    && entry.loadLabel(screen.getPackageManager()).toString().equals("Lagu Dangdut 1");
        }
        assertTrue(listed);
        assertEquals("Lagu Dangdut 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone C#5", ((TextView) row(1).findViewById(R.id.title)).getText());
        assertEquals("Placeholder tone, 659 Hz", ((TextView) row(2).findViewById(R.id.description)).getText());

        // Nothing was tapped, so launching alone started the first track. "1:00" comes from the
        // 60000 ms the provider reports.
        assertTrue(player().isPlaying());
        assertEquals("Tone A4", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(2).performClick();
        host.idle();

        assertTrue(player().isPlaying());
        // The current item's uri is the bare asset file name, track_3.wav for the third row.
        assertEquals("track_3.wav", player().getCurrentItem().uri);
        assertEquals("Tone E5", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only the playing row shows its state icon; the first row, which played at launch, has it
        // hidden again.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.state_icon).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.state_icon).getVisibility());
    }

    @Test
    public void aFreshLaunchLeavesTheTrackThatIsPlayingAlone() {
        row(2).performClick();
        host.idle();
        // This destroys the activity but not the service, which keeps playing track 3.
        host.controller.pause().stop().destroy();

        // Launching again must not restart playback at the first track: the service keeps the item
        // it was already playing.
        screen = host.startConnectingLate(new Intent(Intent.ACTION_MAIN));
        assertTrue(player().isPlaying());
        assertEquals("track_3.wav", player().getCurrentItem().uri);
    }

    @Test
    public void pauseStopNextAndPrevious() {
        // Pausing swaps the buttons: play becomes visible and pause becomes GONE.
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Next from the paused state resumes playback on the second track; prev then returns to
        // the first.
        click(R.id.next);
        assertTrue(player().isPlaying());
        assertEquals("Tone C#5", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A4", text(R.id.track_title));

        // Stop clears the shown title and brings the play button back.
        click(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekingWithTheSeekBarMovesPlaybackAndTime() {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The user touches the middle of the bar
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time make a tap. The bar turns it into progress, and
        // the screen passes it to the service as a seek.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        host.idle();

        // Half of 60000 ms is 30000, shown as "0:30". The 1000 ms delta allows for rounding where
        // the pixel position maps to progress.
        assertEquals(30000, player().getCurrentPosition(), 1000);
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, seekBar.getProgress(), 1000);
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheModesShowThemAndKeepThem() {
        // The shuffle button's filter before any change is the baseline for sequential play;
        // afterwards it is only checked to differ.
        Object sequential = ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        assertNotEquals(sequential, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // The repeat cycle runs OFF, ONE_TRACK, ALL_TRACKS. OFF and ALL_TRACKS share one icon and
        // ONE_TRACK has its own; each press also shows a toast.
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        // Kept when the screen is opened again
        host.controller.pause().stop().destroy();
        host = new SystemHost<>(Audio440871.class, AudioService.class);
        screen = host.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertNotEquals(sequential, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // One more press after ALL_TRACKS wraps the cycle back to off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesTheSongAndItsSubmenusSetTheModes() {
        // The menu is rebuilt and idled so the checked state of each radio item reflects the
        // service's current modes.
        screen.invalidateOptionsMenu();
        host.idle();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());

        // performIdentifierAction on each submenu acts as if the user picked that item. The menu
        // is rebuilt afterwards so the checks reflect the new modes.
        menu().findItem(R.id.shuffle_mode).getSubMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu().findItem(R.id.repeat_mode).getSubMenu().performIdentifierAction(R.id.repeat_mode_single, 0);
        screen.invalidateOptionsMenu();
        host.idle();
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

        // The share text is built from the service's current item title.
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to " + player().getCurrentItem().title, shared());
    }

    @Test
    public void trackInfoShowsTheTagsTheHostReportsOrTheSongsOwnTitleAndDescription() throws Exception {
        // With this transform, a source opened from a file descriptor becomes a string built from
        // its start offset, so tags registered under that string reach the retriever the screen
        // uses.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource tagged;
        // Only the start offset is needed, so the descriptor is closed at once.
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio440871/playlist_0/track_2.wav")) {
            tagged = DataSource.toDataSource("asset at " + asset.getStartOffset());
        }
        // Tags exist only for track_2, which is row 1.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Kopi Dangdut");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fahmi");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dangdut Koplo");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Row 2 has no tags, so the dialog falls back to the track's own title and description and
        // hides the artist.
        chooseFromContextMenu(2, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone E5", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Placeholder tone, 659 Hz", ((TextView) info.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.cancel();

        // The host prepares a managed dialog only when it creates it: ask again from a new screen
        screen = host.recreate();
        // The new screen has no dialog yet, so this request creates one and reads row 1's tags.
        chooseFromContextMenu(1, 0);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Kopi Dangdut", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Fahmi", ((TextView) info.findViewById(R.id.artist_text)).getText());
        assertEquals("Dangdut Koplo", ((TextView) info.findViewById(R.id.album_text)).getText());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText());
    }

    @Test
    public void setsASongAsRingtoneNotificationOrAlarmOnceSettingsMayBeWritten() {
        // The host has external storage and a media store that takes the copied songs
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SetRingtoneServiceTest.MediaStoreHost.register();
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Activity.APP_OPS_SERVICE);
        // Indexed by entry - 1: context-menu entries 1, 2 and 3 map to ringtone, notification and
        // alarm in that order.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int entry = 1; entry <= 3; entry++) {
            // Denying the write-settings op at the start of each pass makes choosing the entry
            // show the permission request instead of setting the sound.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
            chooseFromContextMenu(entry - 1, entry);
            AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(request.isShowing());
            // Accepting the request opens the system write-settings screen for a result; until
            // that result comes back, no default is set.
            request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[entry - 1]));

            // The user allows it; storage permission was granted at install
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            // Delivering RESULT_OK back to the screen lets it finish the pending request now that
            // the op is allowed, so the default for this type becomes non-null.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            host.idle();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[entry - 1]));
        }
    }

    @Test
    public void sharesASongFromItsContextMenu() {
        // Entry 4 of the row-2 menu shares that track, using its own title rather than the playing
        // one.
        chooseFromContextMenu(2, 4);
        assertEquals("Listening to Tone E5", shared());
    }
}
