/*
 * Callback that receives a clicked list row's position and id.
 */
package net.drarito.android.songlyrics.widget;

public interface OnListItemClickListener {
	public void onItemClicked(int position, long id);
}
