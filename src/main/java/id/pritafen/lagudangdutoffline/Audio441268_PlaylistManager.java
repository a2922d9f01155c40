/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A static field holds the playlist most recently
 * loaded or expanded, and both expand and save read it. Each status change is stored in the
 * instance field and also committed to a private SharedPreferences file, so other components can
 * poll it through readStatus and the is... helpers. A CANCEL intent is caught in onStartCommand
 * before it is queued. There it sets a flag, marks the current loader and expander as cancelled,
 * and stops the service.
 */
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
 * Loads and Saves Playlists can be cancelled before the Loading finishes or
 * saving begins
 */
public class Audio441268_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance in the process. LOAD and EXPAND replace it on
     * success, setCurrentPlaylist sets it directly, and EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile makes the
     * latest write visible to the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the most recent read or write loader, replaced by each load or save, so the
     * main-thread cancel paths reach whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The only assignment sets it to true. Once a CANCEL arrives, every later LOAD or EXPAND
     * handled by this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio441268_PlaylistManager() {
        super("Audio441268_PlaylistManager");
        // The in-memory status starts as UNKNOWN, and the persisted value is not read back here.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 disables the staleness
     * check, because loadPlaylistFile applies it only when the value is positive. Without the
     * extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.LOAD", null,
                context, Audio441268_PlaylistManager.class);
        loadIntent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf would throw for a stored string that is not
     * a constant name; putStatusPref only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Matches the leading part of the action and broadcast strings this class uses.
     */
    public static String getActionPrefix() {
        return "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.";
    }

    /**
     * Replacing this changes the input of the next EXPAND or SAVE request.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Writes the playlist to the given file and broadcasts the result.
     *
     * @param playlist Contains all the data for the entire playlist to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist or no filename, the service reports ERROR_SAVING. The error broadcast
        // carries the filename only if it is non-null.
        if ((playlist == null) || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write loader is assigned. onDestroy skips the loader while
            // the status is SAVING, so a running write is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Only IOException is caught here and turned into ERROR_SAVING; other
                    // exceptions leave this method.
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * broadcastError reads the status field, so callers set the status first and broadcast after
     * it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPref("STATUS", newStatus);
    }

    /**
     * Sent only after the write has completed without an IOException.
     */
    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(
                "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", filename);
        // Sent locally through LocalBroadcastManager, so only receivers in this app's process get
        // it.
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void putStatusPref(String key,
                               PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, and its boolean result is
                // ignored.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which failure happened, for example ERROR_SAVING or
     * CANCELLED_EXPANDING. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(
                "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Loads the playlist from the file unless, with a positive maxAgeMillisec,
     * it is older than that.
     *
     * @return the loaded Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisec) {
        // Leaves the result null unless the open neither failed nor was cancelled and the age
        // check passes.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before open, so time spent reading the file does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                // A missing file ends as NOT_FOUND, and any other IOException ends as
                // ERROR_LOADING; both return null.
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing to load when the loader was cancelled or failed; a cancel is
                    // reported by onHandleIntent
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillisec 86400000 (one day) and a timestamp two days
                    // old, age is 172800000, which exceeds the limit, so the result is STALE and
                    // null. A timestamp in the future gives a negative age and is also STALE.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in the static field and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so a caller needs only a context and no reference to the
     * service. The value is whatever was last committed, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the last committed status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the last committed status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, because every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled. In every other state a pending or
        // running loader is marked cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A running or pending expansion is cancelled when the service is destroyed.
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions in the provided {@link Intent}.
     *
     * @param intent The {@link Intent} passed to {@link #onStartCommand}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed first so that isLoadingOrExpanding reports it for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0 instead.
                final long maxAgeMillisec = intent.getLongExtra(
                        "id.pritafen.lagudangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(
                            filename, maxAgeMillisec);
                    // A cancel, or a loader or expander that reports cancelled, is broadcast as
                    // CANCELLED_LOADING even when a playlist was read.
                    if ((cancelled) || ((loader != null)
                            && loader.isCancelled()) || (
                            (expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. The
                        // NOT_LOADED broadcast carries the status name so receivers can tell these
                        // cases apart.
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            loadedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                            );
                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(
                                    "id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME",
                                    filename
                            );
                            loadedIntent.putExtra(
                                    "id.pritafen.lagudangdutoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                            // Receivers get the filename and the id of the loaded playlist.
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(
                                    "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            );
                            responseIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                            );
                            responseIntent.putExtra(
                                    "id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS",
                                    status.name()
                            );
                            responseIntent.putExtra(
                                    "id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", filename
                            );
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    }
                }
            } else if ("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string arrays read
                // from resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so a setCurrentPlaylist call during expansion does not change the
                // playlist being expanded.
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    String basePlaylistId = currentPlaylist.id;
                    // Each of the four ids defaults to 0 and is passed straight to getStringArray,
                    // so callers need to supply all four.
                    int filesResId = intent.getIntExtra(
                            "id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "id.pritafen.lagudangdutoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "id.pritafen.lagudangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "id.pritafen.lagudangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveExpandedPlaylist = false;
                    String expandedPlaylistFilename = intent.getStringExtra(
                            "id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME");
                    // Saving is considered only when the filename is not empty. A null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(expandedPlaylistFilename)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(
                                "id.pritafen.lagudangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    // A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
                    // and returns without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                final String[] fileUrls = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's folder and
                                // track arrays. expand receives the resource arrays, and build
                                // returns the new playlist.
                                expander.path = currentPlaylist.folder;
                                expander.fileUrls = currentPlaylist.fileUrls;
                                expander.titles = currentPlaylist.titles;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                playlist = expander
                                        .expand(fileUrls, titles, descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation during expansion takes precedence, so any built playlist is
                    // discarded and not published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        // The order is: status EXPANDED, AudioService notified, static playlist
                        // replaced, broadcast sent, then an optional save. After a save the
                        // committed status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(
                                "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra(
                                "id.pritafen.lagudangdutoffline.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever the static playlist holds at this moment; savePlaylist sets
                // SAVING again.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME");
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            } else if ("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each start request arrives, while onHandleIntent handles
        // queued requests one by one. Catching CANCEL here lets it reach a request that is already
        // running.
        if ((intent != null)
                && "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf stops the service, which leads to onDestroy.
            stopSelf();
        }
        // CANCEL is still passed to super and queued, and it does nothing when onHandleIntent
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
