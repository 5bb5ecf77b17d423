package unnamed;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

/** Songs of a MediaDao.MediaQueries query, observed, and their ids. */
public interface MediaEntryDao {
    Flow<List<TrackItem>> getMediaFlow(SupportSQLiteQuery query);

    List<Long> getIds(SupportSQLiteQuery query);
}
