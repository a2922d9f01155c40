/*
 * Keeps six counters and the stream title as final fields, with the title reached through
 * getStreamTitle.
 */
package id.pritafen.lagudangdutoffline;

/**
 * What a SHOUTCAST-style server reports about its stream in /7.html. The screens tell "no metadata"
 * apart by identity with {@link #empty()}.
 */
public class StreamMetadata {

    /**
     * One shared instance with all counters zero and an empty title. A new object holding the same
     * values is a different object, so it does not count as empty; use empty() instead.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String streamTitle;

    StreamMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                   int maxListeners, int bitrate, String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
