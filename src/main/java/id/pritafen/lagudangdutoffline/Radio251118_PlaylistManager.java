/*
 * Loads, expands and saves a playlist in response to start intents, which IntentService handles
 * one at a time on its worker thread. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static isXxx helpers can query progress from any component. Results go
 * out as local broadcasts carrying the status, filename or playlist id. Expand and save read the
 * static currentPlaylist, so they need an earlier successful load or expand. Cancel requests take
 * effect in onStartCommand, on the main thread, while the worker may still be inside a load or
 * expand.
 */
package id.pritafen.lagudangdutoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio251118_PlaylistManager extends IntentService {
    private static final String TAG = "Radio251118_PlaylistManager";
    private static final String _ACTION_PREFIX = "id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager.";
    private static final String _EXTRA_PREFIX = "id.pritafen.lagudangdutoffline.PlaylistManager.";
    public static final String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = _ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = _EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = _EXTRA_PREFIX + "extra.STATUS";
    public static final String PREFS_NAME = "id.pritafen.lagudangdutoffline.Radio251118.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared across service instances. It is set after a successful load or
     * expand, or through setCurrentPlaylist, and read by the expand and save actions and by
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * mirrors the value saveStatus persists under PREF_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so that a cancel from onStartCommand on the main thread reaches the loader or
     * expander the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset here, so every later load or expand handled by
     * this instance reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the expiry check in loadPlaylist, so the file is accepted however
     * old it is. Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(Radio251118_PlaylistManager.ACTION_LOAD, null, context, Radio251118_PlaylistManager.class);
        intent.putExtra(Radio251118_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio251118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens and is not expired, and leaves a status for the
     * caller to report. For example, with maxAge 86,400,000 and a file timestamp 90,000,000 ms
     * ago, age exceeds maxAge, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // now is taken before open, so the time spent reading the file does not add to the
            // computed age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled or failed open returns null. A failed one is ERROR_LOADING; a cancel is
            // reported by onHandleIntent.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - loader.timestamp;
            // A maxAge of 0 or less never expires the file. With a positive maxAge, a negative age
            // (a timestamp later than now) also counts as expired.
            boolean expired = (maxAge > 0) && ((age < 0) || (age > maxAge));
            if (!expired) {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come only from saveStatus
     * via name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio251118_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio251118_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Radio251118_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio251118_PlaylistManager() {
        super(Radio251118_PlaylistManager.TAG);
    }

    public static String getActionPrefix() {
        return _ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Both ACTION_SAVE and the save-after-expand path end here. Null or empty input gives
     * ERROR_SAVING with an error broadcast. Otherwise the playlist is wrapped in a new loader and
     * written to the file, ending in SAVED plus a saved broadcast, or in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared field, so onDestroy and onStartCommand see this loader. onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit is synchronous, so readStatus already sees the new value when the broadcasts that
     * follow are sent.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated first because broadcastError and the not-loaded broadcast read
        // status.name() straight from it.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(Radio251118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio251118_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(Radio251118_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Carries the current status so receivers can tell which failure or cancel occurred. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio251118_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio251118_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio251118_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio251118_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status instead of the field, so they work from any
     * ContextWrapper without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio251118_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio251118_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it, and onHandleIntent only runs after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is never interrupted. The loader is cancelled only while it is pending or
     * running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // uses its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action and is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is the default only when the intent
            // has no max-age extra.
            long millisecsInDay = 24 * 60
                    * 60 * 1000;
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, millisecsInDay);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // For a missing or empty filename, the code above has already sent an error and
            // returned, so loadPlaylist always gets a non-empty name.
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // A cancel that arrived during the load replaces whatever status loadPlaylist set,
            // even FRESH, with CANCELLED_LOADING. The expander is checked too because a cancel
            // request cancels both.
            if (cancelled
                    || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    Radio251118_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell why nothing was loaded.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(notLoadedIntent);
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // Expansion builds on the playlist from an earlier load or expand. Without one, it
            // fails with ERROR_EXPANDING.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // Each of these extras must name a string-array resource. A missing extra leaves 0,
            // and getStringArray throws Resources.NotFoundException for that id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this point skips the expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The folder and metadata are copied from the current playlist, so the
                        // expanded playlist keeps them.
                        expander.path = playlist.folder;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        // The four arrays are passed to the expander together, and build produces
                        // the new playlist.
                        expandedPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand is reported instead of any result, even when a playlist was
            // built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist is then replaced
                // before the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio251118_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager
                            .sendBroadcast(expandedIntent);
                }
                // The save runs after the expanded broadcast, so the status moves EXPANDED,
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // The save uses whatever playlist currentPlaylist holds right now. If there is none,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * This runs on the main thread when the intent arrives, not when the worker reaches it. That
     * lets a cancel reach a load or expand that is still running. super then queues the intent,
     * including a cancel, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service. onDestroy then cancels any loader or expander still
                // pending or running, except a loader during a save.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
