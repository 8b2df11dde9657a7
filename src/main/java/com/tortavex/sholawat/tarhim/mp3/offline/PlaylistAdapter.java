/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder both read the playlist
 * field, and setPlaylist swaps it and redraws. Each holder gets its click and context-menu hooks
 * once, when it is created. Those hooks ask the holder for its position only when they fire, so
 * the two listener interfaces receive the row's current adapter position.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title and description, the current track marked. A tap plays the track
 * and a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void playlistItemSelected(int position);
    }

    public interface ContextMenuListener {
        void createContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, which also moves the current-track mark; a null playlist
        // empties the list through getItemCount.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder =
                new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        // The position is read when the tap happens, not when the holder is made, because holders
        // are reused for other rows.
        holder.itemView.setOnClickListener(
                v -> itemClickListener.playlistItemSelected(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, menuInfo) -> contextMenuListener.createContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An empty or null title falls back to the URI, so a row is never blank; an untitled
        // remote track shows its http address.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Set or cleared on every bind, since a reused view may still carry the mark from the row
        // it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }
}
