/*
 * Feeds a RecyclerView from a Playlist: the row count and items come from the playlist. Clicks and
 * context menus go to the listeners with the row's adapter position. setPlaylist swaps the source
 * and redraws every row.
 */
package com.bralavio.indihitsong2018;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist screen: each track's title and description, the current track in bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION (-1) while the data is changing, so the
			// listener may receive -1; Playlist.getItem gives null for it.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The same position rule applies to the context menu, which may also receive -1.
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * May be null; the adapter then reports no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn because the new playlist may differ anywhere; the bold current
		// track is worked out again on bind.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Returning 0 for a null playlist means onBindViewHolder is never asked to bind without
		// one.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Bold follows isCurrent at bind time, so rows must be bound again after the current index
		// changes, for example through setPlaylist, for the bold to move.
		holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}
}
