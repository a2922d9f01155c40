/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file with PlaylistLoader, rejects
 * it when it is older than a maximum age, and publishes the result as the static current playlist.
 * An expand builds a new playlist from the current one plus string-array resources with
 * PlaylistExpander, and may then save it; a save writes the current playlist. Every status change
 * goes both into a field and into private shared preferences, so static helpers can query progress
 * from any context. A cancel intent is caught in onStartCommand on the main thread and flags the
 * running loader or expander.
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

import id.pritafen.lagudangdutoffline.Playlist.PlaylistExpander;
import id.pritafen.lagudangdutoffline.Playlist.PlaylistLoader;
import id.pritafen.lagudangdutoffline.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio440871_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance. It is set only by a successful load
     * or expand broadcast, or through setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the loader of the most recent load or save.
     */
    private volatile PlaylistLoader loader;
    /**
     * Same threading as loader; it keeps the expander of the last expand, so a later load also
     * sees it in its cancel check.
     */
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value stored under SHARED_PREF_STATUS; broadcastError and
     * sendBroadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand; once true, the load branch reports CANCELLED_LOADING and the
     * expand branch stops before building anything.
     */
    private volatile boolean cancelled;

    private static final String SHARED_PREFERENCES = "id.pritafen.lagudangdutoffline.Audio440871.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    private static final String INTENT_ACTION_PREFIX = "id.pritafen.lagudangdutoffline.Audio440871.PlaylistManager.";
    /**
     * Extra keys use a prefix without the Audio440871 segment, so they differ from the action
     * prefix.
     */
    private static final String INTENT_EXTRA_PREFIX = "id.pritafen.lagudangdutoffline.PlaylistManager.";

    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_INITIAL_FILES_ID = INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_INITIAL_TITLES_ID = INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_INITIAL_DESCRIPTIONS_ID = INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_INITIAL_TRACKTYPES_ID = INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE = INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    public Audio440871_PlaylistManager() {
        super("Audio440871_PlaylistManager");
    }

    /**
     * A maxAge of 0 turns off the staleness test in loadPlaylist, because only a positive maxAge
     * is compared; without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio440871_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }

    /**
     * Reuses PlaylistLoader as the writer. Each failure sets its status before broadcastError,
     * because the broadcast copies the current status field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the expand path arrives with EXPANDED rather than SAVING.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);

        if (loader != null) {
            try {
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

    /**
     * Returns a playlist only when the file opens, the loader neither failed nor was cancelled,
     * and the data is fresh. Every other case returns null and leaves the reason in status for
     * onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if(loader != null) {
            try {
                // Taken before open, so the time spent reading doesn't count toward the age.
                final long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing usable was read, so the playlist stays unset; a cancel is reported
                    // by onHandleIntent
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // See how old it is and don't use it if it's first loaded more than maxAge milliseconds ago
                    boolean stale = false;
                    // Age is measured from when this read started. Example: with maxAge 86400000
                    // and timestamp 90000000 ms before the start, the file is stale. A negative
                    // age (timestamp in the future) also counts as stale.
                    long age = startTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        stale = true;
                    }
                    if (!stale) {
                        // Only fresh data is converted and handed to AudioService; the static
                        // current playlist is set later, by the loaded broadcast.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist stays null, so the caller sends a not-loaded broadcast
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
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
     * Field and preferences are updated together; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE); // go get the preferences file
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. Stored strings come from status.name() in
     * saveStatus, so valueOf maps them back to the constant. Because the value lives in
     * preferences, it outlasts this service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE); // get the preferences file
        if(preferences != null && preferences.contains(SHARED_PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Example: while a load runs this gives true, isSavingOrExpanding gives false, and isExpanding
     * gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The intent carries the current status plus whichever of filename and playlist id is
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null until a load or expand has been broadcast or setCurrentPlaylist has been
     * called.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcaster; onCreate runs before any onHandleIntent call,
        // so it is set in time.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't stop a save in progress; loading and expanding can be stopped.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Assigning state directly marks the loader cancelled; onHandleIntent checks
            // isCancelled after loadPlaylist returns.
            loader.state = LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, maxAge is one day; 0 or a negative value disables the
                // age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel outranks the result, so even a loaded playlist is dropped and reported
                // as CANCELLED_LOADING. The expander test means a cancelled earlier expand also
                // marks this load as cancelled.
                if(cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    sendBroadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The not-loaded broadcast covers STALE, NOT_FOUND and ERROR_LOADING;
                    // receivers tell them apart by EXTRA_STATUS.
                    sendBroadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist is; savePlaylist reports a null
                // playlist or an empty filename as ERROR_SAVING.
                savePlaylist(Audio440871_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = getCurrentPlaylist(); // go get the singleton
                if(sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding, so the error broadcasts below name the source
                // playlist.
                final String playlistId = sourcePlaylist.id;
                // All four ids must name string-array resources, since expandPlaylist reads each
                // one with getStringArray; a missing extra gives 0.
                final int initialFilesId = intent.getIntExtra(EXTRA_INITIAL_FILES_ID, 0);
                final int initialTitlesId = intent.getIntExtra(EXTRA_INITIAL_TITLES_ID, 0);
                final int initialDescriptionsId = intent.getIntExtra(EXTRA_INITIAL_DESCRIPTIONS_ID, 0);
                final int initialTrackTypesId = intent.getIntExtra(EXTRA_INITIAL_TRACKTYPES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives false whatever the flag says; a null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist playlist;
                // A cancel that arrived before this point ends the request without building; the
                // null assignment only satisfies the final local.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(sourcePlaylist, initialFilesId, initialTitlesId,
                            initialDescriptionsId, initialTrackTypesId);
                }

                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order matters: AudioService is told first, then the broadcast replaces the
                    // current playlist, then the optional save writes this new playlist and sends
                    // its own saved broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    sendBroadcastPlaylistExpanded(playlist);
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                //nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancelling is handled here, before the intent is queued for onHandleIntent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker; the
            // volatile fields let the worker see these flags.
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendBroadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, so receivers that call getCurrentPlaylist get this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendBroadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void sendBroadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with the loaded broadcast, the playlist is stored before sending, so receivers
            // reading getCurrentPlaylist get it.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Builds a new playlist from the source's id, name, folder, title and description, plus
     * four string arrays read from resources. Returns null if the source or the resources are
     * null.
     */
    private Playlist expandPlaylist(Playlist sourcePlaylist, int initialFilesId, int initialTitlesId, int initialDescriptionsId, int initialTrackTypesId) {
        Playlist playlist = null;

        if(sourcePlaylist != null) {
            Resources resources = getResources();
            if(resources != null) {
                // Stored in the field so a cancel arriving during the expand can reach it.
                expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                if(expander != null) {
                    String[] files = resources.getStringArray(initialFilesId);
                    String[] titles = resources.getStringArray(initialTitlesId);
                    String[] descriptions = resources.getStringArray(initialDescriptionsId);
                    String[] trackTypes = resources.getStringArray(initialTrackTypesId);
                    expander.title = sourcePlaylist.title;
                    expander.path = sourcePlaylist.folder;
                    expander.description = sourcePlaylist.description;
                    // Title, folder and description are copied onto the expander first; build then
                    // produces the new Playlist from the four arrays.
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return playlist;
    }
}
