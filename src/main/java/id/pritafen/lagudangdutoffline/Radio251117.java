/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending action intents to AudioService, which it binds to in onStart and
 * unbinds from in onStop. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio251117_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, time, seek bar and buttons in
 * step with the player, but only while the service holds this activity's playlist. Row context
 * menus set sounds through a permission chain, fetch track info into managed dialogs, or manage
 * cached downloads.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as click listener for the control buttons and as item click and context menu listener for
 * PlaylistAdapter, which receives this activity in updateAdapter. Nearly every method shares the
 * playlist and audioService fields, and most check both for null, since either may be absent until
 * the load or the bind completes.
 */
public class Radio251117 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the argument
     * material.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshProgress falls back to a flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the menu exists; onCreateOptionsMenu replays
     * it and onSaveInstanceState keeps it across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both hold the same tracks, and PlaylistManagerReceiver replaces it with each loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    private PendingTask pendingTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Reused by showToast for every message.
     */
    private Toast toast;
    /**
     * applyControlColor overwrites both control colors, from the toolbar theme or from the toolbar
     * swatch.
     */
    private int controlColor;
    private int secondaryControlColor;
    private int controlsBackgroundColor;
    /**
     * Last text given to setStatusText, kept even when the title view is missing; saved and
     * restored across recreation and compared with no_track by AudioServiceReceiver.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog: read from the live ScrollView in
     * onSaveInstanceState, restored in onCreate, reapplied in onPrepareDialog and reset to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by setTrackInfo, saved and restored with the instance
     * state, and shown by onPrepareDialog; setTrackInfo writes artist, album and year as empty
     * strings.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the track info menu entry before dialog 3 opens,
     * parcelled by onSaveInstanceState while non-null, and cleared once info is shown or the fetch
     * is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the stream whose metadata is not fetched again, compared in shouldFetchMetadata and
     * saved across recreation; volatile makes a write from another thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    /**
     * Set by onCreate only for a fresh launch that did not come from the notification; cleared
     * once auto-play has been decided.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    private BlinkHelper blinkHelper;
    private Runnable progressUpdater;
    /**
     * Stays -1 until onCreate asks AppInfo.getAppId; used for the app name in share texts.
     */
    int appNameResId;
    /**
     * Request code and row index of a sound change waiting on a permission; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode;
    /**
     * Bound means the connection was delivered; binding means bindService was called. onStart
     * binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean audioServiceBound;
    private boolean bindingAudioService;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareTrackEnabled;
    private boolean shareEnabled;
    private boolean timeVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, the main
     * thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack extra of the start intent; -1 means no track was
     * requested.
     */
    private int autoPlayTrack;

    /**
     * Sets defaults and builds the service connections and runnables once, so the same objects are
     * passed to bindService, unbindService, postDelayed and the blink helper for the whole life of
     * the activity.
     */
    public Radio251117() {
        playerMode = PlayerMode.STREAM;
        toast = null;
        controlColor = -536870913;
        secondaryControlColor = -536870913;
        appNameResId = -1;
        audioServiceBound = false;
        bindingAudioService = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareTrackEnabled = true;
        shareEnabled = true;
        timeVisible = false;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Kept in a field because unbindService in onStop must receive the same connection object
        // that bindService in onStart or playTrack was given.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // ServiceBinder exposes the service through serviceRef; the null checks below
                // cover a null result from get().
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                audioServiceBound = true;
                updateNowPlaying();
                // Restarts the blinking time label when the activity reconnects to a player paused
                // on this playlist, as PlaylistManagerReceiver does after a load.
                if (audioService != null && isThisPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
                if (!(playlist == null || audioService == null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When both hold the same tracks, the activity adopts the service's
                        // instance so current index, modes and state are shared, and the adapter
                        // is pointed at it too. Example: with the service on index 3, the
                        // activity's playlist now also reports index 3.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // The value 3 is written to playerType wherever this activity hands
                            // the service a playlist, and is sent as the PLAYER_TYPE extra in
                            // onStart and onClick.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // A service with no playlist, or an empty one, receives this activity's
                        // playlist, so auto-play below has tracks to start.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // Auto-play runs at most once per launch. An AutoPlayTrack index from the
                    // start intent wins over the first-track default, and both flags are cleared
                    // so a later rebind in onStart does not restart playback. As in
                    // updateAdapter, it never interrupts playback.
                    boolean mayPlay = audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSameAs(servicePlaylist);
                    // Example: started with AutoPlayTrack 2 while the service is stopped, mayPlay
                    // is true and track 2 starts; if the service is playing anything, or paused on
                    // this same playlist, nothing starts, yet the index is still dropped.
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirstTrack = false;
                        return;
                    } else if (autoPlayFirstTrack) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlayFirstTrack = false;
                        return;
                    } else {
                        return;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared; onStart checks it together with
                // bindingAudioService before binding again.
                audioServiceBound = false;
            }
        };
        audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // mergeCache is called only after setCacheFile has named audio_cache.dat, with
                // this activity's own cache file name as its argument.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                audioCacheServiceBound = true;
                audioCacheService.setCacheFile("audio_cache.dat");
                audioCacheService.mergeCache("Radio251117_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                audioCacheServiceBound = false;
                // The pending task is dropped together with the connection.
                pendingTask = null;
            }
        };
        // Toggles the elapsed time label on and off
        blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    // INVISIBLE keeps the label's space, so the controls do not shift while it
                    // blinks.
                    timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    // Example: with timeVisible false the label turns INVISIBLE and the flag
                    // becomes true, so the next tick makes it VISIBLE again.
                    timeVisible = !timeVisible;
                }
            }
        });
        // Refreshes seek bar and elapsed time, then reposts itself after 1000 ms only while the
        // player reports isPlaying, so it stops by itself after a pause or stop; updateNowPlaying
        // starts it. A position of -1 means the player has none and shows as 0:00.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                            return;
                        }
                        return;
                    }
                    // Without a seek bar only the time label is updated, and the repost goes
                    // through that label instead.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track. With a title, whichever of artist, album and year exist
     * are added in parentheses, comma separated; without a title the uri is used alone; streams
     * append their uri after the title and a space. Example: title Song, artist Ann, no album,
     * year 1999 gives Song (Ann, 1999). A null item formats an empty text into listening_to.
     */
    private String getShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details = details + album;
                            if (hasYear) {
                                details = details + ", " + year;
                            }
                        } else if (hasYear) {
                            details = details + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isStream() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound behind the storage
     * permission. Request code 1, 2 or 3 and the row index are stored first, because the rationale
     * dialog and onRequestPermissionsResult read them later. Without the permission and with no
     * rationale due, the system request is sent with the same code, so onRequestPermissionsResult
     * can tell which sound was asked for.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Only with the storage permission granted does the sound get set right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Only the positive button keeps the pending values, for
                            // onRequestPermissionsResult. Every other path clears them.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio251117.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to setSound types 1, 2 and 4; code 3 becomes type 4, the alarm type
        // that getSoundTypeName expects. Example: alarm on row 5 arrives as code 3 and calls
        // setSound(5, 4).
        switch (requestCode) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is finished here, so both values return to -1, which onActivityResult reads
        // as nothing pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read Radio251117_playlist.json, passing maxAgeMillis
     * with it: onCreate passes 0 when track info is pending and one day otherwise, onRestart one
     * day. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.action.LOAD", null, this, Radio251117_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251117_playlist.json");
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with fetched metadata, or with StreamMetadata.empty() when none was fetched. Task and
     * item are cleared before posting so onSaveInstanceState stops parcelling the item. The posted
     * steps run in order: drop progress dialog 3, fill the fields, scroll to the top, then
     * showDialog(2), whose onPrepareDialog reads those fields. audioItem must be non-null, as
     * setTrackInfo reads its title.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(audioItem.uri);
                }
            });
        }
    }

    // One step each of the track info helpers (Radio251117InfoLoadCallback and
    // Radio251117ShowTrackInfoRunnable): drop the task, scroll to the top, drop the pending item
    void clearTrackInfoTask() { trackInfoTask = null; }

    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    void clearTrackInfoItem() { trackInfoItem = null; }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores its name under PLAYLIST_MODE in the shared audio preferences, where
     * getPlayMode looks first. commit writes synchronously. Menu items pass a null message, so
     * only the shuffle indicator shows a toast.
     */
    private void setPlayMode(Playlist.PlayMode playMode, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.playMode = playMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode rather than by writing its playlist,
     * and is stored under REPEAT_MODE. Playlists built by expandPlaylist or received in
     * PlaylistManagerReceiver start with RepeatMode.OFF, whatever is stored here. A null message
     * skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the trackInfo fields read by onPrepareDialog. With metadata, the title gets the stream
     * title after two line separators, and the stream section gets five lines: online status,
     * current and unique listeners, peak, maximum and bitrate. Example: item title Radio One with
     * stream title Tune gives Radio One, a blank line, then Tune. Artist, album and year are set
     * empty, so onPrepareDialog hides their rows.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcastInfo;
        // The check against StreamMetadata.empty() is by reference, so only that object counts as
        // no metadata; an empty stream title keeps the plain item title.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only while this activity's playlist is playing. In every other case
     * the play button is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (!playing || !isThisPlaylistActive()) {
            showPause = false;
        } else {
            showPause = true;
        }
        // Each button is looked up once and cached in its field; a missing view is skipped.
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service gives for it. CacheSyncTask calls this from its background thread.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    // Skips metadata lookups for the stream that last failed
    private boolean shouldFetchMetadata(String url) {
        // With nothing recorded, lastBadHtml is null and any non-null url passes.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Route to a sound change where canWriteSettings is false. The pending values are stored, then
     * OK opens the system screen that grants this package write access to settings, with request
     * code 50. onActivityResult checks canWriteSettings again and, when granted, reenters
     * setSoundWithPermission, which still has to pass the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:id.pritafen.lagudangdutoffline"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void adjustPlaylist(Playlist newPlaylist) {
        // Acts only when both the service and the new playlist exist; if the service holds other
        // tracks altogether, it returns early and the service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already has this exact playlist, only its state is carried over.
                // Otherwise the service's index is reused when it still points at the service's
                // current item; if not, that item is searched in the new list by equality, then by
                // uri. Example: service index 4, but its current item sits at position 2 of the
                // new list, so 2 becomes the current index. A -1 or out of range index leaves the
                // new list's index unchanged.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the new playlist before the service is handed
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. A color of -1 means take
     * the toolbar theme's text color, as onCreate does; onToolbarSwatchReady passes the swatch
     * text color instead. If the theme attribute does not resolve in the -1 case, controlColor
     * keeps its previous value. secondaryControlColor is derived from controlColor through the
     * same theme.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeResId = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ThemeAttrUtil.getTextColor(ThemeAttrUtil.getThemedContext(this, themeResId));
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int toolbarThemeResId = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryControlColor = ThemeAttrUtil.getSecondaryColor(ThemeAttrUtil.getThemedContext(this, toolbarThemeResId), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with controlColor.
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid with an item,
     * item not a live stream, and for type 1 a phone radio present. Passing all, the item, the
     * playlist folder and the type go to SetRingtoneService. Each failure shows a long toast and
     * stops. Callers pass types 1, 2 or 4, the only ones getSoundTypeName accepts.
     */
    private void setSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time label is looked up once and cached; onStop clears the cached title and seek bar but
     * keeps this one.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the current index on the activity's playlist first, so the service receives the
     * playlist already pointing at the track. Playback starts only when the adapter has an item at
     * that index and the service is known. The play action goes through startService; if not yet
     * bound, the same intent is used to bind and the connection callback refreshes the display,
     * otherwise updateNowPlaying runs at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // updateNowPlaying sets the title only while trackTitleView is null, so clearing it
            // here makes the new track's text appear.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindingAudioService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Stored even when the view is missing, so onSaveInstanceState keeps it and the Stopped and
     * NOW_PLAYING_TEXT handlers can compare against it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps sound types to a label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value, such as 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The expanded playlist is stored with setCurrentPlaylist before the service is started, so the
     * manager finds it waiting. SAVE_AFTER_EXPANDING asks it to write Radio251117_playlist.json.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251117_PlaylistManager.class);
        // The expander describes the playlist object the manager fills: play mode from
        // getPlayMode, repeat mode OFF, and ownerClassName set to this activity's class.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio251117/radio_playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio251117_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four track arrays go as resource ids, the same four arrays that onCreate hands to
        // fromResources when the playlist is not expandable.
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251117_track_files);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251117_track_titles);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251117_track_descriptions);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251117_track_types);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251117_playlist.json");
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as item and context menu listener and
     * the radio row layout, and otherwise gives the existing adapter the current playlist. The
     * list then scrolls to the saved position. Auto-play follows the same rules as
     * onServiceConnected; if the service is not known yet, the flags stay set for the connection
     * callback.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251117));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: service paused on another playlist gives isSame false, so the requested
                // track starts; paused on this playlist, or playing anything, it does not.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            // Reached after either auto-play branch, so the first-track default is used at most
            // once.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preferences shared by any activity that opens this name, unlike getPreferences used
     * for the list position, which belong to this activity alone.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("id.pritafen.lagudangdutoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored PLAYLIST_MODE name, then the activity's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.PlayMode getPlayMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode playMode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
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
     * Scrolls to the stored first visible row, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, which the layout manager returns when no row is
     * fully visible, becomes 0. With a playlist it also stores the player state name and current
     * index, so playerState must be non-null here.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the label visible, so a blink stopped mid-cycle does not leave
     * the time hidden. Does nothing until the time view has been looked up.
     */
    private void resetBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gate for every display update from the service: true only when the service holds a playlist
     * with the same tracks as this activity's.
     */
    private boolean isThisPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Zeroes seek bar and time label when the player stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only a phone type of
        // PHONE_TYPE_NONE rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // A read-only mount does not qualify.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the options menu exists
     * the request is kept in startProgressWhenActionReady, which onCreateOptionsMenu replays.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    /**
     * Also clears the kept request, so a menu created later does not start progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Refreshes title, time and play or pause button from the service, only when it holds this
     * playlist. The title is fetched only while trackTitleView is null, that is before the first
     * lookup or after playTrack or onStop cleared it. While playing, progressUpdater is scheduled
     * after 1000 ms and then reschedules itself.
     */
    private void updateNowPlaying() {
        if (audioService != null && isThisPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String time = "0:00";
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setTimeText(time);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist object reaches the manager through setCurrentPlaylist before the SAVE request is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.action.SAVE", null, this, Radio251117_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251117_playlist.json");
        Radio251117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id is the row
     * position, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. The ringtone entry also needs telephony, as setSound does. An
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251117_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write settings screen opened by
     * requestWriteSettingsPermission. resultCode is not used; canWriteSettings is asked instead.
     * With the grant and both pending values set, the sound request resumes at the storage
     * permission step; without the grant the pending values are cleared. super runs for every
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the service this playlist and starts it at the
     * current index, or at 0 without a playlist; pause and stop only send their action. Previous
     * and next go to the service when it plays this playlist; otherwise they only move the local
     * current index and redraw the list, without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isThisPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isThisPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from the saved mode: SEQUENTIAL becomes SHUFFLE, anything else
                // becomes SEQUENTIAL.
                if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Example: a playlist on
                // ONE_TRACK moves to ALL_TRACKS and shows repeating_all_songs. Without a playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches row menu choices. The item id is the row position and the group id selects the
     * action; an item id of -1 or an unknown group goes to super, and each handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {

            // Track info: the item is stored and progress dialog 3 opened; onPrepareDialog for id
            // 3 starts the fetch for trackInfoItem.
            case 6:

                if (playlist != null) {

                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }

                break;

            // Sound groups 1, 2 and 3 pass their group number as request code. Where writing
            // settings is not allowed the settings screen comes first; either way
            // setSoundWithPermission checks the storage permission afterwards.
            case 1:

                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;

            case 2:

                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;

            case 3:

                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;

            case 4:

                if (shareTrackEnabled) {
                    // The share intent is sent only when an item was found; a missing playlist or
                    // item only shows a toast.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String message = getShareText(item);
                            String text = message.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                    : message;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Download then play, only for cacheable items that are not live streams. The play
            // intent for AudioService is wrapped in a PendingIntent under a fresh
            // NotificationIds.next() code, since PendingIntent matching ignores extras; it carries
            // the row index, playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the playlist file. The cache service gets it directly
            // when connected, otherwise inside a DOWNLOAD intent.
            case 11:

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("id.pritafen.lagudangdutoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_MANAGER_PREFIX", Radio251117_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio251117_PlaylistManager.createLoadIntent(this, "Radio251117_playlist.json");
                        playIntent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends this choice with an error toast and no
                        // download.
                        if (autoplayIntent == null) {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        if (audioCacheService != null) {

                            audioCacheService.download(item.uri, false, true, autoplayIntent);
                        } else {

                            final Intent intent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", item.uri);
                            intent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", true);
                            intent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            // Download without playing, for the same kind of items; the cache service is called
            // directly when connected, otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12:

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {

                            final Intent intent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", item.uri);
                            intent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {

                            audioCacheService.download(item.uri);
                        }
                    }
                }

                break;

            // Cancelling needs the connected cache service; otherwise nothing happens.
            case 13:

                if (playlist != null && audioCacheService != null) {

                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;

            // Deleting the cached file goes through a DELETE intent when the cache service is not
            // connected.
            case 19:

                if (playlist != null) {

                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {

                        if (audioCacheService == null) {
                            Intent intent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {

                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }

                break;

            // Stop, like pause in group 16, acts only when the row is the current track of this
            // playlist in the service; other rows are ignored.
            case 17:

                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15:

                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            // Restart: the current track of this playlist seeks to 0 and its saved cache progress
            // is zeroed; for any other row only the saved progress is zeroed, which needs the
            // cache service. The list is redrawn only when something changed.
            case 18:

                boolean changed = false;

                if (audioService != null && playlist != null) {

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {

                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up controls and list, restores saved state, and decides how the playlist arrives. When
     * the playlist manager is idle, an expandable playlist is loaded from its saved file, while a
     * fixed one is built from the resource arrays and shown at once; when the manager is busy, the
     * activity waits for its broadcast and shows progress if it is expanding. Volume keys, ads,
     * display rotation and control colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251117_activity_title);

        // The stub is filled with the radio_controls layout before the buttons are looked up,
        // because they live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID makes the inflated controls keep the id from their own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // recyclerView is used without a null check here and in later methods, so audio_main must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not change the list's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppId(this);
        }

        boolean willHaveTrackInfo = false;

        // Restores the dialog, status and menu state written by onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A parcelled trackInfoItem means a fetch was pending when the state was saved;
            // willHaveTrackInfo then makes loadPlaylist use a max age of 0.
            if (trackInfoItem != null) {
                willHaveTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch gives true; a launch from the notification or a recreation after
        // rotation gives false, so playback is not started again.
        autoPlayFirstTrack = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, no new request is sent; the result comes
        // through PlaylistManagerReceiver.
        if (!Radio251117_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio251117_track_types, R.array.Radio251117_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A pending or showing track info dialog asks for a max age of 0 instead of one
                // day.
                loadPlaylist(showingTrackInfo || willHaveTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio251117/radio_playlist_3";
                // fromResources returns the filled expander, which replaces the local variable
                // before the modes are set.
                expander = expander.fromResources(this,
                        R.array.Radio251117_track_files,
                        R.array.Radio251117_track_titles,
                        R.array.Radio251117_track_descriptions,
                        R.array.Radio251117_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // On a fresh start both flags come from the resource arrays; after recreation they
            // were restored from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio251117_track_types, R.array.Radio251117_track_files);
            }
            if (Radio251117_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyControlColor(-1);
    }

    /**
     * Managed dialogs: a dialog is built here once per id and refreshed by onPrepareDialog on
     * every showDialog. Id 2 is the track info dialog, id 3 the indeterminate progress shown while
     * info is fetched; removeDialog(3) elsewhere discards dialog 3 so the next showDialog(3)
     * builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Context context = this;
        Dialog dialog;

        switch (id) {
            case 2:

                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(context).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
                        // onSaveInstanceState stop treating the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(context);

                progressDialog.setMessage(context.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        // Cancelling stops a running fetch with interruption, drops the item and
                        // discards dialog 3; with no task running, the dialog just closes.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share shows as an always visible action when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed starts now.
     * Otherwise refreshMenuItem is nulled so startRefreshProgress only records requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);
    }

    /**
     * A running track info task is cancelled with interruption and the pending item dropped before
     * super; audioService is cleared too.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track answers with the no_current_track toast. Refresh saves the list position
     * first, and updateAdapter scrolls back to it through restoreListPosition once the expanded
     * playlist arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            // Share text comes from the service's current track when it has one: the now playing
            // text unless it is the no_track placeholder, plus the uri for streams after a space.
            // Otherwise the playlist's current item goes through getShareText; an empty result
            // falls back to the app name. Example: now playing Tune on a stream gives listening_to
            // with Tune, then a space and the uri.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {

                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                consumed = true;
                break;

            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so the next updateAdapter scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream info and description shows heading, rule
     * and text only when non-empty, else all three are GONE; a missing title shows
     * track_has_no_title. For dialog 3 it starts the fetch for trackInfoItem, whose callbacks lead
     * to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out, when the
                        // ScrollView can reach trackInfoScrollY; it is restored only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {

                // Live streams fetch metadata by url unless that url equals lastBadHtml, in which
                // case the dialog shows at once without metadata.
                if (item.type.isLiveStream()) {
                    if (shouldFetchMetadata(item.uri)) {

                        trackInfoItem = item;

                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio251117MetadataCallback(this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {

                    trackInfoItem = item;

                    Radio251117InfoLoadCallback callback = new Radio251117InfoLoadCallback(this, item);

                    // Asset items read metadata from an asset file descriptor, all others from
                    // their uri through RemoteMetadataTask.
                    if (item.isAsset()) {

                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // music and uri a.mp3 open music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio251117ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {

                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted step that runs
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {

                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to setSound types 1, 2 and
     * 4 for pendingTrackIndex. A denial, or an empty result array as on an interrupted request,
     * does nothing. The pending values are cleared for every code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status from the manager leads to
     * expanding again, SAVED to loading the file with a one day max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio251117_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; the next onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the live dialog only while it
     * is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0. The item
     * is parcelled only while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player mode, binds to AudioService with a START action unless already bound or
     * binding, and registers three local receivers, each only while its field is null, so a
     * repeated onStart does not register twice. LocalBroadcastManager delivers only broadcasts
     * sent inside this app's process. updateNowPlaying refreshes the display at once when the
     * service is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!audioServiceBound && !bindingAudioService) {
            // Set before bindService so onStop unbinds even if the connection has not been
            // delivered yet.
            bindingAudioService = true;

            Intent intent = new Intent("id.pritafen.lagudangdutoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is still saving or
     * expanding. The sync task is cancelled, the service unbound, and the three receivers
     * unregistered and nulled so the next onStart registers fresh ones. Refresh progress is
     * stopped last.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio251117_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || bindingAudioService) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null the next updateNowPlaying rewrites the title from the service,
        // and the seek bar is looked up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A vibrant color other than -1 becomes the background of the music_controls container; the
     * swatch text color then recolors the controls through applyControlColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchVibrantColor, int swatchTextColor) {
        if (swatchVibrantColor != -1) {
            controlsBackgroundColor = swatchVibrantColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyControlColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the activity layout, which holds the recycler, the controls stub and
     * the ad container looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache service's per-track status with the playlist and player
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Radio251117 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks each playlist row tracked by the cache service and fixes its status. A row flagged
         * downloaded loses the flag when caching is off or its file is gone. Example: status
         * DOWNLOADED without the flag becomes complete when caching is on and the file exists,
         * otherwise NONE. With the player known, QUEUED rows are downloaded when downloads are
         * allowed, PLAYING or STREAMING rows that are not the current track become STOPPED, and
         * the current track takes STREAMING, PLAYING or PAUSED from the player.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changedSomething = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCacheFiles = CachePreferences.isCacheEnabled();
                final boolean queueTracks = CachePreferences.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isThisPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentAudioItem = isThisPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled is checked on each row, so a cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {

                                    if (!keepCacheFiles || !activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changedSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    if (keepCacheFiles && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changedSomething = true;
                                }

                                CacheItem.CacheStatus statusToCheck = cacheItem.status;
                                if (queueTracks && statusToCheck == CacheItem.CacheStatus.QUEUED) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (statusToCheck == CacheItem.CacheStatus.PLAYING || statusToCheck == CacheItem.CacheStatus.STREAMING) {
                                    if (!isThisPlaylistPlaying || !isCurrentAudioItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changedSomething = true;
                                    }
                                }
                            }

                            if (isThisPlaylistPlaying && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changedSomething = true;
                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the player only the downloaded flag rules run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {

                                    if (!keepCacheFiles || !activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changedSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    if (keepCacheFiles && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                }
            }

            return changedSomething;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isThisPlaylistActive()) {
                if ("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.STATE");
                    intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 0);
                    // The state extra holds a PlayerState name. Preparing shows the title and
                    // pause button and zeroes the time; Stopped resets seek bar and time, shows
                    // play and blanks the title unless it is no_track; Playing refreshes the
                    // display; Paused shows play and starts the time label blinking. Every state
                    // change then redraws the list.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing:

                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            resetBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        case Stopped:

                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            resetBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }

                            break;
                        case Playing:

                            updateNowPlaying();

                            updatePlayPauseButtons(true);

                            resetBlink();
                            break;
                        case Paused:

                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {

                        int seekPosition = intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {

                        setTimeText(TimeFormatter.format(intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0)));
                    }
                } else if ("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // An empty text shows no_track. Example: while the player is stopped and the
                    // title shows anything but no_track, a new text is replaced by an empty
                    // string, so a stopped player shows no track title.
                    String message = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.NOW_PLAYING_TEXT");
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }

                    setStatusText(message);
                } else if ("id.pritafen.lagudangdutoffline.broadcast.ERROR".equals(action)) {

                    // A non-null error message replaces the title text.
                    String errorMessage = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the activity's own,
     * a missing file leads to expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isThisPlaylistPlaying = false;

            String action = intent.getAction();
            if ("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced, so the comparison uses the old playlist:
                // the service gets the new one only when it has none or is on the same tracks.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isThisPlaylistPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlayMode();

                Playlist loadedPlaylist = Radio251117_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // Repeat resets to OFF and play mode comes from getPlayMode, whatever the
                    // loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    adjustPlaylist(playlist);
                    updateAdapter();
                    // The adjusted playlist, now with the service's index and state, is written
                    // back to the file.
                    savePlaylist();

                    if (isThisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isThisPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file: the playlist is built again through expandPlaylist.
                expandPlaylist();
            } else if ("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isThisPlaylistPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlayMode();

                Playlist loadedPlaylist = Radio251117_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    // Same steps as PLAYLIST_LOADED except the save, since expandPlaylist already
                    // asked the manager to save after expanding.
                    adjustPlaylist(playlist);
                    updateAdapter();

                    if (isThisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when no playlist arrived.
                stopRefreshProgress();
            } else if ("id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusStr = intent.getStringExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING stops the progress; other error statuses leave it
                    // running.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING:

                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
