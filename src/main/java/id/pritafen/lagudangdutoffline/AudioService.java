/*
 * Runs playback as a started and bound service. A PLAY intent goes to play(), which either resumes
 * a paused track, starts playCurrent, or waits for a playlist manager through waitForPlaylist and
 * PlaylistLoadReceiver. playCurrent builds a new MediaPlayer for the playlist's current track and
 * prepares it asynchronously. onPrepared starts it, and onCompletion moves to the next track.
 * setState is the single place that changes the state: it mirrors the state into the playlist,
 * manages the foreground notification and broadcasts the change. Managers reach the running
 * service through the static instance, and handOver passes their newer playlist copies to
 * takeNewerCopy on the main thread.
 */
package id.pritafen.lagudangdutoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind it (action START) to read its state and drive
 * it with PLAY, PAUSE, STOP, NEXT and PREV intents; it reports every change as a local broadcast.
 * While a track plays it runs in the foreground with a notification that reopens the screen whose
 * playlist it plays (the playlist id is that screen's class name).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from playCurrent or waitForPlaylist until onPrepared. Playing and Paused are
     * the only states in which getCurrentPosition, getDuration and seekTo touch player, because
     * playCurrent has built one by then.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "id.pritafen.lagudangdutoffline.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";

    private static final String EXTRA_PREFIX = "id.pritafen.lagudangdutoffline.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "id.pritafen.lagudangdutoffline.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** What a playlist manager puts in its broadcasts (after its own action prefix). */
    private static final String MANAGER_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String MANAGER_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String MANAGER_ERROR = "broadcast.ERROR";
    /**
     * Extra keys of the manager's broadcasts: the id of the loaded playlist and a PlaylistStatus
     * name.
     */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MANAGER_EXTRA_STATUS = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the static playlist hooks hand newer copies to. */
    private static AudioService instance;

    /** The kind of screen driving the service: 3 radio, 0 audio. Sent with each state change. */
    public int playerType;

    private final IBinder binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * The last text broadcast. buildNotification uses it as the notification text.
     */
    private String nowPlayingText = "";

    /** Play the waiting track once its playlist arrives; a screen handing over a list clears it. */
    private boolean autoStart;
    /**
     * The id of the playlist being waited for; null means not waiting, because stopWaiting clears
     * it. The index and title come from the same PLAY request.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Non-null only while registered with broadcastManager.
     */
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // The receiver is unregistered first, so a manager answer arriving late cannot reach a
        // destroyed service.
        stopWaiting();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // When the extra is missing, the current playerType is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // PAUSE is ignored in every other state, so a player that is preparing, paused or
                // stopped is left as it is.
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // NEXT and PREV do nothing without a playlist. If the move leaves no current
                // track, playCurrent stops the service.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    playCurrent();
                }
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    playCurrent();
                }
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * PLAY plays TRACK_INDEX of the playlist, or resumes it when it is the paused track. A PLAY for
     * a playlist this service does not hold sends the load it carries and plays once it arrives.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The service waits only when the request carries a load intent and a playlist id that
        // differs from the held playlist. For example, PLAY for id "B" while holding "A" sends B's
        // load and returns.
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    intent.getStringExtra(EXTRA_TITLE), loadIntent);
            return;
        }
        if (playlist == null) {
            return;
        }
        // The screens select the track in the list they hand over, so the paused track is
        // recognised by the item, not by the current index.
        if (state == PlayerState.Paused && (index == -1 || playlist.isValidIndex(index) && currentItem.isSameTrack(playlist.getItem(index)))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // A missing index of -1 becomes 0, so a PLAY without an index on a stopped player starts
        // at the first track.
        playlist.setCurrentIndex(Math.max(index, 0));
        playCurrent();
    }

    private void waitForPlaylist(String playlistId, int index, String managerPrefix, String title, PendingIntent loadIntent) {
        stopWaiting();
        releasePlayer();
        // With currentItem null, takeNewerCopy does not look for the old track in the awaited copy
        // and accepts it as loaded.
        currentItem = null;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title != null ? title : "";
        // Lets takeNewerCopy accept the awaited copy even though it is not the same as the held
        // playlist.
        autoStart = true;
        IntentFilter filter = new IntentFilter(managerPrefix + MANAGER_PLAYLIST_LOADED);
        filter.addAction(managerPrefix + MANAGER_PLAYLIST_NOT_LOADED);
        filter.addAction(managerPrefix + MANAGER_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadReceiver = new PlaylistLoadReceiver();
        // The receiver is registered before the load is sent, so no answer can arrive before there
        // is something to hear it.
        broadcastManager.registerReceiver(loadReceiver, filter);
        setNowPlayingText(getString(R.string.audio_loading, pendingTitle));
        setState(PlayerState.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // stopWaiting leaves pendingTitle as it is, so the error message below still names the
            // track.
            stopWaiting();
            fail(pendingTitle);
        }
    }

    private void stopWaiting() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        pendingPlaylistId = null;
    }

    /** Answers of the playlist manager to the load that a PLAY sent. */
    private class PlaylistLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions carry the manager's prefix, so only the ending is compared.
            if (action.endsWith(MANAGER_PLAYLIST_LOADED)) {
                String playlistId = pendingPlaylistId;
                // An answer for another playlist, or one that comes after waiting has ended, is
                // ignored.
                if (playlistId == null || !playlistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                    return;
                }
                stopWaiting();
                // onPlaylistLoaded handed the list over just before this broadcast was sent
                if (autoStart && playlist != null && playlistId.equals(playlist.id)) {
                    playlist.setCurrentIndex(Math.max(pendingTrackIndex, 0));
                    playCurrent();
                }
            } else if (action.endsWith(MANAGER_PLAYLIST_NOT_LOADED)
                    || PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(MANAGER_EXTRA_STATUS))
                    || PlaylistStatus.CANCELLED_LOADING.name().equals(intent.getStringExtra(MANAGER_EXTRA_STATUS))) {
                stopWaiting();
                // When a screen has handed a list over, autoStart is false and no error is
                // reported.
                if (autoStart) {
                    fail(pendingTitle);
                }
            }
        }
    }

    /** Hands a freshly loaded copy of a playlist to the running service. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Hands the playlist a manager has just expanded to the running service. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** The managers call the hooks on their worker thread; the copy is taken on the main thread. */
    private static void handOver(final Playlist newer) {
        // Posting to the main looper means takeNewerCopy runs on the same thread as the service's
        // lifecycle, intent and MediaPlayer callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // instance is read when the post runs, so a service destroyed in the meantime is
                // skipped.
                if (service != null && newer != null) {
                    service.takeNewerCopy(newer);
                }
            }
        });
    }

    /**
     * A newer copy replaces the playlist being played or waited for. The track that is playing
     * stays current; a copy without it (such as an empty template) is not taken.
     */
    private void takeNewerCopy(Playlist newer) {
        // Example: after a PLAY for "B", pendingPlaylistId is "B", so a copy whose id is "B"
        // counts as awaited.
        boolean awaited = autoStart && newer.id != null && newer.id.equals(pendingPlaylistId);
        // An empty copy is never taken. A copy that is not awaited is taken only when it is the
        // same as the held playlist.
        if (newer.size() == 0 || !awaited && (playlist == null || !playlist.isSameAs(newer))) {
            return;
        }
        if (currentItem != null) {
            int index = newer.indexOf(currentItem);
            if (index == -1) {
                // If the item is not found by identity, the lookup falls back to its URI. If both
                // fail, the copy is rejected and the held playlist stays.
                index = newer.indexOfUri(currentItem.uri);
            }
            if (index == -1) {
                return;
            }
            newer.setCurrentIndex(index);
        }
        // The copy carries the current state over, just as setState would have set it on the old
        // playlist.
        newer.playerState = state;
        playlist = newer;
    }

    /** Plays the playlist's current track, or stops when it has none. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before a new one is built, so two tracks never play at once.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED goes out before preparation, so screens update as soon as the track
        // changes and not only when playback starts.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(getString(R.string.audio_loading, titleOf(item)));
        setState(PlayerState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while audio plays with the screen off. It
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder. For example, folder "music" and uri
                // "a.mp3" open "music/a.mp3". openFd works only on assets stored uncompressed in
                // the package.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed as soon as setDataSource returns, because the
                // player keeps its own reference.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once. onPrepared or onError follows on this thread's looper.
            player.prepareAsync();
        } catch (IOException e) {
            fail(titleOf(item));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // The title is set before the state, so the foreground notification that setState builds
        // shows the title instead of the loading text.
        setNowPlayingText(titleOf(currentItem));
        setState(PlayerState.Playing);
    }

    /** A finished track moves on per the repeat and play modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // If advancing leaves no current track, playCurrent stops the service.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(titleOf(currentItem));
        // Returning true marks the error as handled, so the player does not call onCompletion
        // afterwards and skip to the next track.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // stopSelf ends the service only once no screen is bound to it.
        stopSelf();
    }

    /** The track cannot be played: stop and report it. */
    private void fail(String title) {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static String titleOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        // An item with no title shows its URI. A null item gives an empty string.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The state is mirrored into the playlist, so a screen reading the playlist sees the same
        // state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            // Each Playing state rebuilds the notification, so it always shows the current
            // nowPlayingText. Paused keeps the notification but lets it be dismissed, Stopped
            // removes it, and Preparing leaves it as it was.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Paused) {
            stopForeground(false);
        } else if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all appear in a receiver's filter, so every receiver of
        // these broadcasts must list DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification's tap reopens the screen that owns the playlist. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android 8.0 on. Creating the same channel again on each build is
            // allowed and keeps a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The playlist id is the class name of the screen that owns it. The extra lets that
            // screen tell it was opened from the notification.
            Intent screen = new Intent().setClassName(this, playlist.id);
            screen.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT means each build replaces the extras of the
            // same pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Does not touch state, autoStart or the pending load. The next setState copies the state into
     * this playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Position in ms of the loaded track, -1 for none. */
    public int getCurrentPosition() {
        // -1 unless a track is playing or paused, so the player is never asked while it is missing
        // or still preparing.
        return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms of the loaded track, -1 for none. */
    public int getDuration() {
        return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the loaded track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track the player holds, or an empty item. */
    public AudioItem getCurrentItem() {
        // Returns an empty item instead of null, so callers can compare tracks without a null
        // check.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public Playlist.PlayMode getPlayMode() {
        // With no playlist, the defaults are SEQUENTIAL and, below, OFF.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int position) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
        }
    }

    /**
     * Screens build their control intents from these getters instead of copying the action
     * strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
