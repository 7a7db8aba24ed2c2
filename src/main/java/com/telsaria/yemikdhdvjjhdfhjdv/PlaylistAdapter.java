/*
 * Binds a Playlist to RecyclerView rows, one row per track. Each row is inflated from the layout
 * id given at construction. Its tap and long-press handlers pass the row's current adapter
 * position to the two listeners. Binding reads the track, its entry in the shared cache map, and
 * whether it is the current track. setPlaylist swaps the data and redraws every row.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track: its title and description, its cache state and resume position, and a mark on
 * the current track. A tap plays the track; a long press opens the page's menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Holds a row's three text views so that binding does not search the layout again each time
     * the row is reused.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in length and order.
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is tapped, not captured here, because this
                // holder is reused for other rows as the list scrolls.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is non-null here.
        AudioItem item = playlist.getItem(position);
        // A track with an empty title shows its uri instead.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        String status = cacheStatus(item);
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        // The transparent branch matters: without it, a reused row would keep the highlight of the
        // current track it showed before.
        holder.itemView.setBackgroundColor(playlist.isCurrent(position)
                ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    /**
     * Queued, downloading or downloaded, and where playback resumes.
     */
    private String cacheStatus(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
        // Returns an empty string, which hides the status view, when caching is off, no cache map
        // exists yet, or the track cannot be cached.
        if (!CacheSettings.isEnabled() || cache == null || !item.isCacheable())
            return "";
        CacheItem entry = cache.getItem(item.uri);
        String status = "";
        // The downloaded text comes only from the persisted flag, and only when the entry is
        // neither queued nor downloading; any other status adds nothing.
        if (entry.status == CacheItem.CacheStatus.QUEUED)
            status = context.getString(R.string.cache_status_queued);
        else if (entry.status == CacheItem.CacheStatus.DOWNLOADING)
            status = context.getString(R.string.cache_status_downloading);
        else if (entry.persisted)
            status = context.getString(R.string.cache_status_downloaded);
        if (entry.resumePosition > 0) {
            String resume = context.getString(R.string.resume_at, TimeFormat.format(entry.resumePosition));
            // Joined with a middle dot when there is a status, otherwise alone; e.g. a persisted
            // entry at resumePosition 1500 gives the downloaded text, then " · ", then the resume
            // text with 0:01.
            status = status.length() > 0 ? status + " · " + resume : resume;
        }
        return status;
    }
}
