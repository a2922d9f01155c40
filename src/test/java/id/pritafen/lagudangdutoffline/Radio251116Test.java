/*
 * Drives Radio251116 through SystemHost under Robolectric, with AudioService bound as its player,
 * and checks the list, the player buttons, the options menu, the context menu and the track info
 * dialog. setUp only builds the host and looks up the service, so each test calls open() before
 * using screen, and reopen() replaces that activity after tearing the old one down through the
 * host's controller. The helpers row, text, option and contextEntry read views and deliver menu
 * items the way the system would, and each action is followed by host.idle() before anything is
 * asserted. A station process that a test starts is kept in a field so tearDown can end it.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The first radio screen as the app joins it: its list, the player, the options and the track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio251116Test {

    private SystemHost<Radio251116> host;
    private Radio251116 screen;
    private AudioService service;
    private Process station;

    @Before
    public void setUp() {
        // Every media source reports a 600000 ms duration with no preparation delay, so playback
        // started in a test does not run out before its asserts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The service is fetched once here and reopen never refreshes this field, so later asserts
        // read the instance fetched in setUp.
        host = new SystemHost<>(Radio251116.class, AudioService.class);
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Only the track info test that runs a station sets this field; waitFor makes teardown
        // block until the process has actually exited.
        if (station != null) {
            station.destroy();
            station.waitFor();
        }
    }

    private void open() {
        screen = host.start(new Intent(Intent.ACTION_MAIN));
    }

    /** Leaves the screen and opens it again. */
    private void reopen() {
        // Pause, stop and destroy run in the order the system uses when a screen is left, and the
        // idle lets work queued by the teardown finish before the new instance starts.
        host.controller.pause().stop().destroy();
        host.idle();
        open();
    }

    private View row(int position) {
        // getChildAt indexes laid-out children rather than adapter positions, so a position only
        // means a station while that station's row is on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void option(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.idle();
    }

    /** Picks the entry with this title from the context menu a long press on the row brings up. */
    private void contextEntry(int position, String title) {
        // The builder is filled by the row's own context menu creation, then the item with the
        // matching title goes straight to onContextItemSelected, the call the system makes after a
        // long press; the first match wins and no match fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                host.idle();
                return;
            }
        }
        fail("no context entry " + title);
    }

    @Test
    public void opensWithItsStationsExpandedAndSavedThenReadFromTheSavedFile() throws Exception {
        open();
        assertEquals("Radio Dangdut 1", screen.getTitle().toString());
        assertEquals("Dangdut Klasik", text(row(0), R.id.title));
        assertEquals("Dangdut Koplo", text(row(1), R.id.title));
        // Opening the screen expands the stations and writes them to Radio251116_playlist.json in
        // the app's files directory.
        File saved = new File(screen.getFilesDir(), "Radio251116_playlist.json");
        assertTrue(saved.exists());

        // The activity is fully destroyed before the file is edited, so the next open has to load
        // the list again; seeing the edited title on row 1 shows the list was read from the file
        // rather than rebuilt from the arrays.
        host.controller.pause().stop().destroy();
        host.idle();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Dangdut Koplo", "Koplo FM").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Koplo FM", text(row(1), R.id.title));
    }

    @Test
    public void tappingAStationPlaysItAndPauseAndStopControlIt() {
        open();
        // Row 1 is the second station; the asserts that follow check that the service state drives
        // the bar's title and swaps the pause and play buttons.
        row(1).performClick();
        host.idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Dangdut Koplo", service.getCurrentItem().title);
        assertTrue(text(screen.getWindow().getDecorView(), R.id.track_title).contains("Dangdut Koplo"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.idle();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        host.idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stopping clears the track title to an empty string.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void optionShareSendsWhatIsPlaying() {
        open();
        option(R.id.share);
        // No row has been tapped, so the share text names the first station, the one a fresh open
        // starts.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Dangdut Klasik http://localhost:8000/dangdut-klasik", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionRefreshRebuildsTheListFromTheArraysAndSavesIt() throws Exception {
        open();
        File saved = new File(screen.getFilesDir(), "Radio251116_playlist.json");
        // The saved file is emptied first, so the station titles found after refresh can only have
        // come from the arrays.
        Files.write(saved.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        option(R.id.refresh);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Dangdut Koplo"));
        assertEquals("Dangdut Koplo", text(row(1), R.id.title));
    }

    @Test
    public void optionShuffleIsKeptAcrossAReload() {
        open();
        // The mode is set through the menu and read from the service after a full reopen, once in
        // each direction, so it has to be saved and read back when the screen starts.
        option(R.id.shuffle_mode_on);
        reopen();
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        option(R.id.shuffle_mode_off);
        reopen();
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
    }

    @Test
    public void optionRepeatModesReachThePlayer() {
        open();
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void optionStopStopsThePlayer() {
        open();
        // open alone starts playback, which is why the stop option has something to stop.
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        option(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void optionGoToCurrentTrackShowsItsToast() {
        open();
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheListenersAndSongOfTheRunningStation() throws Exception {
        // The station process listens on port 8000, the port the station addresses use, and its
        // second argument is the text that later appears under the station title.
        station = RadioStationHost.start(8000, "Goyang Dangdut");
        // One client requests a stream path and reads at least one byte before the dialog opens,
        // so the status read for track info counts exactly one listener; the socket stays open
        // until the context entry has run.
        try (Socket listener = new Socket("localhost", 8000)) {
            listener.getOutputStream().write("GET /dangdut-koplo HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(listener.getInputStream().read(new byte[1024]) > 0);
            open();
            contextEntry(0, "Track info");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view joins the station title and the song with a blank line between them.
        assertEquals("Dangdut Klasik\n\nGoyang Dangdut", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).contains("Listeners: 1 (1 unique)"));
    }

    @Test
    public void trackInfoWithTheStationDownShowsTheTrackWithoutStreamInfo() {
        open();
        contextEntry(0, "Track info");
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Dangdut Klasik", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoFromAStatusPageThatDoesNotParseIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // This server takes port 8000 in place of a station, counts each request for /7.html and
        // answers with a page that does not parse as a status page.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] page = "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            open();
            contextEntry(0, "Track info");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // The first dialog is dismissed so the second Track info has to open a new one.
            dialog.dismiss();
            contextEntry(0, "Track info");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The second dialog still shows, yet the page was requested only once across both.
            assertEquals(1, fetches.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void contextShareSendsTheStation() {
        open();
        contextEntry(1, "Share");
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Dangdut Koplo http://localhost:8000/dangdut-koplo", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRotationKeepsTheOpenTrackInfo() {
        open();
        contextEntry(0, "Track info");
        // Switching to landscape and recreating yields a new activity instance; the dialog still
        // showing the same station's title and description means the open track info survives the
        // configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        assertNotSame(screen, host.recreate());
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Dangdut Klasik", text(info, R.id.title_text));
        assertEquals("Live stream (local stand-in station)", text(info, R.id.description_text));
    }
}
