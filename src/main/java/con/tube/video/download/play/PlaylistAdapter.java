/*
 * Adapts a Playlist to a RecyclerView: getItemCount and getItem read the held playlist, which may
 * be null and then shows no rows. onCreateViewHolder inflates the given row layout and wires click
 * and context-menu listeners that report the holder's position at event time. onBindViewHolder
 * fills the title and description and marks the playlist's current track as bold and activated.
 * setPlaylist swaps the list and redraws every row.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a player's playlist, one row per track from the player's row layout, the playlist's
 * current track marked. A tap on a row and its context menu go to the player.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final TrackMenuListener trackMenuListener;
	private final int rowLayoutId;
	/**
	 * May be null, and is replaced by setPlaylist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, TrackMenuListener trackMenuListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.trackMenuListener = trackMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder, not per bind, so they read getAdapterPosition
		// when the event fires rather than keeping a position that changes when the row is reused.
		final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				trackMenuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Hides the description line when it is null or empty, so the row collapses to the title
		// alone.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// The activated state lets a state-list background in the row layout highlight the current
		// track.
		holder.itemView.setActivated(current);
	}
}
