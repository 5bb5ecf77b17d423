/*
 * Runs AlbumDao's album list and artwork queries against the Room database through the DaoSupport
 * helpers. List queries arrive prebuilt and each row is mapped by album(Cursor). The artwork
 * methods use fixed SQL with bound parameters.
 */
package unnamed;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

public final class AlbumDaoImpl extends DaoSupport implements AlbumDao {
    /**
     * The tables that AlbumDao's SELECT and JOINS read, passed to the paged source. A table added
     * to those queries belongs in this list too.
     */
    static final String[] TABLES = {"Media", "Albums", "Artists", "Artwork", "Sources"};

    public AlbumDaoImpl(RoomDatabase db) {
        super(db);
    }

    /**
     * Columns are read by the aliases in AlbumDao.SELECT. The two-argument read of
     * ArtworkVibrantColor lets coverColor stay null, and MaxSourceType becomes extras.
     */
    static AlbumItem album(Cursor c) {
        return new AlbumItem(lng(c, "_id", 0), new AlbumItem.Album(str(c, "AlbumName")), str(c, "ArtistName"),
                str(c, "ArtworkLocalPath"), integer(c, "MediaCount", 0), integer(c, "ArtworkVibrantColor"),
                integer(c, "MaxSourceType", 0));
    }

    @Override
    public List<Long> getIds(SupportSQLiteQuery query) {
        return longs(query);
    }

    @Override
    public List<AlbumItem> getAlbums(SupportSQLiteQuery query) {
        return list(query, AlbumDaoImpl::album);
    }

    @Override
    public PagingSource<Integer, AlbumItem> getAlbumsPaged(SupportSQLiteQuery query) {
        return paging(query, AlbumDaoImpl::album, TABLES);
    }

    @Override
    public List<FilterTerm> getFirstLetters(SupportSQLiteQuery query) {
        return list(query, DaoSupport::term);
    }

    @Override
    public AlbumInfo getAlbumInfo(long albumId) {
        return first("SELECT Albums._id AS _id, Albums.Name AS Name, Artists.Name AS ArtistName FROM Albums"
                + " LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Albums._id=?", c -> {
            AlbumInfo info = new AlbumInfo();
            info.id = lng(c, "_id", 0);
            info.name = str(c, "Name");
            info.artist = str(c, "ArtistName");
            return info;
        }, albumId);
    }

    @Override
    public void setArtworkId(long albumId, long artworkId) {
        update("UPDATE Albums SET ArtworkId=?, ArtworkOnlineSearchDate=? WHERE _id=?", artworkId,
                System.currentTimeMillis(), albumId);
    }

    @Override
    public List<Long> pendingAlbumIds(long flag) {
        // Matches when any of the given bits is set, reading a null Flags as 0. For example, flag
        // 1 matches Flags 3 but not Flags 2.
        return longs("SELECT _id FROM Albums WHERE (IFNULL(Flags,0) & ?)<>0 AND ArtworkId IS NULL", flag);
    }

    @Override
    public void setArtworkState(long albumId, long flag) {
        // Clears only the given bits (Flags 3 with flag 1 becomes 2) and stamps the online search
        // date.
        update("UPDATE Albums SET Flags=(IFNULL(Flags,0) & ~?), ArtworkOnlineSearchDate=? WHERE _id=?", flag,
                System.currentTimeMillis(), albumId);
    }

    @Override
    public long defaultAlbumId() {
        // Returns -1 when no album is named '<unknown>'. Among several such albums, the lowest _id
        // wins.
        return longValue(-1L, "SELECT _id FROM Albums WHERE Name='<unknown>' ORDER BY _id LIMIT 1");
    }

    @Override
    public void linkArtwork(long albumId, long artworkId) {
        // Unlike setArtworkId, this never replaces artwork that is already set, and it stamps
        // ArtworkLocalSearchDate instead of the online date.
        update("UPDATE Albums SET ArtworkId=?, ArtworkLocalSearchDate=? WHERE _id=? AND ArtworkId IS NULL",
                artworkId, System.currentTimeMillis(), albumId);
    }
}
