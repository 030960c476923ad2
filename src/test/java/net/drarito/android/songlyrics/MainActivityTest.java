/*
 * Drives MainActivity end to end against a local song server fed from a temporary copy of the stub
 * file. Each test launches the activity, usually lets Launch run the download service it starts,
 * and then acts through the toolbar menu, the drawers, the bookmark view or the search box.
 * Results are read back as the text that Launch.screen renders. Tests that change the served data
 * rewrite the temporary file between two downloads, and the server records the updated-since value
 * of the last request.
 */
package net.drarito.android.songlyrics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Path songs;
    private SongServer server;
    private ActivityController<MainActivity> controller;

    /**
     * Serves a private copy so a test can rewrite the songs without touching the shared stub. Port
     * 0 lets the server pick its port, and the app finds it through the songlyrics.host property.
     */
    @Before
    public void serveSongs() throws Exception {
        songs = Files.createTempFile("songs", ".json");
        Files.copy(Paths.get("stubs/songs.json"), songs, StandardCopyOption.REPLACE_EXISTING);
        server = SongServer.start(songs, 0);
        System.setProperty("songlyrics.host", server.address());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Files.delete(songs);
    }

    /**
     * setup() takes the activity through create, start and resume, which starts the download
     * service that runStartedService then runs. The controller is kept so rotationKeepsFilters can
     * recreate the activity.
     */
    private MainActivity launchAndDownload() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Launch.runStartedService();
        return controller.get();
    }

    /**
     * Each drawer lists its header row first and checked, then the names in alphabetical order.
     * Artist positions 1 to 3 are therefore Anu, Bold and Chimeg, and topic positions 1 and 2 are
     * Love and Nature.
     */
    private static final String ALL_ARTISTS = "Artists:\n  [x] Бүгд\n  [ ] Anu\n  [ ] Bold\n  [ ] Chimeg\n";
    private static final String ALL_TOPICS = "Topics:\n  [x] Бүгд\n  [ ] Love\n  [ ] Nature\n";

    /**
     * Before any download the database is empty: only the two header rows show, and the queued
     * service intent names DownloadDataService.
     */
    @Test
    public void firstLaunchShowsEmptyListAndStartsDownload() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Songs:\nArtists:\n  [x] Бүгд\nTopics:\n  [x] Бүгд\n", Launch.screen(activity));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadDataService.class.getName(), service.getComponent().getClassName());
    }

    /**
     * An empty database asks for songs updated since 0, so all three stub songs count as added,
     * and the list comes back sorted by name.
     */
    @Test
    public void firstLaunchDownloadFillsListAndDrawers() throws Exception {
        MainActivity activity = launchAndDownload();
        assertEquals(0, server.lastUpdatedSince);
        assertEquals("3 song added. 0 song updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Songs:\n  Horse Ride | Chimeg\n  Morning Star | Anu, Bold\n  River Song | Bold\n"
                + ALL_ARTISTS + ALL_TOPICS, Launch.screen(activity));
    }

    /**
     * After the first download the newest stored updated value is 300. River Song is bumped from
     * 200 to 400 and a fifth-row song is appended at 500 with a new topic and artist, so the
     * server returns exactly these two: one added and one updated. The regex inserts the new
     * object before the array's closing bracket at the end of the file.
     */
    @Test
    public void refreshAsksForNewerSongsOnlyAndReloads() throws Exception {
        MainActivity activity = launchAndDownload();
        String json = new String(Files.readAllBytes(songs), "UTF-8")
                .replace("\"River Song\", \"lyric\": \"The river runs to the sea\", \"updated\": 200",
                        "\"River Song Live\", \"lyric\": \"The river runs to the sea\", \"updated\": 400")
                .replaceFirst("\\]\\s*$", ", {\"id\": 4, \"name\": \"Blue Sky\", \"lyric\": \"Sky\", \"updated\": 500,"
                        + " \"topic\": {\"id\": 3, \"name\": \"Home\", \"updated\": 30},"
                        + " \"artists\": [{\"id\": 4, \"name\": \"Dulmaa\", \"updated\": 30}]}]");
        Files.write(songs, json.getBytes("UTF-8"));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        Launch.runStartedService();
        assertEquals(300, server.lastUpdatedSince);
        assertEquals("1 song added. 1 song updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Songs:\n  Blue Sky | Dulmaa\n  Horse Ride | Chimeg\n  Morning Star | Anu, Bold\n  River Song Live | Bold\n"
                + "Artists:\n  [x] Бүгд\n  [ ] Anu\n  [ ] Bold\n  [ ] Chimeg\n  [ ] Dulmaa\n"
                + "Topics:\n  [x] Бүгд\n  [ ] Home\n  [ ] Love\n  [ ] Nature\n", Launch.screen(activity));
    }

    /**
     * With the server stopped the download fails, yet the service must still stop itself and the
     * screen must stay as it was.
     */
    @Test
    public void serverDownLeavesDatabaseAndStopsService() throws Exception {
        MainActivity activity = launchAndDownload();
        String before = Launch.screen(activity);
        server.stop();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(shadowOf(Launch.runStartedService()).isStoppedBySelf());
        assertEquals(before, Launch.screen(activity));
    }

    /**
     * Clicks the row with its adapter's item id, which goes through the ListView's own click
     * listener the way a user tap would.
     */
    private static void tapRow(MainActivity activity, int listId, int position) {
        ListView lv = activity.findViewById(listId);
        lv.performItemClick(null, position, lv.getItemIdAtPosition(position));
    }

    /**
     * The search box is the action view of the toolbar's search item.
     */
    private static SearchView searchBox(MainActivity activity) {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        return (SearchView) search.getActionView();
    }

    /**
     * With artist Anu (row 1) selected only Morning Star remains, and its artist column shows just
     * the chosen artist. Tapping a header row clears its drawer's filter, and topic Nature (row 2)
     * leaves only Horse Ride.
     */
    @Test
    public void drawerRowsFilterByArtistAndTopicAndHeaderClears() throws Exception {
        MainActivity activity = launchAndDownload();
        tapRow(activity, R.id.artists, 1);
        assertEquals("Songs:\n  Morning Star | Anu\n"
                + "Artists:\n  [ ] Бүгд\n  [x] Anu\n  [ ] Bold\n  [ ] Chimeg\n" + ALL_TOPICS, Launch.screen(activity));
        tapRow(activity, R.id.artists, 0);
        tapRow(activity, R.id.topics, 2);
        assertEquals("Songs:\n  Horse Ride | Chimeg\n"
                + ALL_ARTISTS + "Topics:\n  [ ] Бүгд\n  [ ] Love\n  [x] Nature\n", Launch.screen(activity));
        tapRow(activity, R.id.topics, 0);
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  Horse Ride | Chimeg\n  Morning Star | Anu, Bold\n  River Song | Bold\n"));
    }

    /**
     * The bookmark is set straight in the database. The first click limits the list to bookmarked
     * songs, and the second click brings the other songs back with the star still on River Song.
     */
    @Test
    public void bookmarkBoxShowsBookmarkedSongsOnly() throws Exception {
        MainActivity activity = launchAndDownload();
        ((App) activity.getApplication()).getDbHelper().setBookmarked(2, true);
        activity.findViewById(R.id.bookmark).performClick();
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  River Song | Bold *\nArtists:"));
        activity.findViewById(R.id.bookmark).performClick();
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  Horse Ride | Chimeg\n  Morning Star | Anu, Bold\n  River Song | Bold *\n"));
    }

    /**
     * Matching ignores letter case ("riv" finds River Song, "anu" finds artist Anu) and a trailing
     * space ("wind "). An empty query brings back all three songs.
     */
    @Test
    public void searchMatchesWordPrefixesOfNameLyricAndArtists() throws Exception {
        MainActivity activity = launchAndDownload();
        SearchView sv = searchBox(activity);
        sv.setQuery("riv", false);
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  River Song | Bold\nArtists:"));
        sv.setQuery("wind ", false);
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  Horse Ride | Chimeg\nArtists:"));
        sv.setQuery("anu", false);
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  Morning Star | Anu, Bold\nArtists:"));
        sv.setQuery("", false);
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  Horse Ride | Chimeg\n  Morning Star | Anu, Bold\n  River Song | Bold\n"));
    }

    /**
     * Artist Bold (row 2) and topic Love (row 1) leave two songs. Searching "sea" then keeps only
     * River Song, whose lyric contains that word.
     */
    @Test
    public void filtersCombine() throws Exception {
        MainActivity activity = launchAndDownload();
        tapRow(activity, R.id.artists, 2);
        tapRow(activity, R.id.topics, 1);
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  Morning Star | Bold\n  River Song | Bold\nArtists:"));
        searchBox(activity).setQuery("sea", false);
        assertTrue(Launch.screen(activity).startsWith("Songs:\n  River Song | Bold\nArtists:"));
    }

    /**
     * Songs 1 and 3 are bookmarked and the Love topic is chosen, so only Morning Star fits both
     * filters. It must still be the only row after recreate, with the Love row checked.
     */
    @Test
    public void rotationKeepsFilters() throws Exception {
        MainActivity activity = launchAndDownload();
        ((App) activity.getApplication()).getDbHelper().setBookmarked(1, true);
        ((App) activity.getApplication()).getDbHelper().setBookmarked(3, true);
        tapRow(activity, R.id.topics, 1);
        activity.findViewById(R.id.bookmark).performClick();
        controller.recreate();
        assertEquals("Songs:\n  Morning Star | Anu, Bold *\n"
                + ALL_ARTISTS + "Topics:\n  [ ] Бүгд\n  [x] Love\n  [ ] Nature\n", Launch.screen(controller.get()));
    }

    /**
     * Idling the main looper lets the button click's work finish before the started mail activity
     * is read.
     */
    @Test
    public void aboutDialogSendsMail() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Тухай", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@lyrics-app.example?subject=Дууны үгс аппын тухай", mail.getData().toString());
        assertEquals("Mongol Song Lyrics App-ийн тухай", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * No download is needed: each menu action flips the checkable bookmark item.
     */
    @Test
    public void bookmarkMenuItemToggles() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.bookmark, 0);
        assertTrue(toolbar.getMenu().findItem(R.id.bookmark).isChecked());
        toolbar.getMenu().performIdentifierAction(R.id.bookmark, 0);
        assertTrue(!toolbar.getMenu().findItem(R.id.bookmark).isChecked());
    }
}
