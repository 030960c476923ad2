package net.drarito.android.songlyrics;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one song on a narrow screen; the song comes in the intent's item_id and item extras.
 */
public class SongDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_detail);
        // On a recreation the fragment manager restores the fragment with its saved state.
        if (savedInstanceState == null) {
            SongDetailFragment fragment = new SongDetailFragment();
            // The intent's extras go over unchanged as the fragment's arguments, so the fragment
            // reads the same item_id and item keys the caller put in.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.song_detail_container, fragment)
                    .commit();
        }
    }
}
