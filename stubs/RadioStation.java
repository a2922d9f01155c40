/*
 * RadioStation: a stand-in for the internet radio stations the Radio screens play, which cannot be
 * had here. It is a small SHOUTCAST-style server on this machine:
 *
 *   java stubs/RadioStation.java <port> <audio file> <title> [maxListeners] [bitrate]
 *
 * Any path but /7.html (for example http://localhost:8000/dangdut) is a station: it answers with
 * icy-style headers and streams the audio file over and over until the listener hangs up.
 * /7.html answers the status line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE, computed from its own open stream connections (unique = the
 * distinct client addresses among them), its configured maximum (default 100) and bitrate (default
 * 128) and the title it streams; the status is always 1. It listens on the loopback address only.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves each accepted connection on its own thread, and the streaming threads share the listener
 * counts and per-address map under the station's lock, giving their share back when a write fails.
 */
public class RadioStation {

    private final byte[] audio;
    private final String contentType;
    private final String title;
    private final int maxListeners;
    private final int bitrate;

    private int listeners;
    private int peakListeners;
    private final Map<String, Integer> clients = new HashMap<>();

    RadioStation(byte[] audio, String contentType, String title, int maxListeners, int bitrate) {
        this.audio = audio;
        this.contentType = contentType;
        this.title = title;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/RadioStation.java <port> <audio file> <title> [maxListeners] [bitrate]");
            System.exit(2);
        }
        String file = args[1];
        String name = file.toLowerCase();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        RadioStation station = new RadioStation(Files.readAllBytes(Paths.get(file)), type, args[2],
                args.length > 3 ? Integer.parseInt(args[3]) : 100, args.length > 4 ? Integer.parseInt(args[4]) : 128);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("RadioStation \"" + args[2] + "\" on http://localhost:" + server.getLocalPort() + "/<station>");
        System.out.flush();
        while (true) {
            final Socket socket = server.accept();
            new Thread(() -> station.serve(socket)).start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String line;
            // Request headers, Icy-MetaData among them, are read and dropped, so this stub never
            // sends icy-metaint or in-stream title blocks, unlike a SHOUTCAST server, which
            // interleaves metadata into the audio for a client that asks with Icy-MetaData: 1.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // The request headers are not needed
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            OutputStream out = s.getOutputStream();
            if (parts.length > 1 && parts[1].startsWith("/7.html")) {
                byte[] body = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } else {
                stream(s.getInetAddress().getHostAddress(), out);
            }
        } catch (IOException e) {
            // The client went away
        }
    }

    private void stream(String client, OutputStream out) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.merge(client, 1, Integer::sum);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nicy-name: " + title
                    + "\r\nicy-br: " + bitrate + "\r\nicy-pub: 0\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            while (true) {
                out.write(audio);
                out.flush();
            }
        } finally {
            synchronized (this) {
                listeners--;
                if (clients.merge(client, -1, Integer::sum) == 0) {
                    clients.remove(client);
                }
            }
        }
    }

    private synchronized String status() {
        return listeners + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + "," + bitrate + "," + title;
    }
}
