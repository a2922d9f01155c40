/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts and a status kept in shared preferences. LOAD, EXPAND and SAVE intents
 * are handled one at a time in onHandleIntent. CANCEL is caught earlier in onStartCommand, where
 * it sets a volatile flag and cancels whichever loader or expander is active. A load reads a saved
 * file and can reject it as stale; an expand builds a new playlist from the static current
 * playlist plus four string-array resources and can then save it; a save writes the current
 * playlist to a file. Successful loads and expansions replace the static current playlist and
 * notify AudioService, so an expand needs a loaded or explicitly set playlist first.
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

public class Radio251116_PlaylistManager extends IntentService
{
    /**
     * The intent actions this service handles; ACTION_CANCEL is acted on in onStartCommand rather
     * than in the worker.
     */
    private static final String ACTION_PREFIX = "id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.action.";
    
    private static final String ACTION_LOAD          = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND        = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE          = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL        = ACTION_PREFIX + "CANCEL";
    
    /**
     * Actions of the local broadcasts sent back to receivers in this app; the error and not-loaded
     * broadcasts also carry EXTRA_STATUS so a receiver can tell the cause.
     */
    private static final String BROADCAST_PREFIX     = "id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.broadcast.";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                  = BROADCAST_PREFIX + "ERROR";
    
    private static final String EXTRA_PREFIX         = "id.pritafen.lagudangdutoffline.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID   = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_FILENAME       = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS         = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * The resource ids of the string arrays an EXPAND reads; all four must be supplied, because a
     * missing one defaults to 0 and is passed straight to getStringArray.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_PLAYLIST_ID    = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Assigned in onCreate, so every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the status that updateStatus also persists; the broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the reader during a load and the writer during a save, so a cancel or onDestroy acts
     * on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    public Radio251116_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio251116_PlaylistManager");
    }
    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                Radio251116_PlaylistManager.ACTION_LOAD, 
                null,
                context,
                Radio251116_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or failed. A failed read is ERROR_LOADING; after a cancel the status is left as the caller
     * set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before open, so the age is measured from when the request
                // began rather than from when the read finished.
                long now = System.currentTimeMillis();
                
                playlistLoader.open(this, filename);
                
                // open can end in a cancelled or failed state without throwing; only the failed
                // case changes the status.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                {
                    if (playlistLoader.isFailed())
                    {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: with a limit of 86,400,000 ms (one day) and a file stamped 25 hours
                    // ago, the age is 90,000,000 ms, so the playlist is marked STALE and not
                    // returned.
                    long age = now - playlistLoader.timestamp;
                    
                    // A saved playlist older than the limit (or dated in the future) is not used
                    if ((maxAgeMillis > 0) && ((age < 0 || (age > maxAgeMillis))))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Handled apart from other IO errors so that receivers of the not-loaded broadcast
                // can tell a missing file from a broken one.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the status that putStatus committed, so any component can check progress without
     * binding to the service. valueOf needs the stored string to name a PlaylistStatus constant;
     * an absent key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager",
                Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS", 
                            PlaylistStatus.UNKNOWN.name()));
        }
        
        return playlistStatus;
    }
   
    /**
     * The common stem of the constant prefixes: ACTION_PREFIX and BROADCAST_PREFIX add "action."
     * and "broadcast." to it.
     */
    public static String getActionPrefix()
    {
        return "id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it. A success ends in SAVED plus a
     * saved broadcast. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field, so a cancel that arrives during the write targets this
            // writer.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;   
    }

    /**
     * Every status change goes through here so that the field and the stored copy stay the same.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so when this returns, readStatus in another component already
     * sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
                "id.pritafen.lagudangdutoffline.Radio251116.PlaylistManager",
                Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
        
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // While the status is SAVING the loader field holds the writer from savePlaylist, and it
        // is left untouched; any pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            { 
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }           
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();            
        }
        
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load, including the early error exit below.
                updateStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        1000L * 60 * 60 * 24);
    
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    
                // A cancel takes priority over the load's own result: whatever status loadPlaylist
                // left is overwritten with CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    return;
                }
                else
                {
                    // Reached when loadPlaylist returned null without a cancel; the broadcast
                    // carries the status it set, such as NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename, playlist);                    
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist once, so a later change to it does not affect this
                // expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                
                Playlist expandedPlaylist = null;
                
                boolean saveAfterExpanding = false;
                
                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Only an empty filename turns saving off here; a null one is rejected later
                    // by savePlaylist, which sets ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
                    }
    
                    // A cancel that arrived before expansion starts ends the request without
                    // reading any resources.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = this.getResources();
                        
                        if (resources != null)
                        {

                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (playlistExpander != null)
                            {                    
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander takes the folder and descriptive fields from the
                                // source playlist; the resource arrays supply the tracks.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.path           = sourcePlaylist.folder;
                                expander.title          = sourcePlaylist.title;
                                expander.description    = sourcePlaylist.description;
                                expander.author         = sourcePlaylist.author;
                                expander.artwork        = sourcePlaylist.artwork;

                                expandedPlaylist = expander.expand(
                                        files, 
                                        titles, 
                                        descriptions, 
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
               
                // A cancel that reached the expander while expand ran overrides a built result,
                // and nothing is broadcast as expanded.
                if ((playlistExpander != null && playlistExpander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null, 
                            playlistId);                    
                    return;
                }

                if (expandedPlaylist != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is notified before the broadcast, and the broadcast also makes
                    // the expanded playlist the current one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);                  
                    
                    if (expandedPlaylist != null)
                    {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,  
                            playlistId);

                    return;
                }
                
                // Saves the expanded playlist itself, not the static field, under the same
                // filename extra.
                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Sets SAVING before savePlaylist sets it again, so a bad argument still passes
                // through SAVING before ending in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Noop here - we do it over in onStartCommand                
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    // The loader state is set directly, which the loader can then report through
                    // isCancelled.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                
                // The CANCEL intent is still passed to super below and queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistNotLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status from loadPlaylist so that receivers know why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);        
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Making the expanded playlist current here means a later SAVE or EXPAND starts from it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The loaded playlist becomes current before the broadcast goes out, so receivers can
        // fetch it with getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are optional and added only when non-null; the status is always
     * included.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks use the committed status, so after a run ends in a final state they return
     * false, and after one that stopped early they return whatever was last stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) ==  PlaylistStatus.EXPANDING;        
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;        
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;        
    }
}
