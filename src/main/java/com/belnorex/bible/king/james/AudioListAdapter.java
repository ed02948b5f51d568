/*
 * Binds a Playlist to a RecyclerView. A row's position is the track's index in the playlist, so
 * getItem, the click listener and the context menu all work in those indices. setPlaylist swaps
 * the list and redraws every row. Each holder looks up its row views once, and the current track
 * is marked both by the activated state and by the theme's highlight colour.
 */
package com.belnorex.bible.king.james;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows its track's title and description in the views
 * row_title and row_description of the screen's row layout, and the current track is
 * highlighted. A tap goes to the ItemClickListener; a long press opens the context menu that the
 * ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private final int highlightColor;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        // The colour comes from the theme's colorControlHighlight attribute and is read once, when
        // the adapter is made.
        this.highlightColor = ThemeUtils.resolveColor(context, R.attr.colorControlHighlight);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in size and in its current index.
        notifyDataSetChanged();
    }

    /** The track shown at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        // This guards against both a missing playlist and a position the list rejects, so binding
        // never reads past the end of the list.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = item != null ? item.description : null;
        // Either view may be missing from the row layout; findViewById then gave null, and that
        // part of the binding is skipped.
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.title : "");
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // An empty or missing description hides the view with GONE, so the row shrinks to the
            // title alone.
            holder.descriptionView.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Both are set on every bind, so a recycled holder that was once the current row gets its
        // highlight cleared with TRANSPARENT.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; the menu's choices go to the activity's
            // onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter has
                // changes not laid out yet; the value is passed on unchanged.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
            // A file served over HTTP can be downloaded for offline use and deleted again; the
            // screen's onContextItemSelected handles groups 11 and 19.
            AudioItem item = getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // The position is stored as the menu item's id, which tells the handler which row
                // was pressed. Both entries appear only for downloadable tracks that are not live
                // streams.
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
