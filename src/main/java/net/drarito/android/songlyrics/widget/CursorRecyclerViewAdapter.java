package net.drarito.android.songlyrics.widget;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor, one row a cursor row, with stable ids from its _id column.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private Cursor cursor;

	public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
		this.cursor = cursor;
	}

	public abstract void onBindViewHolder(VH holder, Cursor cursor);

	@Override
	public void onBindViewHolder(VH holder, int position) {
		// Every bind moves the one shared cursor, so the cursor's position means nothing between
		// calls.
		cursor.moveToPosition(position);
		onBindViewHolder(holder, cursor);
	}

	@Override
	public long getItemId(int position) {
		cursor.moveToPosition(position);
		// The cursor must have an _id column; otherwise getColumnIndexOrThrow throws
		// IllegalArgumentException.
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Shows the new cursor's rows and closes the cursor it replaces.
	 */
	public void changeCursor(Cursor newCursor) {
		Cursor old = cursor;
		// The field is swapped before the rebind is requested, so rows bind from the new cursor
		// and never from the one about to close.
		cursor = newCursor;
		notifyDataSetChanged();
		// Passing the same cursor again only refreshes the rows; it is not closed.
		if (old != null && old != newCursor) {
			old.close();
		}
	}
}
