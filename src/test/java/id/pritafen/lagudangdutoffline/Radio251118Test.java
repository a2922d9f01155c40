/*
 * Finds Radio251118 among this package's launcher entries, checks its label and starts it through
 * SystemHost, so each test begins with AudioService bound and the first station playing. Context
 * menu entries are matched by group id, TRACK_INFO or SHARE, rather than by title, and each item
 * picked must report that it was handled. The track info tests repoint the first station at a port
 * on this machine where a RadioStationHost process or a local HttpServer runs, or where nothing
 * listens, and tearDown stops whichever of the two was started. The info helper returns null for a
 * hidden view, which tells a hidden section apart from empty text.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Radio251118 screen as the launcher opens it, with AudioService and its playlist manager behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio251118Test {
    /**
     * These are group ids of context menu entries, and contextMenu selects every item in the given
     * group.
     */
    private static final int TRACK_INFO = 6;
    private static final int SHARE = 4;

    private SystemHost<Radio251118> host;
    private Radio251118 screen;
    private AudioService service;
    private Process station;
    private HttpServer server;

    @Before
    public void setUp() {
        // a live stream never ends on its own
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host = new SystemHost<>(Radio251118.class, AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The entry is matched by class name suffix, and screen is assigned only when such an
            // entry exists.
            if (entry.activityInfo.name.endsWith(".Radio251118")) {
                assertEquals("Radio Dangdut 3", entry.loadLabel(host.app.getPackageManager()).toString());
                // setClassName turns the launcher query into an explicit intent for the activity
                // that was found.
                screen = host.start(launcher.setClassName(host.app, entry.activityInfo.name));
            }
        }
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    /** Long-press menu of a row: picks the entry of the given group, as the system delivers it. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Each item in the group must return true from onContextItemSelected; one idle follows
            // the whole loop.
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
            }
        }
        host.idle();
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog's text of a view, or null when the view is hidden. */
    private static String info(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view yields null, so assertNull checks that a section was left out of the
        // dialog.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Points the first station at the given port of this machine. */
    private AudioItem firstStationAt(int port) {
        // Setting uri on the item the adapter returns is how the track info tests send the status
        // request to a port of their own; the path stays the one the resources give.
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.uri = "http://localhost:" + port + "/dangdut-melayu";
        return item;
    }

    @Test
    public void opensWithItsTitleAndStationsAndPlaysTheFirst() {
        assertEquals("Radio Dangdut 3", screen.getSupportActionBar().getTitle().toString());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Dangdut Melayu", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Dangdut Jaipong", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertTrue(service.isPlaying());
        assertEquals("http://localhost:8000/dangdut-melayu", service.getCurrentItem().uri);
        assertEquals("Dangdut Melayu", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingAStationPlaysItThenPauseAndStop() {
        row(1).performClick();
        host.idle();
        assertTrue(service.isPlaying());
        assertEquals("Dangdut Jaipong", service.getCurrentItem().title);
        assertEquals("Dangdut Jaipong", text(R.id.track_title));
        // The tapped row shows its state icon.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.state_icon).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        // Stop also resets the elapsed time display to 0:00, as well as clearing the title.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void optionsMenuSharesWhatIsPlaying() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Dangdut Melayu http://localhost:8000/dangdut-melayu", sharedText());
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndRefreshKeepsTheSavedShuffleAndThePlayingStation() {
        // Row 1 is played first so the refresh can be checked to keep the current index at 1
        // rather than reset it to 0; the rebuilt list is a new object that keeps shuffle and still
        // plays, with row 1's icon still shown.
        row(1).performClick();
        host.idle();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        Playlist before = service.getPlaylist();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.idle();
        Playlist rebuilt = service.getPlaylist();
        assertNotSame(before, rebuilt);
        assertEquals(2, rebuilt.size());
        assertEquals(Playlist.PlayMode.SHUFFLE, rebuilt.playMode);
        assertEquals(1, rebuilt.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.state_icon).getVisibility());
    }

    @Test
    public void trackInfoOfAStationThatIsUpShowsItsSongAndListeners() throws Exception {
        int port = RadioStationHost.freePort();
        // The last two arguments come back in the status as maximum listeners 50 and a bitrate of
        // 96 kbps; no client connects, so both listener counts and the peak are 0.
        station = RadioStationHost.start(port, "Kopi Dangdut", "50", "96");
        firstStationAt(port);

        contextMenu(0, TRACK_INFO);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String eol = System.getProperty("line.separator");
        assertEquals("Dangdut Melayu" + eol + eol + "Kopi Dangdut", info(dialog, R.id.title_text));
        assertEquals("Station is online" + eol + "Listeners: 0 (0 unique)" + eol + "Peak listeners: 0" + eol
                + "Maximum listeners: 50" + eol + "Bitrate: 96 kbps", info(dialog, R.id.shoutcast_text));
        // A station shows no artist section.
        assertNull(info(dialog, R.id.artist_text));
        assertEquals("Live stream (local stand-in station)", info(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStationThatIsDownShowsItsOwnTitleAndDescription() throws Exception {
        // A free port with nothing listening makes the status fetch fail.
        firstStationAt(RadioStationHost.freePort());

        contextMenu(0, TRACK_INFO);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dangdut Melayu", info(dialog, R.id.title_text));
        assertNull(info(dialog, R.id.shoutcast_text));
        assertEquals("Live stream (local stand-in station)", info(dialog, R.id.description_text));
    }

    @Test
    public void aStationWhoseStatusPageIsNotOneIsNotAskedAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress; the
        // handler counts requests for /7.html and answers with a page that is not a status page.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        firstStationAt(server.getAddress().getPort());

        contextMenu(0, TRACK_INFO);
        ShadowDialog.getLatestDialog().dismiss();
        // The second Track info still opens with the station title, yet the page was requested
        // only once.
        contextMenu(0, TRACK_INFO);
        assertEquals(1, asked.get());
        assertEquals("Dangdut Melayu", info(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void sharingAStationSendsItsTitleAndAddress() {
        contextMenu(1, SHARE);
        // Share from row 1 sends that row's title and its address.
        assertEquals("Listening to Dangdut Jaipong http://localhost:8000/dangdut-jaipong", sharedText());
    }
}
