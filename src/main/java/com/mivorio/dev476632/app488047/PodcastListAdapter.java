/*
 * Binds a Playlist to RecyclerView rows and passes taps and long-press menus to the two listeners
 * by adapter position. Each bind reads the playlist's current index and playback state, plus the
 * cache source's state for the episode's URI. A change to either shows only after setPlaylist,
 * setCacheSource or another notify call rebinds the rows. A null playlist gives an empty list, and
 * a null cache source shows no download state.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode rows: each shows its title, marks the current episode with the player's state and
 * shows its download state from the cache source, when there is one.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheSource cacheSource;

    public PodcastListAdapter(Context context, OnItemClickListener clickListener, OnItemMenuListener menuListener,
                              Playlist playlist, AudioCacheSource cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row may change, since the count, the current index and the playback state all come
        // from the new playlist.
        notifyDataSetChanged();
    }

    public void setCacheSource(AudioCacheSource cacheSource) {
        // All rows are rebound because any row's download label may differ with the new source.
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The episode at the position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A zero count when there is no playlist means onBindViewHolder, which reads playlist
        // without a null check, is never called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        String status = "";
        boolean current = playlist.isCurrent(position);
        // The playback state shows only on the current row, and never when it is Stopped.
        if (current && playlist.playbackState != null && playlist.playbackState != AudioService.PlaybackState.Stopped)
            status = playlist.playbackState.name();
        CacheItem.CacheState cacheState = cacheSource != null ? cacheSource.getStatus(item.uri) : CacheItem.CacheState.NONE;
        // Like the episode screen, a row shows no label for a file that is merely ready or stopped.
        if (cacheState != CacheItem.CacheState.NONE && cacheState != CacheItem.CacheState.READY
                && cacheState != CacheItem.CacheState.STOPPED) {
            String label = cacheState.getLabel(context);
            // A label that is empty, or equal to the playback text ignoring case, is dropped.
            // Otherwise the two join with a dot: state text A and label B give "A · B".
            if (label.length() > 0 && !label.equalsIgnoreCase(status))
                status = status.length() > 0 ? status + " · " + label : label;
        }
        holder.statusView.setText(status);
        // Visibility and background are set on every bind, not only on the current row, because a
        // recycled holder would otherwise keep an earlier row's status space or highlight.
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(current ? 0x333F51B5 : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_text);
            statusView = itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows inserts and moves made since the
            // row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
