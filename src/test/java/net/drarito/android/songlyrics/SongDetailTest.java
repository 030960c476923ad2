/*
 * Checks the song detail on both screen sizes against data downloaded once before each test. On a
 * narrow screen a row tap starts SongDetailActivity with the song in its intent. On a wide screen
 * (w900dp) the detail shows in a pane of MainActivity itself. In both cases the floating star
 * button flips the song's bookmark in the shared DBHelper.
 */
package net.drarito.android.songlyrics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class SongDetailTest {
    private SongServer server;
    private MainActivity main;

    /**
     * The server stops once the download finishes, so the tests only read what the database
     * stored.
     */
    @Before
    public void launchAndDownload() throws Exception {
        server = SongServer.start(Paths.get("stubs/songs.json"), 0);
        System.setProperty("songlyrics.host", server.address());
        main = Robolectric.setupActivity(MainActivity.class);
        Launch.runStartedService();
        server.stop();
    }

    /** Taps the row of "River Song", the third of the list. */
    private void tapRiverSong() {
        // Rendering the screen lays out the RecyclerView so its row views exist. Child 2 is River
        // Song because rows are sorted by name.
        Launch.screen(main);
        ((RecyclerView) main.findViewById(R.id.song_list)).getChildAt(2).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void rowTapOpensDetailScreenThatKeepsItsSongOnRotation() {
        // The detail activity is built from the exact intent the row tap started. The first fab
        // tap bookmarks song 2 before recreate, which shows the detail's state is restored, not
        // rebuilt from the original intent.
        tapRiverSong();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SongDetailActivity> detail = Robolectric.buildActivity(SongDetailActivity.class, intent).setup();
        assertEquals("River Song", ((CollapsingToolbarLayout) detail.get().findViewById(R.id.toolbar_layout)).getTitle().toString());
        assertEquals("The river runs to the sea", ((TextView) detail.get().findViewById(R.id.song_detail)).getText().toString());
        detail.get().findViewById(R.id.fab).performClick();
        detail.recreate();
        assertEquals("River Song", ((CollapsingToolbarLayout) detail.get().findViewById(R.id.toolbar_layout)).getTitle().toString());
        assertEquals("The river runs to the sea", ((TextView) detail.get().findViewById(R.id.song_detail)).getText().toString());
        // The bookmark set before the rotation still shows, and the next tap clears it.
        FloatingActionButton fab = detail.get().findViewById(R.id.fab);
        assertEquals(R.drawable.star_on, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        assertFalse(((App) main.getApplication()).getDbHelper().getSong(2).isBookmarked());
    }

    @Test
    @Config(qualifiers = "w900dp")
    public void wideScreenShowsSongInPaneAndStarButtonTogglesBookmark() {
        // The star starts off because nothing is bookmarked yet. Each tap writes the database,
        // swaps the drawable, and after idling the main list's row gains or loses its star.
        tapRiverSong();
        assertEquals("The river runs to the sea", ((TextView) main.findViewById(R.id.song_detail)).getText().toString());
        FloatingActionButton fab = main.findViewById(R.id.fab);
        assertEquals(R.drawable.star_off, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(((App) main.getApplication()).getDbHelper().getSong(2).isBookmarked());
        assertEquals(R.drawable.star_on, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertTrue(Launch.screen(main).contains("River Song | Bold *\n"));
        fab.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(((App) main.getApplication()).getDbHelper().getSong(2).isBookmarked());
        assertEquals(R.drawable.star_off, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertTrue(Launch.screen(main).contains("River Song | Bold\n"));
    }
}
