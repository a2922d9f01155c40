package id.pritafen.lagudangdutoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and broadcasts the outcome.
 */
public class Radio251117_PlaylistManager extends IntentService {

    /**
     * The trailing dot is required: every action and broadcast name appends straight onto it, and
     * SHARED_PREFERENCES_NAME drops exactly one final character to form the preferences name.
     */
    static final String    ACTION_PREFIX = "id.pritafen.lagudangdutoffline.Radio251117.PlaylistManager.";
    static final String EXTRA_PREFIX = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.";

    // ACTION_LOAD loads a playlist presumably previously stored on disk.
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // ACTION_CANCEL cancels a playlist previously started.
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // BROADCAST_PLAYLIST_LOADED is broadcasted if the loading of a playlist was successful.
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // BROADCAST_PLAYLIST_NOT_LOADED is broadcasted if the loading of a playlist was not successful.
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // ACTION_EXPAND is used to expand playlist templates defined in XML.
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // BROADCAST_PLAYLIST_EXPANDED is broadcasted if the expansion of a playlist was successful.
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // ACTION_SAVE saves a playlist to disk.
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // BROADCAST_PLAYLIST_SAVED is broadcasted if the saving of a playlist was successful.
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // BROADCAST_ERROR is broadcasted if an error occurred during loading, saving, or expanding a
    // playlist. The current status is obtained from the status extra.
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // STATUS is the current state, from which an IntentReceiver can recover.
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // FILENAME of the playlist to load or save.
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // SAVE_AFTER_EXPANDING if the playlist must be saved once expanded.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // FILES_RES_ID is obtained from the Resources and references the files for a playlist
    // template.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    // TITLES_RES_ID is obtained from the Resources and references the titles for a playlist
    // template.
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    // DESCRIPTIONS_RES_ID is obtained from the Resources and references the descriptions for a
    // playlist template.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // TRACK_TYPES_RES_ID is obtained from the Resources and references the track types for a
    // playlist template.
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // PLAYLIST_ID identifies a playlist (most often after loading or expanding).
    public static final String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "PLAYLIST_ID";

    // MAX_AGE_MS is the maximum age in milliseconds beyond which a loaded playlist is considered
    // to be old.
    public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Name of the shared preferences that hold the current status.
    public static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Volatile because onStartCommand runs on the main thread and writes these while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * The name labels the worker thread that runs onHandleIntent.
     */
    public Radio251117_PlaylistManager() {
        super("Radio251117_PlaylistManager");
    }

    // createLoadIntent creates an intent for loading playlists.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio251117_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero accepts a playlist of any age; without this extra, onHandleIntent would fall back
        // to one day.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    // loadPlaylist loads a playlist from disk.
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Returns null for every outcome except a fresh load: cancelled, failed, stale, missing
        // or unreadable.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A failed load is ERROR_LOADING. A cancelled one leaves the status at whatever
                // the caller set, normally LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or failed.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, if now is 10,000 and timestamp is 4,000, age is 6,000, so
                    // maxAgeMs 5,000 gives STALE and 6,000 gives FRESH. A timestamp in the future
                    // makes age negative, which counts as stale unless maxAgeMs is zero or less.
                    long age = now - loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age.
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // This catch must stay above the IOException one, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // getActionPrefix returns the action prefix used in broadcasted intents.
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // setCurrentPlaylist is used to set the playlist currently loaded (as opposed to loading it from
    // a file).
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // savePlaylist allows us to save a playlist.
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching disk. The error broadcast may then carry no filename.
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy arriving now acts on this save's
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // SAVED is stored only after save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Kept in memory for broadcastError and persisted for readStatus. The key must match the
        // one readStatus looks up.
        status = newStatus;
        storeStatus("STATUS", status);
    }

    // broadcastPlaylistSaved broadcasts the completion of playlist saving.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // storeStatus stores the current status in the shared preferences.
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the broadcast
                // that follows, and receivers calling readStatus see it.
                editor.commit();
            }
        }
    }

    // broadcastError broadcasts the current error status.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so setStatus must be called before this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // getCurrentPlaylist returns the current loaded playlist.
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    // isExpanding tells whether a playlist is being expanded.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // isLoadingOrExpanding tells whether the playlist is being loaded or expanded.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // isSavingOrExpanding tells whether the playlist is being saved or expanded.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // readStatus reads the current status from the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws if the stored name matches no PlaylistStatus constant, so renaming a
            // constant affects statuses already stored.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, in order, on a single worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so a missing filename still moves LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent always
                // sets zero.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Cancellation is checked after loading and takes precedence over any playlist
                // that was produced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Loading was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING if the loader failed.
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(messageIntent);
                }
                else if (playlist != null) {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers calling getCurrentPlaylist get the new
                    // playlist.
                    loadedPlaylist = playlist;
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is the template, and a successful expansion replaces it.
                Playlist template = loadedPlaylist;
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = template.id;
                // All four resource ids must be supplied. A default of 0 names no resource, and
                // getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                // cancelled is never reset in this service instance, so after a cancel every later
                // expand here fails.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    playlist = null;
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(template.id, template.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.path = template.folder;
                            expander.description = template.description;
                            expander.category = template.category;
                            expander.author = template.author;
                            expander.artwork = template.artwork;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }

                // A cancel that arrives during addTracks or build overrides the playlist that was
                // built.
                if (expander != null && expander.isCancelled()) {
                    // Expansion was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, as with loading.
                        loadedPlaylist = playlist;
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is loaded when this intent is handled, not when it was
                // sent.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job already
        // running instead of waiting behind it.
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
                // Stopping the service discards intents still queued behind the current one.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish so the file is not cut off, while loads are
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
