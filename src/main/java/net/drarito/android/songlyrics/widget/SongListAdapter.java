/*
 * Shows a list of Song objects in RecyclerView rows with two lines of text: the song name and its
 * first artist's name. Each row view keeps its holder as its tag. One shared click listener reads
 * the bound position and id from that holder and passes them to the OnListItemClickListener, if
 * one is set. The list starts empty, and setItems replaces it wholesale and redraws every row.
 */
package net.drarito.android.songlyrics.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import net.drarito.android.songlyrics.model.Song;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.VH> {
	
	/**
	 * Holds the two text views plus the song id and position from the last bind, and registers
	 * itself as the view's tag so the shared listener can find it.
	 */
	public class VH extends RecyclerView.ViewHolder {
		final TextView tv1, tv2;
		long id;
		int position;
        public VH(View v, View.OnClickListener listener) {
			super(v);
			tv1 = v.findViewById(android.R.id.text1);
			tv2 = v.findViewById(android.R.id.text2);
			v.setOnClickListener(listener);
			v.setTag(this);
        }
    }
	/**
	 * An empty list to start with makes getItemCount return 0 before setItems is called.
	 */
	private List<Song> items = Collections.emptyList();
	private final LayoutInflater layoutInflater;
	private OnListItemClickListener onListItemClickListener;
	
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VH vh = (VH) v.getTag();
			// With a null listener, clicks do nothing.
			if(onListItemClickListener != null){
				onListItemClickListener.onItemClicked(vh.position, vh.id);
			}
		}
	};
	
	public SongListAdapter(Context context, OnListItemClickListener onListItemClickListener) {
		super();
		this.layoutInflater = LayoutInflater.from(context);
		this.onListItemClickListener = onListItemClickListener;
	}
	
	public Song getItem(int position) {
		return items.get(position);
	}
	
	public void setItems(List<Song> items) {
		// Keeps the given list itself rather than a copy, and notifyDataSetChanged rebinds all
		// rows.
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		return new VH(layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false), onClickListener);
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		Song s = items.get(position);
		holder.tv1.setText(s.getName());
		// A song with null or empty artists gets an empty second line, so a recycled row never
		// keeps the previous song's artist.
		if(s.getArtists() != null && !s.getArtists().isEmpty()){	
			holder.tv2.setText(s.getArtists().get(0).getName());
		} else {
			holder.tv2.setText("");
		}
		holder.id = s.getId();
		holder.position = position;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
}
