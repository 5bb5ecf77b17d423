/*
 * Declares the data-access calls for the Media table and nests MediaQueries, which turns QueryArgs
 * into parameterized SimpleSQLiteQuery objects for the calls that take a SupportSQLiteQuery. Each
 * builder starts from a fixed SELECT that ends in a WHERE on Media.Type. It then appends AND
 * conditions, each with its ? placeholders and arguments in matching order, followed by ORDER BY
 * and in one case LIMIT. Non-negative collection ids redirect the select to the Collection_Media
 * join table, and negative ones add smart-playlist filters. writeRating reads a path through the
 * DAO and writes a rating tag into the media file by way of a temporary copy.
 */
package unnamed;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.valreVel.media.TagEditor;
import com.valreVel.providers.NGMediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.text.Regex;

public interface MediaDao {

    /**
     * Shared builder instance, so callers can produce the query arguments for this interface
     * without referring to MediaQueries directly.
     */
    MediaQueries QUERIES = MediaQueries.INSTANCE;

    int getCount();

    Cursor getAllCursor();

    Cursor getCursor();

    List listRecent();

    PagingSource<Integer, SongItem> mediaPagingSource(SupportSQLiteQuery params);

    List listAll();

    List listByCollection(long collectionId);

    List getAllIds();

    List listMatchingMedia(SupportSQLiteQuery params);

    List listByAlbum(long albumId);

    List listByArtist(long artistId);

    PlaylistItem.Stats findSummary(SupportSQLiteQuery params);

    List findByFilter(SupportSQLiteQuery params);

    List listByQuery(SupportSQLiteQuery params);

    PagingSource<Integer, VideoItem> videoPagingSource(SupportSQLiteQuery params);

    Cursor getArtistCursor(long artistId);

    int countInCollection(long collectionId, long mediaId);

    int countMatching(long first, long second, long third);

    int countByAlbum(long albumId, long exclude);

    int countByArtist(long artistId, long exclude);

    int countByGenre(long genreId, long exclude);

    int countByFolder(long folderId);

    int countInFolder(long collectionId, long mediaId);

    int countBySource(long sourceId, long mediaId);

    int updateTitle(long mediaId, String name);

    long getDateAdded(long mediaId);

    String getLocalPath(long mediaId);

    String getFilePath(long mediaId);

    MediaEntry findByPath(String path);

    int updateRating(long mediaId, int rating);

    long getDuration(long mediaId);

    Long findIdByName(long parentId, String mediaPath);

    Long findIdByNameAndParent(String name, long parentId);

    MediaEntry getMediaById(long id);

    Artwork getArtwork(long mediaId);

    List listSources(long sourceId);

    List listPlaylists();

    List listByType(int folderId);

    void setPinned(long mediaId, int pinned);

    long getPlayCount(long mediaId);

    int updatePlayCount(long mediaId, long playCount, long lastPlayDate);

    int updatePosition(long mediaId, long position);

    /** The position updatePosition stored (LastPlayPosition), -1 when none is kept. */
    long getPlayPosition(long mediaId);

    int updateLastPlayed(long mediaId, long lastPlayDate);

    List<Long> listItems(SupportSQLiteQuery params);

    // artwork (ArtworkService). Media.Flags bits: 1 artwork done, 2 embedded picture found,
    // 4 nothing embedded.

    /** Albums and media whose artwork row is gone get ArtworkId NULL, media flag 1 cleared; returns how many media. */
    int resetMissingArtwork();

    /** Gives every track of the album this artwork. */
    void setAlbumArtwork(long albumId, long artworkId);

    void setMediaArtwork(long mediaId, long artworkId);

    /** Sets the flag bit in Media.Flags. */
    void setArtworkCount(long mediaId, long flag);

    /** Media with no artwork whose Flags lack the flag (flag 1: not yet processed). */
    List<Long> listPendingArtwork(long flag);

    /** Artwork files of the songs added after the cutoff, newest first, each file once. */
    List<String> listRecentlyAdded(long cutoff);

    /** Artwork files of the most played songs, each file once. */
    List<String> listMostPlayed();

    /** Artwork files of the last played songs, each file once. */
    List<String> listRecentlyPlayed();

    // playlist stats (browse: PlaylistsFragment subtitles)

    /** Song count and total duration of a stats query (columns: count, duration sum). */
    PlaylistItem.Stats getStatsForQuery(SupportSQLiteQuery query);

    /** Stats of the most played smart playlist (-3): songs played at least once. */
    PlaylistItem.Stats getFavoritesStats();

    /** Stats of the top rated smart playlist (-4): songs rated above 3. */
    PlaylistItem.Stats getRecentlyRatedStats();

    /** The "recently added" cutoff time (ms), as for the recently added playlist. */
    static long recentlyAddedCutoff() {
        // Uses the same fourteen-day rule as the -2 collection filter and recentlyAdded, but the
        // clock is read afresh on each call.
        return MediaQueries.INSTANCE.getRecentThreshold();
    }

    final class MediaQueries {
        /**
         * Shared FROM/WHERE tail for buildMediaQuery and buildColumnQuery. It joins Artists so
         * that the filter's Artists.Name term resolves, and it ends in a WHERE so that every later
         * condition can start with AND.
         */
        public static final String ARTIST_FROM_CLAUSE = "FROM Media LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id WHERE Type=2";
        /**
         * Track artwork wins over album artwork through IFNULL. Media._id, Media.LocalPath and
         * Media.Size appear here as text that buildQuery searches for when it renames the id
         * column or inserts Media.FileName.
         */
        public static final String MEDIA_QUERY = "SELECT Media._id, Media.LocalPath, Media.Size, Media.Title, Media.Pinned, Artists.Name AS ArtistName, IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkPath, IFNULL(TrackArtwork.DateModified, AlbumArtwork.DateModified) AS ArtworkDateModified, Sources.Type AS SourceType FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2";
        public static final MediaQueries INSTANCE = new MediaQueries();

        /**
         * Default-argument bridge: when bit 2 of the mask is set, artistsOnly was not supplied and
         * becomes false.
         */
        public static SimpleSQLiteQuery buildBaseQuery$default(MediaQueries mediaQueries, QueryArgs queryArgs, boolean artistsOnly, int mask, Object marker) {
            if ((mask & 2) != 0) {
                artistsOnly = false;
            }
            return mediaQueries.buildBaseQuery(queryArgs, artistsOnly);
        }

        /**
         * Mask 8 leaves selectMediaId at false, and artistsOnly is passed on as buildQuery's
         * byFolder, so true adds a folder condition.
         */
        public final SimpleSQLiteQuery buildBaseQuery(QueryArgs queryArgs, boolean artistsOnly) {
            return buildQuery$default(this, MEDIA_QUERY, queryArgs, artistsOnly, false, 8, null);
        }

        /**
         * Selects only Media._id. artistsOnly is passed on as byFolder and mediaOnly as
         * selectMediaId; true keeps Media._id as the column under a collection instead of
         * switching to Collection_Media._id.
         */
        public final SimpleSQLiteQuery buildMediaQuery(QueryArgs queryArgs, boolean artistsOnly, boolean mediaOnly) {
            return buildQuery("SELECT Media._id " + ARTIST_FROM_CLAUSE, queryArgs, artistsOnly, mediaOnly);
        }

        /**
         * Bit 2 defaults artistsOnly and bit 4 defaults mediaOnly, both to false.
         */
        public static SimpleSQLiteQuery buildMediaQuery$default(MediaQueries mediaQueries, QueryArgs queryArgs, boolean artistsOnly, boolean mediaOnly, int mask, Object marker) {
            if ((mask & 2) != 0) {
                artistsOnly = false;
            }
            if ((mask & 4) != 0) {
                mediaOnly = false;
            }
            return mediaQueries.buildMediaQuery(queryArgs, artistsOnly, mediaOnly);
        }

        /**
         * Mask 12 leaves byFolder and selectMediaId false. The column text is spliced into the SQL
         * as is, so it must be a valid column expression. Under a collection, a column without
         * Media._id gets no MediaId alias.
         */
        public final SimpleSQLiteQuery buildColumnQuery(String column, QueryArgs queryArgs) {
            return buildQuery$default(this, "SELECT " + column + " " + ARTIST_FROM_CLAUSE, queryArgs, false, false, 12, null);
        }

        /**
         * Goes through buildRawQuery, so the collection, composer, artist, album, genre and folder
         * fields of QueryArgs have no effect on these Type=1 rows; only the media's own artwork is
         * joined.
         */
        public final SimpleSQLiteQuery buildVideoQuery(QueryArgs queryArgs) {
            return buildRawQuery("SELECT Media._id AS _id, Media.LocalPath AS LocalPath, Media.Title AS Title, Media.Duration AS Duration, Media.Pinned AS Pinned, Artwork.LocalPath AS ArtworkPath, Sources.Type AS SourceType FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artwork ON Media.ArtworkId=Artwork._id WHERE Media.Type=1", queryArgs);
        }

        /**
         * Reduced builder used for video. It honours only localOnly, filter, sourceIds and
         * sortOrder, and it matches filter words against the title alone.
         */
        public final SimpleSQLiteQuery buildRawQuery(String sql, QueryArgs queryArgs) {
            ArrayList args = new ArrayList();
            StringBuilder builder = new StringBuilder(sql);
            // Boolean.TRUE.equals treats a null localOnly as false.
            if (Boolean.TRUE.equals(queryArgs.getLocalOnly())) {
                builder.append(" AND Media.LocalPath IS NOT NULL");
            }
            String filter = queryArgs.getFilter();
            int i = 0;
            if (filter != null) {
                // Each space-separated word adds its own LIKE, so every word must occur in the
                // title. Two spaces in a row give an empty word whose %% pattern matches any
                // non-null title, and % or _ inside a word act as wildcards.
                for (String str : (List<String>) new Regex(" ").split(filter, 0)) {
                    builder.append(" AND Media.Title LIKE ?");
                    args.add("%" + str + "%");
                }
            }
            List sourceIds = queryArgs.getSourceIds();
            if (sourceIds != null) {
                builder.append(" AND Media.SourceId IN (");
                int size = sourceIds.size();
                while (i < size) {
                    // Writes one placeholder per id, for example three ids give IN (?,?,?); an
                    // empty list leaves IN ().
                    builder.append(i == sourceIds.size() - 1 ? "?" : "?,");
                    args.add(sourceIds.get(i));
                    i++;
                }
                builder.append(")");
            }
            String sortOrder = queryArgs.getSortOrder();
            if (sortOrder != null) {
                // The sort text is raw SQL and must come after every condition, which is why it is
                // appended last.
                builder.append(" ORDER BY " + sortOrder);
            }
            String query = builder.toString();
            Object[] array = args.toArray();
            return new SimpleSQLiteQuery(query, array);
        }

        /**
         * Bit 4 defaults byFolder and bit 8 defaults selectMediaId, both to false.
         */
        public static SimpleSQLiteQuery buildQuery$default(MediaQueries mediaQueries, String query, QueryArgs queryArgs, boolean byFolder, boolean selectMediaId, int mask, Object marker) {
            if ((mask & 4) != 0) {
                byFolder = false;
            }
            if ((mask & 8) != 0) {
                selectMediaId = false;
            }
            return mediaQueries.buildQuery(query, queryArgs, byFolder, selectMediaId);
        }

        /**
         * Builds the SQL and the argument list side by side, so each ? must be matched by one
         * args.add in the same order. The collection id is added first because its placeholder is
         * inserted straight after WHERE, ahead of every other condition. The query must contain
         * WHERE followed by a space.
         */
        public final SimpleSQLiteQuery buildQuery(String query, QueryArgs queryArgs, boolean byFolder, boolean selectMediaId) {
            ArrayList args = new ArrayList();
            Long collectionId = queryArgs.getCollectionId();
            int i = 0;
            StringBuilder builder;
            if (collectionId != null) {
                long id = collectionId.longValue();
                // Zero and above is a stored collection; negative ids name smart lists.
                if (id >= 0L) {
                    // a real collection: select from its join table instead of Media
                    args.add(Long.valueOf(id));
                    // Media rows are reached through Signature. The LEFT OUTER JOIN keeps
                    // collection rows that have no matching media, with NULL Media columns.
                    String collectionQuery = query.replace("FROM Media",
                            "FROM Collection_Media LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature");
                    StringBuilder collectionBuilder = new StringBuilder(collectionQuery);
                    // The id-only query becomes SELECT Collection_Media._id (offset 7 is just
                    // after SELECT plus a space) unless selectMediaId keeps Media._id.
                    if (collectionBuilder.toString().startsWith("SELECT Media._id FROM")) {
                        if (!selectMediaId) {
                            collectionBuilder.insert(7, "Collection_");
                        }
                    } else {
                        // For other queries, 9 is the length of Media._id. "SELECT Media._id,
                        // Media.LocalPath" becomes "SELECT Media._id AS MediaId,
                        // Collection_Media._id AS _id, Media.LocalPath", so _id then identifies
                        // the collection entry.
                        int index = collectionBuilder.indexOf("Media._id");
                        if (index != -1) {
                            index += 9;
                            collectionBuilder.insert(index, " AS MediaId, Collection_Media._id AS _id");
                        }
                    }
                    // Putting the condition right after WHERE lines its ? up with the collection
                    // id that was added to args first.
                    builder = collectionBuilder.insert(collectionBuilder.indexOf("WHERE ") + 6,
                            "Collection_Media.CollectionId=? AND ");
                } else {
                    // negative ids filter by rating, play count or date added
                    builder = new StringBuilder(query);
                    String condition;
                    // -4 keeps ratings above 3, -3 keeps media played at least once, and -2 keeps
                    // media added in the last fourteen days. Any other negative id, such as -1,
                    // adds no condition. The -2 cutoff is written into the SQL as a literal rather
                    // than bound.
                    if (id == -4L) {
                        condition = " AND Media.UserRating > 3";
                    } else if (id == -3L) {
                        condition = " AND Media.PlayCount > 0";
                    } else if (id == -2L) {
                        condition = " AND Media.DateAdded > " + getRecentThreshold();
                    } else {
                        condition = null;
                    }
                    if (condition != null) {
                        builder.append(condition);
                    }
                }
            } else {
                builder = new StringBuilder(query);
            }
            String sortOrder = queryArgs.getSortOrder();
            // Sorting by file name needs Media.FileName in the select list, so it is inserted
            // before Media.Size. For example, "Media.LocalPath, Media.Size" becomes
            // "Media.LocalPath, Media.FileName, Media.Size". Queries without Media.Size are left
            // unchanged.
            if (sortOrder != null && sortOrder.contains("Media.FileName")) {
                int index = builder.indexOf("Media.Size");
                if (index != -1) {
                    builder.insert(index, "Media.FileName, ");
                }
            }
            if (Boolean.TRUE.equals(queryArgs.getLocalOnly())) {
                builder.append(" AND Media.LocalPath IS NOT NULL");
            }
            // Composer, artist, album and genre follow in this fixed order, each value added right
            // after its placeholder.
            Number composerId = queryArgs.getComposerId();
            if (composerId != null) {
                builder.append(" AND Media.ComposerId=?");
                args.add(Long.valueOf(composerId.longValue()));
            }
            Number artistId = queryArgs.getArtistId();
            if (artistId != null) {
                builder.append(" AND Media.ArtistId=?");
                args.add(Long.valueOf(artistId.longValue()));
            }
            Number albumId = queryArgs.getAlbumId();
            if (albumId != null) {
                builder.append(" AND Media.AlbumId=?");
                args.add(Long.valueOf(albumId.longValue()));
            }
            Number genreId = queryArgs.getGenreId();
            if (genreId != null) {
                builder.append(" AND Media.GenreId=?");
                args.add(Long.valueOf(genreId.longValue()));
            }
            // With byFolder set, a null folder id selects media that have no folder rather than
            // skipping the condition.
            if (byFolder) {
                Long folderId = queryArgs.getFolderId();
                if (folderId == null) {
                    builder.append(" AND Media.FolderId IS NULL");
                } else {
                    builder.append(" AND Media.FolderId=?");
                    args.add(folderId);
                }
            }
            String filter = queryArgs.getFilter();
            if (filter != null) {
                // a single "codec:" or "src:" term narrows by codec or source type
                List<String> terms = (List<String>) new Regex(" ").split(filter, 0);
                // codec: needs at least one character after its six-letter prefix; a bare "codec:"
                // falls through to the text search. The name is turned into an AudioCodec, and its
                // integer value is compared.
                if (terms.size() == 1 && terms.get(0).length() > 6 && terms.get(0).startsWith("codec:")) {
                    String codecName = terms.get(0).substring(6);
                    NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.fromName(codecName);
                    builder.append(" AND AudioCodec=?");
                    args.add(Integer.valueOf(codec.getValue()));
                } else if (terms.size() == 1 && terms.get(0).length() > 4 && terms.get(0).startsWith("src:")) {
                    String source = terms.get(0).substring(4);
                    // Only cloud and local add a condition; any other src: word adds nothing and
                    // is not searched as text either.
                    if (source.equals("cloud")) {
                        // The source type is read from Sources, so the condition also works in
                        // queries that do not join Sources.
                        builder.append(" AND (SELECT Type FROM Sources WHERE Sources._id=Media.SourceId) IN (" + NGMediaStore.SourceType.Dropbox.getValue() + ","
                                + NGMediaStore.SourceType.OneDrive.getValue() + "," + NGMediaStore.SourceType.GoogleDrive.getValue() + ")");
                    } else if (source.equals("local")) {
                        builder.append(" AND (SELECT Type FROM Sources WHERE Sources._id=Media.SourceId)=" + NGMediaStore.SourceType.Local.getValue());
                    }
                } else {
                    for (String term : terms) {
                        // Title and artist name are joined without a separator, so a word can
                        // match across the boundary. When Artists.Name is NULL the joined value is
                        // NULL and the row cannot match.
                        builder.append(" AND Media.Title||Artists.Name LIKE ?");
                        args.add("%" + term + "%");
                    }
                }
            }
            List sourceIds = queryArgs.getSourceIds();
            if (sourceIds != null) {
                builder.append(" AND Media.SourceId IN (");
                int size = sourceIds.size();
                // Same placeholder expansion as in buildRawQuery; i starts from the 0 set before
                // the collection branch.
                while (i < size) {
                    builder.append(i == sourceIds.size() - 1 ? "?" : "?,");
                    args.add(sourceIds.get(i));
                    i++;
                }
                builder.append(")");
            }
            String orderBy = queryArgs.getSortOrder();
            if (orderBy != null) {
                builder.append(" ORDER BY " + orderBy);
            }
            Long limitCollectionId = queryArgs.getCollectionId();
            // The most-played list (-3) is capped at 25 rows after the ORDER BY, so the sort
            // decides which 25 are returned.
            if (limitCollectionId != null && limitCollectionId.longValue() == -3L) {
                builder.append(" LIMIT 25");
            }
            String result = builder.toString();
            Object[] array = args.toArray();
            return new SimpleSQLiteQuery(result, array);
        }

        /** Stats query of the recently added smart playlist (-2): songs added in the last fourteen days. */
        public final SimpleSQLiteQuery recentlyAdded() {
            // Returns COUNT then SUM, the column order getStatsForQuery reads; SUM is NULL when no
            // row matches.
            return new SimpleSQLiteQuery("SELECT COUNT(*), SUM(Duration) FROM Media WHERE Type=? AND DateAdded > ?",
                    new Object[]{NGMediaStore.MediaType.Audio.getValue(), getRecentThreshold()});
        }

        // fourteen days before now, in milliseconds
        public final long getRecentThreshold() {
            // 1209600000 is 14 × 24 × 60 × 60 × 1000.
            return System.currentTimeMillis() - 1209600000;
        }

        /**
         * Changes the file only, not the database rating. It returns quietly when there is no
         * local path and logs failures instead of throwing them. The copy sits beside the original
         * under a random UUID name with the same extension.
         */
        public final void writeRating(MediaDao dao, long mediaId, int rating) {
            String localPath = dao.getLocalPath(mediaId);
            if (localPath == null) {
                return;
            }
            File file = new File(localPath);
            String uuid = UUID.randomUUID().toString();
            String extension = FileUtils2.getExtension(localPath);
            // the tag is written to a copy, which then replaces the original
            File tmpFile = new File(file.getParentFile(), uuid + "." + extension);
            if (!FileUtils.copyFile(file, tmpFile)) {
                Logger.error("MediaDao", "error copying file for metadata edit: " + localPath);
                return;
            }
            TagEditor tagEditor = new TagEditor();
            try {
                try {
                    // The catch covers open, setRating and save; a save that returns false is
                    // logged separately and skips the rename.
                    tagEditor.open(tmpFile.getPath());
                    tagEditor.setRating(rating);
                    if (!tagEditor.save()) {
                        Logger.error("MediaDao", "error writing metadata to " + localPath);
                    } else if (!tmpFile.renameTo(file)) {
                        Logger.error("MediaDao", "error moving file to " + localPath);
                    } else {
                        Logger.debug("MediaDao", "wrote metadata to " + localPath);
                    }
                } catch (Exception e) {
                    Logger.exception("MediaDao", "error writing metadata to " + localPath, e);
                }
            } finally {
                // The editor is always closed. The copy still exists only if saving or renaming
                // failed, and deleting it then leaves the original file untouched.
                tagEditor.close();
                if (tmpFile.exists()) {
                    Logger.debug("MediaDao", "deleting tmpFile");
                    tmpFile.delete();
                }
            }
        }
    }

    /** Deletes one Media row (player shell: delete songs); returns the number of rows deleted. */
    int deleteById(Long mediaId);

    /** Offline copies (podcast area, DownloadService): cloud media (Type=2) with a downloaded LocalPath. */
    List<LocalPathRow> listLocalPaths();

    /** Forgets the offline copy of one cloud item (LocalPath = NULL); returns the rows changed. */
    int clearLocalPath(long mediaId);
}
