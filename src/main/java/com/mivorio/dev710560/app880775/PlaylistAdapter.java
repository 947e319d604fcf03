/*
 * Shows a playlist in a RecyclerView: each row is inflated from the layout given to the
 * constructor, filled from the track at its position, and activated when that position is the
 * playlist's current index. Row taps and context-menu requests go to the two listeners with the
 * row's adapter position, so the screen decides what they do. The playlist can be swapped with
 * setPlaylist or be null, in which case the list is empty.
 */
package com.mivorio.dev710560.app880775;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, each from the screen's row layout with the track's title and
 * description; the current track's row is activated. A tap and a row's context menu go to the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/**
	 * Told the adapter position of a tapped row, which can be RecyclerView.NO_POSITION (-1) while
	 * the row's data is changing.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks up the row's two text views once, when the row is inflated, so binding doesn't search
	 * the layout again.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new playlist may differ in size, tracks and current index.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// No playlist means zero rows, which also keeps onBindViewHolder from being called while
		// playlist is null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with the parent for its layout params but not attached; the RecyclerView
		// attaches the row itself.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read from the holder at tap time, not captured here, because the
				// holder is reused for other positions.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Set on every bind so a reused row doesn't keep the highlight of the track it showed
		// before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
