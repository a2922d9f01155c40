/*
 * Checks Playlist's rules without a service: where advance and previous move the current index
 * under each repeat mode, how a shuffled order visits the tracks, how PlaylistLoader saves a list
 * as JSON and reads it back, and how an AudioItem travels through a Parcel. The helper builds
 * lists whose item 0 is a live stream and whose other items are assets, so the round trips can
 * show that item types survive.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules that playing, next/previous and the managers' load and save rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int tracks, Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track_" + i + ".wav";
            // Mixing one live stream with assets lets the loader and parcel tests check that both
            // types survive.
            types[i] = (i == 0) ? "live_stream" : "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen", "name");
        expander.playMode = playMode;
        expander.repeatMode = repeatMode;
        // The file names also serve as titles and descriptions, so every item has non-null text.
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void advanceInOrderFollowsTheRepeatMode() {
        Playlist off = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A new list starts on index 0.
        assertEquals(0, off.getCurrentIndex());
        off.advance(Playlist.AdvanceMode.AUTOMATIC);
        off.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(2, off.getCurrentIndex());
        // With repeat off, a third automatic advance from index 2 runs past the end, leaving index
        // -1 and no current item.
        off.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, off.getCurrentIndex());
        assertNull(off.getCurrentItem());

        Playlist all = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps a manual advance from the last index, 2, back to 0.
        all.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, all.getCurrentIndex());

        Playlist one = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK holds index 1 on an automatic advance, but a manual advance still moves on to
        // 2.
        one.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessRepeatingAll() {
        Playlist off = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        off.previous();
        assertEquals(1, off.getCurrentIndex());
        // With repeat off, previous goes from 2 to 1 to 0 and then stays at 0.
        off.previous();
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, previous from the first index, 0, wraps to the last, 2.
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist(8, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        list.setCurrentIndex(5);
        // Shuffling while index 5 is current keeps 5 as the starting track, so seven more
        // automatic advances must reach the other seven indexes.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        int last = 5;
        for (int i = 1; i < 8; i++) {
            list.advance(Playlist.AdvanceMode.AUTOMATIC);
            last = list.getCurrentIndex();
            played.add(last);
        }
        assertEquals(8, played.size());
        // An eighth advance under ALL_TRACKS returns to 5, where the order began, and previous
        // from there goes back to the last shuffled track.
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(5, list.getCurrentIndex());
        list.previous();
        assertEquals(last, list.getCurrentIndex());

        assertTrue(list.sharesOrderWith(list));
        // A separately built shuffled list of the same size is expected not to share this order.
        assertFalse(list.sharesOrderWith(playlist(8, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.OFF)));
    }

    @Test
    public void loaderWritesAndReadsThePlaylistAsJson() throws Exception {
        Playlist saved = playlist(3, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        saved.folder = "Audio440871/playlist_0";
        saved.setCurrentIndex(2);
        saved.getItem(1).artist = "Artist";
        long before = System.currentTimeMillis();
        // Writing stamps the file with the current time, which must fall between before and the
        // moment it is read back.
        new Playlist.PlaylistLoader(saved).write(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "list.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.toPlaylist(context);
        // The reloaded list is expected to match by isSameAs but not by isEqualTo, while folder,
        // both modes, current index, item types and the artist all survive.
        assertTrue(loaded.isSameAs(saved));
        assertFalse(loaded.isEqualTo(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertTrue(loaded.getItem(1).isSameTrack(saved.getItem(1)));
        assertEquals("Artist", loaded.getItem(1).artist);

        try {
            // Opening a file that does not exist throws FileNotFoundException instead of returning
            // an empty loader.
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already marked CANCELLED still opens the file, but toPlaylist then returns
        // null.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.open(context, "list.json");
        assertNull(cancelled.toPlaylist(context));
    }

    @Test
    public void audioItemCrossesAParcel() {
        AudioItem item = playlist(2, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(1);
        // year is set by hand to check that a field outside the helper's input survives the
        // parcel.
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the read position at the end, so it is reset to 0 before the CREATOR
        // reads the item back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.same(item, copy));
        assertTrue(copy.isAsset());
        assertEquals("1999", copy.year);
        // The copy keeps its asset type and year and is not the same track as AudioItem.empty().
        assertFalse(copy.isSameTrack(AudioItem.empty()));
    }
}
