/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a playlist
 * file through a Playlist.PlaylistLoader, EXPAND adds string-array resources to the playlist held
 * in the static currentPlaylist, and SAVE writes that playlist to a file; EXPAND can chain into a
 * save. Every state change goes through setStatus, which keeps it both in a volatile field and in
 * SharedPreferences, so the static query helpers can read it from any context. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through volatile
 * fields, the loader state and the expander. EXPAND and SAVE depend on an earlier LOAD, EXPAND or
 * setCurrentPlaylist having filled currentPlaylist.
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

public class Radio251119_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds only the "STATUS" key, written by putStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager";

    /**
     * Actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand before
     * IntentService queues it.
     */
    private static final String ACTION_LOAD = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them; every one of
     * them starts with the getActionPrefix string.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Radio251119 segment, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours in milliseconds, used by LOAD only when the intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives each service instance: an IntentService stops once its queue
     * drains, and a later EXPAND or SAVE, or any caller of getCurrentPlaylist, still finds the
     * last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared between threads: onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent drives them on the worker. cancelled is never reset, so after one CANCEL
     * every later LOAD or EXPAND handled by this same instance reports a cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * The name passed to super labels the worker thread.
     */
    public Radio251119_PlaylistManager() {
        super("Radio251119_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check in
     * loadPlaylist, which applies only when maxAge > 0, so a file of any age is accepted; leaving
     * the extra out would give the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio251119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null without changing status when open reports cancelled or failed, so status
     * stays LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before open, so the time open spends reading does not count toward the file's
            // age.
            long currentTime = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = currentTime - loader.timestamp;
            // Example: maxAge 86400000 and a timestamp 90000000 ms before currentTime give age
            // 90000000 > maxAge, so STALE and null. A timestamp later than currentTime gives a
            // negative age and is treated as stale too.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            
            playlist = loader.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // The audio service hears of the playlist here, before onHandleIntent runs its cancel
            // check, so it can receive a playlist that is then reported as cancelled and never
            // stored in currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static so callers can poll the state without a service instance. It returns the last status
     * committed by putStatus, which persists across process restarts, and UNKNOWN when nothing was
     * ever written. The stored text is mapped back with PlaylistStatus.valueOf, so it must be one
     * of the enum's names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return playlistStatus;
        }

        playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Shared prefix of every action and broadcast name above, for receivers that match by prefix;
     * the extra keys do not carry it.
     */
    public static String getActionPrefix() {
        return "id.pritafen.lagudangdutoffline.Radio251119.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND reads as its source and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio251119_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader that does the writing; holding
     * it in the loader field lets onDestroy see it, and the SAVING status set just before is what
     * onDestroy checks.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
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
     * Every status change passes through here, so the in-memory value read by broadcastError and
     * onDestroy matches the stored value read by the static helpers.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the next
     * step runs; a missing preferences object or editor skips the write.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, playlistStatus.name());
        editor.commit();
    }

    /**
     * The current status name goes in EXTRA_STATUS so one error broadcast covers every failure
     * kind; filename and playlist id are added only when known, so receivers must allow either to
     * be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status rather than the instance field, so they work from any context
     * even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still writing (status SAVING) is left alone, so a save in progress is not marked
     * cancelled by teardown.
     */
    @Override
    public void onDestroy() {
        // Writing the CANCELLED state straight into the loader is what the isCancelled checks in
        // loadPlaylist and onHandleIntent then see; the expander is stopped through its own cancel
        // method.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked so status readers see a load under
            // way; a null or empty filename then moves it straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading rather than before, so a CANCEL that lands during open turns
            // the result into CANCELLED_LOADING even when a playlist came back; that playlist is
            // dropped and currentPlaylist keeps its old value.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // Reached when nothing was loaded but no cancel happened. EXTRA_STATUS tells receivers
            // why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if open gave up.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever LOAD, EXPAND or setCurrentPlaylist left here; with nothing
            // there it falls to the ERROR_EXPANDING branch at the end with neither filename nor
            // id.
            Playlist playlistSource = Radio251119_PlaylistManager.currentPlaylist;
            Playlist expanded = null;
            if (playlistSource != null) {
                String playlistId = playlistSource.id;
                // 0 is the default when an id is missing and names no resource, so callers must
                // supply all four string-array resource ids.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag set it reaches
                // savePlaylist, which reports ERROR_SAVING; only an empty string turns the save
                // off.
                boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Catches a CANCEL that came before expansion began; one that arrives during
                // expand is caught by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistSource.id);
                    return;
                } else {
                    if (playlistSource != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistSource.id,
                                    playlistSource.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descsId);
                                String[] types = resources.getStringArray(typesId);
                                // The expander starts from the source playlist's folder and track
                                // lists, and expand is given the four resource arrays in addition;
                                // build yields the Playlist that replaces currentPlaylist on
                                // success.
                                expander.path = playlistSource.folder;
                                expander.fileUrls = playlistSource.fileUrls;
                                expander.titles = playlistSource.titles;
                                expander.descriptions = playlistSource.descriptions;
                                expander.trackTypes = playlistSource.trackTypes;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told before the broadcast is sent and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending so receivers reading getCurrentPlaylist see the
                        // expanded playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs on the same worker thread right after the broadcast, so the status
                    // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if (Radio251119_PlaylistManager.ACTION_SAVE.equals(action)) {
            // SAVE writes currentPlaylist, so it needs an earlier LOAD, EXPAND or
            // setCurrentPlaylist; a null playlist or a null or empty filename ends in
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else
            // cancelling is handled in onStartCommand
            if (Radio251119_PlaylistManager.ACTION_CANCEL.equals(action));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // CANCEL acts at once instead of waiting behind the running job. The flag, loader state
        // and expander stop the current job, stopSelf ends the service, and the CANCEL intent
        // still goes to super, where onHandleIntent takes no action for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
