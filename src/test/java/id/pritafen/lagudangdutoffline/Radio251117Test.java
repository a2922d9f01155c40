/*
 * Starts Radio251117 through SystemHost with an explicit intent in setUp, so every test begins on
 * an open screen with AudioService bound and the first station playing. Tests act through the
 * RecyclerView rows, the player buttons, the options menu and a long-press context menu shown as
 * an AlertDialog list, then check both the service and the views. The track info tests repoint a
 * station's uri at a free port on this machine, with a RadioStationHost process running there or
 * with nothing listening, and read the dialog that replaces the progress dialog. tearDown ends any
 * station process.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The second radio screen as its launcher entry starts it, with SystemHost playing the system's part. */
@RunWith(RobolectricTestRunner.class)
public class Radio251117Test {

    private SystemHost<Radio251117> host;
    private Radio251117 screen;
    private AudioService player;
    private Process station;

    @Before
    public void setUp() {
        // Every source reports a 180000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        host = new SystemHost<>(Radio251117.class, AudioService.class);
        // setClass makes the intent explicit, so starting the screen does not depend on launcher
        // resolution; the launcher entry is checked separately in the first test.
        screen = host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app, Radio251117.class));
        player = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.destroy();
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    /** Long-presses a row and picks the context menu entry with that label. */
    private void contextMenu(int position, String label) {
        // The long press must be handled and must leave the context menu as the latest dialog;
        // every list entry whose text equals the label is clicked through the ListView shadow, and
        // a single idle follows the loop.
        assertTrue(row(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        host.idle();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the recorded intent, so each call reads the next
        // activity started.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog, which must be showing and must have taken the progress dialog's place. */
    private static View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The assertNotNull on R.id.title_text fails if the latest dialog is any dialog without
        // that view.
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.title_text));
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void opensFromItsLauncherEntryWithItsTitleAndStations() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String label = null;
        // The label comes from the package manager's launcher entry for this class and is then
        // compared with the action bar title, so the two have to agree.
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(Radio251117.class.getName())) {
                label = entry.loadLabel(host.app.getPackageManager()).toString();
            }
        }
        assertEquals("Radio Dangdut 2", label);
        assertEquals(label, screen.getSupportActionBar().getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Radio251117_track_titles);
        // There are exactly two rows, titled in order from the R.array.Radio251117_track_titles
        // resource.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.title));
        }
        // A fresh start plays the first station
        assertTrue(player.isPlaying());
        assertEquals(titles[0], text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingAStationPlaysItAndTheButtonsPauseAndStopIt() {
        row(1).performClick();
        host.idle();
        assertTrue(player.isPlaying());
        assertEquals("http://localhost:8000/dangdut-remix", player.getCurrentItem().uri);
        assertEquals("Dangdut Remix", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void aFreshLaunchLeavesTheStationThatIsPlayingAlone() {
        row(1).performClick();
        host.idle();
        // The first activity is destroyed while the service plays the second station; the new
        // activity opened by startConnectingLate has to leave that station playing instead of
        // starting over from the first.
        host.controller.pause().stop().destroy();

        screen = host.startConnectingLate(new Intent(Intent.ACTION_MAIN).setClass(host.app, Radio251117.class));
        assertTrue(player.isPlaying());
        assertEquals("http://localhost:8000/dangdut-remix", player.getCurrentItem().uri);
    }

    @Test
    public void optionsMenuSharesTheStationPlaying() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Nothing has been tapped, so the shared station is the first one, which a fresh start
        // plays.
        assertEquals("Listening to Dangdut Pantura http://localhost:8000/dangdut-pantura", sharedText());
    }

    @Test
    public void optionsMenuRefreshExpandsTheStationsAgainUnderASpinner() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        Playlist before = player.getPlaylist();
        // Right after the click the refresh item's action view, the spinner, is expanded; it
        // collapses only once idling lets the rebuild finish, after which the service holds a new
        // Playlist object of two items and is still playing.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, player.getPlaylist());
        assertEquals(2, player.getPlaylist().size());
        assertTrue(player.isPlaying());
    }

    @Test
    public void optionsMenuShuffleAndRepeatReachThePlayerAndShuffleOutlivesARefresh() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.idle();
        // Shuffle set before the refresh is read directly from the rebuilt playlist's playMode
        // field rather than through getPlayMode.
        assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlaylist().playMode);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, player.getPlayMode());
    }

    @Test
    public void trackInfoShowsTheListenersAndSongOfAStationThatIsUp() throws Exception {
        int port = RadioStationHost.freePort();
        station = RadioStationHost.start(port, "Goyang Dangdut");
        // The station this screen lists, served at the stand-in's port, with one listener tuned in
        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0)).uri =
                "http://localhost:" + port + "/dangdut-pantura";
        // The client requests the stream path and waits for at least one byte, so the station has
        // counted it as a listener before Track info asks for the status; the socket closes only
        // after the context menu has run.
        try (Socket listener = new Socket("localhost", port)) {
            listener.getOutputStream().write("GET /dangdut-pantura HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(listener.getInputStream().read(new byte[1024]) > 0);

            contextMenu(0, "Track info");
        }
        View info = infoDialog();
        // Expected strings are built with the platform line separator, the separator the dialog
        // text is matched against.
        String nl = System.getProperty("line.separator");
        assertEquals("Dangdut Pantura" + nl + nl + "Goyang Dangdut", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // startsWith is used because the status text goes on past the peak listeners line; the
        // message argument prints the whole text if the check fails.
        assertTrue(status, status.startsWith("Station is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1"));
    }

    @Test
    public void trackInfoOfAStationThatIsDownShowsTheStationAlone() throws Exception {
        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1)).uri =
                "http://localhost:" + RadioStationHost.freePort() + "/dangdut-remix";
        // The uri now points at a free port with nothing listening, so the status fetch fails and
        // the dialog shows only the station's title and description.
        contextMenu(1, "Track info");
        View info = infoDialog();
        assertEquals("Dangdut Remix", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Live stream (local stand-in station)", text(info, R.id.description_text));
    }

    @Test
    public void contextMenuSharesATrack() {
        // Share from row 1's context menu sends that row's station, not the one playing.
        contextMenu(1, "Share");
        assertEquals("Listening to Dangdut Remix http://localhost:8000/dangdut-remix", sharedText());
    }
}
