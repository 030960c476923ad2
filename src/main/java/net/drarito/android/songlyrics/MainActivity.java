/*
 * Shows the song list with a drawer of artist and topic filters, a bookmark filter and a search
 * box, and opens a song's details either in a side pane or in a separate activity. Each filter
 * change updates one of the selected fields or namePrefix and calls loadSongs, which swaps the
 * adapter's cursor for a new DBHelper query built from all of them. A local broadcast from
 * DownloadDataService or SongDetailFragment reloads the songs, artists and topics; the receiver is
 * registered in onCreate and unregistered in onDestroy. When the unfiltered song list starts
 * empty, a download is started.
 */
package net.drarito.android.songlyrics;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import net.drarito.android.songlyrics.model.Song;
import net.drarito.android.songlyrics.utils.DBHelper;
import net.drarito.android.songlyrics.widget.ArtistListAdapter;
import net.drarito.android.songlyrics.widget.OnListItemClickListener;
import net.drarito.android.songlyrics.widget.SongListCursorAdapter;
import net.drarito.android.songlyrics.widget.TopicListAdapter;

public class MainActivity extends AppCompatActivity implements OnListItemClickListener {
    /**
     * True when the layout has a song_detail_container, so details go into that pane instead of
     * SongDetailActivity.
     */
    private boolean mTwoPane;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView topicListView;
    private ListView artistListView;
    private TopicListAdapter topicListAdapter;
    private ArtistListAdapter artistListAdapter;
    private SongListCursorAdapter listAdapter;

    /**
     * Filter id passed to listSongs; 0 is what the header row sets and what the first, unfiltered
     * query passes.
     */
    private int selectedArtistId;
    private int selectedGenreId;
    /**
     * Sent to listSongs as true when set and as null, not false, when cleared.
     */
    private boolean bookmarked;
    private int selectedTopicId;
    private int selectedListId;

    private DBHelper dbHelper;
    /**
     * Trimmed search text; stays null until the search box first reports a change.
     */
    private String namePrefix;
    private ListView listListView;

    /**
     * Requeries songs and refills both drawer adapters from the database, so new artists and
     * topics appear after a download or a bookmark change.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadSongs();
            artistListAdapter.clear();
            artistListAdapter.addAll(dbHelper.listArtists());
            topicListAdapter.clear();
            topicListAdapter.addAll(dbHelper.listTopics());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any adapter, because every initial query goes through it.
        dbHelper = new DBHelper(this);
        setContentView(R.layout.activity_song_list);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitle(getTitle());

        if(getSupportActionBar()==null){
            // Fails here rather than with a NullPointerException on the next line.
            throw new RuntimeException("ActionBar missing");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Ties the toolbar's home button to the drawer; invalidating the options menu when the
        // drawer settles lets the menu be rebuilt for the open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, myToolbar, R.string.nav_open_desc, R.string.nav_closed_desc){
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the indicator match the drawer's current state.
        drawerToggle.syncState();
        if (findViewById(R.id.song_detail_container) != null) {
            mTwoPane = true;
        }
        // Zeros and nulls for every filter give the full list; its item count later decides
        // whether a download starts.
        listAdapter = new SongListCursorAdapter(this, dbHelper.listSongs(0,0,0,null, null), this);
        RecyclerView list = findViewById(R.id.song_list);
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        list.setAdapter(listAdapter);
        artistListAdapter = new ArtistListAdapter(this, dbHelper.listArtists());
        topicListAdapter = new TopicListAdapter(this, dbHelper.listTopics());

        // Each list gets its own header view, since a view can have only one parent; the header
        // takes position 0 of its list.
        CheckedTextView emptyArtist = (CheckedTextView) View.inflate(this, android.R.layout.simple_list_item_checked, null);
        emptyArtist.setText("\u0411\u04af\u0433\u0434");
        CheckedTextView emptyTopic = (CheckedTextView) View.inflate(this, android.R.layout.simple_list_item_checked, null);
        emptyTopic.setText("\u0411\u04af\u0433\u0434");
        CheckedTextView emptyGenre = (CheckedTextView) View.inflate(this, android.R.layout.simple_list_item_checked, null);
        emptyGenre.setText("\u0411\u04af\u0433\u0434");
        artistListView = findViewById(R.id.artists);
        artistListView.addHeaderView(emptyArtist);
        artistListView.setAdapter(artistListAdapter);
        // Checking the header row matches the initial filter ids of 0.
        artistListView.setItemChecked(0,true);
        topicListView = findViewById(R.id.topics);
        topicListView.addHeaderView(emptyTopic);
        topicListView.setAdapter(topicListAdapter);
        topicListView.setItemChecked(0,true);

        artistListView.setOnItemClickListener((parent, view, position, id)->{
            // Uses the checked position, which includes header rows, so the header count is
            // subtracted to get an adapter index; with one header, position 3 becomes item 2 and
            // the header itself gives -1, which resets the filter to 0.
            int i = artistListView.getCheckedItemPosition() - artistListView.getHeaderViewsCount();
            if (i > -1) {
                selectedArtistId = (int) artistListAdapter.getItemId(i);
            }else{
                selectedArtistId = 0;
            }
            loadSongs();
        });
        topicListView.setOnItemClickListener((parent, view, position, id)->{
            // Same header offset as the artist list: the header row yields -1 and clears the topic
            // filter.
            int i = topicListView.getCheckedItemPosition() - topicListView.getHeaderViewsCount();
            if (i > -1) {
                selectedTopicId = (int) topicListAdapter.getItemId(i);
            }else{
                selectedTopicId = 0;
            }
            loadSongs();
        });
        findViewById(R.id.bookmark).setOnClickListener(v->{
            // Reads the checkbox's state after the click, so the filter follows what the user
            // sees.
            bookmarked = ((CheckBox)v).isChecked();
            loadSongs();
        });

        // Registered before the first refreshDatabase below, so that download's completion
        // broadcast is received.
        LocalBroadcastManager.getInstance(this).registerReceiver(br, new IntentFilter(DownloadDataService.INTENT_ACTION_DOWNLOAD_COMPLETE));
        // No rows in the unfiltered query means there is nothing local to show, so a download is
        // started.
        if(listAdapter.getItemCount()==0){
            refreshDatabase();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem search = menu.findItem(R.id.search);
        // The listener is attached only when the inflated menu contains the search item.
        if (search != null) {
            SearchView sv = (SearchView) search.getActionView();
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to SearchView's default behaviour.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Trimming keeps whitespace-only edits from requerying; after "abc", typing
                    // "abc " gives the same prefix, so false is returned and nothing reloads.
                    String newNP = newText.trim();
                    if (!Objects.equals(newNP, namePrefix)) {
                        namePrefix = newNP;
                        loadSongs();
                        return true;
                    }
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.refresh:
                // Completion arrives later through br, not here.
                refreshDatabase();
                return true;
            case R.id.bookmark:
                // Only flips this menu item's check mark; the bookmarked filter is changed by the
                // checkbox listener set in onCreate.
                item.setChecked(!item.isChecked());
                return true;
            case R.id.about:
                showAboutDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids feed the query; positions restore the checked rows and already include the header
        // offset.
        outState.putInt("selectedArtistId", selectedArtistId);
        outState.putInt("selectedArtistPosition", artistListView.getCheckedItemPosition());
        outState.putInt("selectedTopicId", selectedTopicId);
        outState.putInt("selectedTopicPosition", topicListView.getCheckedItemPosition());
        outState.putBoolean("bookmarked", bookmarked);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the views and adapters exist; keys absent from the bundle read
        // as 0 or false.
        selectedArtistId = savedInstanceState.getInt("selectedArtistId");
        int selectedArtistPosition = savedInstanceState.getInt("selectedArtistPosition");
        selectedTopicId = savedInstanceState.getInt("selectedTopicId");
        int selectedTopicPosition = savedInstanceState.getInt("selectedTopicPosition");
        bookmarked = savedInstanceState.getBoolean("bookmarked");
        artistListView.setItemChecked(selectedArtistPosition,true);
        topicListView.setItemChecked(selectedTopicPosition, true);
        // Requeries with the restored filters, since onCreate loaded the unfiltered list.
        loadSongs();
    }

    @Override
    public void onItemClicked(int position, long id) {
        // Loads the full song by the adapter's row id before handing it on.
        Song song = dbHelper.getSong(id);
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putInt("item_id", song.getId());
            // Passing the Parcelable song lets SongDetailFragment skip its own database lookup,
            // which it makes only when item is null.
            arguments.putParcelable("item", song);
            SongDetailFragment fragment = new SongDetailFragment();
            fragment.setArguments(arguments);
            // replace removes any detail fragment already in the pane, so one song is shown at a
            // time.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.song_detail_container, fragment)
                    .commit();
        } else {
            Intent intent = new Intent(this, SongDetailActivity.class);
            intent.putExtra("item_id", song.getId());
            intent.putExtra("item", song);
            startActivity(intent);
        }
    }

    private void loadSongs(){
        // Each call runs a fresh query with every current filter, so the order of filter changes
        // does not matter.
        listAdapter.changeCursor(dbHelper.listSongs(selectedArtistId, selectedGenreId, selectedTopicId, bookmarked?true:null, namePrefix));
    }

    private void refreshDatabase(){
        // Each call makes the service start another Task thread, even while one is running.
        startService(new Intent(this, DownloadDataService.class));
    }

    private void showAboutDialog(){
        // The positive button sends an ACTION_SENDTO intent with a mailto Uri, which offers only
        // apps that handle that scheme, and adds a subject extra.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("\u0422\u0443\u0445\u0430\u0439")
                .setMessage(Html.fromHtml("\u042d\u043d\u044d\u0445\u04af\u04af \u0430\u043f\u043f\u0430\u0434 \u0431\u0430\u0433\u0442\u0441\u0430\u043d \u0434\u0443\u0443\u043d\u044b \u04af\u0433\u043d\u04af\u04af\u0434\u0438\u0439\u0433 \u0445\u04af\u043c\u04af\u04af\u0441\u044d\u044d\u0441 \u0441\u0430\u0439\u043d \u0434\u0443\u0440\u0430\u0430\u0440\u0430\u0430 \u0446\u0443\u0433\u043b\u0443\u0443\u043b\u0441\u0430\u043d \u04af\u04af\u0441\u0433\u044d\u0441\u044d\u043d \u0431\u04e9\u0433\u04e9\u04e9\u0434 \u0442\u0430 \u0447 \u043c\u04e9\u043d \u043d\u044d\u043c\u04af\u04af\u043b\u044d\u0445 \u0431\u043e\u043b\u043e\u043c\u0436\u0442\u043e\u0439. \u041c\u04e9\u043d \u0434\u0443\u0443\u043d\u044b \u04af\u0433\u043d\u04af\u04af\u0434\u044d\u0434 \u044f\u043c\u0430\u0440 \u043d\u044d\u0433 \u0437\u043e\u0445\u0438\u043e\u0433\u0447\u0438\u0439\u043d \u044d\u0440\u0445 \u044d\u0437\u044d\u043c\u0448\u044d\u044d\u0433\u04af\u0439 \u0431\u043e\u043b\u043d\u043e. \u0425\u0430\u0440\u0438\u043d \u0441\u0430\u043d\u0430\u043b \u0445\u04af\u0441\u044d\u043b\u0442 \u0431\u043e\u043b\u043e\u043d \u04af\u0433 \u04af\u0441\u0433\u0438\u0439\u043d \u0430\u043b\u0434\u0430\u0430 \u0431\u0430\u0439\u0432\u0430\u043b <a href=\"mailto:feedback@lyrics-app.example?subject=Mongol%20Song%20Lyrics%20App-\u0438\u0439\u043d%20\u0442\u0443\u0445\u0430\u0439\">feedback@lyrics-app.example</a> \u0438-\u043c\u044d\u0439\u043b\u044d\u044d\u0440 \u0445\u04e9\u0433\u0436\u04af\u04af\u043b\u044d\u0433\u0447\u0438\u0434 \u043c\u044d\u0434\u044d\u0433\u0434\u044d\u0436 \u0431\u043e\u043b\u043d\u043e."))
                .setNeutralButton("\u041e\u043a", null)
                .setPositiveButton("\u0418-\u043c\u044d\u0439\u043b", (dialogInterface, which)->{
                    Intent intent=new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:feedback@lyrics-app.example?subject=\u0414\u0443\u0443\u043d\u044b \u04af\u0433\u0441 \u0430\u043f\u043f\u044b\u043d \u0442\u0443\u0445\u0430\u0439"));
                    intent.putExtra(Intent.EXTRA_SUBJECT,"Mongol Song Lyrics App-\u0438\u0439\u043d \u0442\u0443\u0445\u0430\u0439");
                    startActivity(intent);
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor the adapter currently holds, which is the one from the last loadSongs.
        listAdapter.getCursor().close();
        // Matches the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        super.onDestroy();
    }
}
