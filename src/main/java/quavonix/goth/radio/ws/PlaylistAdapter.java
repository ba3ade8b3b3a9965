/*
 * Binds a Playlist to list rows, showing each item's title and description with the current track
 * in bold. Taps and long presses pass the row's position to the two listeners given at
 * construction. A null playlist shows no rows.
 */
package quavonix.goth.radio.ws;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: a tap plays the track, a long press opens its context menu. The current
 * track's title is bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackClicked(int position);
	}

	public interface OnContextMenuListener {
		void onBuildContextMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final LayoutInflater itsInflater;
	private final OnTrackClickListener itsClickListener;
	private final OnContextMenuListener itsMenuListener;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnContextMenuListener menuListener, Playlist playlist) {
		itsInflater = LayoutInflater.from(context);
		itsClickListener = clickListener;
		itsMenuListener = menuListener;
		this.playlist = playlist;
	}

	/**
	 * notifyDataSetChanged rebinds every row, which also moves the bold title when the current
	 * track has changed.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// With no playlist there are no rows, so onBindViewHolder never reads a null playlist.
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(itsInflater.inflate(R.layout.audio_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.itemAt(position);
		holder.title.setText(item.trackTitle);
		// Rows are recycled, so NORMAL must be set explicitly or a reused row would stay bold.
		// Example: with current index 2 only row 2 is bold; with index -1 (none) no row is.
		holder.title.setTypeface(null, position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so an empty description takes no space in the row.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ?
				View.VISIBLE : View.GONE);
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			// A long press opens the context menu that this listener fills.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at tap time rather than bind time, so it stays right after rows
			// move.
			itsClickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			itsMenuListener.onBuildContextMenu(menu, getAdapterPosition());
		}
	}
} // PlaylistAdapter
