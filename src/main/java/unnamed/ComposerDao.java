/*
 * Builds the raw SQL for the composers list and declares the row, id, paged and first-letter reads
 * that run it. The SELECT and JOIN text go to LibraryQueries.grouped together with the composer
 * id, name and sort-name columns and the caller's QueryArgs.
 */
package unnamed;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/** The composers list: one row per composer with audio in the library. */
public interface ComposerDao {
    /**
     * Aggregates over Media joined to Composers: distinct albums, all media rows, and the highest
     * Sources.Type among them.
     */
    String SELECT = "SELECT Composers._id AS _id, Composers.Name AS ComposerName, Composers.SortName AS SortName,"
            + " Composers.DateAdded AS DateAdded, COUNT(DISTINCT Media.AlbumId) AS AlbumCount,"
            + " COUNT(Media._id) AS MediaCount, MAX(Sources.Type) AS MaxSourceType, Composers.Pinned AS Pinned";
    String JOINS = " JOIN Composers ON Media.ComposerId=Composers._id";

    static SimpleSQLiteQuery buildQuery(QueryArgs args) {
        return LibraryQueries.grouped(SELECT, JOINS, "Composers._id", "Composers.Name", "Composers.SortName", args);
    }

    static SimpleSQLiteQuery buildColumnQuery(String column, QueryArgs args) {
        // substring(7) strips the leading "SELECT " (six letters and a space), so the extra column
        // comes first. For example, column "Composers._id" gives "SELECT Composers._id,
        // Composers._id AS _id, ...".
        return LibraryQueries.grouped("SELECT " + column + ", " + SELECT.substring(7), JOINS, "Composers._id", "Composers.Name",
                "Composers.SortName", args);
    }

    List<Long> getIds(SupportSQLiteQuery query);

    List<ComposerItem> getComposers(SupportSQLiteQuery query);

    PagingSource<Integer, ComposerItem> getComposersPaged(SupportSQLiteQuery query);

    List<FilterTerm> getFirstLetters(SupportSQLiteQuery query);
}
