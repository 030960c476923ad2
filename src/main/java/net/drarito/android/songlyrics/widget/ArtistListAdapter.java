package net.drarito.android.songlyrics.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.drarito.android.songlyrics.model.SongArtist;

/**
 * Drawer rows of artists, each showing the artist's name in the same checked-row look as the list's
 * header. The item id is the artist's id.
 */
public class ArtistListAdapter extends ArrayAdapter<SongArtist> {

	public ArtistListAdapter(Context context, List<SongArtist> items) {
		// simple_list_item_checked is a single CheckedTextView. That makes the cast in getView
		// hold and lets the ListView's choice mode check the row.
		super(context, android.R.layout.simple_list_item_checked, items);
	}

	@Override
	public long getItemId(int position) {
		// Clicks pass this id on, so it has to be the artist's id and not the position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getView(position, convertView, parent);
		// The base view shows the item's toString(), so the name is written over it.
		v.setText(getItem(position).getName());
		return v;
	}
}
