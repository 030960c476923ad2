/*
 * Shows one song's lyric and toggles its bookmark through the host activity's floating button. The
 * song arrives as a Parcelable argument, with a database lookup by id as fallback, and is kept
 * across recreation through the instance state. onActivityCreated sets the host's collapsing title
 * and the button's icon; each click writes the new flag through DBHelper, updates the in-memory
 * song and icon, and sends the download-complete broadcast so the song list reloads. The button is
 * shown in onResume and hidden in onPause.
 */
package net.drarito.android.songlyrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.drarito.android.songlyrics.model.Song;

public class SongDetailFragment extends BaseFragment {
    /**
     * The song this fragment is presenting.
     */
    private int mItemId;
    private Song mItem;
    private FloatingActionButton fab;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SongDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mItemId= args.getInt("item_id");
        mItem = args.getParcelable("item");
        // Without a Parcelable song, the song is read from the database by id.
        if(mItem==null){
            mItem = getApp().getDbHelper().getSong(mItemId);
        }
    }

    /**
     * The host's views are looked up once its content view exists; a fragment restored after a
     * rotation is created before that.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CollapsingToolbarLayout appBarLayout = getActivity().findViewById(R.id.toolbar_layout);
        // The title is set only when the host layout has a collapsing toolbar.
        if (appBarLayout != null) {
            appBarLayout.setTitle(mItem.getName());
        }
        fab = getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(fabClickListener);
        if(mItem.isBookmarked()){
            fab.setImageResource(R.drawable.star_on);
            // The tag holds the current state for the click listener to invert.
            fab.setTag(true);
        }else{
            fab.setImageResource(R.drawable.star_off);
            fab.setTag(false);
        }
    }

    private View.OnClickListener fabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is always a Boolean set in onActivityCreated or by an earlier click.
            boolean checked = (boolean)v.getTag();
            // With a tag of true, false is stored in the database and the icon becomes star_off.
            checked = !checked;
            getApp().getDbHelper().setBookmarked(mItemId, checked);
            mItem.setBookmarked(checked);
            // Icon and tag follow mItem after the update, keeping them in step with what was
            // written.
            if (mItem.isBookmarked()) {
                fab.setImageResource(R.drawable.star_on);
                fab.setTag(true);
            } else {
                fab.setImageResource(R.drawable.star_off);
                fab.setTag(false);
            }
            // Reuses the download-complete action so MainActivity's receiver requeries and the
            // bookmark filter reflects the change.
            notifyDatabaseUpdated();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.song_detail, container, false);

        // Saved state replaces the values read from the arguments in onCreate, using the keys
        // written in onSaveInstanceState.
        if(savedInstanceState!=null){
            mItemId = savedInstanceState.getInt("itemId");
            mItem = savedInstanceState.getParcelable("item");
        }
        // With no song, the inflated text is left unchanged.
        if (mItem != null) {
            ((TextView) rootView.findViewById(R.id.song_detail)).setText(mItem.getLyric());
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // fab is assigned in onActivityCreated, which runs before onResume.
        fab.show();
    }

    @Override
    public void onPause() {
        fab.hide();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("itemId", mItemId);
        // Saving the song itself keeps a bookmark changed on this screen, rather than the flag
        // from the original arguments.
        outState.putParcelable("item", mItem);
    }

    private void notifyDatabaseUpdated(){
        Intent intent = new Intent(DownloadDataService.INTENT_ACTION_DOWNLOAD_COMPLETE);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
