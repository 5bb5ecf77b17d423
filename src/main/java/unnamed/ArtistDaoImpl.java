/*
 * Runs ArtistDao's artist list and artwork queries against the Room database through the
 * DaoSupport helpers, mapping list rows with artist(Cursor).
 */
package unnamed;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

public final class ArtistDaoImpl extends DaoSupport implements ArtistDao {
    /**
     * The tables the artist queries read, passed to the paged source. The list covers either join
     * that ArtistDao.joins can choose.
     */
    static final String[] TABLES = {"Media", "Albums", "Artists", "Artwork", "Sources"};

    public ArtistDaoImpl(RoomDatabase db) {
        super(db);
    }

    /**
     * AlbumCount and MediaCount are read without a fallback, so they can reach ArtistItem as null.
     */
    static ArtistItem artist(Cursor c) {
        return new ArtistItem(lng(c, "_id", 0), new ArtistItem.Artist(str(c, "ArtistName")),
                str(c, "ArtworkLocalPath"), lng(c, "AlbumCount"), lng(c, "MediaCount"), integer(c, "MaxSourceType", 0));
    }

    @Override
    public List<Long> getIds(SupportSQLiteQuery query) {
        return longs(query);
    }

    @Override
    public List<ArtistItem> getArtists(SupportSQLiteQuery query) {
        return list(query, ArtistDaoImpl::artist);
    }

    @Override
    public PagingSource<Integer, ArtistItem> getArtistsPaged(SupportSQLiteQuery query) {
        return paging(query, ArtistDaoImpl::artist, TABLES);
    }

    @Override
    public List<FilterTerm> getFirstLetters(SupportSQLiteQuery query) {
        return list(query, DaoSupport::term);
    }

    @Override
    public String getArtistName(long artistId) {
        return stringValue("SELECT Name FROM Artists WHERE _id=?", artistId);
    }

    @Override
    public void setArtistArtwork(long artistId, long artworkId) {
        // Overwrites any existing artwork and records no search date, unlike setArtistState.
        update("UPDATE Artists SET ArtworkId=? WHERE _id=?", artworkId, artistId);
    }

    @Override
    public List<Long> pendingArtistIds(long flag) {
        return longs("SELECT _id FROM Artists WHERE (IFNULL(Flags,0) & ?)<>0 AND ArtworkId IS NULL", flag);
    }

    @Override
    public void setArtistState(long artistId, long flag) {
        // Clears only the given bits (Flags 3 with flag 1 becomes 2) and stamps ArtworkSearchDate.
        update("UPDATE Artists SET Flags=(IFNULL(Flags,0) & ~?), ArtworkSearchDate=? WHERE _id=?", flag,
                System.currentTimeMillis(), artistId);
    }

    @Override
    public void setArtistBio(long artistId, String biography) {
        // Also stamps BiographySearchDate with the current time in milliseconds.
        update("UPDATE Artists SET Biography=?, BiographySearchDate=? WHERE _id=?", biography,
                System.currentTimeMillis(), artistId);
    }
}
