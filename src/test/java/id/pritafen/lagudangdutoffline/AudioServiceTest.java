/*
 * Drives AudioService the way the system would: each test hands the service a playlist, feeds
 * PLAY, PAUSE, STOP, NEXT or PREV intents straight into onStartCommand, then drains the main
 * looper so queued callbacks and local broadcasts run before anything is checked. Robolectric's
 * ShadowMediaPlayer backs every MediaPlayer the service creates. setUp gives every source a 5000
 * ms duration and records each player in creation order, so the last entry in players is the one
 * holding the current track. Results are read from the state, text, track and error broadcasts
 * gathered in broadcasts, from the service's getters, and from the shadows' data sources and
 * foreground notification.
 */
package id.pritafen.lagudangdutoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as the system runs it: intents through onStartCommand, media from the host's shadows. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, broadcast and extra name in this test, such as P +
     * "extra.TRACK_INDEX".
     */
    private static final String P = "id.pritafen.lagudangdutoffline.";
    /**
     * Fully qualified class of the screen that owns the playlists built here; the notification's
     * tap intent is expected to open this class.
     */
    private static final String SCREEN = P + "Audio440871";
    /**
     * Asset folder given to every playlist the helpers build.
     */
    private static final String FOLDER = "Audio440871/playlist_0";

    /**
     * Every local broadcast received since the last states() call, in arrival order.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled by the create listener in setUp, in creation order; a fresh player per prepared track
     * shows up here as a new entry.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(5000, 0) sets a 5000 ms duration with no preparation delay, so a prepared
        // track starts as soon as the looper idles and only completes once playToEnd moves the
        // clock 5000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // players is filled in creation order, which lets playing() read the most recent player's
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter();
        // One filter covers all five service broadcasts, so states() and lastBroadcastExtra can
        // pick them apart later by action.
        for (String action : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + action);
        }
        // An IntentFilter must list every category an incoming intent carries, so adding the
        // default one lets broadcasts tagged with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate only; intents reach the service through the direct onStartCommand
        // calls in send, never through startService.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Builds a SCREEN-owned list with one item per file, titles "Track 0", "Track 1", and so on,
     * null descriptions and the same type for every item; the error test expects these titles in
     * its messages.
     */
    private static Playlist playlist(String type, String... files) {
        int n = files.length;
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            titles[i] = "Track " + i;
            types[i] = type;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "test");
        expander.path = FOLDER;
        return expander.expand(files, titles, new String[n], types).build();
    }

    /**
     * For n = 2 this gives song0.mp3 and song1.mp3 on the local test server, both of type
     * remote_file.
     */
    private static Playlist remoteFiles(int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost:8000/song" + i + ".mp3";
        }
        return playlist("remote_file", files);
    }

    /**
     * A trackIndex below zero leaves out TRACK_INDEX, which is how pause, stop, next and previous
     * are sent; idling afterwards lets preparation, start and broadcasts finish before the caller
     * asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs only tasks that are already due without moving the clock, so a track started here
        // never reaches its 5000 ms completion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private static void playToEnd() {
        // 5000 ms matches the duration set in setUp, so exactly one track completes and the
        // service's completion handling runs once per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    /** The states broadcast so far, then forgets them. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        // Clearing means each call returns only the transitions since the previous call, which
        // lets a test check one step at a time.
        broadcasts.clear();
        return states;
    }

    private String lastBroadcastExtra(String action, String extra) {
        // The last matching broadcast wins, and null comes back when none arrived; unlike
        // states(), the list is left intact.
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                value = intent.getStringExtra(P + "extra." + extra);
            }
        }
        return value;
    }

    private DataSource playing() {
        // The most recently created player is taken as the one now playing; this fails with an
        // index error if no player was created.
        return shadowOf(players.get(players.size() - 1)).getDataSource();
    }

    @Test
    public void playsAnAssetItemInTheForegroundWithANotificationThatReopensItsScreen() {
        // the screen's own playlist, as it builds it from its arrays
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = FOLDER;
        expander.ownerClassName = SCREEN;
        // Builds the list from the screen's own resource arrays rather than the helper, so the
        // first track is expected to carry the title "Tone A4".
        service.setPlaylist(expander.fromResources(context, R.array.Audio440871_track_files, R.array.Audio440871_track_titles,
                R.array.Audio440871_track_descriptions, R.array.Audio440871_track_types).build());
        send(service.getPlayAction(), 0);

        assertEquals("Tone A4", lastBroadcastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The 5000 ms reported here comes from the media info provider set in setUp.
        assertEquals(5000, service.getDuration());
        // Playing puts the service in the foreground; the notification's content intent must
        // reopen SCREEN and mark itself with fromNotification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playsAStreamItemByItsUrl() {
        // A live_stream item makes isStreaming true, and the URL itself becomes the player's data
        // source.
        service.setPlaylist(playlist("live_stream", "http://localhost:8000/radio"));
        send(service.getPlayAction(), 0);

        assertEquals(asList("Preparing", "Playing"), states());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource("http://localhost:8000/radio"), playing());
    }

    @Test
    public void pausesResumesTheSameTrackAndStops() {
        Playlist list = remoteFiles(2);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // Discards the Preparing and Playing from the first start so the following checks see only
        // the pause.
        states();

        send(service.getPauseAction(), -1);
        assertEquals(asList("Paused"), states());
        assertFalse(players.get(0).isPlaying());
        // Resuming the paused track reuses the existing player: only Playing is broadcast and
        // players still holds one entry.
        send(service.getPlayAction(), 0);
        assertEquals(asList("Playing"), states());
        assertEquals(1, players.size());

        // a screen selects another row in the list it hands over, then sends PLAY for it
        send(service.getPauseAction(), -1);
        // Moving the index on the handed-over list and then sending PLAY with index 1 is expected
        // to prepare a new player on song1, after the Paused from the preceding pause.
        list.setCurrentIndex(1);
        send(service.getPlayAction(), 1);
        assertEquals(asList("Paused", "Preparing", "Playing"), states());
        assertEquals(DataSource.toDataSource("http://localhost:8000/song1.mp3"), playing());

        // STOP clears the current track, reports position -1 and takes the service out of the
        // foreground.
        send(service.getStopAction(), -1);
        assertEquals(asList("Stopped"), states());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goesToTheNextAndPreviousTrack() {
        service.setPlaylist(remoteFiles(3));
        // Each of the three track changes (PLAY, NEXT, PREV) prepares a new player, giving three
        // Preparing and Playing pairs in the states checked at the end.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource("http://localhost:8000/song1.mp3"), playing());
        send(service.getPrevAction(), -1);
        assertEquals(DataSource.toDataSource("http://localhost:8000/song0.mp3"), playing());
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void advancesOnCompletionAndStopsAfterTheLastTrack() {
        service.setPlaylist(remoteFiles(2));
        send(service.getPlayAction(), 0);
        // Completing song0 advances to song1 and keeps playing; completing song1, the last track
        // with repeat off, ends in Stopped with no further Preparing.
        playToEnd();
        assertEquals(DataSource.toDataSource("http://localhost:8000/song1.mp3"), playing());
        assertTrue(service.isPlaying());
        playToEnd();
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
    }

    @Test
    public void completionFollowsTheRepeatAndShuffleModes() {
        Playlist list = remoteFiles(3);
        service.setPlaylist(list);
        // ONE_TRACK makes completion of track 1 start track 1 again; ALL_TRACKS then wraps
        // completion of track 2 to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(DataSource.toDataSource("http://localhost:8000/song1.mp3"), playing());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(DataSource.toDataSource("http://localhost:8000/song0.mp3"), playing());

        // shuffled, each track plays once, then it stops
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The same list object switches to shuffle and is reshuffled; PLAY starts at whatever
        // index the shuffle left current, and first marks where this run's players begin in the
        // list.
        list.playMode = Playlist.PlayMode.SHUFFLE;
        list.shuffle();
        int first = players.size();
        send(service.getPlayAction(), list.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            playToEnd();
        }
        List<DataSource> played = new ArrayList<>();
        for (MediaPlayer player : players.subList(first, players.size())) {
            played.add(shadowOf(player).getDataSource());
        }
        // Three completions must yield exactly three new players covering all three songs; no
        // fourth player is created, and the service ends stopped.
        assertEquals(3, played.size());
        assertTrue(played.containsAll(asList(DataSource.toDataSource("http://localhost:8000/song0.mp3"),
                DataSource.toDataSource("http://localhost:8000/song1.mp3"), DataSource.toDataSource("http://localhost:8000/song2.mp3"))));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayWithALoadIntentPlaysOnceTheManagerHasLoadedTheList() throws IOException {
        Playlist other = remoteFiles(1);
        // The service holds a list with a different id, so a PLAY naming SCREEN's list cannot play
        // from what it holds.
        other.id = "another screen";
        service.setPlaylist(other);
        // Writes a two-track list under the file name the load intent below reads.
        new Playlist.PlaylistLoader(remoteFiles(2)).write(context, "Audio440871_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", SCREEN);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio440871_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Song");
        // The pending intent wraps the manager's own load intent; the service is expected to fire
        // it and wait instead of playing.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio440871_PlaylistManager.createLoadIntent(context, "Audio440871_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        idle();
        // While waiting, only Preparing is broadcast and the now-playing text is the loading
        // string formatted with the TITLE extra.
        assertEquals(asList("Preparing"), states());
        assertEquals(context.getString(R.string.audio_loading, "Song"), service.getNowPlayingText());

        // the system runs the load the service sent
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the manager's job synchronously on the intent the pending intent started, reading
        // the file written above.
        Robolectric.buildIntentService(Audio440871_PlaylistManager.class, load).create().handleIntent();
        idle();

        // Once the manager has loaded, the service takes the list with SCREEN's id and plays the
        // requested track 1, giving Preparing then Playing.
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(DataSource.toDataSource("http://localhost:8000/song1.mp3"), playing());
        assertEquals(asList("Preparing", "Playing"), states());
    }

    @Test
    public void aNewerCopyOfThePlayingListKeepsTheTrackAndAnEmptyTemplateIsNotTaken() {
        service.setPlaylist(remoteFiles(3));
        send(service.getPlayAction(), 2);
        Playlist copy = remoteFiles(3);
        copy.getItem(0).uri = "http://localhost:8000/new.mp3";
        // The copy has the same owner and track count but a different first URI; it replaces the
        // held list while keeping index 2 and the Playing state.
        AudioService.onPlaylistLoaded(copy);
        idle();
        assertSame(copy, service.getPlaylist());
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, copy.playerState);

        // After stopping, neither an expanded template with no tracks nor a loaded list with
        // another id is expected to replace the copy.
        send(service.getStopAction(), -1);
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(SCREEN, "test");
        AudioService.onPlaylistExpanded(template.build());
        Playlist other = remoteFiles(1);
        other.id = "another screen";
        AudioService.onPlaylistLoaded(other);
        idle();
        assertSame(copy, service.getPlaylist());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnErrorMessage() {
        // The shadow throws IOException when song0 is set as a source, so PLAY goes from Preparing
        // straight to Stopped and broadcasts the error string with the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/song0.mp3"), new IOException());
        service.setPlaylist(remoteFiles(2));
        send(service.getPlayAction(), 0);
        assertEquals(context.getString(R.string.audio_error_playing, "Track 0"), lastBroadcastExtra("ERROR", "ERROR_MESSAGE"));
        assertEquals(asList("Preparing", "Stopped"), states());

        send(service.getPlayAction(), 1);
        // A server-died error raised during playback of track 1 also stops the service with the
        // same kind of message, this time after Playing.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle();
        assertEquals(context.getString(R.string.audio_error_playing, "Track 1"), lastBroadcastExtra("ERROR", "ERROR_MESSAGE"));
        assertEquals(asList("Preparing", "Playing", "Stopped"), states());
    }
}
