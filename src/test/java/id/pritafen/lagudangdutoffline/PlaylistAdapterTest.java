/*
 * Binds PlaylistAdapter into a real RecyclerView laid out at 480 by 800 and checks its rows
 * against a playlist built from one radio screen's resource arrays, with track 1 current and
 * paused. Each row must show its item's title and description, only the current row may show a
 * state icon, and a tap must report the row's position to the click listener.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksAndOnlyTheCurrentOneShowsThePlayerState() {
        // Wrapping the application context in AppTheme lets the row layout's theme attributes
        // resolve when rows are inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Radio251116_track_files,
                R.array.Radio251116_track_titles, R.array.Radio251116_track_descriptions, R.array.Radio251116_track_types).build();
        // Current index 1 and the Paused state decide which row shows an icon and which drawable
        // it shows.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        final List<Integer> taps = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                taps.add(position);
            }
        }, null, playlist, R.layout.audio_list_row_radio251116);

        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        // Measuring and laying out with exact sizes makes the LinearLayoutManager create its child
        // rows; every track must fit in the 800 px height for the child count to equal the
        // playlist size.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(playlist.size(), recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals(playlist.getItem(1).title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(playlist.getItem(1).description, ((TextView) row.findViewById(R.id.description)).getText().toString());
        ImageView state = (ImageView) row.findViewById(R.id.state_icon);
        assertEquals(View.VISIBLE, state.getVisibility());
        // The paused state is expected to show the platform's pause drawable, identified by the
        // resource it was created from.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(state.getDrawable()).getCreatedFromResId());
        // The non-current row hides its icon with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.state_icon).getVisibility());

        row.performClick();
        assertEquals(1, (int) taps.get(0));
        // A position one past the last row returns null instead of throwing.
        assertNull(adapter.getItem(playlist.size()));
    }
}
