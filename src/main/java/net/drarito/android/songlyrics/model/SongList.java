/*
 * Immutable id and name of a user's list. DBHelper.saveList adds a new list for id 0 and renames
 * the list for an existing id.
 */
package net.drarito.android.songlyrics.model;

/**
 * A user's named list of songs.
 */
public class SongList {
    private final int id;
    private final String name;

    public SongList(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
