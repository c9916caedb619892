/*
 * Adapts a Playlist to an Android list, where each row is the built-in two-line layout with the
 * episode title above a state line. The state line comes from the playlist's current index and
 * player state for the track in play, and from the CacheStore status of the item's uri for every
 * other row; asset items show no cache state. Each setter swaps its source and redraws the list at
 * once. A null playlist shows an empty list.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The list rows of a playlist: the title of each episode over its state, which is the player
 * state for the current track and otherwise the episode's audio cache state.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private Playlist playlist;
	private CacheStore cache;

	public PlaylistAdapter(Context context, Playlist playlist, CacheStore cache) {
		this.context = context;
		this.playlist = playlist;
		this.cache = cache;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setAudioCache(CacheStore cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public long getItemId(int position) {
		// Row ids are simply the positions, so an item's id changes whenever the playlist order
		// changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A new row is inflated only when the list has no recycled view to reuse; parent is
			// passed for layout parameters, and false keeps the row from being attached here.
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		AudioItem item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item != null ? item.getTitle() : "");
		((TextView) view.findViewById(android.R.id.text2)).setText(stateText(position, item));
		return view;
	}

	private String stateText(int position, AudioItem item) {
		if (item == null) {
			return "";
		}

		// Only the current track can show Playing or Paused. A current track in any other player
		// state falls through to its cache state like any other row.
		if (playlist.getCurrentIndex() == position) {
			PlayerState state = playlist.getState();
			if (state == PlayerState.Playing || state == PlayerState.Preparing) {
				return CacheState.PLAYING.toDisplayString(context);
			} else if (state == PlayerState.Paused) {
				return CacheState.PAUSED.toDisplayString(context);
			}
		}

		if (cache != null && !item.isAsset()) {
			return cache.getStatus(item.getUri()).toDisplayString(context);
		}
		return "";
	}
}
