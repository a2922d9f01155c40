/*
 * Runs MetadataFetchTask against a real local station or HTTP server, and AssetMetadataTask and
 * RemoteMetadataTask against Robolectric's metadata retriever, checking what reaches their
 * callbacks. Every callback appends to one results list, so assertions index it in delivery order.
 * finish waits for a task's background work and then idles the main looper that delivers its
 * result. tearDown stops whichever station process or server a test started.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info tasks: stream status from the stand-in station, tags from the host's retriever. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * The list holds StreamMetadata, "url code" strings, TrackMetadata or null, in the order the
     * callbacks fired; each test gets a fresh one.
     */
    private final List<Object> results = new ArrayList<>();
    private Process station;
    private HttpServer server;

    @After
    public void tearDown() {
        if (station != null) {
            station.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for a started task's background work, then runs its main-thread delivery. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks for up to 20 seconds for the background work and throws a TimeoutException
        // beyond that. The callbacks run only once the looper idles.
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private MetadataFetchTask fetchTask() {
        return new MetadataFetchTask(new MetadataFetchTask.TrackCallback() {
            @Override
            public void onMetadataLoaded(StreamMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String html, int code) {
                results.add(html + " " + code);
            }
        });
    }

    @Test
    public void metadataFetchTaskReadsTheListenersAndTitleTheStationServes() throws Exception {
        int port = RadioStationHost.freePort();
        // The title contains a comma while the status line is comma-separated, so the title
        // assertion checks that it survives whole. The maximum is 40 and the bitrate 64.
        station = RadioStationHost.start(port, "Goyang, Dangdut", "40", "64");

        // Three listeners tune in and one leaves again: 2 listening, a peak of 3, one address
        Socket[] listeners = new Socket[3];
        for (int i = 0; i < 3; i++) {
            listeners[i] = new Socket("localhost", port);
            listeners[i].getOutputStream().write("GET /dangdut HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // Waiting for the station's first bytes ensures this listener has been counted before
            // the next connects.
            assertTrue(listeners[i].getInputStream().read(new byte[1024]) > 0);
        }
        listeners[0].close();
        URL status = new URL("http://localhost:" + port + "/7.html");
        // This polls the status page up to 100 times 50 ms, or 5 seconds, until it starts with
        // "2,". Otherwise the fetch could still see three current listeners.
        for (int i = 0; i < 100 && !new Scanner(status.openStream()).nextLine().startsWith("<html><body>2,"); i++) {
            Thread.sleep(50);
        }
        finish(fetchTask().execute("http://localhost:" + port + "/dangdut"));
        // The remaining two listeners stay connected until the fetch has finished, which holds the
        // count at 2.
        listeners[1].close();
        listeners[2].close();

        assertEquals(1, results.size());
        StreamMetadata metadata = (StreamMetadata) results.get(0);
        assertEquals("Goyang, Dangdut", metadata.getStreamTitle());
        assertEquals(1, metadata.online);
        assertEquals(2, metadata.currentListeners);
        // All three sockets came from localhost, so they count as one unique listener.
        assertEquals(1, metadata.uniqueListeners);
        assertEquals(3, metadata.peakListeners);
        assertEquals(40, metadata.maxListeners);
        assertEquals(64, metadata.bitrate);
    }

    @Test
    public void metadataFetchTaskReportsTheStreamAndWhyThenEmptyMetadata() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        String notStatus = "http://localhost:" + server.getAddress().getPort() + "/radio";
        finish(fetchTask().execute(notStatus));
        // A failing fetch adds two entries: the error with its code, here -1 for a page that is
        // not a status line, then the shared StreamMetadata.empty() instance.
        assertEquals(notStatus + " -1", results.get(0));
        assertSame(StreamMetadata.empty(), results.get(1));

        // The page is always /7.html on the stream's server; a server without it answers 404
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        empty.start();
        String errorStatus = "http://localhost:" + empty.getAddress().getPort() + "/radio";
        finish(fetchTask().execute(errorStatus));
        empty.stop(0);
        assertEquals(errorStatus + " -3", results.get(2));
        assertSame(StreamMetadata.empty(), results.get(3));

        // Once freePort's socket has closed nothing listens on that port, so the connection is
        // refused.
        String noAnswer = "http://localhost:" + RadioStationHost.freePort() + "/radio";
        finish(fetchTask().execute(noAnswer));
        assertEquals(noAnswer + " " + MetadataFetchTask.ERROR_CONNECT, results.get(4));
        assertSame(StreamMetadata.empty(), results.get(5));
    }

    private final InfoCallback infoCallback = new InfoCallback() {
        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            results.add(metadata);
        }
    };

    @Test
    public void assetMetadataTaskDeliversTheTagsOfTheAsset() throws Exception {
        File file = File.createTempFile("track", ".wav");
        Files.write(file.toPath(), new byte[2048]);
        // The descriptor covers the whole 2048-byte file. The DataSource built from the same
        // descriptor, offset and length is the key the retriever looks tags up by.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 2048);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 2048);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Kopi Dangdut");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fahmi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dangdut Koplo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        finish(new AssetMetadataTask(infoCallback).execute(afd));

        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals("Kopi Dangdut", metadata.title);
        assertEquals("Fahmi", metadata.artist);
        assertEquals("Dangdut Koplo", metadata.album);
        assertEquals("2001", metadata.year);
    }

    @Test
    public void remoteMetadataTaskDeliversTheTagsOfTheUrlAndNullWithoutTags() throws Exception {
        // Tags are keyed by the URL string, and only the artist is registered, so title stays
        // null.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");

        finish(new RemoteMetadataTask(infoCallback).execute("http://localhost:8000/a.mp3"));
        // b.mp3 has no registered tags; its callback receives null, which is still recorded as a
        // second result.
        finish(new RemoteMetadataTask(infoCallback).execute("http://localhost:8000/b.mp3"));

        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals("Rhoma", metadata.artist);
        assertNull(metadata.title);
        assertNull(results.get(1));
        assertEquals(2, results.size());
    }
}
