/*
 * Launches a separate JVM running the station script stubs/RadioStation.java, fed a temporary
 * audio file, and hands the test the Process to destroy afterwards. freePort picks the port first,
 * and start blocks until the station's first output line names that port, so callers can connect
 * straight away.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Runs the stand-in radio station (stubs/RadioStation.java) for a test, streaming a short file. */
final class RadioStationHost {

    private RadioStationHost() {
    }

    /** Starts the station on port with the title (and optional maximum and bitrate); returns once it listens. */
    static Process start(int port, String... titleAndLimits) throws IOException {
        File audio = File.createTempFile("tone", ".wav");
        // The file holds 4096 zero bytes; the station receives only its path.
        Files.write(audio.toPath(), new byte[4096]);
        String[] command = {System.getProperty("java.home") + "/bin/java", "stubs/RadioStation.java",
                String.valueOf(port), audio.getPath()};
        // The argument order is java, script, port, file path, then the caller's title, maximum
        // and bitrate. For example, "Goyang, Dangdut", "40", "64" gives seven arguments.
        String[] args = new String[command.length + titleAndLimits.length];
        System.arraycopy(command, 0, args, 0, command.length);
        System.arraycopy(titleAndLimits, 0, args, command.length, titleAndLimits.length);
        // With stderr merged into stdout, a startup error becomes the line read below, and the
        // port assertion fails on it.
        Process station = new ProcessBuilder(args).redirectErrorStream(true).start();
        assertTrue(new BufferedReader(new InputStreamReader(station.getInputStream())).readLine().contains(":" + port));
        return station;
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port, which is read before the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
