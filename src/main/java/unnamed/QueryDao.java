/*
 * Data-access contract for the Collections table, plus a factory that turns filter and sort
 * arguments into a parameterised SimpleSQLiteQuery. buildQuery extends a base SELECT with one Name
 * LIKE condition per space-separated filter term, joined by AND, and an ORDER BY clause. The term
 * patterns travel as bind arguments, while the sort order is placed directly into the SQL text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public interface QueryDao {
    QueryFactory DEFAULT = QueryFactory.INSTANCE;

    int updateCollection(long id, Long value);

    List getAllCollections();

    void updateArtworkFlag(long id, int flag);

    PagingSource<Integer, PlaylistItem> pagingSource(SupportSQLiteQuery queryParams);

    androidx.lifecycle.LiveData getCollectionLiveData(long id);

    List findCollections(SupportSQLiteQuery queryParams);

    List deleteCollections(long[] ids);

    List getCollectionsWithArtwork();

    List<FilterTerm> listByQuery(SupportSQLiteQuery queryParams);

    /** Names of the user's playlists (browse: PlaylistsActivity import asks before overwriting). */
    List<String> getPlaylistNames();

    public final class QueryFactory {
        public static final QueryFactory INSTANCE = new QueryFactory();

        /**
         * Selects every Collections row with the local path and modification date of its artwork;
         * the left outer join keeps rows without artwork, whose two artwork columns are then null.
         */
        public final SimpleSQLiteQuery buildCollectionsQuery(QueryArgs queryArgs) {
            Intrinsics.checkNotNullParameter(queryArgs, "queryArgs");
            return buildQuery("SELECT Collections.*, Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified FROM Collections  LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id", queryArgs);
        }

        public final SimpleSQLiteQuery buildQuery(String sql, QueryArgs queryArgs) {
            Intrinsics.checkNotNullParameter(sql, "sql");
            Intrinsics.checkNotNullParameter(queryArgs, "queryArgs");
            ArrayList arrayList = new ArrayList();
            StringBuilder sb = new StringBuilder(sql);
            String filter = queryArgs.getFilter();
            if (filter != null) {
                // each space-separated term must appear in the name
                List terms = new Regex(" ").split(filter, 0);
                if (!terms.isEmpty()) {
                    sb.append(" WHERE ");
                    // Example: filter "rock live" yields " WHERE Name LIKE ? AND Name LIKE ?" with
                    // arguments "%rock%" and "%live%"; two spaces in a row produce an empty term
                    // whose pattern "%%" matches any name.
                    Iterator it = CollectionsKt.withIndex(terms).iterator();
                    while (it.hasNext()) {
                        IndexedValue term = (IndexedValue) it.next();
                        if (term.getIndex() > 0) {
                            sb.append(" AND ");
                        }
                        sb.append("Name LIKE ?");
                        arrayList.add("%" + term.getValue() + "%");
                    }
                }
            }
            String sortOrder = queryArgs.getSortOrder();
            if (sortOrder != null) {
                // The sort order goes in as raw SQL text, so it must be a valid ORDER BY
                // expression, such as a column name with ASC or DESC.
                sb.append(" ORDER BY " + sortOrder);
            }
            String query = sb.toString();
            Intrinsics.checkNotNullExpressionValue(query, "toString(...)");
            return new SimpleSQLiteQuery(query, arrayList.toArray());
        }
    }

    /** The local artwork file of a playlist (null without artwork), for its launcher shortcut. */
    androidx.lifecycle.LiveData<String> getPlaylistArtworkPath(long id);
}
