package unnamed;

import java.util.List;

/** The normal (not smart) playlists. */
public interface PlaylistDao {
    List<Long> listPlaylistIds();

    void setPlaylistArtwork(long playlistId, Long artworkId);

    // playlist collages (ArtworkService)

    /** A playlist's artwork row and file. */
    final class PlaylistArtwork {
        public long id;
        public Long artworkId;
        public String artworkPath;

        public long getId() { return id; }
        public Long getArtworkId() { return artworkId; }
        public String getArtworkPath() { return artworkPath; }
    }

    List<PlaylistArtwork> getPlaylists(long[] playlistIds);

    /** The artwork files of the playlist's songs, in play order, each file once. */
    List<String> listMedia(long playlistId);
}
