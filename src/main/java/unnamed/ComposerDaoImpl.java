/*
 * Implements ComposerDao by mapping each row of the built query through composer(). Lists, ids and
 * first letters are read in one pass, and paged reads go to the shared paging helper.
 */
package unnamed;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

public final class ComposerDaoImpl extends DaoSupport implements ComposerDao {
    /**
     * The table names handed to paging() with each paged composer query.
     */
    static final String[] TABLES = {"Media", "Albums", "Composers", "Sources"};

    public ComposerDaoImpl(RoomDatabase db) {
        super(db);
    }

    /**
     * A missing or NULL count reads as 0. MaxSourceType fills the item's position field, and the
     * name may be null.
     */
    static ComposerItem composer(Cursor c) {
        return new ComposerItem(lng(c, "_id", 0), new ComposerItem.Details(str(c, "ComposerName")),
                integer(c, "AlbumCount", 0), integer(c, "MediaCount", 0), integer(c, "MaxSourceType", 0));
    }

    @Override
    public List<Long> getIds(SupportSQLiteQuery query) {
        return longs(query);
    }

    @Override
    public List<ComposerItem> getComposers(SupportSQLiteQuery query) {
        return list(query, ComposerDaoImpl::composer);
    }

    @Override
    public PagingSource<Integer, ComposerItem> getComposersPaged(SupportSQLiteQuery query) {
        // A new paged source is built on every call from the same query and mapper.
        return paging(query, ComposerDaoImpl::composer, TABLES);
    }

    @Override
    public List<FilterTerm> getFirstLetters(SupportSQLiteQuery query) {
        // Each row's position and first column become a FilterTerm.
        return list(query, DaoSupport::term);
    }
}
