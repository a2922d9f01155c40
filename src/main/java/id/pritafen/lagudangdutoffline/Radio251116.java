/*
 * Shows a radio playlist in a RecyclerView, plays its tracks through a bound AudioService and
 * reconciles each track's cache record with AudioCacheService. The playlist comes from a playlist
 * manager service, which either loads a saved JSON file or expands the list from resource arrays;
 * its results arrive as local broadcasts that replace the shared `playlist` field, hand it to the
 * player service and refresh the adapter. onStart binds the player service and registers the
 * receivers, and onStop unbinds and unregisters them, so service-dependent code null-checks
 * `audioService`. Context menu actions set sounds after storage and write-settings permission
 * checks, share text, manage downloads and open a track info dialog that background metadata tasks
 * fill in.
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
 * Handles three kinds of input: clicks on the player buttons (View.OnClickListener), taps on
 * playlist rows (onItemClick) and context menu creation for rows (onCreateContextMenu), all three
 * coming from the PlaylistAdapter built in updateList.
 */
public class Radio251116 extends AndromoActivity
                             implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate namespace from the permission request codes below, so the equal values 2 and 3 do
     * not collide.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Indeterminate progress dialog shown while metadata is fetched; showing it is what starts the
     * fetch, because onPrepareDialog launches the task.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Request codes for the permission requests made before setting a sound
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * Each code is passed as the request code to requestPermissions, so onRequestPermissionsResult
     * knows which sound type the user asked for without another field.
     */
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    /**
     * The alarm code also doubles as the pendingRequestType value while a write-settings detour is
     * under way.
     */
    private static final int SET_ALARM_REQUEST_CODE = 3;
    /**
     * Sent with the system write-settings screen; onActivityResult resumes the pending sound
     * request only for this code.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    // A background task to find tracks that are cached
    final class CacheSyncTask extends AsyncTask
    {
        /** Link back to the parent activity */
        Radio251116 activity;

        /**
         * Runs on a background thread and returns a Boolean that says whether any cache record was
         * changed, so onPostExecute redraws the list only when needed. It reads the enclosing
         * activity's fields through `activity`, which must be set before execute; onStop cancels
         * the task and the per-item loops check isCancelled to stop early.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // True if the UI list needs to be updated when the task is complete
            boolean listChanged = false;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // task reports false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Get preferences that control save-as & download behavior
                boolean saveAllowed = CachePreferences.isCacheEnabled();
                // Read once per run, so a preference change during the loop takes effect only on
                // the next sync.
                boolean downloadAllowed = CachePreferences.isDownloadAllowed();

                // With a player service bound, each item is also matched against what is playing;
                // the else branch below does only the file-on-disk checks.
                if (activity.audioService != null){
                    // When the service holds another list, a placeholder item stands in for the
                    // current track so that the playback-status sync below is skipped for every
                    // row.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Get the currently-playing track
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int maxIndex = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop end the scan between items
                    // rather than after the whole list.
                    for (int index = 0; (index < maxIndex) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            // Items the cache service has never seen have no record, so all cache
                            // checks are skipped for them.
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                // Check how the cache has changed
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A "keep cached" item loses that mark if saving is now disabled
                                // or its file is gone, e.g. the user cleared storage.
                                if (cacheItem.downloaded) {
                                    if (!(saveAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        // The cached content has been deleted
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // The item is cached normally but not marked as "keep cached"
                                    if (saveAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    listChanged = true;
                                }

                                // Check for pending downloads
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads are started only when the download preference
                                // allows it, and live streams or non-cacheable items stay queued.
                                if (downloadAllowed && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Enqueue a download in the audio cache service
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    // A row still marked as playing or streaming is stale when the
                                    // service is on another list or another track, so it is marked
                                    // STOPPED.
                                    if (!samePlaylist || !isCurrentTrack) {
                                        // Player may have been stopped
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // For the track the service is on, the record takes the service's
                            // state; a stopped player leaves the record unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                // Sync playback status between the item and the cache item
                                if (activity.audioService.isPlaying()){
                                    // Streaming playback gets its own status so the row can show
                                    // it differently from playing a local copy.
                                    activity.audioCacheService.setStatus(fromUri, (activity.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING));
                                    listChanged = true;
                                }
                                else if (activity.audioService.isPaused()){
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the downloaded/kept reconciliation runs;
                    // queued downloads and playback states are left untouched.
                    int maxIndex = activity.playlist.size();
                    for (int index = 0; (index < maxIndex) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                // Check how the cache has changed
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(saveAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        // The cached content has been deleted
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // The item is cached normally but not marked as "keep cached"
                                    if (saveAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return listChanged;
        }

        /** Cancellation handler */
        @Override
        protected final void onCancelled(){
        }

        /** Completion handler */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground.
            Boolean listChanged = (Boolean)result;
            // A cancelled task never touches the UI, and a sync that changed nothing avoids a full
            // redraw.
            if (!isCancelled() && listChanged && (activity.recyclerView != null)) {
                // Sync complete and the UI needs to be refreshed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // Redraws every row because the task does not record which items changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stays -1 until onCreate looks it up once; used only to build the fallback share text.
     */
    int appNameResId = -1;
    // Pending ringtone request, kept while permissions are requested
    private int pendingRequestType = -1;
    /**
     * These two fields carry a set-sound request across the permission dialog, the system settings
     * screen and the permission callback; they are set together and reset together to -1, and
     * onActivityResult continues only when both are set.
     */
    private int pendingTrackPosition = -1;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved so the dialog reopens at the same place after a
     * configuration change.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are kept as fields and written to the saved state so the dialog can
     * be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by setTrackInfo; empty for files.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; it is saved as a parcel so a recreated activity
     * restarts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Written from the metadata fetch error callback and read on the UI thread by isNewHtml, hence
     * volatile.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle; saved and restored so the title survives recreation.
     */
    private String statusText;

    /**
     * Set when a configuration change retains the instance and cleared on each pause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource track list can be expanded by the playlist manager service, which
     * decides whether the playlist is loaded, expanded and saved asynchronously.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, used as a progress indicator while the playlist expands; null when
     * the menu lacks it or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh progress before the options menu exists, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean refreshPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean hasRefreshAction;
    /**
     * True only on a fresh launch that did not come from the notification; cleared once the first
     * autoplay check has run.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    /**
     * Set in onCreate from the display rotation.
     */
    private int lastRotation = -1;

    // Properties for PlaylistAdapter
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask cacheHelper;
    /**
     * Set in onCreate; playTrack, onClick and the receivers use it without a null check, so they
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once,
     * either in updateList or in onServiceConnected, whichever first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    // Properties for AudioService
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop, so player broadcasts are seen only while
     * the activity is started.
     */
    private AudioServiceReceiver audioReceiver;

    // Properties for AudioCacheService
    private AudioCacheService audioCacheService;
    /**
     * Reflects the cache service connection callbacks.
     */
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Properties for SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // Properties for the playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    // Properties for LocalBroadcastManager
    private LocalBroadcastManager broadcastManager;

    // Player UI controls
    private TextView trackTitleView;
    /**
     * Looked up lazily and cached; the blink timer toggles its visibility while playback is
     * paused.
     */
    private TextView timeCurrentView;
    /**
     * Only one of the play and pause buttons is visible at a time, chosen by updatePlayButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared in onStop so it is looked up again after a restart; the progress updater and
     * position broadcasts skip it while it is null.
     */
    private SeekBar seekBar;

    // Misc state
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast object is reused, so a new message replaces the text of one still on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Initial colour values; applyToolbarTheme overwrites them in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int controlColor = -536870913;
    private int controlColorDark = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop; it keeps onStart and playTrack
     * from binding twice while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Controls the share entry in the row context menu.
     */
    private boolean canShare = true;
    /**
     * Controls whether the share action appears in the toolbar menu or is removed.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on each blink tick; the value decides whether the time view is shown or hidden on
     * the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so background callbacks post their dialog and
     * UI updates through it.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the player service once bindService connects, then refreshes the player controls,
     * hands over the playlist when appropriate and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get our service reference
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // The binder holds the service through a reference that may be empty, which is why
            // audioService is null-checked below.
            serviceBound = true;
            // Set up the player UI
            syncPlayerUi();
            // A paused player on this playlist makes the elapsed time blink to signal the pause.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Sync up the audio service with the playlist we want to play
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as "service idle", and our list is
                // handed over. If the service holds a different non-empty list, it is left as is.
                // The autoplay steps below replace it only while the player is stopped or paused.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service instance is adopted so the activity and the service share one
                    // object, keeping the current index and state in step.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Audio service is playing the same playlist
                        playlist = servicePlaylist;
                        // The same player type value is sent to the service everywhere in this
                        // class.
                        audioService.playerType = 3;
                        // Autostart is turned off so handing over the list does not start playback
                        // by itself.
                        audioService.setAutoStart(false);

                        // The adapter must show the adopted instance; otherwise rows would reflect
                        // the activity's old copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Audio service is not currently playing anything
                    audioService.setPlaylist(playlist);
                    // Handing over the list while idle means the play button works without another
                    // setPlaylist call.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track index from the launching intent takes priority over autoPlayPending. The
                // early return makes sure only one playTrack call happens per connection. As in
                // updateList, autoplay never interrupts playback.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(servicePlaylist);
                // Example: the service is paused on a different list and the intent asked for
                // track 4, so track 4 plays; had the service been paused on this same list,
                // nothing would start and the request would still be cleared.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay requests are cleared even when playback was not allowed, so a
                    // later reconnect will not replay them.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Start from the first item in the playlist
                    if (mayPlay) {
                        // With no track index from the intent, a fresh launch starts at the first
                        // row.
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the old service reference stays until the next connection or
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the cache service reference and points it at its data files.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get our service reference
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set first, and the activity-specific file is merged into it
            // afterwards, so the merge has a target.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio251116_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The helper is dropped with the connection because it belongs to the lost service.
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; stopBlinking forces it
     * back to visible.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(
            new Runnable() {
                @Override
                public final void run(){
                    // The view may not be looked up yet, in which case the tick does nothing and
                    // the blink phase does not advance.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Updates the seek bar and elapsed time once, then reschedules itself one second later for as
     * long as the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Check for available services
            if (audioService != null) {
                if (seekBar != null) {
                    // The seekbar is visible--update both it and the current time
                    int position = audioService.getCurrentPosition();
                    // The service returns -1 when no position is known; the bar receives that
                    // value as given while the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        // Wait 1 second (that's the finest granularity we can show)
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // The seekbar is not visible, so we just update the current time
                    int position = audioService.getCurrentPosition();
                    // Without a seek bar only the elapsed time is shown; the next tick is then
                    // posted on the time view instead.
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        // Wait 1 second (that's the finest granularity we can show)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String buildEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Utility functions
    private String buildNowPlayingText(AudioItem audioItem) {

        // Builds a share line such as "Song (Artist, Album, 2001)"; a stream also has its URI
        // appended after a space, and an item without a title uses its URI alone. The text is
        // wrapped in the listening_to string, so a null or empty item still yields that wrapper.
        String nowPlaying = "";

        if (audioItem != null) {
            // Start by building the track info, if available
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // Example: title "Song", artist empty, album "Hits", year "1999" gives "Song
                // (Hits, 1999)"; with none of the three, the result is just "Song" with no
                // brackets.
                String trackInfo = audioItem.title;
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                // Parentheses are added only when at least one extra field is present, and the
                // fields are joined with ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += audioItem.artist;
                        if (hasAlbum) {
                            trackInfo += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += audioItem.album;
                        if (hasYear) {
                            trackInfo += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        trackInfo += audioItem.year;
                    }
                    trackInfo += ")";
                }

                // At this point, we have a complete title string; append the URL for streams
                nowPlaying = (audioItem.isStream() ? ((trackInfo.length() > 0) ? trackInfo + " " : trackInfo) + audioItem.uri : trackInfo);
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // Without a title the URI is shown unformatted, even for a stream.
                nowPlaying = audioItem.uri;
            }
        }

        // Every result goes through the listening_to format, so callers get non-empty text even
        // when nowPlaying is "".
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be the
     * same object, then stores it under "PLAYLIST_MODE" so getPlaylistMode and later loads pick it
     * up.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String message){
        if (playlist != null) {
            playlist.playMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Update the saved preference
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before any playlist
                // reload reads it.
                editor.commit();
            }
        }

        // Display the message, if given
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons go to okListener, which tells them apart by the `which` argument; backing out
     * or touching outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Stores the request in the pending fields before asking, because a runtime permission answer
     * arrives later in onRequestPermissionsResult; the sound type doubles as the request code.
     * When storage access is already granted it sets the sound at once and clears the pending
     * fields.
     */
    private void requestStoragePermissionAndSet(int requestType, final int trackPosition){
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;

        // Writing the sound file needs external storage access, so this is checked before the
        // sound is set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check whether we should show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain what we need and give the user a chance to cancel the operation
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog lets the user back out; only the positive button goes on to
                // the system permission prompt.
                DialogInterface.OnClickListener handleUserResponse = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio251116.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                // The listener uses the pending field rather than the method's
                                // parameter, which holds the same value here.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the fields
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the fields
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                // Show it
                showPermissionDialog(message, handleUserResponse, cancelHandler);
            } else {
                // Without a rationale to show, the system prompt appears directly; the pending
                // fields stay set for the callback.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Permission was already granted
            switch (requestType) {
                // Maps each request code onto the matching RingtoneManager type.
                case SET_RINGTONE_REQUEST_CODE:
                    setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST_CODE:
                    setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST_CODE:
                    setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear the fields
            pendingRequestType = -1;
            // Cleared here because no asynchronous step remains.
            pendingTrackPosition = -1;
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later query it.
     */
    private boolean canWriteSettings(){
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Saves the request and shows a dialog that sends the user to the system write-settings
     * screen; the answer comes back in onActivityResult under SETTINGS_REQUEST_CODE, which then
     * continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestType, int trackPosition){
        // Save the request data
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;

        // Display a dialog prompting the user to grant the permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:id.pritafen.lagudangdutoffline"));
                        // Started for a result so onActivityResult runs when the user returns from
                        // the settings screen.
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the fields
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear the fields
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        };
        // Show it
        showPermissionDialog(message, okHandler, cancelHandler);
    }

    /**
     * Checks external storage, the playlist, the index, the item type and telephony support in
     * that order, showing a specific toast for the first failure; when all pass it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Callers
     * pass only the three RingtoneManager types, which getRingtoneTypeName requires.
     */
    private void setAsRingtoneOrSound(int trackPosition, int type){
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null);
                if (item != null) {
                    // Live streams have no file that could be saved as a sound.
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are allowed on devices without one.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Ringtones can't be set on devices without telephony
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Can't set a live stream for use in a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The item is bogus
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Miscellaneous private functions
    private boolean isNewHtml(final String url) {
        // True for any non-null URL except the one whose last fetch failed with an HTTP or parse
        // error; while lastBadHtml is null, every non-null URL counts as new.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * May be called on the fetch task's callback thread; the loader references are cleared at
     * once, and the dialog switch is posted to the UI thread through the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clear references to the loader task and the item being loaded
        trackInfoLoader = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, metadata);
                    // A new track always opens at the top rather than at a previously saved
                    // offset.
                    trackInfoScrollY = 0; // display at top
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Fills the track info dialog fields from the item and its stream metadata, if any. */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Fills the dialog fields from the item and, when present, its stream metadata; artist,
        // album and year are blanked, so onPrepareDialog hides those rows for streams.
        String notice;

        // The empty metadata is compared by reference against the StreamMetadata.empty() instance,
        // and in that case the text is built as if no metadata were given.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            // Format the listener and stream data
            String eol = System.getProperty("line.separator");
            // Example: item title "City FM" and stream title "Song A" give "City FM", a blank
            // line, then "Song A"; an empty stream title leaves just "City FM".
            trackInfoTitle = ((metadata.getStreamTitle().length() > 0) ? (item.title + eol + eol + metadata.getStreamTitle()) : item.title);
            // The status text has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            notice = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + eol
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + eol
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + eol
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            // There's no SHOUTcast metadata
            trackInfoTitle = item.title;
            notice = "";
        }

        trackInfoShoutcast = notice;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description is used both for streams and for files.
        trackInfoDescription = item.description;
    }

    private boolean cacheFileExists(String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service turns the name into a full path that is checked on disk.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /** Hands the given playlist to the audio service, keeping the service's current track selected. */
    private void syncWithServicePlaylist(Playlist newList) {
        // Hands newList to the service while keeping the service's playing track selected in it.
        // If the service's list is neither equal to the activity's list nor the same list as
        // newList, it is playing something else and nothing changes.
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the playlist comparisons below.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // Example: the service list's current index is 3 but another item is playing,
                    // and that item sits at index 5 of newList, so newList's current index becomes
                    // 5; an index that cannot be resolved leaves newList's own current index as it
                    // was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look for the playing item elsewhere in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                // A match by URI covers items that were rebuilt on load and so are
                                // not found as the same object.
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows show the service's play or pause state
                // right away.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Gives the localised name used in the "unable to set" toasts; any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes, separate from the
        // activity's own preferences where saveState keeps the scroll and track position.
        return getSharedPreferences("id.pritafen.lagudangdutoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, stores it under
     * "REPEAT_MODE" and shows the message if one is given; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message){
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Update the saved preference
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the message, if given
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.PlayMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        // A stored value that is not a PlayMode name makes valueOf throw IllegalArgumentException;
        // a missing value defaults to SEQUENTIAL.
        Playlist.PlayMode mode = (prefs != null) ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null;

        // The fallback chain (activity list, then service, then SEQUENTIAL) runs only when there
        // are no preferences.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlayMode();
            }
            else {
                // Default to sequential
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device that yields no TelephonyManager is treated as having telephony, so the ringtone
        // option is not hidden in that case.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view to show that the playlist is expanding; before the
     * menu exists it sets refreshPending so onCreateOptionsMenu can show it.
     */
    private void showRefreshAction(){
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            // The menu isn't ready yet; show the action as soon as it is
            refreshPending = true;
        }
    }

    /**
     * Safe to call when the item is absent; the pending flag is always cleared so a later menu
     * build will not show stale progress.
     */
    private void hideRefreshAction(){
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clear the flag so we don't display the action later
        refreshPending = false;
    }

    /**
     * Also records the text in statusText, which other handlers compare against the no_track
     * string and which is saved across recreation.
     */
    private void setTrackTitle(String newTitle){
        // Remember the current track title so it can be restored
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /** Shows a toast message */
    private void showToast(String message){
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            // Create the toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Show the toast
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Marks the position as current in the activity's list, hands the list to the service and
     * sends a play command with the track index. If the service is not bound yet, the same intent
     * is used to bind and onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int position){
        // Encode these settings in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assumed set; nothing plays if the adapter has no item at that position
        // or the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

        if ((audioItem != null) && (audioService != null)) {
            // Attempt to play the item
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The service supplies its own play action and class, so the command reaches whichever
            // service instance is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes syncPlayerUi look it up again and fill in the new
            // track's title, since syncPlayerUi sets the title only when this is null.
            trackTitleView = null; // force an update

            if (!serviceBound) {
                // bindRequested is set before binding so onStart does not bind a second time.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    private void updatePlayButtons(boolean isPlaying){
        // Pause is shown only when the service is playing this activity's list; another list
        // playing leaves play visible.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        // Find the player buttons if necessary
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Compares lists only; a stopped or paused service still counts as matching when it holds this
     * list.
     */
    private boolean isPlayingThisPlaylist(){
        boolean matched = false;

        // Check whether the audio player is playing this playlist
        if ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist())) {

            matched = true;
        }

        return matched;
    }

    /**
     * A value of -1 means no swatch colour, so the control colour comes from the toolbar theme's
     * text colour; either way the dark variant is the theme's secondary colour derived from it.
     */
    private void applyToolbarTheme(int swatchColor){
        // Without a swatch color, take the color from the toolbar theme
        if (swatchColor == -1) {
            int toolbarTheme = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeAttrUtil.getTextColor(ThemeAttrUtil.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.controlColor = swatchColor;
        }

        // The dark colour starts equal to the control colour and is replaced only when the toolbar
        // theme resolves.
        controlColorDark = controlColor;
        int toolbarTheme = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColorDark = ThemeAttrUtil.getSecondaryColor(ThemeAttrUtil.getThemedContext(this, toolbarTheme), this.controlColor);
        }

        // Set the colors for the UI elements that are not handled by the toolbar's theme
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        // The icons are tinted with SRC_IN, so only their shape keeps its outline while the colour
        // is replaced.
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(final String text){
        // Looks the view up on first use after creation or after onStop cleared it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void resetSeekBar() {
        // Resets both the bar and the elapsed text to zero after playback stops.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // Blinking is started whenever this activity sees the service paused on its list.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The view is forced visible afterwards because the last tick may have left it hidden.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAge; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter falls back to loadPlaylistFromResources.
     */
    private void loadPlaylist(long maxAge){
        // Sync with the last file saved
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.action.LOAD", null, this, Radio251116_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251116_playlist.json");
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Places a playlist template in the manager's shared slot and then starts the service to
     * expand it from the resource arrays and save the result; the refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void loadPlaylistFromResources(){
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251116_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio251116/radio_playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The stored shuffle mode is applied, while repeat starts OFF.
        builder.playMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The template must be in place before startService, because the service reads it from the
        // manager's shared slot.
        Radio251116_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251116_track_files);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251116_track_titles);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251116_track_descriptions);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251116_track_types);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251116_playlist.json");
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Publishes the current list through the manager's shared slot and asks the service to write
     * it to the JSON file.
     */
    private void savePlaylist(){
        Intent intent = new Intent("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.action.SAVE", null, this, Radio251116_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Radio251116_playlist.json");
        Radio251116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreScrollPosition() {
        // Reads the index stored by saveState; 0 when nothing was saved.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

        if (state != null) {
            int firstVisibleIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps the list into the existing one, restores the
     * scroll position, then runs any pending autoplay using the same rules as onServiceConnected:
     * playback starts only when the service is stopped, or paused on a different list.
     */
    private void updateList(){

        // Before onCreate sets up the list view there is nothing to update.
        if (recyclerView == null) {
            // UI not initialized
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed twice as the click listener and the context menu listener.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251116));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position to the item that was selected when the activity was paused
        restoreScrollPosition();

        // Autoplay needs the service; if it is not bound yet, onServiceConnected handles the
        // pending request instead.
        if ((playlist != null) && (audioService != null)) {
            // Check for an autoplay track specified in an intent
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        // Player paused and not previously playing the same list
                        (audioService.isPaused() && !sameList)) {

                    // Start from the item specified in the intent
                    playTrack(autoPlayTrack);
                }
                // The intent's track request is consumed whether or not playback was allowed.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returns early when nothing is pending; autoPlayPending is already false in
                    // that case.
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        // Player paused and not previously playing the same list
                        (audioService.isPaused() && !sameList)) {

                    // Start from the first item in the playlist
                    playTrack(0);
                }
            }
            // Runs after either autoplay branch so a later playlist reload does not restart
            // playback.
            autoPlayPending = false;
        }
    }

    private void saveState() {
        if (layoutManager != null) {
            // Save the first visible list index
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: when no row is fully visible the position is -1, so 0 is stored.
            int listIndex = (first != -1 ? first : 0);

            // Persist the result
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            // Scroll position, player state and current track are written together in a single
            // commit.
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Refreshes the title, elapsed time and play/pause buttons, but only while the service holds
     * this activity's list. The title is set only when the cached view is null, and the one-second
     * progress loop is started while the service is playing.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null){
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means none is known, shown as "0:00".
                setCurrentTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)){
                    // Wait 1 second (that's the finest granularity we can show)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Update the controls according to the service state
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int position){
        // Sanity check: position must be valid
        if (position < 0) {
            // Negative positions, such as the adapter's "no position" value, are ignored.
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position){
        // Each entry stores the row position as its item ID and the action as its group ID, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A missing item still gets a generic heading, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio; the other sounds do not.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Radio251116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the write-settings screen's result is handled here; every result is then passed to
        // the superclass.
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE: {
                // We return here after the user interacts with the WRITE_SETTINGS screen,
                // so check whether the permission is now held
                if (canWriteSettings()) {
                    // When the user granted write-settings, the stored request moves on to the
                    // storage permission step; otherwise the request is dropped.
                    if ((pendingRequestType != -1) && (pendingTrackPosition != -1)) {

                        // Continue processing the user's ringtone request
                        requestStoragePermissionAndSet(pendingRequestType, pendingTrackPosition);
                    }
                } else {
                    // Clear the fields
                    pendingRequestType = -1;
                    // Denial clears the request so a later permission callback cannot act on it.
                    pendingTrackPosition = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view){
        if (view != null) {
            int viewId = view.getId();
            // Play sends the list's current index, or 0 when there is no list, together with the
            // player type, so the service starts at the highlighted row.
            if (viewId == R.id.play) {
                // Start playing the current item
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause the playing item
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                // Stop player
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Start the previous item in the playlist
                if (isPlayingThisPlaylist()) {
                    // While the service plays this list, prev and next are sent to it; otherwise
                    // only the activity's cursor moves and the rows are redrawn.
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Moving the local cursor does not start playback; the next play press starts
                    // from the new index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Start the next item in the playlist
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between the two.
                Playlist.PlayMode playMode = getPlaylistMode();
                if (playMode == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Rotate the repeat mode: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF -> ...
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default: {
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the row position and the group ID holds the action, as set by
        // onCreateContextMenu.
        int position = item.getItemId();

        // An ID of -1 carries no position, so the superclass handles the entry.
        if (position != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Set as ringtone
                        if (canSetRingtone) {
                            // Each sound request first needs write-settings, then storage
                            // permission; the second step runs at once only when the first is
                            // already granted.
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(SET_RINGTONE_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
                            }
                        }
                        break;
                    case 2:
                        // Set as notification sound
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(SET_NOTIFICATION_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, position);
                            }
                        }
                        break;
                    case 3:
                        // Set as alarm sound
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(SET_ALARM_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, position);
                            }
                        }
                        break;
                    case 4:
                        // Share
                        if (canShare) {
                            // Exactly one of intent or errorId ends up set, so either the share
                            // sheet opens or an error toast is shown.
                            int errorId = 0;
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null) {
                                    String shareText = buildNowPlayingText(selectedItem);
                                    // buildNowPlayingText wraps even empty text in the
                                    // listening_to format, so this fallback runs only if that
                                    // string produces nothing.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    // The item is bogus
                                    errorId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                // No playlist
                                errorId = R.string.error_no_playlist;
                            }

                            if (intent != null) {
                                startActivity(intent);
                            } else if (errorId != 0) {
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // Download, then play: the play command is packed into a PendingIntent that
                    // the cache service sends once the file is ready, carrying the track index,
                    // player type, playlist ID, the manager's action prefix, the title and a
                    // second PendingIntent that reloads the saved playlist.
                    case 11:
                        // Download the item and play it as soon as the download completes
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // NotificationIds, so a new one does not match and replace one
                                // made earlier for another track.
                                int requestCode = NotificationIds.next();
                                Playlist thisList = playlist;
                                String title = audioItem.title;
                                Intent autoStart = new Intent("id.pritafen.lagudangdutoffline.audio.action.PLAY", null, this, AudioService.class);

                                autoStart.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", position);
                                autoStart.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 3);
                                if (thisList != null) {
                                    autoStart.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_ID", thisList.id);
                                }
                                autoStart.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_MANAGER_PREFIX", Radio251116_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    autoStart.putExtra("id.pritafen.lagudangdutoffline.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio251116_PlaylistManager.createLoadIntent(this, "Radio251116_playlist.json");
                                autoStart.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                // Sent when the item is ready
                                PendingIntent autoStartIntent = PendingIntent.getService(this, requestCode, autoStart, 0);
                                // Without a PendingIntent no download is queued and an error toast
                                // is shown instead.
                                if (autoStartIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes to the service as a DOWNLOAD intent with the
                                    // autoplay extras.
                                    if (audioCacheService != null) {
                                        // Enqueue the item for download
                                        audioCacheService.download(audioItem.uri, false, true, autoStartIntent);
                                    } else {
                                        // Start downloading the selected item
                                        Intent downloadIntent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY_INTENT", autoStartIntent);
                                        startService(downloadIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download the item
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Plain download without autoplay; live streams and items marked not
                            // cacheable are skipped.
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // When the cache service is not bound, the request is sent as an
                                // intent, which also starts the service.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("id.pritafen.lagudangdutoffline.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Remove the item from the download queue
                        if ((playlist != null) && (audioCacheService != null)) {
                            // Cancelling needs the bound service; with no binding the request is
                            // dropped.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    // Both play groups start the selected row.
                    case 15:
                        // Start playing the selected item
                        playTrack(position);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause the selected item
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Pause applies only when the service holds this list and the row is
                            // its current track; otherwise the entry does nothing.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        // Stop the selected item
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Stop follows the same rule as pause: this list and the current track
                            // only.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Move the selected item to the front of the cache queue
                        if ((audioService != null) && (playlist != null)) {
                            // When the row is the playing track, the player seeks to the start; in
                            // both branches the cached progress for its URI is reset to 0 and the
                            // rows are redrawn.
                            boolean changed = false;

                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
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
                    case 19:
                        // Delete the cached file
                        if (playlist != null) {
                            // Deletion goes to the bound service, or as a DELETE intent when it is
                            // not bound.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("id.pritafen.lagudangdutoffline.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("id.pritafen.lagudangdutoffline.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.deleteCache(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // The context menu is processed by the superclass
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem audioItem = playlist.getItem(position);
                // Track info: pendingTrack is set before showDialog, because onPrepareDialog for
                // the progress dialog reads it to start the fetch.
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            // Every entry carrying a position and a known group is reported as handled, even when
            // its guard blocked the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Activity callbacks
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the player controls and list view, restores saved dialog and refresh state,
        // reads the autoplay extras and starts loading the playlist; the list view must exist
        // before updateList runs in the non-expandable branch below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251116_activity_title);

        // The radio control layout is inflated into the stub; if inflation yields no view, the
        // stub is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Hook up main player controls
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list view's size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId is -1 until looked up. The lookup happens once per instance and is used for
        // the share fallback text.
        if (appNameResId == -1) {
            // Looked up once per instance and used only for the fallback share text.
            appNameResId = AppInfo.getAppId(this);
        }

        // True when the track info dialog was open or a metadata fetch was in progress at save
        // time; it selects a zero max age for the saved playlist below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Restore the state parameters
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                // A saved pending track means a fetch was interrupted; the progress dialog's
                // restore brings it back through onPrepareDialog.
                gettingTrackInfo = true;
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
                // Restores the title text at once, before any service connection.
                setTrackTitle(statusText);
            }
            // The three refresh flags are restored so the menu shows the same state after a
            // configuration change.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            hasRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // Index of the track that should be autoplayed, if specified
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Flag whether we're coming from the notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is pending only on a fresh start that did not come from the notification.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // Set up the playlist
        if (!Radio251116_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager service is busy, no new load is started; its broadcast will
            // deliver the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251116_track_types, R.array.Radio251116_track_files);
            if (playlistExpandable) {
                // Expandable lists show the refresh action and load asynchronously through the
                // manager.
                hasRefreshAction = true;
                // A saved playlist is valid for one day unless the track info is being shown
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio251116/radio_playlist_2";
                Playlist.PlaylistExpander withTracks = builder.fromResources(this,
                        R.array.Radio251116_track_files,
                        R.array.Radio251116_track_titles,
                        R.array.Radio251116_track_descriptions,
                        R.array.Radio251116_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.playMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = this.getClass().getName();
                playlist = withTracks.build();
                updateList();
            }
        } else {
            // The playlist is currently being loaded
            if (savedInstanceState == null) {
                // On a fresh start both flags are computed; after recreation the restored values
                // are kept.
                hasRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio251116_track_types, R.array.Radio251116_track_files);
            }
            // Shows the refresh spinner only while the manager is expanding, not while it is
            // loading.
            if (Radio251116_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Initialize the volume control to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initialize the orientation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the current rotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour yet; onToolbarSwatchReady applies the real one later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per ID and reused until removeDialog; the progress
        // dialog is always removed after use, so each fetch builds a new one and runs
        // onPrepareDialog again.
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Inflated without a parent because the dialog builder becomes its container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Mark track info as hidden
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Mark track info as hidden
                                showingTrackInfo = false;
                            }
                        });
                // OK and cancel both clear showingTrackInfo, so a later save no longer reports the
                // dialog as open.
                dialog = builder.create();
            }
            break;
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // track; with no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel any pending track info request
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                // Unknown IDs go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share action
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list is expandable; a pending refresh request is
        // shown now that the item exists.
        if (hasRefreshAction) {
            // Look up and store a reference to the refresh action
            refreshItem = menu.findItem(R.id.refresh);

            // Update the refresh item per the current status
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            // Make sure the refresh action is hidden
            refreshItem = null;
            // Clearing the reference first keeps showRefreshAction and hideRefreshAction from
            // touching a removed item.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stop loading track info
        if (this.trackInfoLoader != null) {
            // Cancels the metadata fetch so its callback does not post dialogs to a destroyed
            // activity.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrack = null;

        // Release the reference to the player service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This action only ever shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateList can restore it once the
                // expanded list arrives.
                saveState();

                // Update the list
                loadPlaylistFromResources();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Example: the service is streaming "Song" from a URI, so the text is the
                // listening_to line followed by a space and the URI; when the now-playing text
                // equals no_track, only the URI is used.
                String shareText = "";

                // The service's current track wins; only without one is the playlist's current row
                // described.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        // Build status text from the current item in the playlist
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the text names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            // The shuffle menu choices apply their mode without a toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            // Stop asks the service to stop whatever it is playing, whichever list that is.
            case R.id.stop:
                // Stop player
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        // Items not handled here go to the superclass.
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause(){
        super.onPause();
        // The scroll position and player state are persisted on every pause, so they survive the
        // process being killed.
        saveState();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog it fills the title and shows or hides the
        // artist, album, year, stream status and description sections; for the progress dialog it
        // starts the metadata fetch.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Filling is skipped when the dialog is no longer marked as open or the view does not
            // exist.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Add track information
                TextView text;
                View heading;
                View line;

                text = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if (text != null) {
                    // An empty or missing title shows the "no title" string instead.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The view headings, lines, and text elements are set together
                heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section's heading, divider line and text are shown together when the value
                // is non-empty and hidden together otherwise.
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide all three elements
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide all three elements
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide all three elements
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide all three elements
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // The saved scroll position is restored only when a description is shown, since
                // the description is the text that can scroll.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // an immediate scroll would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    // Hide all three elements
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Retrieve the metadata for the pending track
            final AudioItem currentTrack = pendingTrack;

            // Three routes: live streams fetch stream metadata, assets read tags from the packaged
            // file, and anything else reads tags from the remote file. Each route ends in a posted
            // UI update, and a missing pending track ends with an error toast.
            if (currentTrack != null){
                // A stream whose URL last failed is not fetched again; the dialog opens with empty
                // metadata instead.
                if (currentTrack.type.isLiveStream()) {
                    // Online stream: fetch the stream metadata
                    if (isNewHtml(currentTrack.uri)) {
                        pendingTrack = currentTrack;
                        // The success callback goes through showTrackInfo, which posts to the UI
                        // thread; the error callback only records the URL, so the progress dialog
                        // stays up until the user cancels it.
                        MetadataFetchTask.TrackCallback listener = new MetadataFetchTask.TrackCallback() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(currentTrack, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only ERROR_HTTP and ERROR_PARSE keep the failed URL, so it is not fetched again
                                if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_PARSE) {
                                    // Recording the URL makes isNewHtml false for it, so the next
                                    // request for that stream skips the network.
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // stop it.
                        trackInfoLoader = fetchTask;
                        fetchTask.execute(new String[]{currentTrack.uri});
                        return;
                    }
                    showTrackInfo(currentTrack, StreamMetadata.empty());
                    return;
                }

                // Remember what we're trying to find
                pendingTrack = currentTrack;

                // Playlist file: read its tags
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(TrackMetadata metadata) {
                        // Any tag may be missing, and a null metadata object leaves every tag
                        // null.
                        final String title = (metadata != null) ? metadata.title : null;
                        final String artist = (metadata != null) ? metadata.artist : null;
                        final String album = (metadata != null) ? metadata.album : null;
                        final String year = (metadata != null) ? metadata.year : null;
                        // Cleared before posting so a cancel arriving in between finds no task to
                        // cancel.
                        trackInfoLoader = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    // A missing tag title falls back to the playlist title;
                                    // artist, album and year stay null, and onPrepareDialog hides
                                    // null sections.
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : currentTrack.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentTrack.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                if (currentTrack.isAsset()) {
                    // Packaged tracks are read from the app's assets rather than over the network.
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoLoader = assetTask;
                    try {
                        String assetFilename = currentTrack.uri;
                        String assetDir = playlist.folder;
                        // Example: folder "radio" and file "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String childAssetPath = ((assetDir != null) && !"".equals(assetDir)) ? (assetDir + "/" + assetFilename) : assetFilename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(childAssetPath)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets the info dialog, filled from
                        // the playlist item alone.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable(){
                                @Override
                                public final void run(){
                                    // Show what is known about the track without its tags
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    setTrackInfo(currentTrack, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is treated as a remote file whose tags are read from its URI.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                trackInfoLoader = remoteTask;
                remoteTask.execute(new String[]{currentTrack.uri});
                return;
            }

            // Reached only when there is no pending track; the progress dialog is removed and an
            // error toast shown.
            if (handler != null) {
                handler.post(new Runnable(){
                    @Override
                    public final void run(){
                        // Dismiss the progress dialog and report the problem
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        Toast.makeText(Radio251116.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request code maps to its RingtoneManager type; a denied or cancelled request, which
        // has empty results, sets nothing.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from the pending field saved before the prompt.
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                // Unknown request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset the pending request
        pendingRequestType = -1;
        // The pending request is cleared after every callback, granted or not.
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // Only expandable lists resync on restart, depending on what the manager last recorded: an
        // expanded list is expanded again, and a saved list is reloaded if younger than a day;
        // other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio251116_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Sync with the last save; the saved list is valid for 24 hours
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state){
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate with the same name.
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved so it can restart after recreation.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is open and its scroll view exists;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        // Saves whether refresh progress should be shown once the menu is ready.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", hasRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so a changed player mode preference is picked up.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio streaming service
        if (!serviceBound && !bindRequested) {
            // Binding starts the service with the START action if it is not running; the
            // connection callback does the rest.
            bindRequested = true;

            // The player type goes with the START action used for binding.
            Intent intent = new Intent("id.pritafen.lagudangdutoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if (audioReceiver == null) {
            // Each receiver is created and registered at most once per start; onStop unregisters
            // and clears it.
            IntentFilter audioFilter = new IntentFilter("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register set-ringtone service broadcast receiver
        if (ringtoneReceiver == null) {
            // Set-ringtone results arrive here; SetRingtoneReceiver ignores both actions.
            IntentFilter ringtoneFilter = new IntentFilter("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistReceiver == null) {
            // The manager's load, save, expand and error results all go to
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Sync up the appearance of the GUI elements
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding, which would
        // write the file itself.
        if (playlistExpandable && !Radio251116_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop handling cache sync events
        if (cacheSyncTask != null) {
            // The cache sync task is stopped so it does not touch a stopped activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Shut down the audio service connection
        if (serviceBound || bindRequested){
            // A completed or still pending binding is unbound. Both flags reset so that onStart
            // binds again.
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again, even if the connection never
            // completed.
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            // Receivers are unregistered so broadcasts no longer reach a stopped activity.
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

        // Reset UI components
        trackTitleView = null;
        // Cached views are dropped so they are looked up again after a restart.
        seekBar = null;

        // Collapses any refresh progress and clears the pending flag.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int darkVibrant){
        // A primary colour of -1 means none was found, so the controls' background is left
        // unchanged.
        if (primary != -1) {
            this.toolbarColor = primary;

            // Change the top controls' background color to match the toolbar
            LinearLayout topSection = (LinearLayout)findViewById(R.id.music_controls);
            if (topSection != null) {
                topSection.setBackgroundColor(toolbarColor);
            }
        }

        // The dark vibrant colour becomes the control colour, or -1 falls back to the toolbar
        // theme.
        applyToolbarTheme(darkVibrant);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView(){
        // Sets the layout for this activity.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the success and error broadcasts are received but change nothing.
            if ("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore the message
            }
            else if ("id.pritafen.lagudangdutoffline.SetRingtoneService.ERROR".equals(action)) {
                // Ignore the message
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the manager's broadcasts: a loaded or expanded list replaces `playlist`
            // and is handed to the service and the list view, a not-loaded result starts expansion
            // from resources, and an expansion error hides the refresh spinner.
            String action = intent.getAction();
            if ("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new list to the service only if it isn't playing another playlist
                boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // A freshly loaded list starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlaylistMode();

                // The loaded list is read from the manager's shared slot, the same slot
                // savePlaylist and loadPlaylistFromResources fill.
                Playlist loadedPlaylist = Radio251116_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // The service is synced first so its playing track stays selected, then
                    // updateList runs any pending autoplay against the new list.
                    syncWithServicePlaylist(playlist);
                    updateList();

                    // Persist the resulting playlist
                    savePlaylist();

                    // The service receives the new list again when it was idle or on the old list.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Synchronize the player UI with the service
                    syncPlayerUi();

                    // A paused player on this list makes the time blink, as after a service
                    // connection.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the list from the resources
                loadPlaylistFromResources();
            }
            else if ("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the loaded branch, except that the list is not saved again here.
                boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio251116_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);
                    updateList();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Remove refresh animation
                hideRefreshAction();
            }
            else if ("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore this result
            }
            else if ("id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must be a PlaylistStatus name, because valueOf throws
                // otherwise; only ERROR_EXPANDING changes anything.
                String status = intent.getStringExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives nothing; this receiver has no handling.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the player controls in step with the service's broadcasts; every broadcast is
            // ignored while the service holds a different playlist.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Do nothing unless the service is playing this playlist
                return;
            }
            if ("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state string must be a PlayerState name for valueOf below.
                String state = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.STATE");
                intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the loading text, the pause button and a cleared seek bar.
                    case Preparing:
                        // Show loading text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        // Clear the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopping clears the progress and the title, except when the title shows
                        // no_track, which stays visible.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Unless an error message is shown, clear the status text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the UI through syncPlayerUi, which also restarts the
                    // one-second progress loop.
                    case Playing:
                        // Show track info (clears loading status, if any)
                        syncPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Pausing shows the play button and makes the time blink.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Report changes in the play state to the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show each track's play state, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and time
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status text
                String nowPlaying = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a stopped player clears any other text
                // so an old title does not linger.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    // Once stopped, keep the status text cleared
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("id.pritafen.lagudangdutoffline.broadcast.ERROR".equals(action)) {
                // Report the error message
                String errorMessage = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message replaces the title until the next state or text change.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
