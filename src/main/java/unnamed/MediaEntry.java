package unnamed;

/** A Media row as the artwork and tag jobs need it. */
public final class MediaEntry {
    public long id;
    /** The Signature: the key of the track's cached artwork and of its playlist memberships. */
    public String key;
    public int mediaType;
    public long albumId;
    /** LocalPath, or RemotePath when the file is not on the device. */
    public String path;
    public String title;
    public long flags;

    public long getId() { return id; }
    public String getKey() { return key; }
    public int getMediaType() { return mediaType; }
    public long getAlbumId() { return albumId; }
    public String getPath() { return path; }
    public String getTitle() { return title; }
    public long getFlags() { return flags; }

    public boolean hasFlag(long flag) {
        return (flags & flag) != 0;
    }
}
