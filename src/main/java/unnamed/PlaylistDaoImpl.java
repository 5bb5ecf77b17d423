/*
 * Reads and writes normal playlists, the Collections rows of Type 0, and their artwork links
 * through SQL run by the DaoSupport helpers on a Room database. getPlaylists fetches each
 * requested playlist with its artwork row in its own query. listMedia gathers the distinct artwork
 * files of a playlist's songs in the order the songs play. setPlaylistArtwork stores the chosen
 * artwork id back on the playlist row.
 */
package unnamed;

import androidx.room.RoomDatabase;

import java.util.List;

public final class PlaylistDaoImpl extends DaoSupport implements PlaylistDao {
    public PlaylistDaoImpl(RoomDatabase db) {
        super(db);
    }

    @Override
    public List<Long> listPlaylistIds() {
        // Type=0 keeps out the smart playlists, which QueryDaoImpl.playlist reads as Type 1.
        return longs("SELECT _id FROM Collections WHERE Type=0");
    }

    @Override
    public void setPlaylistArtwork(long playlistId, Long artworkId) {
        // An id that matches no row changes nothing, and nothing is reported back.
        update("UPDATE Collections SET ArtworkId=? WHERE _id=?", artworkId, playlistId);
    }

    @Override
    public List<PlaylistArtwork> getPlaylists(long[] playlistIds) {
        java.util.ArrayList<PlaylistArtwork> result = new java.util.ArrayList<>();
        // Runs one query per id in the caller's order; ids with no row are skipped, so the result
        // can be shorter than playlistIds, and a repeated id gives a repeated entry.
        for (long playlistId : playlistIds) {
            // The LEFT OUTER JOIN keeps a playlist whose ArtworkId is null or points at no Artwork
            // row; LocalPath is then null.
            PlaylistArtwork p = first("SELECT Collections._id AS _id, Collections.ArtworkId AS ArtworkId,"
                    + " Artwork.LocalPath AS LocalPath FROM Collections"
                    + " LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE Collections._id=?", c -> {
                PlaylistArtwork a = new PlaylistArtwork();
                a.id = lng(c, "_id", 0);
                a.artworkId = lng(c, "ArtworkId");
                a.artworkPath = str(c, "LocalPath");
                return a;
            }, playlistId);
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }

    @Override
    public List<String> listMedia(long playlistId) {
        // Track artwork wins over album artwork, and songs with neither are dropped. GROUP BY
        // keeps each path once, and MIN(PlayOrder) orders a path by its first appearance: songs at
        // PlayOrder 0 (album art A), 1 (own art T) and 2 (album art A) give [A, T].
        return list("SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS LocalPath"
                + " FROM Collection_Media JOIN Media ON Collection_Media.Signature=Media.Signature"
                + " LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id"
                + " LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id"
                + " LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id"
                + " WHERE Collection_Media.CollectionId=? AND IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) IS NOT NULL"
                + " GROUP BY IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath)"
                + " ORDER BY MIN(Collection_Media.PlayOrder)", c -> c.getString(0), playlistId);
    }
}
