/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem treat a null playlist as empty, and
 * onBindViewHolder reads each item's title and description together with the playlist's
 * playerState. Each RowHolder hands taps and context-menu requests to the two listeners given to
 * the constructor. Rows are only redrawn when a notify call is made, so setPlaylist replaces the
 * data and then redraws everything.
 */
package id.pritafen.lagudangdutoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the row layout the screen gives (views R.id.title,
 * R.id.description and R.id.state_icon). The current item's row shows the player state in its
 * icon; a tap and a long press go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Called with the adapter position of the row that was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called with the menu to fill and the position of the row that was long-pressed.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which gives zero rows. onBindViewHolder reads it again each time, so changing
     * it without a notify leaves stale rows on screen.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is invalidated, because the new playlist can differ in size and content
        // everywhere.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null when there is none. */
    public Object getItem(int position) {
        // isValidIndex is checked first, so an out-of-range position gives null and never reaches
        // playlist.getItem.
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; passing parent still
        // gives the row its layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, and that count is non-zero only
        // when playlist is non-null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        boolean current = playlist.isCurrentIndex(position);
        if (current) {
            holder.stateIcon.setImageResource(stateIconRes(playlist.playerState));
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so a row that once showed the current item must hide its icon
            // explicitly. INVISIBLE keeps the icon's space, so the text does not shift when the
            // current item moves.
            holder.stateIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Playing and Preparing share the play icon and Paused gets the pause icon. Every other state,
     * for example a stopped player, gets R.drawable.ic_stop.
     */
    private static int stateIconRes(AudioService.PlayerState state) {
        switch (state) {
            case Playing:
            case Preparing:
                return android.R.drawable.ic_media_play;
            case Paused:
                return android.R.drawable.ic_media_pause;
            default:
                return R.drawable.ic_stop;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            stateIcon = (ImageView) row.findViewById(R.id.state_icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the moment of the tap, which can be
            // RecyclerView.NO_POSITION while the adapter's data is changing.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
