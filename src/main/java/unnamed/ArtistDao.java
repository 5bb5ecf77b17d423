package unnamed;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/**
 * The artists list: one row per artist with audio in the library. QueryArgs.artist true lists the
 * track artists, otherwise the album artists.
 */
public interface ArtistDao {
    String SELECT = "SELECT Artists._id AS _id, Artists.Name AS ArtistName, Artists.SortName AS SortName,"
            + " Artists.DateAdded AS DateAdded, COUNT(DISTINCT Media.AlbumId) AS AlbumCount,"
            + " COUNT(Media._id) AS MediaCount, Artwork.LocalPath AS ArtworkLocalPath,"
            + " MAX(Sources.Type) AS MaxSourceType, Artists.Pinned AS Pinned";

    static String joins(QueryArgs args) {
        return (Boolean.TRUE.equals(args.getArtist()) ? " JOIN Artists ON Media.ArtistId=Artists._id"
                : " JOIN Artists ON Albums.ArtistId=Artists._id")
                + " LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id";
    }

    static SimpleSQLiteQuery buildQuery(QueryArgs args) {
        return LibraryQueries.grouped(SELECT, joins(args), "Artists._id", "Artists.Name", "Artists.SortName", args);
    }

    static SimpleSQLiteQuery buildColumnQuery(String column, QueryArgs args) {
        return LibraryQueries.grouped("SELECT " + column + ", " + SELECT.substring(7), joins(args), "Artists._id", "Artists.Name",
                "Artists.SortName", args);
    }

    List<Long> getIds(SupportSQLiteQuery query);

    List<ArtistItem> getArtists(SupportSQLiteQuery query);

    PagingSource<Integer, ArtistItem> getArtistsPaged(SupportSQLiteQuery query);

    List<FilterTerm> getFirstLetters(SupportSQLiteQuery query);

    String getArtistName(long artistId);

    void setArtistArtwork(long artistId, long artworkId);

    // artwork (ArtworkService)

    /** Artists with the flag set in Flags and no artwork yet (flag 1: search pending). */
    List<Long> pendingArtistIds(long flag);

    /** Clears the flag (1: the search is done). */
    void setArtistState(long artistId, long flag);

    void setArtistBio(long artistId, String biography);
}
