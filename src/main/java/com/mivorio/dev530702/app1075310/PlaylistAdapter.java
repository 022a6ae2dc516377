/*
 * Binds a Playlist's items to RecyclerView rows inflated from the layout given at construction.
 * Each row's tap and context-menu request goes to the matching listener, with the position last
 * bound to that row. Item data is read from the Playlist on every bind. The optional AudioCacheApi
 * supplies the status text unless the row is the current one in a preparing, playing or paused
 * state. setPlaylist and setAudioCache can be called at any time and rebind every row; a null
 * playlist shows an empty list.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list screens' rows: one per playlist item, showing its title, description and status. The
 * status is the playing state on the current row of a playing playlist, else the cache state when
 * a cache is set. A tap and a long press are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface PlaylistAdapterSource {
    }

    public interface CacheAdapterSource {
    }

    /**
     * Holds the three text views of a row. position is rewritten on every bind, so the listeners
     * attached once at creation report the item the row shows now, not the one it was created for.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;
        int position;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_text);
            description = (TextView) itemView.findViewById(R.id.description_text);
            status = (TextView) itemView.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        // Without a cache, every row except a playing or paused current row shows an empty status.
        this(context, itemClickListener, contextMenuListener, playlist, null, rowLayoutRes);
    }

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, AudioCacheApi cache, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because both the row count and every status line may change.
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise whatever the playlist returns for the position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout parameters.
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.position);
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only reached when getItemCount is above zero, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.position = position;
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.status.setText(statusText(item, position));
    }

    private String statusText(AudioItem item, int position) {
        // Example: on the current row, Preparing and Playing both show the PLAYING text and Paused
        // shows PAUSED. Any other playback state falls through to the cache status, as every
        // non-current row does.
        if (playlist.isCurrent(position)) {
            AudioService.PlaybackState state = playlist.playbackState;
            if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing) {
                return CacheItem.CacheState.PLAYING.getDisplayString(context);
            }
            if (state == AudioService.PlaybackState.Paused) {
                return CacheItem.CacheState.PAUSED.getDisplayString(context);
            }
        }
        return cache != null ? cache.getStatus(item.uri).getDisplayString(context) : "";
    }
}
