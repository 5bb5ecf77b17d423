/*
 * Turns a caller's query into an observed Flow of TrackItem rows, or into a list of its ids. Each
 * row is mapped by MediaDaoImpl.song and copied into a TrackItem, with null for two of its
 * arguments. The flow is given MediaDaoImpl.MEDIA_TABLES, the same table list the paged song lists
 * use.
 */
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
    public Flow<List<TrackItem>> getMediaFlow(SupportSQLiteQuery query) {
        // the folders list's track rows (FoldersFragment binds TrackItem): same flags as a song row
        return flow(query, c -> {
            SongItem s = MediaDaoImpl.song(c);
            return new TrackItem(s.getId(), s.getTitle(), s.getArtist(), null, null, s.getArtworkPath(), s.getIndex());
        }, MediaDaoImpl.MEDIA_TABLES);
    }

    @Override
    public List<Long> getIds(SupportSQLiteQuery query) {
        return longs(query);
    }
}
