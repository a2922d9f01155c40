/*
 * Holds a playlist's descriptive fields, its tracks and a current index, and moves that index
 * through the tracks by play and repeat mode. PlaylistExpander turns parallel string arrays into a
 * Playlist in build(), and PlaylistLoader writes a Playlist as JSON into the app's files directory
 * or reads one back. Both helpers share LoaderState and its rule that a cancel is final, which
 * lets another thread stop a build or a read part way. Navigation works on a play order: item
 * indexes in sequence, or a kept shuffled array.
 */
package id.pritafen.lagudangdutoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen plays, the current one, and how the player moves through them. Screens
 * build one with PlaylistExpander; the playlist managers expand, save and load them.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays items in list order; SHUFFLE plays them in the order array drawn by
     * shuffle().
     */
    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF ends after the last track, ONE_TRACK holds a finished track, ALL_TRACKS wraps around in
     * both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: MANUAL for the next button, AUTOMATIC when a track has played to
     * its end. Only an AUTOMATIC advance repeats the track in ONE_TRACK mode.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * One generator is shared by every playlist and created on the first prepare(); shuffle()
     * calls prepare() itself, so it is never used before it exists.
     */
    private static Random random;

    /** The playlist id: the class name of the screen that owns it. */
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /** The asset folder that asset items' uris are relative to. */
    public String folder;
    /**
     * Track arrays a template may carry; EXPAND adds the resource arrays after them. A built
     * playlist holds its tracks as items, not here.
     */
    public String[] fileUrls;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept in memory only: PlaylistLoader neither writes nor reads it, so a loaded playlist starts
     * Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader; nothing outside this class can add
     * or remove tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex stores any value unchecked, so readers go through isValidIndex; -1 is also
     * what advance leaves past the end.
     */
    private int currentIndex = -1;
    /** The shuffled play order (item indexes); null until shuffled. */
    private int[] order;

    /** Makes ready what all playlists share (the shuffle's random source). */
    public static synchronized void prepare() {
        // The synchronized method and the null check together create the generator once, even when
        // two threads call this.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the resource arrays hold tracks: files, each with its type. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesRes);
        // Only the file and type arrays are compared; titles and descriptions are not checked.
        // Example: 3 files and 3 types give true, while 3 files with 2 types, or no files, give
        // false.
        return files.length > 0 && resources.getStringArray(typesRes).length == files.length;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // List.get throws IndexOutOfBoundsException outside 0 to size() - 1; isValidIndex tells
        // ahead of time.
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current track's index, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameTrack, not object identity; the first match wins and
            // -1 means none.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Past the last one it starts again in ALL_TRACKS mode
     * and otherwise leaves no current track (-1). A finished track stays current in ONE_TRACK mode.
     */
    public void advance(AdvanceMode mode) {
        // A MANUAL advance ignores ONE_TRACK and moves on, and past the end it gives -1 unless the
        // mode is ALL_TRACKS. Example with three tracks in sequence and current 2: OFF gives -1,
        // ALL_TRACKS gives 0.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int[] playOrder = playOrder();
        // With no current track positionOf returns -1, so the advance lands on the first track of
        // the play order.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position < playOrder.length) {
            currentIndex = playOrder[position];
        } else if (repeatMode == RepeatMode.ALL_TRACKS && playOrder.length > 0) {
            currentIndex = playOrder[0];
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Moves to the previous track in play order. Before the first one it goes to the last in
     * ALL_TRACKS mode and otherwise stays on the first.
     */
    public void previous() {
        int[] playOrder = playOrder();
        // An empty playlist has nowhere to go, so the index is cleared.
        if (playOrder.length == 0) {
            currentIndex = -1;
            return;
        }
        // From no current track (-1) the position becomes -2, so previous goes to the last track
        // in ALL_TRACKS mode and to the first otherwise.
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position >= 0) {
            currentIndex = playOrder[position];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[playOrder.length - 1];
        } else {
            currentIndex = playOrder[0];
        }
    }

    /** Draws a new play order for SHUFFLE mode, starting with the current track. */
    public void shuffle() {
        // A Fisher–Yates shuffle over the item indexes; the current track is then swapped to the
        // front, so currentIndex is untouched and advance goes on from the start of the new order.
        // Example: [2, 0, 1] with current 1 becomes [1, 0, 2]. With no current track nothing is
        // swapped, and the order is replaced in any play mode.
        prepare();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = order.length - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            swap(order, 0, position);
        }
    }

    /** True when both playlists are shuffled into the same order. */
    public boolean sharesOrderWith(Playlist other) {
        // False when this playlist has never been shuffled, and a shuffled playlist never matches
        // one without an order.
        return other != null && order != null && Arrays.equals(order, other.order);
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two separate objects read from the same file count as the same playlist, and so do two
        // with a null id.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very playlist object. */
    public boolean isEqualTo(Object other) {
        // Identity only, unlike isSameAs, which compares ids.
        return this == other;
    }

    private int[] playOrder() {
        if (playMode == PlayMode.SHUFFLE) {
            // The order is redrawn when it is missing or the item count no longer matches; a
            // loaded playlist has no saved order, so it shuffles on first use.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential order is built fresh on each call and is just 0 to size() - 1.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] playOrder, int index) {
        // A linear search; it returns -1 when the index is absent, which includes the index -1.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /**
     * Builds a playlist from the screen's settings and track arrays (resources or the arrays a
     * manager passes). The arrays go in parallel: file, title, description and track type.
     */
    public static class PlaylistExpander {
        /** The asset folder; build() copies it to Playlist.folder. */
        public String path;
        /** The owning screen's class name; build() copies it to Playlist.id. */
        public String ownerClassName;
        public String name;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String[] fileUrls;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Volatile, so a cancel() from another thread is seen by the loop in build().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        /**
         * Sets id and name only; the track arrays start null and are added with expand or
         * fromResources.
         */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            // Reads the four arrays in the order files, titles, descriptions, types; calling this
            // again appends another set.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** Adds the tracks after those the expander already holds. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each array grows separately, so the four stay parallel only when every call passes
            // arrays of equal length. Example: 2 held files plus 3 new ones make 5, the new ones
            // at indexes 2 to 4.
            this.fileUrls = concat(this.fileUrls, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        /** The playlist, with its first track current. A cancel stops adding tracks. */
        public Playlist build() {
            // setState keeps CANCELLED, so a build started after cancel() leaves the state
            // cancelled and adds no tracks.
            setState(PlaylistLoader.LoaderState.RUNNING);
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.folder = path;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            // Only fileUrls sets the count; titles, descriptions and trackTypes are read at the
            // same index and must be at least as long.
            int count = (fileUrls != null) ? fileUrls.length : 0;
            for (int i = 0; i < count && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(fileUrls[i], titles[i], descriptions[i],
                        AudioItem.TrackType.parse(trackTypes[i])));
            }
            if (count > 0) {
                playlist.currentIndex = 0;
            }
            // Stays CANCELLED after a cancel, so callers can tell a partial playlist from a full
            // one.
            setState(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            // A plain write with no check: it cancels from any state, even DONE, and cannot be
            // undone because setState never leaves CANCELLED.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String[] concat(String[] first, String[] second) {
            if (first == null) {
                // When nothing is held yet, the new array itself is kept, not a copy.
                return second;
            }
            // copyOf pads the first array with nulls to the full length, and the second then fills
            // that tail.
            String[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory, stamped with the time it
     * was written.
     */
    public static class PlaylistLoader {

        /**
         * Shared with PlaylistExpander; CANCELLED is final for both.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set from another thread to cancel; a cancelled loader stays cancelled. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written (ms since the epoch), known after open or write. */
        public long timestamp;

        /**
         * Either given to the constructor for write or produced by open; null otherwise.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. It throws FileNotFoundException when there is none; a file that is no
         * playlist leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancel is checked before opening, after each 4096-char block and again before
            // parsing, so a cancelled read returns without touching playlist.
            if (isCancelled()) {
                return;
            }
            setState(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException when the file is absent; it propagates
            // and leaves the state RUNNING.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) != -1 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Text that is not JSON, or a missing required key (playMode, repeatMode, items,
                // an item's type, currentIndex, timestamp), raises JSONException; that marks the
                // loader FAILED and keeps the previous playlist.
                playlist = fromJson(new JSONObject(text.toString()));
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /** The playlist read by open. */
        public Playlist toPlaylist(Context context) {
            // Null until open succeeds, unless the loader was built with a playlist.
            return playlist;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist();
            // Each read uses optString with a null fallback because org.json's put removes the key
            // for a null value, so fields written as null come back as absent.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.author = json.optString("author", null);
            result.artwork = json.optString("artwork", null);
            result.category = json.optString("category", null);
            result.folder = json.optString("folder", null);
            // Must hold a constant name exactly as write stores it, since valueOf matches names
            // exactly.
            result.playMode = PlayMode.valueOf(json.getString("playMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                result.items.add(item);
            }
            // The saved index is taken as is, without a range check against the items.
            result.currentIndex = json.getInt("currentIndex");
            // The loader's timestamp is set as a side effect of parsing.
            timestamp = json.getLong("timestamp");
            return result;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // The same timestamp goes into the file and into this field, so a caller can compare
            // it with the one a later open reads.
            timestamp = System.currentTimeMillis();
            byte[] bytes;
            try {
                // The whole JSON text is built before the file is opened, so a JSONException
                // leaves any existing file as it was; it is rethrown as IOException after the
                // state becomes FAILED.
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("artwork", playlist.artwork);
                out.put("category", playlist.category);
                out.put("folder", playlist.folder);
                out.put("playMode", playlist.playMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("type", item.type.name()));
                }
                out.put("items", items);
                bytes = out.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the whole file, so an older playlist under the same name is
            // overwritten.
            FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                stream.write(bytes);
            } finally {
                stream.close();
            }
            setState(LoaderState.DONE);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            // Once CANCELLED the state never changes, so a late DONE or FAILED cannot hide the
            // cancel.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }
}
