/*
 * Implements MediaDao with hand-written SQL run through DaoSupport's helpers: id lists, single
 * values, counts, updates, cursors, and paged or plain mapped lists. Three row mappers, song,
 * video and entry, turn a cursor row into a SongItem, VideoItem or MediaEntry; song is also used
 * by MediaEntryDaoImpl. Count methods that take an exclude id count the other tracks of the same
 * album, artist, genre, folder or source. The artwork queries prefer a track's own artwork over
 * its album's and return at most four distinct paths. The stats methods give a track count and a
 * total duration.
 */
package unnamed;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/** MediaDao over the Media table and its joins. */
public final class MediaDaoImpl extends DaoSupport implements MediaDao {
    /**
     * The table list passed to paging with each paged query here; MediaEntryDaoImpl passes the
     * same list to its flow.
     */
    static final String[] MEDIA_TABLES = {"Media", "Sources", "Artists", "Albums", "Artwork", "Collection_Media"};

    public MediaDaoImpl(RoomDatabase db) {
        super(db);
    }

    /** A song row of MEDIA_QUERY (or of its playlist form, which adds MediaId). */
    static SongItem song(Cursor c) {
        long id = lng(c, "_id", 0);
        // When MediaId comes back null, the row's own _id doubles as the media id. For the flags,
        // a row with a LocalPath and SourceType 3 gives 1|2 = 3, and a row with no LocalPath and
        // SourceType 0 gives 0.
        Long mediaId = lng(c, "MediaId");
        // index: the list's item flags as SongsAdapter sets them (1 = a local file, 2 = a cloud source)
        return new SongItem(id, mediaId != null ? mediaId : id, str(c, "Title"), str(c, "ArtistName"),
                str(c, "ArtworkPath"), (str(c, "LocalPath") != null ? 1 : 0) | (integer(c, "SourceType", 0) > 0 ? 2 : 0));
    }

    static VideoItem video(Cursor c) {
        // Same flag bits as song; Duration is read as a Long.
        return new VideoItem(lng(c, "_id", 0), str(c, "Title"), lng(c, "Duration"), str(c, "ArtworkPath"),
                (str(c, "LocalPath") != null ? 1 : 0) | (integer(c, "SourceType", 0) > 0 ? 2 : 0));
    }

    static MediaEntry entry(Cursor c) {
        MediaEntry e = new MediaEntry();
        e.id = lng(c, "_id", 0);
        e.key = str(c, "Signature");
        e.mediaType = integer(c, "Type", 0);
        e.albumId = lng(c, "AlbumId", 0);
        String local = str(c, "LocalPath");
        // A downloaded copy wins over the remote path, the same choice that getFilePath makes in
        // SQL with IFNULL.
        e.path = local != null ? local : str(c, "RemotePath");
        e.title = str(c, "Title");
        e.flags = lng(c, "Flags", 0);
        return e;
    }

    @Override
    public int getCount() {
        return (int) longValue(0, "SELECT COUNT(*) FROM Media");
    }

    @Override
    public Cursor getAllCursor() {
        return cursor(MediaQueries.MEDIA_QUERY + " ORDER BY Media.SortTitle");
    }

    @Override
    public Cursor getCursor() {
        // Newest additions first, where getAllCursor sorts by title.
        return cursor(MediaQueries.MEDIA_QUERY + " ORDER BY Media.DateAdded DESC");
    }

    @Override
    public List listRecent() {
        // Only tracks that have been played at least once, most recently played first.
        return longs("SELECT _id FROM Media WHERE LastPlayDate IS NOT NULL ORDER BY LastPlayDate DESC");
    }

    @Override
    public PagingSource<Integer, SongItem> mediaPagingSource(SupportSQLiteQuery params) {
        return paging(params, MediaDaoImpl::song, MEDIA_TABLES);
    }

    @Override
    public List listAll() {
        return longs("SELECT _id FROM Media");
    }

    @Override
    public List listByCollection(long collectionId) {
        // Playlist entries are keyed by Signature, not by _id, so the join maps each entry back to
        // its current Media row in PlayOrder. The inner join drops an entry whose signature has no
        // Media row.
        return longs("SELECT Media._id FROM Collection_Media JOIN Media ON Collection_Media.Signature=Media.Signature"
                + " WHERE Collection_Media.CollectionId=? ORDER BY Collection_Media.PlayOrder", collectionId);
    }

    @Override
    public List getAllIds() {
        return longs("SELECT _id FROM Media ORDER BY _id");
    }

    @Override
    public List listMatchingMedia(SupportSQLiteQuery params) {
        return list(params, MediaDaoImpl::song);
    }

    @Override
    public List listByAlbum(long albumId) {
        return longs("SELECT _id FROM Media WHERE AlbumId=? ORDER BY TrackNumber", albumId);
    }

    @Override
    public List listByArtist(long artistId) {
        return longs("SELECT _id FROM Media WHERE ArtistId=? ORDER BY SortTitle", artistId);
    }

    @Override
    public PlaylistItem.Stats findSummary(SupportSQLiteQuery params) {
        // The caller's query is wrapped as a subquery and only its _id column is used, so it may
        // select any columns as long as one is _id; its bind arguments are carried over through
        // RawPagingSource.argsOf. The IN also merges duplicate ids, so a track listed twice counts
        // once.
        try (Cursor c = cursor(new SimpleSQLiteQuery("SELECT COUNT(*), SUM(Duration) FROM Media WHERE _id IN (SELECT "
                + "_id FROM (" + params.getSql() + "))", RawPagingSource.argsOf(params)))) {
            // An aggregate without GROUP BY yields one row, so the zero Stats fallback is reached
            // only if the cursor is empty.
            return c.moveToFirst() ? new PlaylistItem.Stats(c.getInt(0), c.getLong(1)) : new PlaylistItem.Stats(0, 0);
        }
    }

    @Override
    public List findByFilter(SupportSQLiteQuery params) {
        return list(params, MediaDaoImpl::video);
    }

    @Override
    public List listByQuery(SupportSQLiteQuery params) {
        return list(params, DaoSupport::term);
    }

    @Override
    public PagingSource<Integer, VideoItem> videoPagingSource(SupportSQLiteQuery params) {
        return paging(params, MediaDaoImpl::video, MEDIA_TABLES);
    }

    @Override
    public Cursor getArtistCursor(long artistId) {
        return cursor(MediaQueries.MEDIA_QUERY + " AND Media.ArtistId=? ORDER BY Media.SortTitle", artistId);
    }

    @Override
    public int countInCollection(long collectionId, long mediaId) {
        // The track's Signature is found by subquery, matching how playlist entries are keyed. An
        // unknown mediaId gives a NULL signature, which matches nothing, so the count is 0.
        return (int) longValue(0, "SELECT COUNT(*) FROM Collection_Media WHERE CollectionId=? AND Signature="
                + "(SELECT Signature FROM Media WHERE _id=?)", collectionId, mediaId);
    }

    @Override
    public int countMatching(long artistId, long albumId, long genreId) {
        // A track counts only when all three ids match.
        return (int) longValue(0, "SELECT COUNT(*) FROM Media WHERE ArtistId=? AND AlbumId=? AND GenreId=?",
                artistId, albumId, genreId);
    }

    @Override
    public int countByAlbum(long albumId, long exclude) {
        // Counts the album's tracks other than exclude: an album of 5 tracks with one of them
        // excluded gives 4, and an exclude id not on the album gives 5.
        return (int) longValue(0, "SELECT COUNT(*) FROM Media WHERE AlbumId=? AND _id<>?", albumId, exclude);
    }

    @Override
    public int countByArtist(long artistId, long exclude) {
        return (int) longValue(0, "SELECT COUNT(*) FROM Media WHERE ArtistId=? AND _id<>?", artistId, exclude);
    }

    @Override
    public int countByGenre(long genreId, long exclude) {
        return (int) longValue(0, "SELECT COUNT(*) FROM Media WHERE GenreId=? AND _id<>?", genreId, exclude);
    }

    @Override
    public int countByFolder(long folderId) {
        return (int) longValue(0, "SELECT COUNT(*) FROM Media WHERE FolderId=?", folderId);
    }

    @Override
    public int countInFolder(long folderId, long exclude) {
        return (int) longValue(0, "SELECT COUNT(*) FROM Media WHERE FolderId=? AND _id<>?", folderId, exclude);
    }

    @Override
    public int countBySource(long sourceId, long exclude) {
        return (int) longValue(0, "SELECT COUNT(*) FROM Media WHERE SourceId=? AND _id<>?", sourceId, exclude);
    }

    @Override
    public int updateTitle(long mediaId, String name) {
        // SortTitle is recomputed from the new name with FormatUtils.toSortName, so title ordering
        // follows the rename.
        return update("UPDATE Media SET Title=?, SortTitle=? WHERE _id=?", name, FormatUtils.toSortName(name), mediaId);
    }

    @Override
    public long getDateAdded(long mediaId) {
        return longValue(0, "SELECT DateAdded FROM Media WHERE _id=?", mediaId);
    }

    @Override
    public String getLocalPath(long mediaId) {
        return stringValue("SELECT LocalPath FROM Media WHERE _id=?", mediaId);
    }

    @Override
    public String getFilePath(long mediaId) {
        return stringValue("SELECT IFNULL(LocalPath, RemotePath) FROM Media WHERE _id=?", mediaId);
    }

    @Override
    public MediaEntry findByPath(String path) {
        return first("SELECT * FROM Media WHERE LocalPath=?", MediaDaoImpl::entry, path);
    }

    @Override
    public int updateRating(long mediaId, int rating) {
        return update("UPDATE Media SET UserRating=? WHERE _id=?", rating, mediaId);
    }

    @Override
    public long getDuration(long mediaId) {
        return longValue(0, "SELECT Duration FROM Media WHERE _id=?", mediaId);
    }

    @Override
    public Long findIdByName(long folderId, String fileName) {
        return longValue("SELECT _id FROM Media WHERE FolderId=? AND FileName=?", folderId, fileName);
    }

    @Override
    public Long findIdByNameAndParent(String name, long parentId) {
        // This reads the Folders table, not Media: it finds the folder with this name under the
        // given parent folder.
        return longValue("SELECT _id FROM Folders WHERE Name=? AND ParentId=?", name, parentId);
    }

    @Override
    public MediaEntry getMediaById(long id) {
        return first("SELECT * FROM Media WHERE _id=?", MediaDaoImpl::entry, id);
    }

    @Override
    public Artwork getArtwork(long mediaId) {
        // Columns are read by position: 0 is the id, 1 the title, 2 the artist name and 3 the
        // artwork path. IFNULL prefers the track's own artwork over its album's. The outer joins
        // keep a track that has no artist, album or artwork, and leave those fields null.
        return first("SELECT Media._id, Media.Title, Artists.Name, IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath)"
                + " FROM Media LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id"
                + " LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id"
                + " LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id"
                + " LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media._id=?", c -> {
            Artwork a = new Artwork();
            a.id = c.getLong(0);
            a.title = c.getString(1);
            a.artist = c.getString(2);
            a.path = c.getString(3);
            return a;
        }, mediaId);
    }

    @Override
    public List listSources(long sourceId) {
        return longs("SELECT _id FROM Media WHERE SourceId=?", sourceId);
    }

    @Override
    public List listPlaylists() {
        // Only tracks with a rating or some plays are returned, as Signature, rating and play
        // count, with NULL read as 0.
        return list("SELECT Signature, IFNULL(UserRating, 0), IFNULL(PlayCount, 0) FROM Media"
                + " WHERE UserRating > 0 OR PlayCount > 0", c -> new RatingRow(c.getString(0), c.getInt(1), c.getLong(2)));
    }

    @Override
    public List listByType(int type) {
        return longs("SELECT _id FROM Media WHERE Type=?", type);
    }

    @Override
    public void setPinned(long mediaId, int pinned) {
        update("UPDATE Media SET Pinned=? WHERE _id=?", pinned, mediaId);
    }

    @Override
    public long getPlayCount(long mediaId) {
        return longValue(0, "SELECT PlayCount FROM Media WHERE _id=?", mediaId);
    }

    @Override
    public int updatePlayCount(long mediaId, long playCount, long lastPlayDate) {
        return update("UPDATE Media SET PlayCount=?, LastPlayDate=? WHERE _id=?", playCount, lastPlayDate, mediaId);
    }

    @Override
    public int updatePosition(long mediaId, long position) {
        return update("UPDATE Media SET LastPlayPosition=? WHERE _id=?", position, mediaId);
    }

    @Override
    public long getPlayPosition(long mediaId) {
        return longValue(-1, "SELECT LastPlayPosition FROM Media WHERE _id=?", mediaId);
    }

    @Override
    public int updateLastPlayed(long mediaId, long lastPlayDate) {
        return update("UPDATE Media SET LastPlayDate=? WHERE _id=?", lastPlayDate, mediaId);
    }

    @Override
    public List<Long> listItems(SupportSQLiteQuery params) {
        return longs(params);
    }

    // artwork (ArtworkService)

    private static final String ARTWORK_PATHS = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS Path"
            + " FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id"
            + " LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id"
            + " LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id"
            + " WHERE Media.Type=2 AND IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) IS NOT NULL";

    @Override
    public int resetMissingArtwork() {
        // Albums are cleared first, then tracks; each loses any ArtworkId that no longer points at
        // an Artwork row. Tracks also lose flag bit 1. The returned count covers the tracks only.
        update("UPDATE Albums SET ArtworkId=NULL WHERE ArtworkId NOT IN (SELECT _id FROM Artwork)");
        return update("UPDATE Media SET ArtworkId=NULL, Flags=(IFNULL(Flags,0) & ~1)"
                + " WHERE ArtworkId IS NOT NULL AND ArtworkId NOT IN (SELECT _id FROM Artwork)");
    }

    @Override
    public void setAlbumArtwork(long albumId, long artworkId) {
        // Sets the artwork on every track of the album; the Albums row itself is not changed.
        update("UPDATE Media SET ArtworkId=? WHERE AlbumId=?", artworkId, albumId);
    }

    @Override
    public void setMediaArtwork(long mediaId, long artworkId) {
        update("UPDATE Media SET ArtworkId=? WHERE _id=?", artworkId, mediaId);
    }

    @Override
    public void setArtworkCount(long mediaId, long flag) {
        // ORs flag into Flags, with NULL treated as 0, so bits already set stay set: Flags 4 with
        // flag 1 becomes 5.
        update("UPDATE Media SET Flags=(IFNULL(Flags,0) | ?) WHERE _id=?", flag, mediaId);
    }

    @Override
    public List<Long> listPendingArtwork(long flag) {
        // Tracks without artwork whose Flags share no bit with flag. With flag 1, Flags 4 is
        // listed but Flags 5 is not, so once setArtworkCount has set the bit, the track leaves
        // this list.
        return longs("SELECT _id FROM Media WHERE ArtworkId IS NULL AND (IFNULL(Flags,0) & ?)=0", flag);
    }

    @Override
    public List<String> listRecentlyAdded(long cutoff) {
        // ARTWORK_PATHS already limits rows to Type 2 tracks with a non-null path. Grouping by
        // path makes tracks that share an album cover count once. The groups are ordered by their
        // newest DateAdded after the cutoff, and up to four are kept.
        return list(ARTWORK_PATHS + " AND Media.DateAdded>? GROUP BY Path ORDER BY MAX(Media.DateAdded) DESC LIMIT 4",
                c -> c.getString(0), cutoff);
    }

    @Override
    public List<String> listMostPlayed() {
        // Same grouping, ranked by the highest play count among each path's tracks; tracks never
        // played are left out.
        return list(ARTWORK_PATHS + " AND IFNULL(Media.PlayCount,0)>0 GROUP BY Path ORDER BY MAX(Media.PlayCount) DESC LIMIT 4",
                c -> c.getString(0));
    }

    @Override
    public List<String> listRecentlyPlayed() {
        // Same grouping, ranked by each path's latest play date; tracks never played are left out.
        return list(ARTWORK_PATHS + " AND IFNULL(Media.LastPlayDate,0)>0 GROUP BY Path ORDER BY MAX(Media.LastPlayDate) DESC LIMIT 4",
                c -> c.getString(0));
    }

    @Override
    public int deleteById(Long mediaId) {
        return update("DELETE FROM Media WHERE _id=?", mediaId);
    }

    @Override
    public List<LocalPathRow> listLocalPaths() {
        // Only Type 2 rows that have a downloaded file, each paired as its id and path.
        return list("SELECT _id, LocalPath FROM Media WHERE Type=2 AND LocalPath IS NOT NULL",
                c -> new LocalPathRow(c.getLong(0), c.getString(1)));
    }

    @Override
    public int clearLocalPath(long mediaId) {
        return update("UPDATE Media SET LocalPath=NULL WHERE _id=?", mediaId);
    }

    // playlist stats (browse)

    static PlaylistItem.Stats stats(Cursor c) {
        // SUM is NULL when no rows match, so the duration is then read as 0; COUNT(*) is never
        // NULL.
        return new PlaylistItem.Stats(c.getInt(0), c.isNull(1) ? 0L : c.getLong(1));
    }

    @Override
    public PlaylistItem.Stats getStatsForQuery(SupportSQLiteQuery query) {
        // Only the first row is used; an empty result gives zero stats.
        List<PlaylistItem.Stats> rows = list(query, MediaDaoImpl::stats);
        return rows.isEmpty() ? new PlaylistItem.Stats(0, 0L) : rows.get(0);
    }

    @Override
    public PlaylistItem.Stats getFavoritesStats() {
        return first("SELECT COUNT(*), SUM(Duration) FROM Media WHERE Type=2 AND PlayCount > 0", MediaDaoImpl::stats);
    }

    @Override
    public PlaylistItem.Stats getRecentlyRatedStats() {
        // Recently rated here means a rating above 3, so tracks rated 4 or 5 count.
        return first("SELECT COUNT(*), SUM(Duration) FROM Media WHERE Type=2 AND UserRating > 3", MediaDaoImpl::stats);
    }
}
