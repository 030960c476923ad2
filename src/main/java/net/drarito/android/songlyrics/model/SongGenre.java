package net.drarito.android.songlyrics.model;

import java.io.Serializable;

/**
 * A song's genre as the server sends it and the database stores it. Serializable, so a Song
 * can carry it in its parcel.
 */
public class SongGenre implements Serializable {
    private int id;
    private String name;
    private long updated;

    /**
     * The no-argument constructor and setters let Jackson build this from the server's JSON. The
     * full constructor is for code that builds one directly.
     */
    public SongGenre() {
    }

    public SongGenre(int id, String name, long updated) {
        this.id = id;
        this.name = name;
        this.updated = updated;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
