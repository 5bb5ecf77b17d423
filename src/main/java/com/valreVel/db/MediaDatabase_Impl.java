/*
 * Implements the Room database for a media library with ten tables: artists, composers, albums,
 * genres, sources, folders, media, artwork, collections and collection membership.
 * createOpenHelper supplies a RoomOpenHelper delegate that creates, drops, opens and validates
 * this schema at version 27. Opening stores the live connection and starts the invalidation
 * tracker before any registered callback runs. createInvalidationTracker lists the same ten tables
 * so observers hear about changes, and clearAllTables empties all of them in one transaction. Each
 * DAO getter builds its implementation lazily, once per database instance, under a lock on this
 * object, and getRequiredTypeConverters reports the converters those implementations need.
 */
package com.valreVel.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import unnamed.AlbumDao;
import unnamed.ArtistDao;
import unnamed.ArtworkDao;
import unnamed.ArtworkDaoImpl;
import unnamed.AlbumDaoImpl;
import unnamed.ArtistDaoImpl;
import unnamed.ComposerDao;
import unnamed.ComposerDaoImpl;
import unnamed.GenreDao;
import unnamed.GenreDaoImpl;
import unnamed.MediaDao;
import unnamed.MediaDaoImpl;
import unnamed.MediaEntryDao;
import unnamed.MediaEntryDaoImpl;
import unnamed.PlaylistDao;
import unnamed.PlaylistDaoImpl;
import unnamed.QueryDao;
import unnamed.QueryDaoImpl;
import unnamed.SearchDao;
import unnamed.SearchDaoImpl;
import unnamed.FolderDao;
import unnamed.FolderDaoImpl;

/**
 * Raw HashSet, List, Map and Set types below, in the foreign-key sets and the auto-migration
 * methods, would produce unchecked warnings that this annotation silences.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaDatabase_Impl extends MediaDatabase {
  // Each DAO field starts null and its getter assigns it at most once. volatile makes a fully
  // built instance visible to threads that read the field outside the synchronized block of the
  // double-checked pattern.
  public volatile AlbumDao albumDao;

  public volatile ArtistDao artistDao;

  // Filled by getCollectionDao.
  public volatile QueryDao queryDao;

  public volatile GenreDao genreDao;

  public volatile SearchDao searchDao;

  public volatile PlaylistDao playlistDao;

  // Filled by getMediaDao.
  public volatile MediaEntryDao mediaEntryDao;

  // Filled by getRatingDao, so getMediaDao returns mediaEntryDao and never this field.
  public volatile MediaDao mediaDao;

  public volatile ComposerDao composerDao;

  public volatile ArtworkDao artworkDao;

  public volatile FolderDao folderDao;

  // Room calls this while building the database. The returned helper does not open the file yet;
  // the delegate's callbacks run when a connection is first requested.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate carries schema version 27, which RoomOpenHelper checks against the stored
    // version to choose migrations. It also compares the identity hash passed after the delegate
    // with the one stored in room_master_table, falling back to the second, legacy hash.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(27) {
      // Runs on a brand-new file to create every table and index and then record the identity
      // hash. It also runs after dropAllTables during a destructive migration, so both methods
      // must name the same tables.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table uses an AUTOINCREMENT _id, so SQLite never reuses the id of a deleted row.
        // Nullable INTEGER columns such as Pinned and Flags may hold NULL, and validation expects
        // them with notNull false.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Artists` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `ArtworkId` INTEGER, `ArtworkSearchDate` INTEGER, `Biography` TEXT, `BiographySearchDate` INTEGER, `Pinned` INTEGER, `Flags` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Composers` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `Pinned` INTEGER)");
        // ArtistId is NOT NULL, so every album row needs an artist id, but no foreign key checks
        // that the artist row exists.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Albums` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `ArtistId` INTEGER NOT NULL, `ArtworkId` INTEGER, `ArtworkLocalSearchDate` INTEGER, `ArtworkOnlineSearchDate` INTEGER, `Pinned` INTEGER, `Flags` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Genres` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `Pinned` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Sources` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Type` INTEGER NOT NULL, `Info` TEXT)");
        // ParentId is nullable, so a folder can have no parent, and no constraint ties it to an
        // existing folder.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Folders` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `ParentId` INTEGER, `Pinned` INTEGER)");
        // Media rows point to artist, composer, album and genre through NOT NULL ids, while the
        // source, folder and artwork ids are nullable. Any column added here also needs an entry
        // in the Media validation map, or opening fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Signature` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `SourceId` INTEGER, `RemoteId` TEXT, `Pinned` INTEGER, `LocalPath` TEXT, `RemotePath` TEXT, `FileName` TEXT, `FolderId` INTEGER, `Size` INTEGER NOT NULL, `Type` INTEGER NOT NULL, `MimeType` TEXT, `AudioCodec` INTEGER, `Title` TEXT NOT NULL, `SortTitle` TEXT NOT NULL, `ArtistId` INTEGER NOT NULL, `ComposerId` INTEGER NOT NULL, `AlbumId` INTEGER NOT NULL, `GenreId` INTEGER NOT NULL, `TrackNumber` INTEGER, `Duration` INTEGER, `Year` INTEGER, `PlayCount` INTEGER, `UserRating` INTEGER, `LastPlayPosition` INTEGER, `LastPlayDate` INTEGER, `ArtworkId` INTEGER, `Flags` INTEGER)");
        // Both Media indexes are non-unique, so several rows may share a Signature or a LocalPath.
        // Their names and columns must match the Index entries in onValidateSchema.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `MediaSignatureIndex` ON `Media` (`Signature`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `MediaLocalPathIndex` ON `Media` (`LocalPath`)");
        // Artwork needs a LocalPath and may leave Signature null; the next two statements index
        // both columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Artwork` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `LocalPath` TEXT NOT NULL, `Signature` TEXT, `DateModified` INTEGER NOT NULL, `VibrantColor` INTEGER)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `ArtworkLocalPathIndex` ON `Artwork` (`LocalPath`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `ArtworkSignatureIndex` ON `Artwork` (`Signature`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Collections` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `RemoteId` TEXT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `Type` INTEGER NOT NULL, `ArtworkId` INTEGER, `DateAdded` INTEGER NOT NULL, `DateModified` INTEGER NOT NULL, `Pinned` INTEGER)");
        // A membership row holds a CollectionId, a media Signature rather than a media _id, and a
        // PlayOrder. With no foreign keys, deleting a collection or media row does not delete
        // these rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Collection_Media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `CollectionId` INTEGER NOT NULL, `Signature` TEXT NOT NULL, `PlayOrder` INTEGER NOT NULL)");
        // room_master_table is Room's bookkeeping table. It is left out of dropAllTables, the
        // invalidation tracker and clearAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash in the single row with a fixed id, and INSERT OR REPLACE
        // overwrites that row if it already exists. The value must equal the first hash passed to
        // RoomOpenHelper, or every open fails the identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fa350bfdbdf98522c4c618236d4d07f2')");
      }

      // Drops all ten tables, which also removes their indexes, then tells each registered
      // callback, in list order, that data was destroyed. createAllTables runs afterwards to
      // rebuild the schema.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Artists`");
        _db.execSQL("DROP TABLE IF EXISTS `Composers`");
        _db.execSQL("DROP TABLE IF EXISTS `Albums`");
        _db.execSQL("DROP TABLE IF EXISTS `Genres`");
        _db.execSQL("DROP TABLE IF EXISTS `Sources`");
        _db.execSQL("DROP TABLE IF EXISTS `Folders`");
        _db.execSQL("DROP TABLE IF EXISTS `Media`");
        _db.execSQL("DROP TABLE IF EXISTS `Artwork`");
        _db.execSQL("DROP TABLE IF EXISTS `Collections`");
        _db.execSQL("DROP TABLE IF EXISTS `Collection_Media`");
        // mCallbacks may be null, so each callback loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file and only forwards the event, since the tables
      // already exist.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Sets mDatabase and starts invalidation tracking on this connection before the callbacks
      // run, so any callback works against an instance whose connection and tracker are already in
      // place.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before migrations; nothing is needed at this point.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      // After migrations, removes any FTS content-sync triggers that Room's utility finds by their
      // name prefix.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Called after create or migration to compare the live schema with the one this class
      // expects. Tables are checked in a fixed order, and the first mismatch returns a failure
      // whose message shows the expected and found TableInfo, so later tables are not checked.
      // Room aborts the open with that message.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsArtists = new HashMap<String, TableInfo.Column>(10);
        // Column arguments are name, SQL type, notNull, primary-key position, default value and
        // origin. _id reports notNull false because INTEGER PRIMARY KEY was declared without NOT
        // NULL, and position 1 marks it as the only key column.
        _columnsArtists.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsArtists.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, 1));
        _columnsArtists.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, 1));
        _columnsArtists.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, 1));
        _columnsArtists.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0, null, 1));
        _columnsArtists.put("ArtworkSearchDate", new TableInfo.Column("ArtworkSearchDate", "INTEGER", false, 0, null, 1));
        _columnsArtists.put("Biography", new TableInfo.Column("Biography", "TEXT", false, 0, null, 1));
        _columnsArtists.put("BiographySearchDate", new TableInfo.Column("BiographySearchDate", "INTEGER", false, 0, null, 1));
        _columnsArtists.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, 1));
        _columnsArtists.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0, null, 1));
        // Artists declares no foreign keys or indexes, so both sets stay empty.
        final HashSet _foreignKeysArtists = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesArtists = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoArtists = new TableInfo("Artists", _columnsArtists, _foreignKeysArtists, _indicesArtists);
        // TableInfo.read inspects the table as it exists in the file. A missing table yields an
        // info with no columns, which fails the comparison.
        final TableInfo _existingArtists = TableInfo.read(_db, "Artists");
        if (!_infoArtists.equals(_existingArtists)) {
          return new RoomOpenHelper.ValidationResult(false, "Artists(com.valreVel.db.models.Artist).\n"
                  + " Expected:\n" + _infoArtists + "\n"
                  + " Found:\n" + _existingArtists);
        }
        // Each remaining table repeats the same steps with its own columns: build the expected
        // info, read the actual one, compare.
        final HashMap<String, TableInfo.Column> _columnsComposers = new HashMap<String, TableInfo.Column>(5);
        _columnsComposers.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsComposers.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, 1));
        _columnsComposers.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, 1));
        _columnsComposers.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, 1));
        _columnsComposers.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysComposers = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesComposers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoComposers = new TableInfo("Composers", _columnsComposers, _foreignKeysComposers, _indicesComposers);
        final TableInfo _existingComposers = TableInfo.read(_db, "Composers");
        if (!_infoComposers.equals(_existingComposers)) {
          return new RoomOpenHelper.ValidationResult(false, "Composers(com.valreVel.db.models.Composer).\n"
                  + " Expected:\n" + _infoComposers + "\n"
                  + " Found:\n" + _existingComposers);
        }
        // notNull flags must mirror the CREATE statement exactly: Name, SortName, DateAdded and
        // ArtistId true, all other columns false.
        final HashMap<String, TableInfo.Column> _columnsAlbums = new HashMap<String, TableInfo.Column>(10);
        _columnsAlbums.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsAlbums.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, 1));
        _columnsAlbums.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, 1));
        _columnsAlbums.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("ArtistId", new TableInfo.Column("ArtistId", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("ArtworkLocalSearchDate", new TableInfo.Column("ArtworkLocalSearchDate", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("ArtworkOnlineSearchDate", new TableInfo.Column("ArtworkOnlineSearchDate", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysAlbums = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesAlbums = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbums = new TableInfo("Albums", _columnsAlbums, _foreignKeysAlbums, _indicesAlbums);
        final TableInfo _existingAlbums = TableInfo.read(_db, "Albums");
        if (!_infoAlbums.equals(_existingAlbums)) {
          return new RoomOpenHelper.ValidationResult(false, "Albums(com.valreVel.db.models.Album).\n"
                  + " Expected:\n" + _infoAlbums + "\n"
                  + " Found:\n" + _existingAlbums);
        }
        final HashMap<String, TableInfo.Column> _columnsGenres = new HashMap<String, TableInfo.Column>(5);
        _columnsGenres.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsGenres.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, 1));
        _columnsGenres.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, 1));
        _columnsGenres.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, 1));
        _columnsGenres.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysGenres = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesGenres = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGenres = new TableInfo("Genres", _columnsGenres, _foreignKeysGenres, _indicesGenres);
        final TableInfo _existingGenres = TableInfo.read(_db, "Genres");
        if (!_infoGenres.equals(_existingGenres)) {
          return new RoomOpenHelper.ValidationResult(false, "Genres(com.valreVel.db.models.Genre).\n"
                  + " Expected:\n" + _infoGenres + "\n"
                  + " Found:\n" + _existingGenres);
        }
        final HashMap<String, TableInfo.Column> _columnsSources = new HashMap<String, TableInfo.Column>(3);
        _columnsSources.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsSources.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, 1));
        _columnsSources.put("Info", new TableInfo.Column("Info", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysSources = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesSources = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSources = new TableInfo("Sources", _columnsSources, _foreignKeysSources, _indicesSources);
        final TableInfo _existingSources = TableInfo.read(_db, "Sources");
        if (!_infoSources.equals(_existingSources)) {
          return new RoomOpenHelper.ValidationResult(false, "Sources(com.valreVel.db.models.Source).\n"
                  + " Expected:\n" + _infoSources + "\n"
                  + " Found:\n" + _existingSources);
        }
        final HashMap<String, TableInfo.Column> _columnsFolders = new HashMap<String, TableInfo.Column>(4);
        _columnsFolders.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsFolders.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, 1));
        _columnsFolders.put("ParentId", new TableInfo.Column("ParentId", "INTEGER", false, 0, null, 1));
        _columnsFolders.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysFolders = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesFolders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolders = new TableInfo("Folders", _columnsFolders, _foreignKeysFolders, _indicesFolders);
        final TableInfo _existingFolders = TableInfo.read(_db, "Folders");
        if (!_infoFolders.equals(_existingFolders)) {
          return new RoomOpenHelper.ValidationResult(false, "Folders(com.valreVel.db.models.Folder).\n"
                  + " Expected:\n" + _infoFolders + "\n"
                  + " Found:\n" + _existingFolders);
        }
        // The capacity of 29 equals the number of Media columns. Every column in the CREATE
        // statement needs one entry here with the same type and notNull flag, or validation fails.
        final HashMap<String, TableInfo.Column> _columnsMedia = new HashMap<String, TableInfo.Column>(29);
        _columnsMedia.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsMedia.put("Signature", new TableInfo.Column("Signature", "TEXT", true, 0, null, 1));
        _columnsMedia.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, 1));
        _columnsMedia.put("SourceId", new TableInfo.Column("SourceId", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("RemoteId", new TableInfo.Column("RemoteId", "TEXT", false, 0, null, 1));
        _columnsMedia.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("LocalPath", new TableInfo.Column("LocalPath", "TEXT", false, 0, null, 1));
        _columnsMedia.put("RemotePath", new TableInfo.Column("RemotePath", "TEXT", false, 0, null, 1));
        _columnsMedia.put("FileName", new TableInfo.Column("FileName", "TEXT", false, 0, null, 1));
        _columnsMedia.put("FolderId", new TableInfo.Column("FolderId", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("Size", new TableInfo.Column("Size", "INTEGER", true, 0, null, 1));
        _columnsMedia.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, 1));
        _columnsMedia.put("MimeType", new TableInfo.Column("MimeType", "TEXT", false, 0, null, 1));
        _columnsMedia.put("AudioCodec", new TableInfo.Column("AudioCodec", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("Title", new TableInfo.Column("Title", "TEXT", true, 0, null, 1));
        _columnsMedia.put("SortTitle", new TableInfo.Column("SortTitle", "TEXT", true, 0, null, 1));
        _columnsMedia.put("ArtistId", new TableInfo.Column("ArtistId", "INTEGER", true, 0, null, 1));
        _columnsMedia.put("ComposerId", new TableInfo.Column("ComposerId", "INTEGER", true, 0, null, 1));
        _columnsMedia.put("AlbumId", new TableInfo.Column("AlbumId", "INTEGER", true, 0, null, 1));
        _columnsMedia.put("GenreId", new TableInfo.Column("GenreId", "INTEGER", true, 0, null, 1));
        _columnsMedia.put("TrackNumber", new TableInfo.Column("TrackNumber", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("Duration", new TableInfo.Column("Duration", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("Year", new TableInfo.Column("Year", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("PlayCount", new TableInfo.Column("PlayCount", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("UserRating", new TableInfo.Column("UserRating", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("LastPlayPosition", new TableInfo.Column("LastPlayPosition", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("LastPlayDate", new TableInfo.Column("LastPlayDate", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysMedia = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesMedia = new HashSet<TableInfo.Index>(2);
        // Each Index entry gives the name, unique false, the column list and ASC order. A renamed,
        // missing or extra index in the file makes the sets unequal.
        _indicesMedia.add(new TableInfo.Index("MediaSignatureIndex", false, Arrays.asList("Signature"), Arrays.asList("ASC")));
        _indicesMedia.add(new TableInfo.Index("MediaLocalPathIndex", false, Arrays.asList("LocalPath"), Arrays.asList("ASC")));
        final TableInfo _infoMedia = new TableInfo("Media", _columnsMedia, _foreignKeysMedia, _indicesMedia);
        final TableInfo _existingMedia = TableInfo.read(_db, "Media");
        if (!_infoMedia.equals(_existingMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "Media(com.valreVel.db.models.Media).\n"
                  + " Expected:\n" + _infoMedia + "\n"
                  + " Found:\n" + _existingMedia);
        }
        final HashMap<String, TableInfo.Column> _columnsArtwork = new HashMap<String, TableInfo.Column>(5);
        _columnsArtwork.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsArtwork.put("LocalPath", new TableInfo.Column("LocalPath", "TEXT", true, 0, null, 1));
        _columnsArtwork.put("Signature", new TableInfo.Column("Signature", "TEXT", false, 0, null, 1));
        _columnsArtwork.put("DateModified", new TableInfo.Column("DateModified", "INTEGER", true, 0, null, 1));
        _columnsArtwork.put("VibrantColor", new TableInfo.Column("VibrantColor", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysArtwork = new HashSet(0);
        // The same index rule applies to the two Artwork indexes.
        final HashSet<TableInfo.Index> _indicesArtwork = new HashSet<TableInfo.Index>(2);
        _indicesArtwork.add(new TableInfo.Index("ArtworkLocalPathIndex", false, Arrays.asList("LocalPath"), Arrays.asList("ASC")));
        _indicesArtwork.add(new TableInfo.Index("ArtworkSignatureIndex", false, Arrays.asList("Signature"), Arrays.asList("ASC")));
        final TableInfo _infoArtwork = new TableInfo("Artwork", _columnsArtwork, _foreignKeysArtwork, _indicesArtwork);
        final TableInfo _existingArtwork = TableInfo.read(_db, "Artwork");
        if (!_infoArtwork.equals(_existingArtwork)) {
          return new RoomOpenHelper.ValidationResult(false, "Artwork(com.valreVel.db.models.Artwork).\n"
                  + " Expected:\n" + _infoArtwork + "\n"
                  + " Found:\n" + _existingArtwork);
        }
        // DateAdded and DateModified are both required here, matching the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsCollections = new HashMap<String, TableInfo.Column>(9);
        _columnsCollections.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsCollections.put("RemoteId", new TableInfo.Column("RemoteId", "TEXT", false, 0, null, 1));
        _columnsCollections.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, 1));
        _columnsCollections.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, 1));
        _columnsCollections.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, 1));
        _columnsCollections.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0, null, 1));
        _columnsCollections.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, 1));
        _columnsCollections.put("DateModified", new TableInfo.Column("DateModified", "INTEGER", true, 0, null, 1));
        _columnsCollections.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysCollections = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesCollections = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollections = new TableInfo("Collections", _columnsCollections, _foreignKeysCollections, _indicesCollections);
        final TableInfo _existingCollections = TableInfo.read(_db, "Collections");
        if (!_infoCollections.equals(_existingCollections)) {
          return new RoomOpenHelper.ValidationResult(false, "Collections(com.valreVel.db.models.Collection).\n"
                  + " Expected:\n" + _infoCollections + "\n"
                  + " Found:\n" + _existingCollections);
        }
        // Collection_Media has no index on CollectionId or Signature, matching its CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsCollectionMedia = new HashMap<String, TableInfo.Column>(4);
        _columnsCollectionMedia.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsCollectionMedia.put("CollectionId", new TableInfo.Column("CollectionId", "INTEGER", true, 0, null, 1));
        _columnsCollectionMedia.put("Signature", new TableInfo.Column("Signature", "TEXT", true, 0, null, 1));
        _columnsCollectionMedia.put("PlayOrder", new TableInfo.Column("PlayOrder", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysCollectionMedia = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesCollectionMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollectionMedia = new TableInfo("Collection_Media", _columnsCollectionMedia, _foreignKeysCollectionMedia, _indicesCollectionMedia);
        final TableInfo _existingCollectionMedia = TableInfo.read(_db, "Collection_Media");
        if (!_infoCollectionMedia.equals(_existingCollectionMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "Collection_Media(com.valreVel.db.models.CollectionMedia).\n"
                  + " Expected:\n" + _infoCollectionMedia + "\n"
                  + " Found:\n" + _existingCollectionMedia);
        }
        // Reached only when all ten tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fa350bfdbdf98522c4c618236d4d07f2", "9511695afaf2e63437f6bb6931bdcbb4");
    // The SQLite configuration takes the context, the file name from the builder config and
    // RoomOpenHelper as its callback. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory chosen in the builder config creates the helper.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Both maps are empty because the schema has no FTS shadow tables or views. The table list must
  // match the created tables: observers on a name that is not listed are rejected, and changes to
  // an unlisted table notify no one.
  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Artists","Composers","Albums","Genres","Sources","Folders","Media","Artwork","Collections","Collection_Media");
  }

  // Deletes every row of all ten tables but keeps the tables and indexes. assertNotMainThread
  // throws on the main thread unless the builder allowed main-thread queries.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // endTransaction in finally always runs. If a DELETE throws, setTransactionSuccessful is
      // skipped and all the deletes roll back together.
      super.beginTransaction();
      // DELETE without WHERE leaves the sqlite_sequence entries in place, so AUTOINCREMENT ids
      // continue past the highest id used before clearing.
      _db.execSQL("DELETE FROM `Artists`");
      _db.execSQL("DELETE FROM `Composers`");
      _db.execSQL("DELETE FROM `Albums`");
      _db.execSQL("DELETE FROM `Genres`");
      _db.execSQL("DELETE FROM `Sources`");
      _db.execSQL("DELETE FROM `Folders`");
      _db.execSQL("DELETE FROM `Media`");
      _db.execSQL("DELETE FROM `Artwork`");
      _db.execSQL("DELETE FROM `Collections`");
      _db.execSQL("DELETE FROM `Collection_Media`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs whether or not the deletes succeeded. A full WAL checkpoint writes logged pages back
      // to the main file before compaction, and the cursor is closed at once because only the side
      // effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If clearAllTables was called within a caller's
      // still-open transaction, the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking: the unlocked read returns an existing instance cheaply, and the second
  // null check inside the lock stops two threads from both building one. Every DAO getter below
  // follows this pattern with its own field, and all of them lock on this object.
  @Override
  public AlbumDao getAlbumDao() {
    if (albumDao != null) {
      return albumDao;
    } else {
      synchronized(this) {
        if(albumDao == null) {
          albumDao = new AlbumDaoImpl(this);
        }
        return albumDao;
      }
    }
  }

  @Override
  public ArtistDao getArtistDao() {
    if (artistDao != null) {
      return artistDao;
    } else {
      synchronized(this) {
        if(artistDao == null) {
          artistDao = new ArtistDaoImpl(this);
        }
        return artistDao;
      }
    }
  }

  // Returns a QueryDao, cached in queryDao.
  @Override
  public QueryDao getCollectionDao() {
    if (queryDao != null) {
      return queryDao;
    } else {
      synchronized(this) {
        if(queryDao == null) {
          queryDao = new QueryDaoImpl(this);
        }
        return queryDao;
      }
    }
  }

  @Override
  public GenreDao getGenreDao() {
    if (genreDao != null) {
      return genreDao;
    } else {
      synchronized(this) {
        if(genreDao == null) {
          genreDao = new GenreDaoImpl(this);
        }
        return genreDao;
      }
    }
  }

  @Override
  public SearchDao getSearchDao() {
    if (searchDao != null) {
      return searchDao;
    } else {
      synchronized(this) {
        if(searchDao == null) {
          searchDao = new SearchDaoImpl(this);
        }
        return searchDao;
      }
    }
  }

  @Override
  public PlaylistDao getPlaylistDao() {
    if (playlistDao != null) {
      return playlistDao;
    } else {
      synchronized(this) {
        if(playlistDao == null) {
          playlistDao = new PlaylistDaoImpl(this);
        }
        return playlistDao;
      }
    }
  }

  // Returns the MediaEntryDao cached in mediaEntryDao.
  @Override
  public MediaEntryDao getMediaDao() {
    if (mediaEntryDao != null) {
      return mediaEntryDao;
    } else {
      synchronized(this) {
        if(mediaEntryDao == null) {
          mediaEntryDao = new MediaEntryDaoImpl(this);
        }
        return mediaEntryDao;
      }
    }
  }

  // Returns the MediaDao cached in mediaDao.
  @Override
  public MediaDao getRatingDao() {
    if (mediaDao != null) {
      return mediaDao;
    } else {
      synchronized(this) {
        if(mediaDao == null) {
          mediaDao = new MediaDaoImpl(this);
        }
        return mediaDao;
      }
    }
  }

  @Override
  public ComposerDao getComposerDao() {
    if (composerDao != null) {
      return composerDao;
    } else {
      synchronized(this) {
        if(composerDao == null) {
          composerDao = new ComposerDaoImpl(this);
        }
        return composerDao;
      }
    }
  }

  @Override
  public ArtworkDao getArtworkDao() {
    if (artworkDao != null) {
      return artworkDao;
    } else {
      synchronized(this) {
        if(artworkDao == null) {
          artworkDao = new ArtworkDaoImpl(this);
        }
        return artworkDao;
      }
    }
  }

  // Follows the same double-checked pattern for folderDao.
  @Override
  public FolderDao getFolderDao() {
    if (folderDao != null) {
      return folderDao;
    } else {
      synchronized(this) {
        if(folderDao == null) {
          folderDao = new FolderDaoImpl(this);
        }
        return folderDao;
      }
    }
  }

  // No auto-migrations are declared. A new empty list is returned on each call, and the specs map
  // is not read.
  @Override
  public List getAutoMigrations(
      Map specs) {
    return new ArrayList();
  }

  // No auto-migration specs are required, so callers get a new empty set.
  @Override
  public Set getRequiredAutoMigrationSpecs() {
    return new HashSet();
  }

  // Maps each of the eleven DAO interfaces to the converter classes its implementation declares.
  // Room uses this to check, when building the database, that the builder supplied those
  // converters.
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AlbumDao.class, AlbumDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ArtistDao.class, ArtistDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(QueryDao.class, QueryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(GenreDao.class, GenreDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SearchDao.class, SearchDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PlaylistDao.class, PlaylistDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MediaEntryDao.class, MediaEntryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MediaDao.class, MediaDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ComposerDao.class, ComposerDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ArtworkDao.class, ArtworkDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(FolderDao.class, FolderDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
