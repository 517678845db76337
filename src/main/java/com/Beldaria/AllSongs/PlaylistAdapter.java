/*
 * Binds a Playlist to RecyclerView rows and turns row events into adapter positions for the owning
 * screen. Each RowHolder listens for clicks and context-menu requests on its own row. A click goes
 * straight to the ItemClickListener. A context menu is filled first by the ItemContextListener,
 * then by addCacheItems, which picks actions from the cache service's record for that track. The
 * playlist may be null or swapped through setPlaylist, which redraws every row.
 */
package com.Beldaria.AllSongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap goes to the
 * ItemClickListener, a long press opens the context menu that the ItemContextListener fills and
 * the cache actions follow. The row layout holds the TextViews R.id.title and R.id.description.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        /**
         * Receives the position read at the moment of the tap, so it follows inserts and moves
         * made since the row was bound.
         */
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        /**
         * Adds its items before addCacheItems appends the cache actions to the same menu.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);

        /** The bound cache service, or null while none is bound. */
        AudioCacheService getCacheService();
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    /**
     * Layout resource inflated once per holder in onCreateViewHolder.
     */
    private final int rowLayout;
    /**
     * May be null: getItem then returns null and getItemCount returns 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is non-null here: RecyclerView binds only positions below getItemCount,
        // which is 0 for a null playlist.
        AudioItem item = this.playlist.getItem(position);
        boolean current = this.playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both branches set a typeface because a recycled holder keeps the style of the row it
        // showed last.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The selected state lets the row background mark the current track as well.
        holder.itemView.setSelected(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title);
            this.description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextListener.onCreateItemContextMenu(menu, position);
            addCacheItems(menu, position);
        }
    }

    /**
     * The cache actions that fit the row's cache record, in the groups the screens'
     * onContextItemSelected handles. Streams and rows that cannot be downloaded get none.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        // Goes through getItem, so a null playlist adds no cache items.
        AudioItem item = getItem(position);
        if (item == null || !item.isCacheable() || item.type.isLiveStream()) return;

        AudioCacheService cacheService = contextListener.getCacheService();
        // With no bound service an empty record is used, so the row offers the download actions.
        CacheItem record = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        if (record.downloaded) {
            // The group id names the action and the item id carries the row position, which the
            // selection handler reads back.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else if (record.state == CacheItem.CacheState.QUEUED || record.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }
}
