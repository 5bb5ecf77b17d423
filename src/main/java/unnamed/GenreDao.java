package unnamed;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/** The genres list: one row per genre with audio in the library. */
public interface GenreDao {
    String SELECT = "SELECT Genres._id AS _id, Genres.Name AS GenreName, Genres.SortName AS SortName,"
            + " Genres.DateAdded AS DateAdded, COUNT(DISTINCT Media.AlbumId) AS AlbumCount,"
            + " COUNT(Media._id) AS MediaCount, MAX(Sources.Type) AS MaxSourceType, Genres.Pinned AS Pinned";
    String JOINS = " JOIN Genres ON Media.GenreId=Genres._id";

    static SimpleSQLiteQuery queryOf(QueryArgs args) {
        return LibraryQueries.grouped(SELECT, JOINS, "Genres._id", "Genres.Name", "Genres.SortName", args);
    }

    /** The same rows with the given column first (the sort columns stay selected). */
    static SimpleSQLiteQuery build(String column, QueryArgs args) {
        return LibraryQueries.grouped("SELECT " + column + ", " + SELECT.substring(7), JOINS, "Genres._id", "Genres.Name", "Genres.SortName", args);
    }

    PagingSource<Integer, GenreItem> pagingSource(SupportSQLiteQuery query);

    List<Long> listItems(SupportSQLiteQuery query);

    List<GenreItem> listSections(SupportSQLiteQuery query);

    List<FilterTerm> listByQuery(SupportSQLiteQuery query);
}
