package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import id.pritafen.lagudangdutoffline.CacheItem.CacheStatus;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** The download cache as the system runs it, against files served over HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of every extra key the service reads, such as X + "FROM_URI".
     */
    private static final String X = "id.pritafen.lagudangdutoffline.extra.";
    private static final String ACTION = "id.pritafen.lagudangdutoffline.AudioCache.action.";
    /**
     * The receiver strips this prefix, so replies hold only the status names.
     */
    private static final String BROADCAST = "id.pritafen.lagudangdutoffline.AudioCache.broadcast.";
    /**
     * The exact body /song.mp3 serves; a download is checked byte for byte against it.
     */
    private static final byte[] SONG = "RIFF-not-really-a-song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service built by newService, destroyed in tearDown unless a test already removed and
     * destroyed it.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example "id.pritafen.lagudangdutoffline.AudioCache.broadcast.DOWNLOADED" is
            // recorded as "DOWNLOADED".
            replies.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    private HttpServer server;
    private String song;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when building the song URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", SONG));
        // The same .mp3 name answered with an HTML content type; the tests expect this to end in
        // ERROR.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        IntentFilter filter = new IntentFilter();
        // One filter lists every status suffix, so replies sees each broadcast the cache sends.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        // Passing null clears a static map, so entries from one test don't leak into the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Radio251116_cache.dat", null);
        AudioCacheService.putCacheMap("Radio251117_cache.dat", null);
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent as the content length before the body is written and the
        // stream closed.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private AudioCacheService newService() {
        // Only created, never started: tests call onStartCommand directly with their own start
        // ids.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private static Intent request(String action, String fromUri) {
        return new Intent(ACTION + action).putExtra(X + "FROM_URI", fromUri);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part: runs each service the code started, delivering its broadcasts. */
    private void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        idle();
        // Each pass takes the next service the code started, runs its onHandleIntent synchronously
        // on the test thread, and then idles the main looper. That delivers the broadcasts and
        // queues any services it started in turn, and the loop ends when none remain. Unknown
        // classes fail, so a new helper service is noticed.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else {
                fail("unexpected service " + name);
            }
        }
    }

    /** For the file deletes, which run on a background thread and answer on the main one. */
    private static void await(Callable<Boolean> done) throws Exception {
        // The loop polls for at most 500 passes of 10 ms, about five seconds, idling each time so
        // main-thread replies are delivered; the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadFindsItInTheCache() throws IOException {
        AudioCacheService service = newService();
        // Immutable broadcast PendingIntent that the cache should fire once the autoplay download
        // finishes; it is checked among the sent broadcasts below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(request("DOWNLOAD", song).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
        runStartedServices();

        // getPath maps the URL to its file inside getDirectory(), and getCacheFilePath on the
        // item's fileName must give the same file.
        File file = new File(service.getPath(song));
        assertEquals(new File(service.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getCacheFilePath(service.getItem(song).fileName));
        assertTrue(service.isDownloaded(song));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(song).status);
        // Exactly two statuses, in this order: the download started, then it finished.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), replies);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        replies.clear();
        // A repeat request for a downloaded URL starts no service and only answers
        // ALREADY_IN_CACHE.
        service.onStartCommand(request("DOWNLOAD", song), 0, 2);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), replies);
        // no "downloading" notification is left up
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void anHtmlAnswerOrADeadAddressEndsInError() throws IOException {
        int deadPort;
        // Binding and then closing a socket yields a port that nothing listens on, so connecting
        // to it fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadPort = socket.getLocalPort();
        }
        AudioCacheService service = newService();
        String page = song.replace("song", "page");
        for (String uri : new String[] {page, "http://127.0.0.1:" + deadPort + "/song.mp3"}) {
            replies.clear();
            service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
            runStartedServices();
            assertEquals(CacheStatus.ERROR, service.getItem(uri).status);
            // A failed download leaves neither the final file nor the temp file behind.
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(new File(service.getTempPath(uri)).exists());
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), replies);
        }
    }

    @Test
    public void cancelStopsADownloadRequestedBeforeIt() {
        AudioCacheService service = newService();
        service.download(song);
        service.cancelDownload(song);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel goes through onStartCommand before onHandleIntent handles the queued
        // download. This reproduces a cancel that arrives while the download is still waiting, and
        // the item must end CANCELLED with no file.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        idle();
        assertEquals(CacheStatus.CANCELLED, service.getItem(song).status);
        assertFalse(new File(service.getPath(song)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService service = newService();
        service.onStartCommand(request("DOWNLOAD", song), 0, 1);
        runStartedServices();
        File file = new File(service.getPath(song));
        assertTrue(file.exists());
        replies.clear();
        service.onStartCommand(request("DELETE", song), 0, 2);
        // The delete answers on the main thread from a background one, so poll until DELETED
        // arrives.
        await(() -> replies.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(song));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchOfCacheFileIsRecordedInItsOwnFile() throws IOException {
        AudioCacheService service = newService();
        // The cache file is switched after the request but before the download runs. The finished
        // download is recorded only in the file it was requested under, both in the static map and
        // on disk.
        service.setCacheFile("Radio251116_cache.dat");
        service.download(song);
        service.setCacheFile("Radio251117_cache.dat");
        runStartedServices();
        assertFalse(service.isTracked(song));
        assertTrue(replies.contains("DOWNLOADED"));
        assertTrue(AudioCacheService.getCacheMap("Radio251116_cache.dat").isDownloaded(song));
        assertTrue(AudioCacheLoader.read(app, "Radio251116_cache.dat").isDownloaded(song));
    }

    @Test
    public void aSavedCacheIsLoadedByANewService() {
        AudioCacheService first = newService();
        first.setCacheFile("audio_cache.dat");
        first.setStatus(song, CacheStatus.DOWNLOADED);
        first.setComplete(song, true);
        // SAVE_CACHE writes the current map through AudioCacheSaver, which answers SAVED.
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        runStartedServices();
        assertTrue(replies.contains("SAVED"));
        String fileName = first.getItem(song).fileName;
        // remove(0) destroys the first service and drops it from the list, so tearDown does not
        // destroy it twice.
        controllers.remove(0).destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process has no map in memory

        AudioCacheService second = newService();
        // LOAD_CACHE reads the named file from disk; setCacheFile then selects the loaded map so
        // lookups go to it.
        second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"), 0, 1);
        runStartedServices();
        second.setCacheFile("audio_cache.dat");
        assertTrue(second.isDownloaded(song));
        assertEquals(CacheStatus.DOWNLOADED, second.getItem(song).status);
        // The loaded entry keeps the same stored file name, so it still points at the same cached
        // file.
        assertEquals(fileName, second.getItem(song).fileName);
    }

    @Test
    public void mergeCacheFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
        AudioCacheService old = newService();
        old.setCacheFile("Radio251116_cache.dat");
        old.setStatus(song, CacheStatus.QUEUED);
        old.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        runStartedServices();
        controllers.remove(0).destroy();
        AudioCacheService.putCacheMap("Radio251116_cache.dat", null);
        // The saved cache lives in the app's private files directory under its own name.
        File oldFile = app.getFileStreamPath("Radio251116_cache.dat");
        assertTrue(oldFile.exists());

        AudioCacheService service = newService();
        service.setCacheFile("audio_cache.dat");
        // Merging copies the QUEUED entry into the current cache and then deletes the old file on
        // a background thread, hence the await.
        service.mergeCache("Radio251116_cache.dat");
        runStartedServices();
        assertEquals(CacheStatus.QUEUED, service.getItem(song).status);
        await(() -> !oldFile.exists());
        // Once the old file is gone, merging it again starts no service.
        service.mergeCache("Radio251116_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
