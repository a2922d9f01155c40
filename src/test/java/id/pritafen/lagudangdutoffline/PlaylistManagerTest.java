/*
 * Runs each screen's _PlaylistManager IntentService directly on EXPAND and LOAD intents, as the
 * system would deliver them, and checks the local broadcasts it sends, the JSON file it saves in
 * the app's files directory and the status it records. Managers are reached by name: manager()
 * resolves the class from the screen name, array() reads R.array fields, and call() invokes the
 * managers' static helpers such as getCurrentPlaylist, setCurrentPlaylist, readStatus and
 * createLoadIntent. run() registers a receiver for one screen's broadcasts for the length of a
 * single job, so broadcasts holds only that job's output. The load tests rewrite the saved file's
 * timestamp field to push it out of the accepted age.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' jobs, run as the system runs an IntentService, as the screens ask for them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for package-level names; EXTRA builds the manager extra keys from it.
     */
    private static final String PKG = "id.pritafen.lagudangdutoffline.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Milliseconds in a day, 86,400,000; the L suffix keeps the product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each screen and the asset folder its code gives the playlist. */
    private static final String[][] SCREENS = {
            {"Radio251116", "Radio251116/radio_playlist_2"}, {"Radio251117", "Radio251117/radio_playlist_3"},
            {"Radio251118", "Radio251118/radio_playlist_4"}, {"Radio251119", "Radio251119/radio_playlist_5"},
            {"Audio440871", "Audio440871/playlist_0"}, {"Audio441268", "Audio441268/playlist_1"}};

    @Test
    public void expandOfEachScreensArraysBroadcastsExpandedAndSavesTheJson() throws Exception {
        // One player service stays alive across all screens, so the test can check that each
        // manager hands its expanded list to it.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (String[] s : SCREENS) {
            String screen = s[0];
            assertTrue(screen, Playlist.isExpandable(app, array(screen, "track_types"), array(screen, "track_files")));
            // Gives the player an empty list carrying the screen's id, so the expanded list with
            // that id is expected to take its place.
            player.setPlaylist(new Playlist.PlaylistExpander(PKG + screen, null).build());
            expandAndSave(screen, s[1]);
            List<Intent> out = broadcasts;
            // EXPAND with the save flag must broadcast PLAYLIST_EXPANDED first and PLAYLIST_SAVED
            // second, record SAVED and leave the screen's JSON file behind.
            assertEquals(screen, broadcast(screen, "PLAYLIST_EXPANDED"), out.get(0).getAction());
            assertEquals(PKG + screen, out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(broadcast(screen, "PLAYLIST_SAVED"), out.get(1).getAction());
            assertEquals(PlaylistStatus.SAVED, call(screen, "readStatus", app));
            assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());

            Playlist expanded = (Playlist) call(screen, "getCurrentPlaylist");
            // the player holding the screen's list is handed the expanded one
            assertSame(screen, expanded, player.getPlaylist());
            String[] files = app.getResources().getStringArray(array(screen, "track_files"));
            assertTrue(files.length >= 2);
            assertEquals(files.length, expanded.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem item = expanded.getItem(i);
                assertEquals(files[i], item.uri);
                // Radio screens are expected to list live streams on the local test server; audio
                // screens list assets that must open inside the playlist's folder with a non-zero
                // length.
                if (screen.startsWith("Radio")) {
                    assertTrue(item.type.isLiveStream());
                    assertTrue(item.uri.startsWith("http://localhost:8000/"));
                } else {
                    assertTrue(item.isAsset());
                    assertTrue(app.getAssets().openFd(expanded.folder + "/" + item.uri).getLength() > 0);
                }
            }
        }
    }

    @Test
    public void loadOfTheSavedFileGivesTheSamePlaylist() throws Exception {
        String screen = "Audio441268";
        expandAndSave(screen, "Audio441268/playlist_1");
        Playlist saved = (Playlist) call(screen, "getCurrentPlaylist");
        // The (Object) cast passes null as one argument, so args has length 1 and matches
        // setCurrentPlaylist; a bare null would be taken as the varargs array itself.
        call(screen, "setCurrentPlaylist", (Object) null);

        // With the manager's list cleared, LOAD has to rebuild it from the saved file: a new
        // object that matches the saved one in identity, folder and every track, with status
        // FRESH.
        run(screen, (Intent) call(screen, "createLoadIntent", app, screen + "_playlist.json"));
        assertEquals(broadcast(screen, "PLAYLIST_LOADED"), broadcasts.get(0).getAction());
        assertEquals(PKG + screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, call(screen, "readStatus", app));
        Playlist loaded = (Playlist) call(screen, "getCurrentPlaylist");
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertTrue(saved.getItem(i).isSameTrack(loaded.getItem(i)));
        }
    }

    @Test
    public void loadThatFindsNoUsableFileBroadcastsNotLoadedWithTheReason() throws Exception {
        String screen = "Radio251116";
        String name = "Radio251116_playlist.json";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + screen, null);
        expander.fromResources(app, array(screen, "track_files"), array(screen, "track_titles"),
                array(screen, "track_descriptions"), array(screen, "track_types"));
        new Playlist.PlaylistLoader(expander.build()).write(app, name);
        // A bare LOAD with only a file name, unlike the intent from createLoadIntent, is subject
        // to the file's age.
        Intent dayOld = action(screen, "LOAD").putExtra(EXTRA + "FILENAME", name);

        assertEquals("FRESH", loadStatus(screen, dayOld));
        // A timestamp two days back turns the same load into STALE, and one day ahead does too,
        // while the screens' own load intent still loads the older file.
        stamp(name, System.currentTimeMillis() - 2 * DAY);
        assertEquals("STALE", loadStatus(screen, dayOld));
        // The screens' own load intent accepts any age.
        run(screen, (Intent) call(screen, "createLoadIntent", app, name));
        assertEquals(broadcast(screen, "PLAYLIST_LOADED"), broadcasts.get(0).getAction());
        stamp(name, System.currentTimeMillis() + DAY);
        assertEquals("STALE", loadStatus(screen, dayOld));

        // A missing file reports NOT_FOUND; a file that is not JSON reports ERROR_LOADING for
        // every screen, in both the broadcast and readStatus.
        assertEquals("NOT_FOUND", loadStatus(screen, (Intent) call(screen, "createLoadIntent", app, "none.json")));
        for (String[] s : SCREENS) {
            Files.write(new File(app.getFilesDir(), s[0] + "_playlist.json").toPath(), "not a playlist".getBytes("UTF-8"));
            assertEquals(s[0], "ERROR_LOADING", loadStatus(s[0], (Intent) call(s[0], "createLoadIntent", app, s[0] + "_playlist.json")));
            assertEquals(s[0], PlaylistStatus.ERROR_LOADING, call(s[0], "readStatus", app));
        }
    }

    // ---- the system's and the screens' part ----

    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Sets up the playlist the way a screen does (folder and owner set, then installed as the
     * manager's current list) and asks for it to be expanded from the four arrays and saved; the
     * broadcasts are left for the caller to inspect.
     */
    private void expandAndSave(String screen, String folder) throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = folder;
        template.ownerClassName = PKG + screen;
        call(screen, "setCurrentPlaylist", template.build());
        Intent intent = action(screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(screen, "track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "track_types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(screen, intent);
    }

    /** The status a LOAD that loads nothing reports with PLAYLIST_NOT_LOADED, or FRESH. */
    private String loadStatus(String screen, Intent load) throws Exception {
        run(screen, load);
        // Only the first broadcast of the job decides the result.
        Intent out = broadcasts.get(0);
        if (out.getAction().equals(broadcast(screen, "PLAYLIST_LOADED"))) {
            return "FRESH";
        }
        assertEquals(broadcast(screen, "PLAYLIST_NOT_LOADED"), out.getAction());
        return out.getStringExtra(EXTRA + "STATUS");
    }

    private void run(String screen, Intent intent) throws Exception {
        // Clearing first and registering only around this one job keeps earlier jobs and other
        // screens out of the list.
        broadcasts.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                broadcasts.add(received);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast(screen, b));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        manager.registerReceiver(receiver, filter);
        // create() then handleIntent() runs the job synchronously on the test thread instead of on
        // the service's worker thread.
        Robolectric.buildIntentService(manager(screen), intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so it is drained before the
        // receiver is removed or the broadcasts would be lost.
        shadowOf(Looper.getMainLooper()).idle();
        manager.unregisterReceiver(receiver);
    }

    private void stamp(String filename, long time) throws Exception {
        File file = new File(app.getFilesDir(), filename);
        // Only the timestamp field is replaced; the rest of the saved playlist stays as written.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", time).toString().getBytes("UTF-8"));
    }

    private static String broadcast(String screen, String name) {
        // For example, PLAYLIST_LOADED on Radio251116 becomes PKG +
        // "Radio251116.PlaylistManager.broadcast.PLAYLIST_LOADED".
        return PKG + screen + ".PlaylistManager.broadcast." + name;
    }

    private Intent action(String screen, String name) throws Exception {
        return new Intent(PKG + screen + ".PlaylistManager.action." + name, null, app, manager(screen));
    }

    private static int array(String screen, String suffix) throws Exception {
        // Looks up the generated R.array field by name, such as Radio251116_track_files;
        // getInt(null) works because the field is static, and a missing array throws
        // NoSuchFieldException.
        return R.array.class.getField(screen + "_" + suffix).getInt(null);
    }

    private static Class<? extends IntentService> manager(String screen) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an IntentService.
        return Class.forName(PKG + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /** Calls a manager's package-private static, as the screens do. */
    private static Object call(String screen, String method, Object... args) throws Exception {
        // Matches by name and argument count only, not by parameter types, and takes the first
        // match; setAccessible allows package-private statics, and the null receiver works because
        // they are static.
        for (Method m : manager(screen).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // Reached only when no method has that name with that many parameters.
        throw new NoSuchMethodException(method);
    }
}
