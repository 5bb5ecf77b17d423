package unnamed;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

public final class FolderDaoImpl extends DaoSupport implements FolderDao {
    public FolderDaoImpl(RoomDatabase db) {
        super(db);
    }

    static FolderItem folder(Cursor c) {
        return new FolderItem(lng(c, "_id", 0), new FolderItem.Info(str(c, "Name")), integer(c, "FolderCount", 0),
                integer(c, "MediaCount", 0), 0);
    }

    @Override
    public Flow<List<FolderItem>> getFoldersFlow(SupportSQLiteQuery query) {
        return flow(query, FolderDaoImpl::folder, "Folders", "Media");
    }

    @Override
    public List<Long> getIds(SupportSQLiteQuery query) {
        return longs(query);
    }
}
