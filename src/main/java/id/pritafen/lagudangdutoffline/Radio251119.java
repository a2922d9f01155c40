/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService and
 * downloads through an AudioCacheService. In onCreate the playlist is either built directly from
 * resource arrays or requested from the Radio251119_PlaylistManager service, whose reply
 * broadcasts PlaylistManagerReceiver turns into the shared playlist field. onStart binds
 * AudioService and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them. State, position and title changes from the service arrive through AudioServiceReceiver,
 * which updates the play/pause buttons, elapsed time, title line and list rows. The one-shot
 * autoStart and autoPlayTrack flags are used up by whichever of onServiceConnected or refreshList
 * first has both a playlist and the service. Track info uses two managed dialogs: dialog 3 shows
 * progress while a metadata task runs, and its callback fills the trackInfo fields and opens
 * dialog 2.
 */
package id.pritafen.lagudangdutoffline;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Listens for clicks on the control-bar buttons and, through PlaylistAdapter, for row taps and
 * context-menu creation. Each listener sends intents to the audio service or changes the local
 * playlist.
 */
public class Radio251119 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the app-name resource has not been looked up yet. onCreate fills it through
     * AppInfo.getAppId. The share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * pendingType and pendingIndex keep a set-as-sound request alive across the permission dialogs
     * and the system settings screen, and go back to -1 when the request is declined or handled.
     * pendingType also serves as the permission request code, so onRequestPermissionsResult gets
     * 1, 2 or 3 back.
     */
    private int pendingType = -1; // -1 none, 1 2 3 ringtone, notification, alarm
    private int pendingIndex = -1;
    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted on the music-controls bar.
     */
    private int toolbarColor;

    /**
     * Reassigned in onStart from PodcastPreferences.getPlayerMode.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColor. onCreate calls it with -1, which means the theme default, and
     * onToolbarSwatchReady calls it with the toolbar text colour. themeColorDark is then derived
     * from themeColor.
     */
    private int themeColor = -0x20000001;
    private int themeColorDark = -0x20000001;

    /**
     * serviceBound is true once onServiceConnected has run. serviceBinding is set when bindService
     * is called and is cleared only in onStop. onStart checks both so it binds once, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * This class never assigns these flags after construction. The context menu therefore never
     * offers the ringtone, notification or alarm entries, and onContextItemSelected ignores those
     * groups, while share stays available.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * with the instance state, and compared against the no_track string before the title is
     * blanked on stop.
     */
    private String statusText;

    /**
     * Flipped by the blink runnable on each tick, so successive ticks alternate the elapsed-time
     * view between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. The metadata callbacks
     * use it to update dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Null until the first connection. onServiceDisconnected leaves it set and onDestroy clears
     * it, so null checks guard every use.
     */
    private AudioService audioService;
    /**
     * Shared by the bindService calls in onStart and playTrack, and by unbindService in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Bound to the audio service; take its instance from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // updateNowPlaying does nothing unless the service's playlist is this one, so a
            // service busy with another screen's playlist leaves the title and time alone.
            updateNowPlaying();

            // Reconnecting to a paused player restarts the blinking time display, which the Paused
            // broadcast would otherwise have started.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Settles which Playlist object both sides use: an empty service gets this screen's
            // list, and a matching service list replaces the local one.
            if (playlist != null && audioService != null) {

                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {

                    // The service has no playlist yet, so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    // In this class every call to setPlaylist is followed by playerType = 3.
                    // Clearing the service's own autostart means playback starts only through the
                    // explicit play intents sent from here.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(audioPlaylist)) {

                    // The local field now points at the service's object, so index and state
                    // changes made by the service show up in this screen's rows. The adapter is
                    // switched to the same object.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A track index from the launching intent wins over autoStart. Both are cleared
                // after use, so a later reconnect does not start playback again. As in
                // refreshList, playTrack replaces what the service holds only while it is stopped,
                // or paused on a different playlist.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioPlaylist);
                // Example: started with extra AutoPlayTrack=4 while the service is stopped,
                // playTrack(4) runs. Both flags are then cleared even when the service was busy,
                // so the request is not retried later.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, so later calls can
            // still reach that instance until onDestroy.
            serviceBound = false;
        }
    };


    private PendingTask cacheManager;
    /**
     * Set by cacheConnection. When audioCacheService is null, the download and delete actions fall
     * back to start intents for AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Bound to the cache service; take its instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared audio_cache.dat file, then merges this
            // screen's own cache file into it.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio251119_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Each tick of the runnable toggles the elapsed-time view, so it blinks while paused. The
     * Paused broadcast starts it. Preparing, Playing and Stopped stop it and force the view
     * visible, so it never ends hidden.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the elapsed time once a second while playing
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    // getCurrentPosition returns -1 when there is no position. That value goes to
                    // the seek bar unchanged while the text shows 0:00.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // The runnable reschedules itself only while the service reports playing, so
                    // the chain ends on pause or stop. updateNowPlaying starts a new chain later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share/status line. Example: title "Song", album "A", artist "B", empty year gives
     * "Song (A, B)". A stream item then gets " " plus its URI. An empty title falls back to the
     * URI, and a null item gives "". The result is always formatted through the listening_to
     * string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                titleText = title;
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    titleText = audioItem.uri;
                }
            }
        } else {
            titleText = "";
        }
        return getString(R.string.listening_to, titleText);
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService, which setAsSound starts. Neither
     * branch acts on the result.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // success
            }
            else if ("id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so player updates are applied only while
     * the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are dropped, so another screen's player never
            // changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.STATE");
                intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the extra is missing or is not a PlayerState name, so the
                // service has to send the exact constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);

                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops, and the time goes back to 0:00 before any position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // reset seek bar progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // onStop nulls seekBar, so the view is looked up again here before its
                    // progress is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already reads no_track. Example: a stop
                        // after "Listening to X" clears the line, but a no_track message stays on
                        // screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play-state display
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as position 0. Without a seek bar only the time text
                // moves.
                if (seekBar != null) {
                    // update seek bar position
                    int position = intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update now playing text
                String nowPlayingText = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while stopped is
                // blanked, unless the title already reads no_track, which matches the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("id.pritafen.lagudangdutoffline.broadcast.ERROR".equals(action)) {
                // Show error message
                String error = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reconciles the cache service's per-track states with the files on disk and with what the
     * player is doing. The radio field is used without a null check, so it has to be set before
     * execute. doInBackground returns whether anything changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio251119 radio;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] arg) {
            // Set whenever a cache state is rewritten, so onPostExecute can skip the list refresh
            // when nothing moved.
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                CacheItem.CacheStatus cacheStatus;

                // Both preference values are read once per run. With caching off, no file counts
                // as saved, so every downloaded item below is demoted.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isDownloadAllowed();

                if (radio.audioService != null) {

                    // Bring the cache states in line with the current track and player state

                    boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() is used instead of the
                    // service's item.
                    AudioItem playingItem = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Checked on each item so the cancel(true) in onStop ends the loop within
                        // one iteration.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String path = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameTrack(playingItem);

                        if (radio.audioCacheService.isTracked(path)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(path);
                            // An item flagged as downloaded is marked incomplete when its cache
                            // file name is empty, the file is gone, or caching is disabled.
                            if (cacheItem.downloaded) {
                                boolean saved = false;
                                if (cachingEnabled && radio.audioCacheService != null) {
                                    String saveName = cacheItem.fileName;
                                    if (saveName != null && saveName.length() > 0) {
                                        saved = (new File(radio.audioCacheService.getCacheFilePath(saveName))).exists();
                                    }
                                }
                                if (!saved) {
                                    radio.audioCacheService.setComplete(path, false);
                                    changed = true;
                                }
                            } else {

                                // A downloaded file may have been removed; check that it still exists

                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // The reverse case: status says DOWNLOADED but the flag is
                                    // unset. A file that exists completes the item, otherwise the
                                    // status falls back to NONE. Both outcomes count as a change.
                                    boolean saved = false;
                                    if (cachingEnabled && radio.audioCacheService != null) {
                                        String saveName = cacheItem.fileName;
                                        if (saveName != null && saveName.length() > 0) {
                                            saved = (new File(radio.audioCacheService.getCacheFilePath(saveName))).exists();
                                        }
                                    }
                                    if (saved) {
                                        radio.audioCacheService.setComplete(path, true);
                                    } else {
                                        radio.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            cacheStatus = cacheItem.status;

                            // Queued items start downloading only when downloads are allowed and
                            // the item is cacheable and not a live stream.
                            if (downloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.download(audioItem.uri);
                                }
                            } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                // A row left in PLAYING or STREAMING that is no longer the
                                // service's current track is set to STOPPED.
                                if (!isPlaylistPlaying || !isPlayingItem) {
                                    radio.audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track gets STREAMING, PLAYING or PAUSED from the service. A
                        // stopped current track is left as the earlier checks set it.
                        if (isPlaylistPlaying && isPlayingItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(path, CacheItem.CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    radio.audioCacheService.setStatus(path, CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // No audio service: only check that saved and downloaded files still exist

                    int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String path = audioItem.uri;
                        if (radio.audioCacheService.isTracked(path)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(path);
                            if (cacheItem.downloaded) {
                                boolean saved = false;
                                if (cachingEnabled && radio.audioCacheService != null) {
                                    String saveName = cacheItem.fileName;
                                    if (saveName != null && saveName.length() > 0) {
                                        saved = (new File(radio.audioCacheService.getCacheFilePath(saveName))).exists();
                                    }
                                }
                                if (!saved) {
                                    radio.audioCacheService.setComplete(path, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean saved = false;
                                    if (cachingEnabled && radio.audioCacheService != null) {
                                        String saveName = cacheItem.fileName;
                                        if (saveName != null && saveName.length() > 0) {
                                            saved = (new File(radio.audioCacheService.getCacheFilePath(saveName))).exists();
                                        }
                                    }
                                    if (saved) {
                                        radio.audioCacheService.setComplete(path, true);
                                    } else {
                                        radio.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // This cast relies on doInBackground always returning a Boolean.
            boolean needVisualUpdate = (Boolean) result;
            if (! isCancelled()) {
                // Redraws only when some state changed, so an idle sync causes no list refresh.
                if (needVisualUpdate) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Content of the track-info dialog (id 2). showTrackInfo or the metadata callbacks fill it,
     * onSaveInstanceState saves it, onCreate restores it, and onPrepareDialog reads it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Cancelled and dropped in onStop.
     */
    private Radio251119.CacheSyncTask cacheSyncTask;
    /**
     * Item whose details are being fetched. While it is non-null the progress dialog (id 3) is in
     * use. It is saved as a Parcelable so that after recreation onCreate treats a track-info view
     * as open.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch. Cancelling the progress dialog or onDestroy stops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread, such as a fetch callback, visible to later reads. It
     * holds the last URI whose stream metadata fetch failed.
     */
    volatile String lastBadHtml;

    // One step each of the track info helpers (Radio251119InfoLoadCallback and
    // Radio251119ShowTrackInfoRunnable): drop the task, scroll to the top, drop the pending item
    void clearTrackInfoTask() { trackInfoTask = null; }

    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    void clearTrackInfoItem() { gettingTrackInfo = null; }

    /**
     * Non-null exactly while registered with broadcastManager. onStart creates these receivers and
     * onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the replies of Radio251119_PlaylistManager to the load, expand and save requests
     * made in this class.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bound = false;
            if ("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds this screen's old one, so the service should follow to the new
                // object.
                bound = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist always starts with repeat off and with the play mode stored in
                // preferences, whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlayMode();
                Playlist newPlaylist = Radio251119_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // Order: hand the list to the service first so its current track carries over,
                    // then redraw the rows, then write the list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistFile();
                    if (bound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as after a load, without an explicit save here, because
                // expandPlaylist already asked the manager to save after expanding.
                bound = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlayMode();
                Playlist newPlaylist = Radio251119_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (bound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress stops even when no playlist came back.
                hideRefreshItem();
            } else if ("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Good
            } else if ("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has handling: it stops the refresh progress. valueOf throws
                // on a status name outside PlaylistStatus.
                String playlistStatus = intent.getStringExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Local broadcasts only, so only components in this process can reach these receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * True when the resource arrays list items that need expanding. It selects the load-from-file
     * path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared the first
     * time it is checked with a playlist and a service available.
     */
    private boolean autoStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it takes
     * priority over autoStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the menu keeps the refresh item. It is survived through the instance state.
     */
    private boolean needRefresh;
    /**
     * Remembers that refresh progress should show once the menu exists. showRefreshItem sets it
     * when refreshItem is still null, and onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Null when the menu has no refresh item, either because it was never inflated or because it
     * was removed.
     */
    private MenuItem refreshItem;

    /**
     * Records the request, then either asks for storage permission (after a rationale dialog when
     * Android suggests one) or, if it is already granted, sets the sound now. Example: type 2,
     * index 5, already granted calls setAsSound(5, TYPE_NOTIFICATION) and then clears the pending
     * pair.
     */
    private void checkStoragePermission(final int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both buttons use this one listener, which tells them apart by the which
                // argument. Any outcome other than OK drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the pending type, so the result handler
                                // knows which sound to set.
                                ActivityCompat.requestPermissions(Radio251119.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the menu group number to the RingtoneManager type. Any other value sets
                // nothing.
                case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Starts the manager with a LOAD request for the saved playlist JSON together with a maximum
     * age. Its outcome is handled by the LOADED and NOT_LOADED cases of PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.action.LOAD", null, this, Radio251119_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251119_playlist.json");
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called when the metadata for a stream or a file is ready. It clears the fetch state right
     * away, then does the dialog work on the handler's thread: the progress dialog is removed, the
     * fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata station) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Without station data only the item title shows. With it, the stream title
                    // follows after two line breaks and the listener statistics fill the station
                    // section.
                    if (station != null && station != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String title = item.title;
                        if (station.getStreamTitle().length() > 0) {
                            title += lineSep;
                            title += lineSep;
                            title += station.getStreamTitle();
                        }
                        trackInfoTitle = title;
                        // A non-zero online value selects the online text. Current and unique
                        // listeners share one line, followed by peak, maximum and bitrate, each on
                        // its own line.
                        shoutcastText = getString(station.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                             getString(R.string.metadata_current_listeners, station.currentListeners, station.uniqueListeners) + lineSep +
                             getString(R.string.metadata_peak_listeners, station.peakListeners) + lineSep +
                             getString(R.string.metadata_max_listeners, station.maxListeners) + lineSep +
                             getString(R.string.metadata_bitrate, station.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE. A toast appears only when displayText is
     * non-empty.
     */
    private void setPlayMode(Playlist.PlayMode playMode, String displayText) {
        if (playlist != null) {
            playlist.playMode = playMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.playMode = playMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit() writes synchronously, so getPlayMode reads the new value at once.
                edit.putString("PLAYLIST_MODE", playMode.name());
                edit.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when the key is absent.
     */
    private Playlist.PlayMode getPlayMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not a PlayMode name.
        Playlist.PlayMode mode = (prefs != null) ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null;
        // Reached only when preferences were unavailable. The mode then comes from this playlist,
        // else from the service, else SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service through its setter and to this playlist, then stores it
     * under REPEAT_MODE. Playlists built or loaded in this class start with RepeatMode.OFF
     * regardless of the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * OK and Cancel share one click listener. The cancel listener covers dismissal by Back or by
     * touching outside.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener ) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Shows pause while playing and play otherwise. playing counts as false unless the service is
     * on this playlist.
     */
    private void updateControls(boolean playing) {
        // Example: playing=true while the service plays another screen's playlist still shows the
        // play button.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI and for the one URI whose last fetch failed. Only one failure is
     * remembered: after A fails and then B fails, A is fetched again.
     */
    private boolean shouldFetchMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On OK this opens the system screen where the user allows this app to modify settings, using
     * request code 50. onActivityResult picks up the pending request there.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            // The settings screen is opened for this app's own package, so the
                            // user lands on its entry.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:id.pritafen.lagudangdutoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });

    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * textColor -1 resolves the toolbar theme's text colour. If no toolbar theme resolves,
     * themeColor stays at its previous value. Because -1 is also opaque white as an ARGB int, a
     * white colour takes the theme path. The colour then tints the play, pause and stop icons and
     * colours the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrUtil.getTextColor(ThemeAttrUtil.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // The darker shade starts as the same colour and is replaced only when a toolbar theme
        // resolves.
        themeColorDark = themeColor;
        int toolbarTheme = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColorDark = ThemeAttrUtil.getSecondaryColor(ThemeAttrUtil.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(themeColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones a telephony radio. Any failure shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int adapterPosition, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(adapterPosition)) {
                    audioItem = playlist.getItem(adapterPosition);
                }
                if (audioItem != null) {
                    // A live stream has no finite file, so it cannot become any of the three
                    // sounds.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone radio. Notification and alarm sounds pass on
                    // devices without one.
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Work is handed to a service, and its result comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Converts a RingtoneManager type into the word used in toasts.
     */
    private String soundLabel(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:        resourceId = R.string.alarm_sound;       break;
            case RingtoneManager.TYPE_RINGTONE:     resourceId = R.string.ringtone;          break;
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            default:
                // The callers in this class pass only the three RingtoneManager types, so this
                // throw is reached only on other values.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * The view is looked up lazily because onStop does not keep it and broadcasts can arrive
     * before it is cached.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, takes the item from the adapter and, when the service exists,
     * hands it the playlist and sends a play intent for that index. startService is used so
     * playback outlives the binding. The call does nothing when either the item or the service is
     * missing.
     */
    private void playTrack(int adapterPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(adapterPosition);
        }

        // The adapter and the playlist must agree on positions, because the adapter item decides
        // whether playback starts but the service gets only the index.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Class serviceClass = audioService.getClass();
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, serviceClass);
            intent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", adapterPosition);
            startService(intent);

            // updateNowPlaying rewrites the title only when this reference is null. Nulling it
            // makes the new track's text appear.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind it.
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251119_activity_title);
    }

    /**
     * Builds the unexpanded playlist from the resource path and current modes and stores it as the
     * manager's current playlist. The manager then gets the resource array ids and is asked to
     * save the result. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress
     * runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251119_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio251119/radio_playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager reads this static current playlist, so it has to be set before startService.
        Radio251119_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251119_track_files);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251119_track_titles);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251119_track_descriptions);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251119_track_types);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251119_playlist.json");
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, and restores the
     * scroll position. After that it spends a pending autoplay request once the service is known.
     * Without a service the flags stay set for onServiceConnected.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio251119));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // Same rule as in onServiceConnected: the requested track plays only if the service is
        // stopped, or paused on a different playlist. The request is then discarded.
        if (autoPlayTrack >= 0) {
            boolean alreadyBound = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !alreadyBound)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoStart = false;
            return;
        }

        if (autoStart) {
            boolean alreadyBound = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !alreadyBound)) {
                playTrack(0);
            }
            autoStart = false;
        }
    }

    /**
     * Named preferences file holding the play and repeat modes. It is separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("id.pritafen.lagudangdutoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Example: a stored listIndex of 7 scrolls row 7 into view. Without a stored value the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index. Nothing is written before the layout manager
     * exists.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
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
     * True only when the service exists and holds a playlist that isSameAs this one. The broadcast
     * handling and the controls rely on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime write-settings grant exists, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone radio.
     */
    private boolean hasTelephony() {
        boolean hasRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasRadio = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasRadio;
    }

    /**
     * Sends a SAVE request for the playlist JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.action.SAVE", null, this, Radio251119_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251119_playlist.json");
        // The manager takes the playlist from this static slot, so it is set before the request is
        // sent.
        Radio251119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the service's current track and player state over to a newly loaded
     * playlist and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. A service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Runs only when the service holds something other than the current list. If that
                // is a third, unrelated playlist, the method returns and the service keeps it.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: service index 3 with item X at index 3 keeps index 3. If the index
                    // is unset or points elsewhere, X is searched in the new list by item, then by
                    // URI. A miss gives -1, and then the current index is left alone.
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
                // The new list takes over the service's player state, so rows show playing or
                // paused correctly right after a reload.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean start = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Also clears the remembered request, so a menu created later does not start progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track it shows the
     * position and, while playing, starts the one-second progress ticks. The play or pause button
     * is set from the service state either way.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view reference is null, as after onStop or
                // playTrack, so text set by broadcasts is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                // Each call while playing posts another progress tick.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Order matters: views and the list exist before restored state or a playlist can touch them,
     * and the playlist source is chosen only after autoStart is known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251119_activity_title);

        // Swaps the radio control layout into the music-controls stub and hides the stub if
        // inflation returned nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if ( inflated == null ) {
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

        // Fixed size is allowed because row content changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppId(this);
        }

        boolean showingInfo = false;

        // Restores the dialog text, the title line, the refresh flags and the failed-URI marker
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys must match the ones written in onSaveInstanceState exactly, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing info, which makes the playlist load
            // below use a max age of 0.
            if (gettingTrackInfo != null) {
                showingInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack picks a row to start. fromNotification suppresses autoStart when the
        // notification reopened the screen.
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay happens only on a first launch, not on recreation and not from the
        // notification.
        autoStart = (savedInstanceState == null && !fromNotification);

        // If the manager is not already busy, an expandable list is loaded from file and anything
        // else is built directly from the resource arrays. A busy manager is not restarted. Its
        // broadcasts will deliver the result.
        if (! Radio251119_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251119_track_types,
                R.array.Radio251119_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day. While a track-info dialog is being restored, the max age is 0
                // instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // The non-expandable path needs no service round trip: the list is built and shown
                // at once, and autoplay waits in refreshList for the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio251119/radio_playlist_5";
                expander = expander.fromResources(this, R.array.Radio251119_track_files,
                				          R.array.Radio251119_track_titles,
                				          R.array.Radio251119_track_descriptions,
                				          R.array.Radio251119_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On recreation the saved flags are kept. Only a first launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Radio251119_track_types,
                    R.array.Radio251119_track_files);
            }
            // Resumes the refresh progress if the manager is still expanding.
            if (Radio251119_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme default until onToolbarSwatchReady supplies the real colour.
        applyThemeColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means there is no toolbar color. textColor goes to applyThemeColor, where -1 means
        // the theme default.
        if (backgroundColor != -1) {
            // Kept so the controls bar and the toolbar share one background.
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item, when shown, is placed as an action with an icon. The refresh item is kept
     * only when needRefresh is true, and if progress was requested before the menu existed it is
     * expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each context-menu item encodes the row position as its item id and the action as its group
     * id. Groups 1–3 set sounds, 4 shares, 6 shows info, 11–13 and 19 manage downloads, and 14–18
     * control playback. Unknown groups and NO_POSITION go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Write-settings permission is needed first. Once it is held, the storage
                    // check follows. Example: group 1, row 2 without write access opens the
                    // settings screen, and onActivityResult continues with
                    // checkStoragePermission(1, 2).
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    if (playlist != null) {
                        // The row's own text is shared, not the track that is playing.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = nowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Information
                if (playlist != null) {
                    // Setting the item before showDialog(3) matters, because onPrepareDialog(3)
                    // reads it to start the fetch.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live items can be downloaded. Other rows silently do
                    // nothing.
                    if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets a fresh request code from NotificationIds. The
                        // system matches PendingIntents on intent and request code while ignoring
                        // extras, so a reused code could return an older intent with stale extras.
                        int requestNumber = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        Class serviceClass = AudioService.class;
                        String requestName = audioItem.title;

                        // Create autoplay Intent

                        Intent play = new Intent("id.pritafen.lagudangdutoffline.audio.action.PLAY", null, this, serviceClass);
                        play.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", position);
                        int playerType = 3;
                        play.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", playerType);
                        if (currentPlaylist != null) {
                            play.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_MANAGER_PREFIX", Radio251119_PlaylistManager.getActionPrefix());

                        if (requestName != null && !requestName.isEmpty()) {
                            play.putExtra("id.pritafen.lagudangdutoffline.extra.TITLE", requestName);
                        }

                        // Attach the playlist load request to the autoplay Intent

                        Intent load = Radio251119_PlaylistManager.createLoadIntent(this, "Radio251119_playlist.json");
                        // The play intent carries a pending load request, which lets the service
                        // reload this playlist file.
                        play.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(), load, 0));

                        // Flag 0 makes getService return an existing matching PendingIntent or
                        // create a new one. The cache service fires it once the download finishes
                        // so the track plays.
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestNumber, play, 0);

                        if (autoplayIntent != null) {
                            // With no service instance available, the same request goes to
                            // AudioCacheService as a DOWNLOAD start intent with autoplay turned
                            // on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // Not bound to the cache service; start it with a download request
                                Intent start = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                start.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", audioItem.uri);
                                start.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", true);
                                start.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(start);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.type.isLiveStream()) {
                        // Download request
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cache = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", audioItem.uri);
                            cache.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", false);
                            startService(cache);
                        }
                    }
                }
                break;
            // Cancelling needs the cache service instance. Without it this action does nothing.
            case 13: // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14: // Play track, not playing
            case 15: // Play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: // Pause the playing track
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getPauseAction();
                    intent = new Intent(action, null, this, serviceClass);
                    startService(intent);
                }
                break;
            case 17: // Stop the playing track
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, serviceClass);
                    startService(intent);
                }
                break;
            case 18: // Stop
                // Rewinds the row's track. For the current track the player seeks to 0 and the
                // cached progress resets. For any other row only the cached progress resets. The
                // list redraws when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        // cache
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cache file
                // Deleting works with or without the service instance, falling back to a DELETE
                // start intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cache = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", audioItem.uri);
                            startService(cache);
                        }
                    }
                }
                break;

            // Unknown groups leave this method through the base class instead of reaching the
            // return true below.
            default: return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Managed dialogs: the system calls this once per id and onPrepareDialog on every showDialog.
     * removeDialog discards the dialog so the next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            case 2:     // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops the dialog from being restored after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:     // Getting Track Info
                // Indeterminate, because the fetch reports no progress.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item. removeDialog makes the
                        // next request build and prepare a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The dialog is refilled on every show, so the content always matches the current
        // trackInfo fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track Info
                // Each section (artist, album, year, station, description) shows its heading,
                // divider and text only when that text is non-empty. An empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // Otherwise the target offset could exceed the content height.
                                scrollView.post(
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting Track Info
                // Preparing dialog 3 starts the fetch. A null item means nothing to fetch, and the
                // dialog is removed again.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // Live streams go to the station metadata fetcher, unless this URI failed last
                    // time, in which case the dialog opens with empty station data.
                    if (audioItem.type.isLiveStream()) {
                        if (shouldFetchMetadata(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            MetadataFetchTask.TrackCallback shoutcastResponseCallback = new MetadataFetchTask.TrackCallback() {

                                public void onError(String url, int code) {
                                    // A failed fetch marks this path, so the next request for it
                                    // skips the fetch.
                                    lastBadHtml = audioItem.uri;
                                }

                                public void onMetadataLoaded(StreamMetadata stationInfo) {
                                    showTrackInfo(audioItem, stationInfo);
                                }
                            };
                            MetadataFetchTask shoutcastMetadataTask = new MetadataFetchTask(shoutcastResponseCallback);
                            trackInfoTask = shoutcastMetadataTask;
                            shoutcastMetadataTask.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        // Files and remote tracks read embedded tags. The asset reader is used for
                        // items bundled in the app, and the remote reader for the rest.
                        gettingTrackInfo = audioItem;
                        InfoCallback remoteResponseCallback = new InfoCallback() {

                            public void onTrackInfoLoaded(TrackMetadata metadata) {
                                // Without tags the item's own title shows
                                final TrackMetadata result = (metadata != null) ? metadata : new TrackMetadata(audioItem.title, "", "", "");
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoTitle = result.title;
                                                trackInfoAlbum = result.album;
                                                trackInfoArtist = result.artist;
                                                trackInfoYear = result.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                    );
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(remoteResponseCallback);
                            trackInfoTask = assetMetadataTask;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist.folder;
                                // Example: folder "music" and URI "a.mp3" give the asset path
                                // "music/a.mp3". An empty folder leaves the URI as it is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetMetadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            } catch (IOException e) {
                                // A missing asset still opens the info dialog, showing only the
                                // item's title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() { public void run() { showTrackInfo(audioItem, null); }});
                                }
                            }
                        } else {
                            RemoteMetadataTask urlMetadataTask = new RemoteMetadataTask(remoteResponseCallback);
                            trackInfoTask = urlMetadataTask;
                            urlMetadataTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else if (handler != null) {
                    // Even with no item the dialog is removed through the handler rather than
                    // directly.
                    handler.post(
                        new Runnable() { public void run() {
                            removeDialog(3);
                        }}
                    );
                }
                break;
            default: break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed=false lets the base class handle the item as well. The shuffle items
        // deliberately return false after setting the mode.
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, serviceClass));
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                String text = "";
                // The service's now-playing text is preferred, unless it is the no_track
                // placeholder. A stream's URI is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the playlist cursor's item is described
                    // instead.
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to "listening to" plus the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists. Otherwise they are passed
                // on.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            default:
                processed = false;
                break;
        }
        // Items handled here return true without calling the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int adapterPosition) {
        // Negative positions come from rows that are no longer bound and are ignored.
        if (adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // The service receives this playlist and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, serviceClass);
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, serviceClass));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, serviceClass));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise just the local cursor moves and the rows redraw.
                if (isPlayingPlaylist()) {
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getPrevAction();
                    startService(new Intent(action, null, this, serviceClass));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getNextAction();
                    startService(new Intent(action, null, this, serviceClass));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the
                // stored mode.
                if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
                // playlist.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type set in checkStoragePermission. A grant sets that
        // sound for the pending row, and a denial does nothing.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to the base
        // class.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending. onCreate takes its presence as a sign
        // that info was being shown.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is up. Otherwise the key is
        // missing and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so returning to the screen restores the scroll position.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change, which is how the
        // flag separates that case from other pauses.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int adapterPosition) {

        // The row position becomes each item's id and the action becomes its group, which
        // onContextItemSelected decodes. The ringtone entry also requires a phone radio.
        if (playlist != null &&
            playlist.isValidIndex(adapterPosition)) {

            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Info is offered only when the row has an item.
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access is now granted, the same request
        // continues with the storage check. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the string "material" to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back when the screen stops, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && ! Radio251119_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
        // Stops the cache sync loop at its next cancel check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when a bind was made keeps unbindService from throwing on an unregistered
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so the lazy lookups fetch them again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start rereads the player mode preference.
        playerType = PodcastPreferences.getPlayerMode(this);
        // The bind uses a START intent with player type 3. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("id.pritafen.lagudangdutoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Receivers are registered only when absent, so a second onStart cannot double-register.
        if (audioReceiver == null) {
            filter = new IntentFilter("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.lagudangdutoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the title, time and buttons up to date when the service is already connected.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. The manager's last status decides between
        // expanding again and loading the saved file with a one-day limit.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio251119_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A fetch still running when the activity is destroyed is cancelled here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // The service reference is dropped so the destroyed activity no longer holds the service
        // instance.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
