package unnamed;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/** The albums list: one row per album that has audio in the library. */
public interface AlbumDao {
    String SELECT = "SELECT Albums._id AS _id, Albums.Name AS AlbumName, Albums.SortName AS SortAlbumName,"
            + " Albums.DateAdded AS DateAdded, Albums.ArtistId AS ArtistId, Artists.Name AS ArtistName,"
            + " Artists.SortName AS SortArtistName, COUNT(Media._id) AS MediaCount, MAX(Media.Year) AS Year,"
            + " Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor,"
            + " MAX(Sources.Type) AS MaxSourceType, Albums.Pinned AS Pinned";
    String JOINS = " JOIN Artists ON Albums.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Albums.ArtworkId=Artwork._id";

    static SimpleSQLiteQuery buildQuery(QueryArgs args) {
        return LibraryQueries.grouped(SELECT, JOINS, "Albums._id", "Albums.Name", "Albums.SortName", args);
    }

    static SimpleSQLiteQuery buildColumnQuery(String column, QueryArgs args) {
        return LibraryQueries.grouped("SELECT " + column + ", " + SELECT.substring(7), JOINS, "Albums._id", "Albums.Name", "Albums.SortName", args);
    }

    List<Long> getIds(SupportSQLiteQuery query);

    List<AlbumItem> getAlbums(SupportSQLiteQuery query);

    PagingSource<Integer, AlbumItem> getAlbumsPaged(SupportSQLiteQuery query);

    List<FilterTerm> getFirstLetters(SupportSQLiteQuery query);

    // artwork (ArtworkService)

    /** Name and artist name of an album, for the artwork search. */
    final class AlbumInfo {
        public long id;
        public String name;
        public String artist;

        public long getId() { return id; }
        public String getName() { return name; }
        public String getArtist() { return artist; }
    }

    AlbumInfo getAlbumInfo(long albumId);

    void setArtworkId(long albumId, long artworkId);

    /** Albums with the flag set in Flags and no artwork yet (flag 1: artwork search pending). */
    List<Long> pendingAlbumIds(long flag);

    /** Clears the flag (1: the artwork search is done). */
    void setArtworkState(long albumId, long flag);

    /** The first album of unknown name, -1 when there is none. */
    long defaultAlbumId();

    /** Gives the album this artwork when it has none yet. */
    void linkArtwork(long albumId, long artworkId);
}
