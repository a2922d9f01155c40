/*
 * Runs one status request per task off the main thread. doInBackground derives the status page URL
 * from the stream URL, reads at most about 16 KiB of it and hands the text to parse, recording an
 * error code when no metadata results. onPostExecute reports on the main thread through
 * TrackCallback, so onMetadataLoaded is reached for every task.
 */
package id.pritafen.lagudangdutoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTCAST-style server: the page /7.html on the stream's
 * host and port holds one line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE inside its body.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    /** A page that is not the status line. */
    static final int ERROR_PARSE = -1;
    /** No answer from the server. */
    static final int ERROR_CONNECT = -2;
    /** The server answered with an error status. */
    static final int ERROR_HTTP = -3;

    /**
     * onError gets the URL given to execute and one of the ERROR_ codes.
     */
    interface TrackCallback {
        void onMetadataLoaded(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final TrackCallback callback;
    private String url;
    /**
     * Stays 0 when a page was parsed.
     */
    private int error;

    MetadataFetchTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTCAST servers answer 7.html only to a browser; others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Keeping stops once 16384 bytes are held, so an endless reply is cut off; the last
            // chunk can take the total up to 1023 bytes over.
            while ((n = in.read(buffer)) != -1 && out.size() < 16384) {
                out.write(buffer, 0, n);
            }
            in.close();
            StreamMetadata metadata = parse(out.toString("UTF-8"));
            if (metadata == null) {
                error = ERROR_PARSE;
            }
            return metadata;
        } catch (IOException e) {
            error = ERROR_CONNECT;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The status line with its HTML tags stripped; null when the page does not hold one. */
    static StreamMetadata parse(String html) {
        // Tags go before splitting, and the limit of 7 keeps commas inside the song title:
        // <body>3,1,5,100,4,128,A - Song, Live</body> yields the title "A - Song, Live" and 3
        // current listeners.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // The values reach StreamMetadata in the order STREAMSTATUS, CURRENTLISTENERS,
            // UNIQUELISTENERS, PEAKLISTENERS, MAXLISTENERS, BITRATE, SONGTITLE, not in page order;
            // one non-numeric field among the first six rejects the page.
            return new StreamMetadata(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            // The error comes first so the screen can remember the stream before it closes the
            // progress dialog on the empty metadata.
            callback.onError(url, error);
            metadata = StreamMetadata.empty();
        }
        callback.onMetadataLoaded(metadata);
    }
}
