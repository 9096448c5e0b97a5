/*
 * A media track record that extends SyncRecord and is filled either by a constructor or by Jackson
 * 1.x JSON binding. Several setters carry @JsonSetter names that differ from the fields they fill,
 * so the JSON key decides which field is written, not the setter name. Both full constructors
 * assign their fields first and then call the inherited reset().
 */
package app.download;

import org.codehaus.jackson.annotate.JsonSetter;

import sync.SyncRecord;

public class MediaItem extends SyncRecord {
    public String title;
    public int trackNumber;
    public String artist;
    public String album;
    public double rating;
    public int year;
    public int sequence;
    public String path;
    public String genre;

    public MediaItem(){}

    /**
     * Leaves trackNumber and sequence at 0. The other constructor differs only in taking a track
     * number instead of a path, so with it path stays null.
     */
    public MediaItem(String title, String path, String artist, String album, double rating, int year, String genre){
        this.title = title;
        this.path = path;
        this.artist = artist;
        this.album = album;
        this.rating = rating;
        this.year = year;
        this.genre = genre;
        this.reset();
    }

    public MediaItem(String title, int track, String artist, String album, double rating, int year, String genre){
        this.title = title;
        this.trackNumber = track;
        this.artist = artist;
        this.album = album;
        this.rating = rating;
        this.year = year;
        this.genre = genre;
        this.reset();
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Jackson writes the JSON key uid into genre; for example, {"uid": "x"} sets genre to x.
     */
    @JsonSetter("uid")
    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getTitle() {
        return this.title;
    }

    public int getTrackNumber() {
        return this.trackNumber;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public double getRating() {
        return this.rating;
    }

    public int getYear() {
        return this.year;
    }

    public int getSequence() {
        return sequence;
    }

    public String getPath() {
        return path;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * The JSON key bookId, not title, fills this field.
     */
    @JsonSetter("bookId")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonSetter("chapter")
    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    @JsonSetter("holdId")
    public void setArtist(String artist) {
        this.artist = artist;
    }

    @JsonSetter("mediaType")
    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * The JSON key position fills rating as a double, so {"position": 12} sets rating to 12.0.
     */
    @JsonSetter("position")
    public void setRating(double rating) {
        this.rating = rating;
    }

    @JsonSetter("sentence")
    public void setYear(int year) {
        this.year = year;
    }
}
