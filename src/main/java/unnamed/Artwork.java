package unnamed;

/** A track's display names and its artwork file (its own, else its album's). */
public final class Artwork {
    public long id;
    public String title;
    public String artist;
    public String path;

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getArtist() { return artist; }
    public String getPath() { return path; }
}
