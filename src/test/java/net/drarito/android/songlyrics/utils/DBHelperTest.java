/*
 * Exercises DBHelper directly through the instance App holds. One test covers how saveAll decides
 * between adding, updating and skipping songs, artists and topics by their updated values. The
 * other covers user lists, genres, replaceAll keeping bookmarks, and the listSongs and search
 * cursors.
 */
package net.drarito.android.songlyrics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.drarito.android.songlyrics.App;
import net.drarito.android.songlyrics.model.Song;
import net.drarito.android.songlyrics.model.SongArtist;
import net.drarito.android.songlyrics.model.SongGenre;
import net.drarito.android.songlyrics.model.SongList;
import net.drarito.android.songlyrics.model.SongTopic;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    /**
     * Robolectric gives each test a fresh application, so each test starts with its own DBHelper.
     */
    private final DBHelper db = ((App) RuntimeEnvironment.getApplication()).getDbHelper();

    /**
     * Every song gets the lyric "<name> lyric" and the same genre Folk with id 1.
     */
    private static Song song(int id, String name, long updated, SongTopic topic, SongArtist... artists) {
        Song s = new Song();
        s.setId(id);
        s.setName(name);
        s.setLyric(name + " lyric");
        s.setUpdated(updated);
        s.setTopic(topic);
        s.setGenre(new SongGenre(1, "Folk", 10));
        s.setArtists(Arrays.asList(artists));
        return s;
    }

    /** The items' names, each followed by ";". */
    private static String names(List<?> items) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            sb.append(o.getClass().getMethod("getName").invoke(o)).append(';');
        }
        return sb.toString();
    }

    /**
     * Saving song 2 again at updated 100 is skipped, name change included. Song 1 at 200 counts as
     * an update, but its topic and artist Bold carry updated 5 against the stored 10, so their
     * names stay. The song's artist links are replaced, dropping Anu from song 1 while Anu stays
     * listed. Later values at 20 do overwrite names, and getLastUpdated reports the largest song
     * value, 300.
     */
    @Test
    public void saveAllSkipsEqualUpdatedKeepsNewerArtistsAndTopicsAndReplacesArtistLinks() throws Exception {
        SongTopic love = new SongTopic(1, "Love", 10);
        assertEquals("2 song added. 0 song updated", db.saveAll(Arrays.asList(
                song(1, "One", 100, love, new SongArtist(1, "Anu", 10), new SongArtist(2, "Bold", 10)),
                song(2, "Two", 100, love, new SongArtist(2, "Bold", 10)))));
        assertEquals("0 song added. 0 song updated", db.saveAll(Arrays.asList(song(2, "Two changed", 100, love))));
        assertEquals("Two", db.getSong(2).getName());

        assertEquals("0 song added. 1 song updated", db.saveAll(Arrays.asList(
                song(1, "One", 200, new SongTopic(1, "Old love", 5), new SongArtist(3, "Chimeg", 5), new SongArtist(2, "Old Bold", 5)))));
        assertEquals("Love;", names(db.listTopics()));
        assertEquals("Anu;Bold;Chimeg;", names(db.listArtists()));
        assertEquals("Bold;Chimeg;", names(db.getSong(1).getArtists()));

        db.saveAll(Arrays.asList(song(2, "Two", 300, new SongTopic(1, "Love songs", 20), new SongArtist(2, "Bold B", 20))));
        assertEquals("Love songs;", names(db.listTopics()));
        assertEquals("Anu;Bold B;Chimeg;", names(db.listArtists()));
        assertEquals(300, db.getLastUpdated());
    }

    /**
     * A list saved with id 0 is created and then renamed under its new id, and lists come back
     * sorted by name. replaceAll drops artist Bold and topic Love that no new song uses, yet keeps
     * song 1's bookmark. "One" finds nothing afterwards because song 1 was renamed Uno.
     */
    @Test
    public void userListsGenresAndReplaceAll() throws Exception {
        db.saveList(new SongList(0, "Road"));
        int id = db.listList().get(0).getId();
        db.saveList(new SongList(id, "Home"));
        db.saveList(new SongList(0, "Gym"));
        assertEquals("Gym;Home;", names(db.listList()));
        db.deleteList(id);
        assertEquals("Gym;", names(db.listList()));

        db.saveAll(Arrays.asList(song(1, "One", 100, null, new SongArtist(1, "Anu", 10))));
        db.setBookmarked(1, true);
        assertEquals("Folk;", names(db.listGenres()));
        db.replaceAll(Arrays.asList(song(1, "Uno", 100, null, new SongArtist(1, "Anu", 10)),
                song(5, "Five", 50, new SongTopic(2, "Nature", 1), new SongArtist(4, "Dulmaa", 1))));
        assertEquals("Anu;Dulmaa;", names(db.listArtists()));
        assertEquals("Nature;", names(db.listTopics()));
        assertEquals("Folk;", names(db.listGenres()));
        assertTrue(db.getSong(1).isBookmarked());
        // A song in two user lists still shows each of its artists once.
        db.getWritableDatabase().execSQL("insert into listSong (list_id, song_id) values (1, 5), (2, 5)");
        // Column 1 holds the song name and column 2 its joined artist names.
        try (Cursor c = db.listSongs(4, 1, 2, null, "Five")) {
            assertTrue(c.moveToFirst());
            assertEquals("Five", c.getString(1));
            assertEquals("Dulmaa", c.getString(2));
            assertEquals(1, c.getCount());
        }
        try (Cursor c = db.listSongs(0, 0, 0, null, "One")) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = db.search("Uno")) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(1, c.getCount());
        }
    }
}
