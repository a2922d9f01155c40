/*
 * Opens Radio251119 from its launcher entry on demand through launch(), which also fetches
 * AudioService and the RecyclerView, so every test has to call launch before it touches screen,
 * service or recycler. Options are driven by passing items from the toolbar's menu to
 * onOptionsItemSelected, and the context menu is a long-press AlertDialog whose list entry is
 * clicked by position. The track info tests repoint the second station at a free port, either
 * running a RadioStationHost process there or leaving the port empty, and read the dialog's views
 * as text, or as null when a view is hidden. tearDown ends any station process.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Radio251119 screen as the launcher opens it, with the system's part played by SystemHost. */
@RunWith(RobolectricTestRunner.class)
public class Radio251119Test {
    /**
     * These are the station addresses as the resources give them, used to check what the service
     * plays and what share sends.
     */
    private static final String CAMPURSARI = "http://localhost:8000/dangdut-campursari";
    private static final String AKUSTIK = "http://localhost:8000/dangdut-akustik";

    private SystemHost<Radio251119> host;
    private Radio251119 screen;
    private AudioService service;
    private RecyclerView recycler;
    private Process station;

    @Before
    public void setUp() {
        // The host's media player: a live stream plays on without end
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Only the host is built here; the activity starts in launch().
        host = new SystemHost<>(Radio251119.class, AudioService.class);
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.destroy();
        }
    }

    /** Opens the screen from its launcher entry, as the app is started. */
    private ResolveInfo launch() {
        // Restricting the query to this package keeps other apps' launcher entries out; the entry
        // matched by full class name is started with an explicit intent and returned, so a test
        // can read its label.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.equals(Radio251119.class.getName())) {
                screen = host.start(main.setClassName(host.app, entry.activityInfo.name));
                service = host.service(AudioService.class);
                recycler = (RecyclerView) screen.findViewById(R.id.recycler);
                return entry;
            }
        }
        // The test fails when this class has no launcher entry.
        throw new AssertionError("no launcher entry");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private MenuItem menuItem(int id) {
        // Items are looked up in the toolbar's menu and passed straight to onOptionsItemSelected,
        // so the options tests skip the click path.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int row, String entry) {
        assertTrue(recycler.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Entries are compared by the string of their adapter item; performItemClick with a
            // null view clicks position i, and the idle lets the chosen action run; if nothing
            // matches, the test fails.
            if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                menu.getListView().performItemClick(null, i, i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A share has to carry the text/plain type as well as the text.
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndStationsAndPlaysTheFirst() {
        PackageManager pm = host.app.getPackageManager();
        assertEquals("Radio Dangdut 4", launch().loadLabel(pm).toString());
        assertEquals("Radio Dangdut 4", screen.getTitle().toString());

        assertEquals(2, recycler.getChildCount());
        assertEquals("Dangdut Campursari", ((TextView) recycler.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Dangdut Akustik", ((TextView) recycler.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // A fresh launch plays the first station
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(CAMPURSARI, service.getCurrentItem().uri);
        assertEquals("Dangdut Campursari", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingAStationPlaysItThenPauseAndStop() {
        launch();
        recycler.getChildAt(1).performClick();
        host.idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(AKUSTIK, service.getCurrentItem().uri);
        assertEquals("Dangdut Akustik", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // After a pause, play has to resume the same station rather than go back to the first.
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(AKUSTIK, service.getCurrentItem().uri);

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // After a stop the play button shows again and the track title is empty.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void optionsMenuSharesRefreshesAndSetsShuffleAndRepeat() {
        launch();
        assertTrue(screen.onOptionsItemSelected(menuItem(R.id.share)));
        assertEquals("Listening to Dangdut Campursari " + CAMPURSARI, sharedText());

        screen.onOptionsItemSelected(menuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());

        // Refresh builds the stations again; the spinner shows until they are in, and the new list
        // keeps the saved shuffle
        Playlist before = service.getPlaylist();
        MenuItem refresh = menuItem(R.id.refresh);
        // The call returns true and expands the refresh item's action view at once; idling lets
        // the rebuild finish and collapse it, after which the service holds a new playlist that
        // keeps shuffle and the list shows two rows again.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, service.getPlaylist());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals(2, recycler.getChildCount());

        // Repeat all and then repeat single each reach the service at once, with no idle needed.
        assertTrue(screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_single)));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a hidden view and its text otherwise.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** Points the second station at this port: the host runs its stations on free ports, not the resources' 8000. */
    private void stationAt(int port) {
        ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(1)).uri = "http://localhost:" + port + "/dangdut-akustik";
    }

    @Test
    public void trackInfoShowsTheStationWhileItIsUp() throws Exception {
        launch();
        int port = RadioStationHost.freePort();
        // Maximum listeners 40 and a bitrate of 64 kbps come back in the status; with no client
        // connected, the listener counts are 0.
        station = RadioStationHost.start(port, "Goyang Dangdut", "40", "64");
        stationAt(port);

        contextMenu(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String eol = System.getProperty("line.separator");
        assertEquals("Dangdut Akustik" + eol + eol + "Goyang Dangdut", dialogText(info, R.id.title_text));
        assertEquals("Station is online" + eol + "Listeners: 0 (0 unique)" + eol + "Peak listeners: 0" + eol
                + "Maximum listeners: 40" + eol + "Bitrate: 64 kbps", dialogText(info, R.id.shoutcast_text));
        assertEquals("Live stream (local stand-in station)", dialogText(info, R.id.description_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Closing through the positive button both hides the dialog and clears the screen's
        // showingTrackInfo flag.
        assertFalse(info.isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoShowsTheStationEntryAloneWhileItIsDown() throws Exception {
        launch();
        // Nothing listens on this free port, so the fetch fails and only the title and the
        // description show.
        stationAt(RadioStationHost.freePort());

        contextMenu(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Dangdut Akustik", dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
        assertEquals("Live stream (local stand-in station)", dialogText(info, R.id.description_text));
    }

    @Test
    public void sharingATrackFromItsContextMenu() {
        launch();
        // Share from row 1's context menu sends that station's own title and address.
        contextMenu(1, "Share");
        assertEquals("Listening to Dangdut Akustik " + AKUSTIK, sharedText());
    }
}
