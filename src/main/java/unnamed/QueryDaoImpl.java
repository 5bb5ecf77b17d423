/*
 * Reads, changes and deletes Collections rows, normal and smart playlists alike. Most reads go
 * through playlist(), which turns a row of SELECT, with its left-joined artwork path, into a
 * PlaylistItem. The paging source and both LiveData views receive TABLES together with their
 * query. deleteCollections clears a playlist's members before its row and returns the cloud ids it
 * read first.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.LiveData;
import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/** QueryDao over the Collections table (playlists, smart ones included). */
public final class QueryDaoImpl extends DaoSupport implements QueryDao {
    /**
     * The tables passed with each query to the paging and observe helpers.
     */
    static final String[] TABLES = {"Collections", "Artwork", "Collection_Media"};
    static final String SELECT = "SELECT Collections.*, Artwork.LocalPath AS ArtworkLocalPath,"
            + " Artwork.DateModified AS ArtworkDateModified FROM Collections"
            + " LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id";

    public QueryDaoImpl(RoomDatabase db) {
        super(db);
    }

    /**
     * Type 1 becomes smartMix true, and any other Type, 0 included, false; a missing _id reads as
     * 0.
     */
    static PlaylistItem playlist(Cursor c) {
        return new PlaylistItem(lng(c, "_id", 0), new PlaylistItem.Info(str(c, "Name"), integer(c, "Type", 0) == 1),
                str(c, "ArtworkLocalPath"));
    }

    @Override
    public int updateCollection(long id, Long artworkId) {
        return update("UPDATE Collections SET ArtworkId=? WHERE _id=?", artworkId, id);
    }

    @Override
    public List getAllCollections() {
        return list(SELECT + " ORDER BY Collections.SortName", QueryDaoImpl::playlist);
    }

    @Override
    public void updateArtworkFlag(long id, int flag) {
        // The flag is written into the Pinned column of the row.
        update("UPDATE Collections SET Pinned=? WHERE _id=?", flag, id);
    }

    @Override
    public PagingSource<Integer, PlaylistItem> pagingSource(SupportSQLiteQuery queryParams) {
        return paging(queryParams, QueryDaoImpl::playlist, TABLES);
    }

    @Override
    public LiveData getCollectionLiveData(long id) {
        return FlowLiveDataConversions.asLiveData(RawPagingSource.observe(db, TABLES,
                () -> first(SELECT + " WHERE Collections._id=?", QueryDaoImpl::playlist, id)));
    }

    @Override
    public List findCollections(SupportSQLiteQuery queryParams) {
        return list(queryParams, QueryDaoImpl::playlist);
    }

    /** Deletes the collections and their members; returns the cloud ids of the deleted ones. */
    @Override
    public List deleteCollections(long[] ids) {
        // Builds one placeholder per id, e.g. ids {4, 9, 12} give "?,?,?" with args [4, 9, 12];
        // the same list serves all three statements.
        StringBuilder in = new StringBuilder();
        Object[] args = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            in.append(i == 0 ? "?" : ",?");
            args[i] = ids[i];
        }
        // RemoteIds must be read before the deletes below remove the rows; rows with a null
        // RemoteId are left out.
        List<String> remoteIds = list(new SimpleSQLiteQuery("SELECT RemoteId FROM Collections WHERE RemoteId IS NOT NULL"
                + " AND _id IN (" + in + ")", args), c -> c.getString(0));
        // Members go first, then the collections themselves, so no Collection_Media row is left
        // pointing at a deleted collection.
        update("DELETE FROM Collection_Media WHERE CollectionId IN (" + in + ")", args);
        update("DELETE FROM Collections WHERE _id IN (" + in + ")", args);
        return remoteIds;
    }

    @Override
    public List getCollectionsWithArtwork() {
        return list(SELECT + " WHERE Collections.ArtworkId IS NOT NULL", QueryDaoImpl::playlist);
    }

    @Override
    public List<FilterTerm> listByQuery(SupportSQLiteQuery queryParams) {
        return list(queryParams, DaoSupport::term);
    }

    @Override
    public LiveData<String> getPlaylistArtworkPath(long id) {
        // LEFT JOIN yields a null path when the collection has no artwork or its ArtworkId matches
        // no Artwork row.
        return FlowLiveDataConversions.asLiveData(RawPagingSource.observe(db, TABLES,
                () -> stringValue("SELECT Artwork.LocalPath FROM Collections LEFT JOIN Artwork ON Artwork._id = Collections.ArtworkId WHERE Collections._id=?", id)));
    }

    @Override
    public List<String> getPlaylistNames() {
        // Type=0 lists only the names of normal playlists.
        return list("SELECT Name FROM Collections WHERE Type=0", c -> c.getString(0));
    }
}
