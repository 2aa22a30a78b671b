/*
 * Binds each track of a Playlist to a row inflated from the given layout, and reports taps and
 * context menus on a row to the two listeners by its adapter position. Highlighting is read from
 * the playlist's current index and player state when a row is bound, so a change to either only
 * shows once the adapter is notified.
 */
package com.teldeto.deutschrap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row per track with its title and description.
 * The current track's row is activated, and its title is bold while it plays. A tap on a row and
 * each row's context menu are passed on to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the whole track list may differ; a null playlist leaves
        // zero rows.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder is never called while playlist
        // is null.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder and serve every track that holder is later
        // bound to.
        final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the holder is reused; it is
                // RecyclerView.NO_POSITION (-1) while the row is being removed or its position is
                // pending. Both listeners are called without a null check, so both must be given.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = this.playlist.isCurrentIndex(position);
        // Activated is set or cleared on every bind, because a reused holder may still carry the
        // state of another track.
        holder.itemView.setActivated(current);
        boolean playing = current && this.playlist.playerState == AudioService.PlaybackState.Playing;
        // NORMAL is set explicitly for the same reason: a recycled row could otherwise keep a bold
        // title.
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title);
            this.description = (TextView) row.findViewById(R.id.description);
        }
    }
}
