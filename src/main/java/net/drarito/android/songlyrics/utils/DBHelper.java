/*
 * SQLite store for songs, with their artists, topics, genres, user lists and a full-text table,
 * songText, that is queried with MATCH and keyed by docid. The schema is created on first open
 * from statements kept in a string-array resource. Read methods either build model objects from
 * cursors or hand back cursors for the caller to close. Downloaded songs are written either by
 * merging, where saveAll compares each row's stored updated timestamp with the incoming one, or by
 * replaceAll, which clears the catalogue tables and reloads them. Each of the two keeps song, link
 * and songText rows in step inside one transaction.
 */
package net.drarito.android.songlyrics.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.drarito.android.songlyrics.R;
import net.drarito.android.songlyrics.model.Song;
import net.drarito.android.songlyrics.model.SongArtist;
import net.drarito.android.songlyrics.model.SongGenre;
import net.drarito.android.songlyrics.model.SongList;
import net.drarito.android.songlyrics.model.SongTopic;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Kept only so onCreate can read the schema statements from resources.
     */
    private final Context context;

    public DBHelper(Context context) {
        // Opens or creates the database file songs.db at schema version 1, with the default cursor
        // factory.
        super(context, "songs.db", null, 1);
        this.context = context;
    }

    public List<SongArtist> listArtists() {
        // LOCALIZED collation sorts names by the device locale rather than by byte order.
        try (Cursor cursor = getReadableDatabase().rawQuery("select _id,name,updated from artist order by name collate LOCALIZED", null)) {
            // Sizes the list from the row count, so adding rows never grows it.
            List<SongArtist> res = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                res.add(new SongArtist(cursor.getInt(0), cursor.getString(1), cursor.getLong(2)));
            }
            return res;
        }
    }

    public List<SongGenre> listGenres() {
        try (Cursor cursor = getReadableDatabase().rawQuery("select _id,name,updated from genre order by name collate LOCALIZED", null)) {
            List<SongGenre> res = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                res.add(new SongGenre(cursor.getInt(0), cursor.getString(1), cursor.getLong(2)));
            }
            return res;
        }
    }

    public List<SongTopic> listTopics() {
        try (Cursor cursor = getReadableDatabase().rawQuery("select _id,name,updated from topic order by name collate LOCALIZED", null)) {
            List<SongTopic> res = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                res.add(new SongTopic(cursor.getInt(0), cursor.getString(1), cursor.getLong(2)));
            }
            return res;
        }
    }

    /**
     * Lists carry no updated column, unlike artists, genres and topics.
     */
    public List<SongList> listList() {
        try (Cursor cursor = getReadableDatabase().rawQuery("select _id,name from list order by name collate LOCALIZED", null)) {
            List<SongList> res = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                res.add(new SongList(cursor.getInt(0), cursor.getString(1)));
            }
            return res;
        }
    }

    public void saveList(SongList lst) {
        // A positive id marks a stored row to rename; an id of 0 or less inserts a new row and
        // lets SQLite assign its _id.
        if (lst.getId() > 0) {
            getWritableDatabase().execSQL("update list set name = ? where _id = " + lst.getId(), new Object[]{lst.getName()});
        } else {
            getWritableDatabase().execSQL("insert into list(name) values (?)", new Object[]{lst.getName()});
        }
    }

    public void deleteList(int listId) {
        // Only the list row is removed here; this method does not touch listSong.
        getWritableDatabase().execSQL("delete from list where _id = " + listId);
    }

    /**
     * Builds one query whose filters are optional. An id above 0 adds a condition, and a null or
     * false bookmarked adds none. The first condition is joined with " where " and the rest with "
     * and ". For example, artistId 3, genreId 0 and topicId 5 give " where sa.artist_id = 3 and
     * s.topic_id = 5".
     */
    public Cursor listSongs(int artistId, int genreId, int topicId, Boolean bookmarked, String qStr) {
        String sql = "select s._id,s.name,group_concat(a.name, ', '),t.name,s.bookmarked" +
                " from song s" +
                " left outer join topic t on t._id = s.topic_id" +
                " left outer join songArtist sa on s._id = sa.song_id" +
                " left outer join artist a on sa.artist_id = a._id" +
                " left outer join (select distinct song_id from listSong) ls on ls.song_id = s._id ";

        String delim = " where ";
        if (artistId > 0) {
            sql += delim + "sa.artist_id = " + artistId;
            delim = " and ";
        }
        if (genreId > 0) {
            sql += delim + "s.genre_id = " + genreId;
            delim = " and ";
        }
        if (topicId > 0) {
            sql += delim + "s.topic_id = " + topicId;
            delim = " and ";
        }
        if (bookmarked != null && bookmarked) {
            sql += delim + "s.bookmarked = 1";
            delim = " and ";
        }
        String[] args = null;
        if (qStr != null && !qStr.isEmpty()) {
            sql += delim + " s._id in (select docid from songText WHERE songText MATCH ?)";
            // The trailing star makes the search a prefix match, so "lov" becomes "lov*" and
            // matches words that start with lov.
            args = new String[]{qStr + "*"};
        }

        // The list join gives at most one row per song, so grouping by song collapses the artist
        // rows and group_concat yields one comma-separated artist string per song.
        sql += " group by s._id order by s.name collate LOCALIZED";

        // Columns are _id, name, joined artist names, topic name and bookmarked. The caller owns
        // the cursor and must close it.
        return getReadableDatabase().rawQuery(sql, args);
    }

    public Cursor search(String term) {
        // Aliases docid as _id so the cursor has the usual id column. The fourth column is always
        // 0, and the term is prefix-matched as in listSongs.
        return getReadableDatabase().rawQuery("select docid as _id,name,artists,0 from songText where songText match ?", new String[]{term + "*"});
    }

    public Song getSong(long songId) {
        return getSong(songId, getReadableDatabase());
    }

    /**
     * Returns null when no song has this id. Otherwise the song comes back filled from two
     * queries, one for its own row with topic and genre and one for its artists.
     */
    private Song getSong(long songId, SQLiteDatabase db) {
        Song song = new Song();
        try (Cursor c = db.rawQuery("select s._id,s.name,s.lyric,s.updated,s.bookmarked,t._id,t.name,t.updated,g._id,g.name,g.updated" +
                " from song s" +
                " left outer join topic t on t._id = s.topic_id" +
                " left outer join genre g on g._id = s.genre_id" +
                " where s._id = " + songId, null)) {
            if (c.moveToFirst()) {
                song.setId(c.getInt(0));
                song.setName(c.getString(1));
                song.setLyric(c.getString(2));
                song.setUpdated(c.getLong(3));
                song.setBookmarked(c.getInt(4) == 1);

                // The left joins give NULL topic columns when the song has no topic. getInt reads
                // NULL as 0, so the topic stays unset.
                int topicId = c.getInt(5);
                if (topicId > 0) {
                    song.setTopic(new SongTopic(topicId, c.getString(6), c.getLong(7)));
                }

                int genreId = c.getInt(8);
                if (genreId > 0) {
                    song.setGenre(new SongGenre(genreId, c.getString(9), c.getLong(10)));
                }
            } else {
                return null;
            }
        }

        // Artists built here get only id and name, so their updated value is left at its default.
        try (Cursor c = db.rawQuery("select a._id,a.name from artist a left join songArtist sa on a._id = sa.artist_id where sa.song_id = " + songId, null)) {
            List<SongArtist> artists = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                SongArtist artist = new SongArtist();
                artist.setId(c.getInt(0));
                artist.setName(c.getString(1));
                artists.add(artist);
            }
            song.setArtists(artists);
        }

        return song;
    }

    public void setBookmarked(int id, boolean bookmarked) {
        // Stores the flag as 1 or 0, which is what listSongs and getSong compare against.
        getWritableDatabase().execSQL("update song set bookmarked = " + (bookmarked ? 1 : 0) + " where _id = " + id);
    }

    public long getLastUpdated() {
        // Gives the newest song timestamp. The method returns 0 when the song table is empty.
        try (Cursor c = getReadableDatabase().rawQuery("select updated from song order by updated desc limit 1", null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        return 0;
    }

    /**
     * Returns -1 when no row has this id. The merge methods use that value to choose insert over
     * update.
     */
    private long loadUpdated(String tableName, int id, SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("select updated from " + tableName + " where _id = " + id, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return -1L;
    }

    /**
     * Inserts each artist that is missing and updates one whose stored timestamp is older. A
     * stored row with an equal or newer timestamp is left alone. An artist shared by several songs
     * is inserted on first sight; later sightings find an equal timestamp and change nothing. The
     * params array is reused for each call, since execSQL binds the values when it runs.
     */
    private void saveArtistsInTx(List<Song> songs, SQLiteDatabase db) {
        long t;
        Object[] params = new Object[3];
        for (Song song : songs) {
            List<SongArtist> artists = song.getArtists();
            if (artists != null) {
                for (SongArtist artist : artists) {
                    params[0] = artist.getId();
                    params[1] = artist.getName();
                    params[2] = artist.getUpdated();

                    t = loadUpdated("artist", artist.getId(), db);
                    if (t == -1) {
                        db.execSQL("insert into artist(_id,name,updated) values (?, ?, ?)", params);
                    } else if (t < artist.getUpdated()) {
                        db.execSQL("update artist set _id = ?, name = ?, updated = ? where _id = " + artist.getId(), params);
                    }
                }
            }
        }
    }

    private void saveTopicsInTx(List<Song> songs, SQLiteDatabase db) {
        long t;
        Object[] params = new Object[3];
        for (Song song : songs) {
            SongTopic topic = song.getTopic();
            if (topic != null) {
                t = loadUpdated("topic", topic.getId(), db);
                // Equal timestamps skip the row. With stored 100, incoming 120 updates, while
                // incoming 90 matches neither branch and is ignored.
                if (t == topic.getUpdated()) {
                    continue;
                }
                params[0] = topic.getId();
                params[1] = topic.getName();
                params[2] = topic.getUpdated();
                if (t == -1) {
                    db.execSQL("insert into topic(_id,name,updated) values (?, ?, ?)", params);
                } else if (t < topic.getUpdated()) {
                    db.execSQL("update topic set _id = ?, name = ?, updated = ? where _id = " + topic.getId(), params);
                }
            }
        }
    }

    /**
     * Same merge rule as topics: missing rows are inserted, older rows are updated, and equal or
     * newer rows are kept.
     */
    private void saveGenresInTx(List<Song> songs, SQLiteDatabase db) {
        long t;
        Object[] params = new Object[3];
        for (Song song : songs) {
            SongGenre genre = song.getGenre();
            if (genre != null) {
                t = loadUpdated("genre", genre.getId(), db);
                if (t == genre.getUpdated()) {
                    continue;
                }
                params[0] = genre.getId();
                params[1] = genre.getName();
                params[2] = genre.getUpdated();
                if (t == -1) {
                    db.execSQL("insert into genre(_id,name,updated) values (?, ?, ?)", params);
                } else if (t < genre.getUpdated()) {
                    db.execSQL("update genre set _id = ?, name = ?, updated = ? where _id = " + genre.getId(), params);
                }
            }
        }

    }

    /**
     * When deleteSongArtist is set, links from this song to artists not in the list are removed
     * first, and a null or empty list removes every link. Then each pair is inserted with insert
     * or ignore, which skips any pair that breaks a table constraint. For example, stored artists
     * 1 and 2 with incoming 2 and 3 run "not in (2,3)", which drops 1, and then insert 2 and 3.
     */
    private void saveSongArtistsInTx(int songId, List<SongArtist> artists, Object[] params, SQLiteDatabase db, boolean deleteSongArtist) {
        if (deleteSongArtist) {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from songArtist where song_id = ").append(songId);
            if (artists != null && !artists.isEmpty()) {
                sb.append(" and artist_id not in (");
                Iterator<SongArtist> it = artists.iterator();
                if (it.hasNext()) {
                    sb.append(it.next().getId());
                    while (it.hasNext()) {
                        sb.append(",").append(it.next().getId());
                    }
                }
                sb.append(")");
            }
            db.execSQL(sb.toString());
        }
        if (artists != null) {
            for (SongArtist artist : artists) {
                params[0] = songId;
                params[1] = artist.getId();
                db.execSQL("insert or ignore into songArtist(song_id,artist_id) values (?, ?)", params);
            }
        }
    }

    /**
     * Artists, topics and genres are merged before songs, so the ids a song refers to are written
     * first. A song whose stored timestamp equals the incoming one is skipped. Unlike the
     * sub-entity merges, any other stored timestamp, older or newer, leads to an update.
     */
    public String saveAll(List<Song> songs) {
        SQLiteDatabase db = getWritableDatabase();
        // Every write until endTransaction shares this transaction. An exception skips
        // setTransactionSuccessful, and all writes are rolled back.
        db.beginTransaction();
        int newSong = 0;
        int songUpdated = 0;

        // Parameter arrays are reused across songs, which is possible because execSQL binds the
        // values when it runs.
        Object[] songParams = new Object[6];
        Object[] songTextParams = new Object[4];
        Object[] songArtistParam = new Object[2];

        try {
            this.saveArtistsInTx(songs, db);
            this.saveTopicsInTx(songs, db);
            this.saveGenresInTx(songs, db);

            for (Song song : songs) {
                long t = loadUpdated("song", song.getId(), db);
                if (t == song.getUpdated()) {
                    continue;
                }
                songParams[0] = song.getId();
                songParams[1] = song.getName();
                songParams[2] = song.getLyric();
                songParams[3] = song.getTopic() != null ? song.getTopic().getId() : null;
                songParams[4] = song.getGenre() != null ? song.getGenre().getId() : null;
                songParams[5] = song.getUpdated();

                if (t == -1) {
                    db.execSQL("insert into song (_id,name,lyric,topic_id,genre_id,updated) values (?,?,?,?,?,?)", songParams);
                    // A new song has no links yet, so no delete pass is needed.
                    saveSongArtistsInTx(song.getId(), song.getArtists(), songArtistParam, db, false);
                    newSong++;
                } else {
                    // The bookmarked column is not in this update, so a user's bookmark survives a
                    // server update.
                    db.execSQL("update song set _id = ?, name = ?, lyric = ?, topic_id = ?, genre_id = ?, updated = ? where _id = " + song.getId(), songParams);
                    saveSongArtistsInTx(song.getId(), song.getArtists(), songArtistParam, db, true);
                    songUpdated++;
                }

                songTextParams[0] = song.getId();
                songTextParams[1] = song.getName();
                songTextParams[2] = song.getLyric();
                // Artist names are each prefixed with a space, so artists "A" and "B" give " A B"
                // for the artists column of songText.
                StringBuilder artistsSb = new StringBuilder();
                if (song.getArtists() != null && !song.getArtists().isEmpty()) {
                    for (SongArtist artist : song.getArtists()) {
                        artistsSb.append(" ").append(artist.getName());
                    }
                }
                songTextParams[3] = artistsSb.toString();

                // Insert or replace keyed by docid overwrites the old text row of an updated song,
                // so search follows the new name and lyric.
                db.execSQL("insert or replace into songText (docid, name, lyric, artists) VALUES (?,?,?,?)", songTextParams);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Builds a summary string from the two counters, for example "2 song added. 1 song
        // updated".
        return newSong + " song added. " + songUpdated + " song updated";
    }

    /**
     * Clears and reloads songs, artists, topics, genres, their links and songText in one
     * transaction. User lists are left untouched and bookmarked songs stay bookmarked.
     */
    public void replaceAll(List<Song> songs) {
        SQLiteDatabase db = getWritableDatabase();
        Object[] songArtistParams = new Object[2];
        Object[] subEntityParams = new Object[3];
        Object[] songParams = new Object[7];

        db.beginTransaction();
        try {
            // Bookmarked ids are read before the song table is cleared, so they can be written
            // back when each song is reinserted.
            Set<Integer> bookmarkedIds = new HashSet<>();
            try (Cursor c = db.rawQuery("select _id from song where bookmarked = 1", null)) {
                while (c.moveToNext()) {
                    bookmarkedIds.add(c.getInt(0));
                }
            }
            // Link rows are deleted before songs and artists, and songText is cleared too, so no
            // row is left pointing at a deleted song.
            db.execSQL("delete from songArtist");
            db.execSQL("delete from song");
            db.execSQL("delete from artist");
            db.execSQL("delete from topic");
            db.execSQL("delete from genre");
            db.execSQL("delete from songText");

            for (Song song : songs) {
                SongTopic topic = song.getTopic();
                if (topic != null) {
                    subEntityParams[0] = topic.getId();
                    subEntityParams[1] = topic.getName();
                    subEntityParams[2] = topic.getUpdated();
                    // Insert or ignore lets a topic shared by several songs be written once,
                    // keeping its first occurrence.
                    db.execSQL("insert or ignore into topic (_id, name, updated) values (?, ?, ?)", subEntityParams);
                }
                SongGenre genre = song.getGenre();
                if (genre != null) {
                    subEntityParams[0] = genre.getId();
                    subEntityParams[1] = genre.getName();
                    subEntityParams[2] = genre.getUpdated();
                    db.execSQL("insert or ignore into genre (_id, name, updated) values (?, ?, ?)", subEntityParams);
                }
                // save song
                songParams[0] = song.getId();
                songParams[1] = song.getName();
                songParams[2] = song.getLyric();
                songParams[3] = topic != null ? topic.getId() : null;
                songParams[4] = genre != null ? genre.getId() : null;
                songParams[5] = song.getUpdated();
                // A song bookmarked before the reload is inserted with 1, and any other song with
                // 0. For example, if song 7 was bookmarked and is in the new data, it stays
                // bookmarked.
                songParams[6] = bookmarkedIds.contains(song.getId()) ? 1 : 0;
                db.execSQL("insert into song (_id,name,lyric,topic_id,genre_id,updated,bookmarked) values(?,?,?,?,?,?,?)", songParams);

                // save artist
                StringBuilder artistsSb = new StringBuilder();
                if (song.getArtists() != null) {
                    for (SongArtist artist : song.getArtists()) {
                        subEntityParams[0] = artist.getId();
                        subEntityParams[1] = artist.getName();
                        subEntityParams[2] = artist.getUpdated();
                        // Artists shared across songs are also written once, with the first
                        // occurrence kept.
                        db.execSQL("insert or ignore into artist (_id,name,updated) values (?,?,?)", subEntityParams);

                        // save song artist
                        songArtistParams[0] = song.getId();
                        songArtistParams[1] = artist.getId();
                        db.execSQL("insert into songArtist (song_id, artist_id) values(?,?)", songArtistParams);
                        artistsSb.append(" ").append(artist.getName());
                    }
                }
                // save song text, searchable as saveAll writes it
                db.execSQL("insert into songText (docid, name, lyric, artists) values (?,?,?,?)",
                        new Object[]{song.getId(), song.getName(), song.getLyric(), artistsSb.toString()});
            }

            // Without this call, endTransaction rolls back the deletes and inserts, and the old
            // data stays in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created. The statements
        // run in array order, so a table has to appear before anything that depends on it.
        String[] create = context.getResources().getStringArray(R.array.createDb);
        for (String str : create) {
            db.execSQL(str);
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is lower than the version 1 given
     * to the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
