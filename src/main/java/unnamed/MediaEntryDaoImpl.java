package unnamed;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

public final class MediaEntryDaoImpl extends DaoSupport implements MediaEntryDao {
    public MediaEntryDaoImpl(RoomDatabase db) {
        super(db);
    }

    @Override
    public Flow<List<SongItem>> getMediaFlow(SupportSQLiteQuery query) {
        return flow(query, MediaDaoImpl::song, MediaDaoImpl.MEDIA_TABLES);
    }

    @Override
    public List<Long> getIds(SupportSQLiteQuery query) {
        return longs(query);
    }
}
