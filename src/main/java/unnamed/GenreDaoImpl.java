package unnamed;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

public final class GenreDaoImpl extends DaoSupport implements GenreDao {
    static final String[] TABLES = {"Media", "Albums", "Genres", "Sources"};

    public GenreDaoImpl(RoomDatabase db) {
        super(db);
    }

    static GenreItem genre(Cursor c) {
        return new GenreItem(lng(c, "_id", 0), new GenreItem.Info(str(c, "GenreName")), integer(c, "AlbumCount", 0),
                integer(c, "MediaCount", 0), integer(c, "MaxSourceType", 0));
    }

    @Override
    public PagingSource<Integer, GenreItem> pagingSource(SupportSQLiteQuery query) {
        return paging(query, GenreDaoImpl::genre, TABLES);
    }

    @Override
    public List<Long> listItems(SupportSQLiteQuery query) {
        return longs(query);
    }

    @Override
    public List<GenreItem> listSections(SupportSQLiteQuery query) {
        return list(query, GenreDaoImpl::genre);
    }

    @Override
    public List<FilterTerm> listByQuery(SupportSQLiteQuery query) {
        return list(query, DaoSupport::term);
    }
}
