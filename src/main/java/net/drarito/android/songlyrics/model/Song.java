/*
 * A song record that travels three ways. Jackson fills it from the server's JSON through the
 * no-argument constructor and setters, DBHelper fills it from its tables, and it is flattened into
 * a Parcel so an Intent or Bundle can carry it to the detail screen. writeToParcel and the private
 * Parcel constructor must keep the same field order, or every field after the first mismatch is
 * read from the wrong bytes.
 */
package net.drarito.android.songlyrics.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A song as the server sends it (Jackson maps the JSON fields by name) and as DBHelper loads it.
 * Parcelable, so it can go into an Intent and a fragment's Bundle.
 */
public class Song implements Parcelable {
    private int id;
    private String name;
    private String lyric;
    private long updated;
    private boolean bookmarked;
    private SongTopic topic;
    private SongGenre genre;
    private List<SongArtist> artists;

    public Song() {
    }

    /**
     * Reads back in exactly writeToParcel's order. The unchecked cast holds because artists are
     * always written as an ArrayList or as null.
     */
    @SuppressWarnings("unchecked")
    private Song(Parcel in) {
        id = in.readInt();
        name = in.readString();
        lyric = in.readString();
        updated = in.readLong();
        // The flag travels as an int: 1 means bookmarked, and any other value means not.
        bookmarked = in.readInt() == 1;
        topic = (SongTopic) in.readSerializable();
        genre = (SongGenre) in.readSerializable();
        artists = (List<SongArtist>) in.readSerializable();
    }

    /**
     * Android looks up this static field by name to rebuild Songs from a parcel, one at a time or
     * as arrays.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(lyric);
        dest.writeLong(updated);
        dest.writeInt(bookmarked ? 1 : 0);
        dest.writeSerializable(topic);
        dest.writeSerializable(genre);
        // Copying into an ArrayList makes the serialized value an ArrayList whatever List the
        // setter received; a null list stays null.
        dest.writeSerializable(artists == null ? null : new ArrayList<>(artists));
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

    public String getLyric() {
        return lyric;
    }

    public void setLyric(String lyric) {
        this.lyric = lyric;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public SongTopic getTopic() {
        return topic;
    }

    public void setTopic(SongTopic topic) {
        this.topic = topic;
    }

    public SongGenre getGenre() {
        return genre;
    }

    public void setGenre(SongGenre genre) {
        this.genre = genre;
    }

    public List<SongArtist> getArtists() {
        return artists;
    }

    public void setArtists(List<SongArtist> artists) {
        this.artists = artists;
    }
}
