/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives AudioService through intents
 * and a bound connection, and shows track details for the chosen row. The playlist is built from
 * resource arrays, or, when those arrays mark it expandable, loaded from or expanded into a JSON
 * file by the Radio251118_PlaylistManager service, which answers with local broadcasts. Each new
 * playlist is synced with AudioService, which may swap the activity's playlist field for the
 * service's own instance. onCreate builds the views and starts the load, onStart binds the service
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters. Track
 * info runs in two steps: a progress dialog starts a background fetch, and its callback replaces
 * that dialog with the filled info dialog.
 */
package id.pritafen.lagudangdutoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Radio251118 - Main audio activity: playlist display, playback controls, service binding, ringtone management
public class Radio251118 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Intent extra keys read by AudioService. The track index chooses which playlist row plays,
     * and the player type tags the request with PLAYER_TYPE_RADIO.
     */
    private static final String EXTRA_TRACK_INDEX = "id.pritafen.lagudangdutoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE";
    /**
     * Keys for the activity's own preferences (getPreferences), written by saveListScroll.
     * KEY_LIST_INDEX is also read back by restoreListScroll to scroll the list.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * The keys from here down to KEY_TRACK_INFO_SCROLL_Y name Bundle entries written in
     * onSaveInstanceState and read back in onCreate, so a recreated activity can redraw the track
     * info dialog and the refresh state without fetching again.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Name of the JSON file that the playlist manager loads, expands into and saves. The same name
     * goes on every load, expand and save request, and on the load intent packed into
     * download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio251118_playlist.json";
    /**
     * Ids for the managed dialogs: DIALOG_TRACK_INFO shows the finished details, and
     * DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    // Player type the audio service uses for this radio screen
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the max age passed to the playlist load on a
     * normal start and on restart; onCreate passes 0 instead while a track info dialog is being
     * restored.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The three
     * codes below serve both as runtime-permission request codes and as the value kept in
     * pendingPermissionRequest.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    // Context menu groups
    private static final int ACTION_SET_AS_RINGTONE = 1;
    private static final int ACTION_SET_AS_NOTIFICATION = 2;
    private static final int ACTION_SET_AS_ALARM = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_GET_TRACK_INFO = 6;
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_AGAIN = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_REWIND = 18;
    private static final int ACTION_DELETE_DOWNLOAD = 19;

    private static boolean sFirstRun = true;
    /**
     * Static, so it is shared by every instance of this screen. isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when the bound service connects and cleared in onDestroy. Most methods check it for
     * null, because the bind is asynchronous and the screen can act before it completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection. Code that uses the cache service checks
     * audioCacheService for null instead of reading this flag.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running reconciliation stops between playlist items
     * once the screen is no longer visible.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills its views, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoLayout;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState saves it, onPrepareDialog restores
     * it after layout, and it is reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These text fields hold what the info dialog displays. They are set before showDialog and
     * kept in the Bundle, so a recreated dialog shows the same text without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose details are being fetched. It is non-null from the context-menu choice until the
     * fetch callback runs, and it is saved as a Parcelable so a recreated activity can start the
     * fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    // Stream whose status page could not be read last time
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable. The refresh action, saving in
     * onStop and reloading in onRestart all depend on it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is cleared
     * after the first auto-play attempt, in onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet. onCreateOptionsMenu
     * then starts the progress; hideRefreshAction clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is on screen. The dialog's OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the adapter shows. It is replaced by the service's instance on connect when the two
     * match, and by the manager's instance on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private PendingTask cacheUpdateTask;
    /**
     * Views are looked up lazily with findViewById and cached. seekBar is assigned only in
     * resetProgress, and it stays null when the layout has no R.id.seekbar; progress code then
     * updates the time label alone.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it through AppInfo.getAppId. Share text falls back to the app
     * name from this id when no track text exists.
     */
    int appNameResId = -1;
    /**
     * Request code (1 to 3) and row index waiting across the permission dialogs and the settings
     * screen, with -1 meaning none. Every outcome (grant, refusal, cancel or dispatch) resets both
     * to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    // Toolbar / theme color state
    private int themeColor = 0xdfffffff;
    /**
     * Starts equal to themeColor. applyToolbarColor derives it with getSecondaryColor when the
     * toolbar theme attribute resolves.
     */
    private int themeColorDark = 0xdfffffff;
    /**
     * bindRequested is true from the bindService call until onStop; serviceBound becomes true only
     * once onServiceConnected runs. onStop unbinds when either flag is set, so a bind still
     * pending is undone too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * These flags are only set here, where they start. With these values the context menu offers
     * track info and share, and the ringtone, notification and alarm choices are not added.
     */
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick, so the label alternates between hidden and shown.
     */
    private boolean blinkState = false;
    /**
     * Posts dialog work from the fetch callbacks onto the handler's own thread, the thread that
     * created the activity.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is used up by
     * whichever of onServiceConnected or refreshAdapter first sees both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Links the bound AudioService to this screen. On connect it reconciles the two playlists and
     * may start an auto-play; on disconnect it only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef. If get() returns null, audioService
            // stays null and the blocks below that need it are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsElapsedTime();
            updatePlaybackUi();
            // Blink the time label if the service is already paused on this playlist
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds a non-empty playlist matching ours, so we adopt its
            // instance; the service holds no playlist or an empty one, so ours is handed over; or
            // the service holds a different non-empty playlist, so it keeps playing its own and
            // nothing is changed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist object so the current position is right
                        playlist = servicePlaylist;
                        // Tags the service with the radio player type. setAutoStart receives
                        // false, because isCachingEnabled is fixed to false.
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();
                // An AutoPlayTrack index from the launch intent wins over plain auto-play. Both
                // flags are cleared, so the track starts only once per launch. As in
                // refreshAdapter, auto-play never interrupts playback.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(servicePlaylist);
                // Example: the launch intent carried AutoPlayTrack 2 and the service is stopped,
                // so row 2 plays. If the service was playing, nothing starts, but both flags are
                // still cleared.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag changes here. audioService keeps its reference until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Links the bound AudioCacheService to this screen. On connect it names the cache file and
     * merges this screen's own cache file into it; on disconnect it drops the pending update task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Methods that use the cache service test audioCacheService for null, so until this
            // runs, downloads and deletes fall back to intents sent to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio251118_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService itself is left as it was; only the flag and the pending update
            // task are reset.
            cacheBound = false;
            cacheUpdateTask = null;
            isCachingEnabled();
        }
    };

    // Blinks the time label while playback is paused
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label if blinkState is true and hides it otherwise, then flips
            // the flag, so two ticks make one on-off cycle. stopBlinking forces the label visible,
            // so it never stays hidden once blinking ends.
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the elapsed time once and reschedules itself every 1000 ms while the service reports
     * playing. The loop ends by itself when playback stops, leaving the last value on screen.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Branch for a layout with a seek bar: the seek bar and the label move
                    // together, and the next tick is posted on the seek bar.
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the label shows
                    // 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Branch for a layout without a seek bar: only the time label changes, and the
                // next tick is posted on it.
                showsElapsedTime();
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    setTimeText(formatTime(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a row: the title, then album, artist and year in brackets with
     * missing parts left out, then the URI for streams, all wrapped in R.string.listening_to.
     * Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)".
     */
    private String buildListeningText(AudioItem audioItem) {
        String listenText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));

                boolean hasArtist = ((artist != null) && (artist.length() > 0));

                boolean hasYear = ((year != null) && (year.length() > 0));
                String albumInfo = title;
                // Any non-empty part opens the brackets. Each later part is preceded by ", " only
                // when an earlier one was written, so a year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    albumInfo = title + " (";
                    if (hasAlbum) {
                        albumInfo += album;
                        if (hasArtist) {
                            albumInfo += ", " + artist;
                        }
                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        albumInfo += artist;
                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        albumInfo += year;
                    }
                    albumInfo += ")";
                }

                if (audioItem.isStream()) {
                    // albumInfo always holds the non-empty title here, so the URI is always
                    // preceded by a single space. Example: "Song (A) " followed by the stream URI.
                    listenText = (albumInfo.length() > 0 ? albumInfo + " " : albumInfo) + audioItem.uri;
                } else {
                    listenText = albumInfo;
                }
            } else {
                // Without a title, the URI alone is used. When the URI is empty too, listenText
                // stays "" and the format string gets an empty argument.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listenText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listenText);
    }

    /** Require external-storage write permission for SetRingtoneService, then dispatch the ringtone task. */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The request and row are stored first, because the rationale dialog and the later
        // permission callback both read them instead of this method's parameters.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        // When storage write permission is already granted, the code falls through to the switch
        // below and dispatches at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks the system again only on OK. Cancel, or dismissing the
            // dialog, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio251118.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // Without a rationale, the system prompt appears straight away. Its answer arrives in
            // onRequestPermissionsResult under the same code, which then dispatches using
            // pendingPermissionTrack.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to the three RingtoneManager types; any other code dispatches
        // nothing, and the pending state is cleared below either way.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, no older than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.action.LOAD", null,
                this, Radio251118_PlaylistManager.class);
        loadIntent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from the stream-metadata callback. The task and pending item are cleared at once, so
     * a cancel on the progress dialog no longer has a task to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        // The dialog switch is posted to uiHandler, so it runs on the handler's thread whichever
        // thread calls back. The progress dialog is removed before the info dialog opens.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /** Set playlist play mode (sequential/shuffle) and remember it. */
    private void setPlaylistMode(Playlist.PlayMode playMode, String displayText) {
        // Both our playlist and the service's playlist get the mode, because they can be separate
        // objects when the service holds a different list.
        if (playlist != null) {
            playlist.playMode = playMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
        }
        // Stored under "PLAYLIST_MODE", which getPlaylistModeSetting reads back for each newly
        // built or loaded playlist. commit writes synchronously before the toast shows.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if ((displayText != null) && (displayText.length() > 0)) {
            showToast(displayText);
        }
    }

    /** Set playlist repeat mode (off/one track/all tracks) and remember it. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        // The service is updated through setRepeatMode and our playlist directly. The value stored
        // under "REPEAT_MODE" is not what loaded playlists start with: they take
        // getRepeatModeSetting, which returns OFF.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((displayText != null) && (displayText.length() > 0)) {
            showToast(displayText);
        }
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always emptied, so
     * their sections hide. The shoutcast block is built only for real metadata, which is told
     * apart from StreamMetadata.empty() by identity, not equality.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // Example: item title "Radio" and stream title "Live" give a title of "Radio", a blank
        // line, then "Live". An empty stream title leaves the item title alone.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
            // Five lines: online or offline (online is non-zero when up), current listeners with
            // unique listeners, peak listeners, max listeners and bitrate, each from its own
            // string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            // With no metadata, the dialog shows only the item title and description.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument. The
     * separate cancel listener covers back and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is on and the service holds this playlist;
     * otherwise the play button is shown. Example: the service plays another screen's playlist, so
     * this screen shows play even while audio is heard.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /** Track info step of the helper callbacks: the finished task is dropped. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** Track info step of the helper callbacks: the dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Track info step of the helper callbacks: no item is waiting for its info any more. */
    void clearTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cached file exists
     * on disk. It touches the file system and is called from CacheStatusTask's background work.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * False for a null URI and for the stream that last failed. Example: if lastBadHtml holds the
     * URI being asked for, the dialog opens with empty metadata and no request is made.
     */
    private boolean shouldFetchMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Formatting of playback positions is left to TimeFormatter, so the label and progressRunnable
     * share one format.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The request and row are kept until the system settings screen returns to onActivityResult
     * with REQUEST_MODIFY_SETTINGS, which then continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the per-app "modify system settings" screen for this
                                // package, so the user can grant the write-settings access that
                                // canWriteSettings checks.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:id.pritafen.lagudangdutoffline"));
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /** Hand a newly loaded playlist to the service, keeping the current track index. */
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from ours, the new list is accepted only if the
                // service's list matches it; then the row the service is on is carried over to the
                // new list.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // The service is playing another list, so it is left untouched and the new
                    // list is not given to it.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The stored index is trusted only while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI.
                    if ((index == -1) || !AudioItem.same(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing track on the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed lookup, or any other out-of-range value, leaves
                    // the new playlist's own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state, so rows and controls drawn from the new list
                // show play or pause correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // This point is also reached when the service had no playlist, so the new list is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Show a brief toast, reusing a single Toast instance.
     *
     * @param text Text to show in the toast.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    /**
     * A color of -1 means the toolbar theme's text color is used; when that theme attribute does
     * not resolve, themeColor keeps its previous value. The result tints the play, pause and stop
     * icons and the two text labels.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrUtil.getTextColor(ThemeAttrUtil.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // The darker shade starts as the main color and is replaced by getSecondaryColor only when
        // the toolbar theme resolves.
        themeColorDark = themeColor;
        int toolbarTheme = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColorDark = ThemeAttrUtil.getSecondaryColor(ThemeAttrUtil.getThemedContext(this, toolbarTheme), themeColor);
        }
        // Each view is looked up again here, and any view the layout lacks is skipped.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(themeColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid row, not a live stream,
     * and phone service for the ringtone type. The first failure shows a toast and stops.
     * Otherwise SetRingtoneService gets the item, folder and type, and answers with a RINGTONE_SET
     * or ERROR broadcast.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream cannot become a ringtone, notification or alarm sound; the
                    // toast names the requested kind through getRingtoneTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhoneService is false only on devices reporting PHONE_TYPE_NONE. Ringtones
                    // are refused there; notification and alarm sounds are not.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The playlist folder is sent along with the item, so the service can find the
                    // item's file inside it.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up on first use, and again after onStop clears cached views.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Moves our playlist's current index first, so the row is selected even when no service is
     * bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the position and the service is
        // known. The service receives our playlist before the play intent, so the index refers to
        // this list.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            // The play action comes from the service, and the extra says which row to start.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // writes the now-playing text only when trackTitleView is null.
            trackTitleView = null;
            // When not yet bound, this binds with the same intent and returns; onServiceConnected
            // refreshes the controls once the bind completes.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept in the Bundle and compared with R.string.no_track by the audio
        // receiver before the label is cleared.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Fixed to false, so each setAutoStart(isCachingEnabled()) call here passes false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Every loaded, expanded or resource-built playlist starts with repeat OFF from here.
     */
    private static Playlist.RepeatMode getRepeatModeSetting() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Callers pass only the three
     * types listed; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Example: "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getEventCategory() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file. The refresh progress is shown until PLAYLIST_EXPANDED, or an ERROR broadcast
     * carrying ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        // Start a PlaylistManager expansion of the playlist
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio251118_PlaylistManager.class);
        // A template playlist with path, modes and owner is built here. Repeat mode is fixed to
        // OFF, and play mode comes from the stored setting.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio251118/radio_playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getPlaylistModeSetting();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template is handed to the manager through a static setter before the intent starts,
        // so it is in place before the service handles EXPAND.
        Radio251118_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource array ids for files, titles, descriptions and track types; onCreate builds the
        // non-expandable playlist from the same four arrays.
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251118_track_files);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251118_track_titles);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251118_track_descriptions);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251118_track_types);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager saves after expanding, PLAYLIST_EXPANDED in PlaylistManagerReceiver
        // does not call savePlaylist again.
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates or updates the {@link PlaylistAdapter}, restores the saved scroll position
     * and starts any pending auto-play.
     */
    private void refreshAdapter() {
        // Before onCreate has set up the list there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its context and its context-menu and
        // click listener. Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio251118));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Auto-play needs both the playlist and the service. If either is missing, the flags stay
        // set for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            // Example: the service is paused on another screen's playlist, so row autoPlayTrack
            // plays. If it is paused on this same playlist, nothing starts, so a paused position
            // is not lost.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither auto-play request pending, the method stops after restoring the
                // scroll.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Player settings live in a named preferences file, separate from the getPreferences file that
     * holds the list scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("id.pritafen.lagudangdutoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored play mode, with SEQUENTIAL as default. getSharedPreferences returns an
     * object, so the stored or default name is what comes back, and the fallbacks below apply only
     * when prefs is null.
     */
    private Playlist.PlayMode getPlaylistModeSetting() {
        SharedPreferences prefs = getPlayerPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a PlayMode name.
        Playlist.PlayMode playMode = (prefs != null) ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            } else if (audioService != null) {
                playMode = audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Scrolls to the row stored by saveListScroll, or to row 0 when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Remembers the first fully visible row. The playlist's state and current index are written
     * too, and commit writes them synchronously before the activity pauses.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so row 0 is stored.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        // These two values are written only when a playlist exists.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The timer is stopped and the label forced visible, because the last tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guard used before UI updates and remote control, so broadcasts and controls for another
     * screen's playlist leave this screen alone.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Sets the seek bar to 0 and the label to 0:00; this is the only place the seek bar is first
     * looked up.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE gets false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED, so read-only and removed
     * storage count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress in the toolbar.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // The menu is not created yet; start the progress once it is
            startWhenReady = true;
        }
        startProgressWhenActionReady = startWhenReady;
    }

    /**
     * The pending flag is cleared as well, so a later onCreateOptionsMenu does not start the
     * progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * BlinkHelper drives blinkTimer's runnable; stopBlinking ends it.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is written only if the cached
     * title view is null, so after playTrack or onStop clears it, the service's now-playing text
     * is shown again.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // setTrackTitle looks the view up, so later calls skip this until the cached view
                // is cleared again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop; progressRunnable keeps rescheduling itself
                // while playback continues.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through a static setter before SAVE is sent;
     * PlaylistManagerReceiver does nothing on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.action.SAVE", null,
                this, Radio251118_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio251118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Entry point for a track-item selection from RecyclerView. */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row position and the group is the action, so onContextItemSelected
     * recovers both from the chosen MenuItem.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; without one the menu gets a
                // generic header instead of the title.
                menu.add(ACTION_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only on a device with phone service, matching the same check
            // in setAsRingtone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(ACTION_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ACTION_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ACTION_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251118_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static sActivityHelper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If access was granted and a request is still pending,
     * the chain goes on to the storage permission for that request and row; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        // Every result, including REQUEST_MODIFY_SETTINGS, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop are sent to the service. Previous and next go
     * to the service only while it holds this playlist; otherwise they move our own index and
     * redraw. The shuffle and repeat indicators change the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from our playlist's current row, or row 0 when there is no playlist;
                    // the service receives this playlist first, so the index refers to it.
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(playIntent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Not playing this list: the selection moves back one row without playing, and the
                // adapter redraws to show the new current row.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored setting rather than
                // the playlist's own field.
                if (getPlaylistModeSetting() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: with no
                // playlist the current mode counts as OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; -1 marks an item not built by onCreateContextMenu,
        // which goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog starts
        // the fetch.
        if (groupId == ACTION_GET_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(position);
                if (trackInfoItem != null) {
                    gettingTrackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case ACTION_SET_AS_RINGTONE:
                // Each set-as choice first needs write-settings access, then the storage write
                // permission, before SetRingtoneService is started.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;
            case ACTION_SET_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                    }
                }
                break;
            case ACTION_SET_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                    }
                }
                break;
            // Shares the row's listening text as plain text. When that text is empty, it falls
            // back to listening_to with the app name.
            case ACTION_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String listeningText = buildListeningText(shareItem);
                            String intentText = listeningText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                    : listeningText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", intentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-and-play: the cache service receives a PendingIntent for the play request
            // and fires it later, so playback of the row starts once the download finishes. It
            // applies only to cacheable rows that are not live streams.
            case ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from
                        // NotificationIds.next(), because PendingIntents matching on intent and
                        // request code would share one instance and its extras.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        // The play intent carries the row, the player type, the playlist id, the
                        // manager's action prefix and the title, so AudioService can start this
                        // track later on its own.
                        Intent playIntent = new Intent("id.pritafen.lagudangdutoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251118_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads the saved JSON playlist rides along, so the
                        // service can get the playlist back after this screen is gone.
                        Intent loadIntent = Radio251118_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        // Flags 0: an existing matching PendingIntent is reused as it is.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When bound, the download is requested directly; otherwise a DOWNLOAD
                            // intent carrying the same autoplay PendingIntent starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventCategory();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with autoplay false, sent directly when bound and by intent
            // otherwise.
            case ACTION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(downloadItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case ACTION_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case ACTION_PLAY:
            case ACTION_PLAY_AGAIN:
                playTrack(position);
                getEventCategory();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist, so another screen's playback is not paused or stopped.
            case ACTION_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case ACTION_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: on the current row it seeks to 0 and resets the cached progress; on any
            // other row it resets only the cached progress, when the cache service is bound. The
            // list redraws only if something changed.
            case ACTION_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when bound and by a DELETE intent otherwise.
            case ACTION_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order: the control bar is inflated and wired, the list is set up, saved state and launch
     * extras are read, and then the playlist is built from resources or requested from the
     * manager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio251118_activity_title);
        // The radio control bar is inflated into the ViewStub; View.NO_ID keeps the stub's own id,
        // R.id.music_controls, on the inflated layout, which onToolbarSwatchReady looks up later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation gives nothing, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip a relayout when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; instances set up by the field initializer start at -1.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppId(this);
        }
        boolean restoringTrackInfo;
        // Restoring: the info dialog counts as being restored when it was showing or when a fetch
        // was in flight.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString(KEY_LAST_BAD_7_HTML);
            gettingTrackInfoItem = bundle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(KEY_STATUS_TEXT);
            // A saved status text is written to the title label at once, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        // A notification launch or a recreation skips auto-play, while an explicit AutoPlayTrack
        // index is still read.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: after a rotation the bundle is non-null, so autoPlayOnStart is false and
        // nothing starts playing again.
        autoPlayOnStart = bundle == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from the JSON file; otherwise
        // the playlist is built at once from the resource arrays.
        if (!Radio251118_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251118_track_types,
                    R.array.Radio251118_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes ONE_DAY_MILLIS; a recreation with the info dialog
                // open passes 0.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // The non-expandable path builds the playlist synchronously with the stored play
                // mode and repeat OFF, then fills the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio251118/radio_playlist_4";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio251118_track_files,
                        R.array.Radio251118_track_titles,
                        R.array.Radio251118_track_descriptions,
                        R.array.Radio251118_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playMode = getPlaylistModeSetting();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so the playlist will come by broadcast after onStart registers
            // the receiver. Only a fresh start recomputes the flags, and progress is shown if an
            // expansion is running.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio251118_track_types, R.array.Radio251118_track_files);
            }
            if (Radio251118_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display's rotation at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are built here once per id and then cached by the framework. The progress
     * dialog is removed with removeDialog after each use, so every request builds a new one;
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoLayout, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoLayout = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoLayout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch with interruption and
                // removes the dialog. If no task is running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is shown as an action icon when enabled, and the refresh item
     * is kept only for an expandable playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareActionEnabled is only set where it is declared, where it is true, so share stays in
        // the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for showRefreshAction and hideRefreshAction. A progress
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            // Clearing refreshItem makes later showRefreshAction calls only set the pending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) asks the fetch to stop, and AsyncTask does not call onPostExecute for a
     * cancelled task, so no dialog is shown on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // audioService is cleared here, not in onServiceDisconnected.
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each branch sets handled; unhandled items, and the shuffle items whose handled stays false,
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This branch always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items apply only when a playlist exists; otherwise the item goes to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text is the service's now-playing text unless it equals no_track; for a stream
            // the URI follows after a space. Without a current service track, the playlist's
            // current row is described, and with nothing at all, the app name.
            case R.id.share: {
                String shareText = "";
                // Example: now playing "X" on a stream gives listening_to("X") followed by a space
                // and the stream URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no current track, and only if the playlist
                    // has a current row.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                // Both share paths fall back to listening_to with the app name when no text was
                // built.
                String intentText = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", intentText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The mode is applied without a toast; handled stays false, so the superclass also
            // sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends stop to the service when it is known; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll and player state on every pause, so restoreListScroll finds them when
     * the list is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills title, artist, album, year, the
     * trackInfoShoutcast text and the description; for the progress dialog it starts the fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is true and the layout exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoLayout != null) {
                TextView titleText = (TextView) trackInfoLayout.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows R.string.track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider and text are shown together only when its field
                // is non-empty, and all three are hidden otherwise.
                View artistHeading = trackInfoLayout.findViewById(R.id.artist_heading);
                View artistLine = trackInfoLayout.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoLayout.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoLayout.findViewById(R.id.album_heading);
                View albumLine = trackInfoLayout.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoLayout.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoLayout.findViewById(R.id.year_heading);
                View yearLine = trackInfoLayout.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoLayout.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoLayout.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoLayout.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoLayout.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoLayout.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoLayout.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoLayout.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; before layout the
                        // ScrollView has no content height, and scrollTo would be clamped to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoLayout.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Three fetch paths: live streams read server metadata, assets read tags through an
            // AssetFileDescriptor, and everything else reads tags from the URI.
            final AudioItem trackItem = this.gettingTrackInfoItem;
            if (trackItem != null) {
                // Live streams get server status instead of file tags. If a stream's status page
                // failed last time (lastBadHtml), the dialog opens with empty metadata and no
                // new request is made.
                if (trackItem.type.isLiveStream()) {
                    // Only ERROR_HTTP and ERROR_PARSE errors record the stream in lastBadHtml, so
                    // other failures are retried on the next request.
                    if (shouldFetchMetadata(trackItem.uri)) {
                        this.gettingTrackInfoItem = trackItem;
                        MetadataFetchTask.TrackCallback metadataListener = new MetadataFetchTask.TrackCallback() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only ERROR_HTTP and ERROR_PARSE keep the failed stream, so it is not fetched again
                                if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_PARSE) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // A stream that failed before gets the empty metadata object, which
                    // setTrackInfo recognises by identity and so leaves the server section out.
                    showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                this.gettingTrackInfoItem = trackItem;
                // One tag callback serves both the asset and the remote fetch.
                InfoCallback tagListener = new InfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(final TrackMetadata tags) {
                        // Task state is cleared before posting, so a cancel on the progress dialog
                        // no longer has a task to cancel.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    // With no tags, the dialog shows the row's own title, artist,
                                    // album and year.
                                    TrackMetadata info = tags != null ? tags : new TrackMetadata(trackItem.title, trackItem.artist, trackItem.album, trackItem.year);
                                    trackInfoTitle = info.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset rows are opened from the APK's assets; openFd may throw, and that is
                // handled below.
                if (trackItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // On failure to open the asset, the info dialog still opens, with the
                        // row's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    setTrackInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Rows that are neither live streams nor assets have their tags read from the URI.
                RemoteMetadataTask tagTask = new RemoteMetadataTask(tagListener);
                trackInfoTask = tagTask;
                tagTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, for example after the fetch state was cleared, the progress
            // dialog is just removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 carry out the request for the row kept in pendingPermissionTrack once the first
     * permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // An empty result array means the request was cancelled, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes handed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return: after an expansion it is expanded again,
     * and after a save it is reloaded with the one-day max age. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // readStatus reports the manager's last recorded outcome for this playlist.
            PlaylistStatus status = Radio251118_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts and flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch in flight is saved as its item, so the restored activity can start the fetch
        // again.
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        bundle.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoLayout != null) {
            View scrollView = trackInfoLayout.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService once per start, registers the three local receivers, then refreshes the
     * controls from the service if it is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Player mode is read again on each start.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // bindRequested stops a second bind while one is pending; playTrack sets the same flag
        // when it binds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("id.pritafen.lagudangdutoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.lagudangdutoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before onServiceConnected, audioService may still be set from an earlier bind;
        // updatePlaybackUi does nothing while it is null.
        updatePlaybackUi();
    }

    /**
     * Stops the cache reconciliation, unbinds, unregisters the receivers and clears cached views,
     * so the next start looks them up again and shows the now-playing text afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out when the screen stops, unless the manager is
        // saving or expanding, so two writes to the JSON file do not overlap.
        if (playlistExpandable && !Radio251118_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled with interruption; the task checks isCancelled between items and skips its
        // redraw.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding also happens when only a bind was requested, so a pending bind does not
        // outlive the screen.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With the title view cleared, updatePlaybackUi writes the service's now-playing text on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears the pending flag; a running load or expansion
        // is reported again through the receivers after the next start.
        hideRefreshAction();
    }

    /**
     * Paints the control bar in the toolbar's background color unless it is -1, then passes the
     * text color to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's replies. Loaded or expanded playlists replace ours and are
     * synced with the service, NOT_LOADED triggers an expansion from resources, and an ERROR
     * carrying ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check below compares the service's list with our old playlist, so it must run
            // before the field is replaced.
            boolean updateService = true;
            // Example: the service holds no playlist, so updateService stays true and the loaded
            // list is handed over. If it holds another screen's list, the list is only synced and
            // shown here.
            if ("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Loaded playlists take repeat OFF and the stored play mode, whatever the file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlayMode playMode = getPlaylistModeSetting();
                Playlist loadedPlaylist = Radio251118_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // Syncs the service's current row onto the loaded list, then redraws the rows
                    // and starts any pending auto-play.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Writes the list back at once, so the saved file carries the modes just
                    // applied.
                    savePlaylist();
                    // updateService is true only when audioService is non-null, so this
                    // dereference has its service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isSeekBarEnabled();
                    showsElapsedTime();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }
            if ("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing was loaded from the file, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            // Same handling as PLAYLIST_LOADED without a save, because the expansion was asked to
            // save itself; the refresh progress ends here.
            if ("id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlayMode playMode = getPlaylistModeSetting();
                Playlist expandedPlaylist = Radio251118_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isCachingEnabled();
                }
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs nothing. Only an ERROR with a STATUS extra is looked at
            // further.
            if (!"id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus name. Only a failed expansion ends the refresh
                    // progress here.
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Takes AudioService broadcasts: state changes, position updates, now-playing text and errors.
     * Every broadcast is ignored unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playback do not touch this screen's controls or
            // title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // valueOf throws for a missing or unknown state name. After any state, the rows redraw
            // so their play or pause marks follow the service.
            if ("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing: the title is taken from the service, the pause button shows and
                    // the progress resets before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: progress resets, play shows, and the title is cleared unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // Example: statusText "Song" becomes "", while statusText equal to
                        // R.string.no_track is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlaybackUi restarts the one-second progress loop, and the
                    // label stops blinking.
                    case Playing:
                        isSeekBarEnabled();
                        showsElapsedTime();
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // Paused: the play button shows, and the frozen time blinks.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The redraw runs after every state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra counts as 0. The seek bar moves with the label only
            // when it was looked up.
            if ("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                    return;
                }
                showsElapsedTime();
                int seekPosition = intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seekPosition));
                return;
            }
            // Text from the service replaces the title. Empty text becomes R.string.no_track, and
            // while stopped, new text is blanked unless the title already reads no_track.
            if ("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.NOW_PLAYING_TEXT");
                // Example: the service is stopped, the title is "Song" and "Next" arrives, so the
                // title becomes "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // Empty or missing text shows the no_track string.
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here. An ERROR with a message shows that message in the
            // title.
            if (!"id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "id.pritafen.lagudangdutoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache status of every playlist item in line with the files on disk and the player state. */
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread. The loop checks isCancelled before each row, so onStop's
            // cancel ends the pass between items.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            // Nothing is reconciled without both a playlist and a bound cache service; changed
            // then stays false and no redraw follows.
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean online = CachePreferences.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() stands in as the current
                    // item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // With a service, the pass fixes download flags, restarts queued downloads,
                    // and marks the playing row's status.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A row flagged as downloaded whose file is gone, or whose cache
                                // is disabled, is marked incomplete.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued rows are requested again only while downloads are
                                // allowed, and only for cacheable rows that are not live streams.
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A row left marked as playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused. In any other state it is skipped and no change is
                            // recorded.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the download flags and files are reconciled; play
                    // status is left alone.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded row whose file is still there needs no change, so
                                // the loop moves on without setting changed.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread after the pass finishes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows redraw only when the pass changed something and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
