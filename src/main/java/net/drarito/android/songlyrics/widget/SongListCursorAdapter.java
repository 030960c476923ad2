/*
 * Binds Cursor rows to RecyclerView rows that show two lines of text and a star image, and reports
 * clicks with the row's cursor position and id. Each row view holds its holder as its tag. A
 * single shared listener reads that holder and forwards the click to the OnListItemClickListener,
 * if one is set.
 */
package net.drarito.android.songlyrics.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.drarito.android.songlyrics.R;

public class SongListCursorAdapter extends CursorRecyclerViewAdapter<SongListCursorAdapter.VH> {
	
	public class VH extends RecyclerView.ViewHolder {
		final TextView tv1, tv2;
		final ImageView sv;
		long id;
		int position;
        public VH(View v, View.OnClickListener listener) {
			super(v);
			tv1 = v.findViewById(android.R.id.text1);
			tv2 = v.findViewById(android.R.id.text2);
			sv = v.findViewById(R.id.star);
			v.setOnClickListener(listener);
			v.setTag(this);
        }
    }
	private final LayoutInflater layoutInflater;
	private OnListItemClickListener onListItemClickListener;
	
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VH vh = (VH) v.getTag();
			if(onListItemClickListener != null){
				onListItemClickListener.onItemClicked(vh.position, vh.id);
			}
		}
	};
	
	public SongListCursorAdapter(Context context, Cursor cursor, OnListItemClickListener onListItemClickListener) {
		super(context, cursor);
		layoutInflater = LayoutInflater.from(context);
		this.onListItemClickListener = onListItemClickListener;
		// Tells RecyclerView that each item id stays tied to the same row across data changes.
		setHasStableIds(true);
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		return new VH(layoutInflater.inflate(R.layout.song_list_content, parent, false), onClickListener);
	}

	@Override
	public void onBindViewHolder(VH holder, Cursor cursor) {
		// Reads by column index: 1 and 2 for the texts, 0 for the id and 4 for the star flag, so
		// the cursor's column order must match.
		holder.tv1.setText(cursor.getString(1));
		holder.tv2.setText(cursor.getString(2));
		holder.id = cursor.getInt(0);
		holder.position = cursor.getPosition();
		// Only a value of 1 shows the star; GONE for any other value also clears a star left over
		// on a recycled row.
		if(cursor.getShort(4)==1){
			holder.sv.setVisibility(View.VISIBLE);
		} else {
			holder.sv.setVisibility(View.GONE);
		}
	}
}
