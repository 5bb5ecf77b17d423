package unnamed;

/** Artwork rows and playlist order. */
public interface ArtworkDao {
    Long findIdByHash(String hash);

    void deleteById(long artworkId);

    /** Moves a playlist member from one position to another, shifting the rows between. */
    void updatePlayOrder(long playlistId, int fromPosition, int toPosition);

    /** Member count and total duration of a playlist (browse: PlaylistsFragment subtitles). */
    PlaylistItem.Stats getPlaylistStats(long playlistId);

    // artwork records (ArtworkService, ArtworkUtils)

    /** Every artwork row, with its id and path. */
    java.util.List<Artwork> listAll();

    void deleteByIds(java.util.List<Long> artworkIds);

    Long findIdByPath(String path);

    /** Inserts the record; returns the new row id. */
    Long insertRecord(ArtworkRecord record);

    void updateRecord(long artworkId, long time, String key, Integer color);
}
