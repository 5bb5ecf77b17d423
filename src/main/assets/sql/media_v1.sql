-- Views of the media library, created again on every open of the database (MediaDatabaseCallback).
-- Dates are epoch milliseconds. Media.Type: 1 video, 2 audio. Sources.Type: 0 local, 1-3 cloud, 4 web.

DROP VIEW IF EXISTS MediaInfo;
CREATE VIEW MediaInfo AS SELECT Media.*,
    Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
    Albums.Name AS AlbumName, Albums.SortName AS SortAlbumName, Albums.DateAdded AS AlbumDateAdded,
    Albums.Pinned AS AlbumPinned, Albums.ArtistId AS AlbumArtistId,
    AlbumArtists.Name AS AlbumArtistName, AlbumArtists.SortName AS SortAlbumArtistName,
    Genres.Name AS GenreName, Composers.Name AS ComposerName,
    Sources.Type AS SourceType, Sources.Info AS SourceInfo, Folders.Name AS FolderName,
    TrackArtwork.LocalPath AS ArtworkLocalPath, TrackArtwork.VibrantColor AS ArtworkVibrantColor,
    AlbumArtwork.LocalPath AS AlbumArtworkLocalPath, AlbumArtwork.VibrantColor AS AlbumArtworkVibrantColor
  FROM Media
    LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id
    LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id
    LEFT OUTER JOIN Artists AS AlbumArtists ON Albums.ArtistId=AlbumArtists._id
    LEFT OUTER JOIN Genres ON Media.GenreId=Genres._id
    LEFT OUTER JOIN Composers ON Media.ComposerId=Composers._id
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
    LEFT OUTER JOIN Folders ON Media.FolderId=Folders._id
    LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id
    LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id;

DROP VIEW IF EXISTS AlbumInfo;
CREATE VIEW AlbumInfo AS SELECT AlbumId AS _id, AlbumDateAdded AS DateAdded, AlbumName, SortAlbumName,
    AlbumName AS Name, SortAlbumName AS SortName,
    AlbumArtistId AS ArtistId, AlbumArtistName AS ArtistName, SortAlbumArtistName AS SortArtistName,
    COUNT(*) AS MediaCount, MAX(Year) AS Year, SUM(Duration) AS Duration,
    AlbumArtworkLocalPath AS ArtworkLocalPath, AlbumArtworkVibrantColor AS ArtworkVibrantColor,
    MAX(SourceType) AS MaxSourceType, AlbumPinned AS Pinned
  FROM MediaInfo WHERE Type=2 GROUP BY AlbumId;

DROP VIEW IF EXISTS ArtistInfo;
CREATE VIEW ArtistInfo AS SELECT Artists._id AS _id, Artists.Name AS Name, Artists.SortName AS SortName,
    Artists.DateAdded AS DateAdded, Artists.Pinned AS Pinned,
    Artists.Name AS ArtistName, Artists.SortName AS SortArtistName, Artwork.LocalPath AS ArtworkLocalPath,
    Artists.Biography AS Biography,
    COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(Media._id) AS MediaCount,
    SUM(Media.Duration) AS Duration, MAX(Sources.Type) AS MaxSourceType
  FROM Artists JOIN Media ON Media.ArtistId=Artists._id AND Media.Type=2
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
    LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id
  GROUP BY Artists._id;

DROP VIEW IF EXISTS AlbumArtistInfo;
CREATE VIEW AlbumArtistInfo AS SELECT Artists._id AS _id, Artists.Name AS Name, Artists.SortName AS SortName,
    Artists.DateAdded AS DateAdded, Artists.Pinned AS Pinned,
    Artists.Name AS ArtistName, Artists.SortName AS SortArtistName, Artwork.LocalPath AS ArtworkLocalPath,
    Artists.Biography AS Biography,
    COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(Media._id) AS MediaCount,
    SUM(Media.Duration) AS Duration, MAX(Sources.Type) AS MaxSourceType
  FROM Artists JOIN Albums ON Albums.ArtistId=Artists._id
    JOIN Media ON Media.AlbumId=Albums._id AND Media.Type=2
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
    LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id
  GROUP BY Artists._id;

DROP VIEW IF EXISTS GenreInfo;
CREATE VIEW GenreInfo AS SELECT Genres._id AS _id, Genres.Name AS Name, Genres.SortName AS SortName,
    Genres.DateAdded AS DateAdded, Genres.Pinned AS Pinned,
    Genres.Name AS GenreName,
    COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(Media._id) AS MediaCount,
    SUM(Media.Duration) AS Duration, MAX(Sources.Type) AS MaxSourceType
  FROM Genres JOIN Media ON Media.GenreId=Genres._id AND Media.Type=2
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
  GROUP BY Genres._id;

DROP VIEW IF EXISTS ComposerInfo;
CREATE VIEW ComposerInfo AS SELECT Composers._id AS _id, Composers.Name AS Name, Composers.SortName AS SortName,
    Composers.DateAdded AS DateAdded, Composers.Pinned AS Pinned,
    Composers.Name AS ComposerName,
    COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(Media._id) AS MediaCount,
    SUM(Media.Duration) AS Duration, MAX(Sources.Type) AS MaxSourceType
  FROM Composers JOIN Media ON Media.ComposerId=Composers._id AND Media.Type=2
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
  GROUP BY Composers._id;

DROP VIEW IF EXISTS LocalAlbumInfo;
CREATE VIEW LocalAlbumInfo AS SELECT AlbumId AS _id, AlbumDateAdded AS DateAdded, AlbumName, SortAlbumName,
    AlbumName AS Name, SortAlbumName AS SortName,
    AlbumArtistId AS ArtistId, AlbumArtistName AS ArtistName, SortAlbumArtistName AS SortArtistName,
    COUNT(*) AS MediaCount, MAX(Year) AS Year, SUM(Duration) AS Duration,
    AlbumArtworkLocalPath AS ArtworkLocalPath, AlbumArtworkVibrantColor AS ArtworkVibrantColor,
    MAX(SourceType) AS MaxSourceType, AlbumPinned AS Pinned
  FROM MediaInfo WHERE Type=2 AND LocalPath IS NOT NULL GROUP BY AlbumId;

DROP VIEW IF EXISTS LocalArtistInfo;
CREATE VIEW LocalArtistInfo AS SELECT Artists._id AS _id, Artists.Name AS Name, Artists.SortName AS SortName,
    Artists.DateAdded AS DateAdded, Artists.Pinned AS Pinned,
    Artists.Name AS ArtistName, Artists.SortName AS SortArtistName, Artwork.LocalPath AS ArtworkLocalPath,
    Artists.Biography AS Biography,
    COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(Media._id) AS MediaCount,
    SUM(Media.Duration) AS Duration, MAX(Sources.Type) AS MaxSourceType
  FROM Artists JOIN Media ON Media.ArtistId=Artists._id AND Media.Type=2 AND Media.LocalPath IS NOT NULL
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
    LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id
  GROUP BY Artists._id;

DROP VIEW IF EXISTS LocalAlbumArtistInfo;
CREATE VIEW LocalAlbumArtistInfo AS SELECT Artists._id AS _id, Artists.Name AS Name, Artists.SortName AS SortName,
    Artists.DateAdded AS DateAdded, Artists.Pinned AS Pinned,
    Artists.Name AS ArtistName, Artists.SortName AS SortArtistName, Artwork.LocalPath AS ArtworkLocalPath,
    Artists.Biography AS Biography,
    COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(Media._id) AS MediaCount,
    SUM(Media.Duration) AS Duration, MAX(Sources.Type) AS MaxSourceType
  FROM Artists JOIN Albums ON Albums.ArtistId=Artists._id
    JOIN Media ON Media.AlbumId=Albums._id AND Media.Type=2 AND Media.LocalPath IS NOT NULL
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
    LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id
  GROUP BY Artists._id;

DROP VIEW IF EXISTS LocalGenreInfo;
CREATE VIEW LocalGenreInfo AS SELECT Genres._id AS _id, Genres.Name AS Name, Genres.SortName AS SortName,
    Genres.DateAdded AS DateAdded, Genres.Pinned AS Pinned,
    Genres.Name AS GenreName,
    COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(Media._id) AS MediaCount,
    SUM(Media.Duration) AS Duration, MAX(Sources.Type) AS MaxSourceType
  FROM Genres JOIN Media ON Media.GenreId=Genres._id AND Media.Type=2 AND Media.LocalPath IS NOT NULL
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
  GROUP BY Genres._id;

DROP VIEW IF EXISTS LocalComposerInfo;
CREATE VIEW LocalComposerInfo AS SELECT Composers._id AS _id, Composers.Name AS Name, Composers.SortName AS SortName,
    Composers.DateAdded AS DateAdded, Composers.Pinned AS Pinned,
    Composers.Name AS ComposerName,
    COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(Media._id) AS MediaCount,
    SUM(Media.Duration) AS Duration, MAX(Sources.Type) AS MaxSourceType
  FROM Composers JOIN Media ON Media.ComposerId=Composers._id AND Media.Type=2 AND Media.LocalPath IS NOT NULL
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
  GROUP BY Composers._id;

DROP VIEW IF EXISTS CollectionInfo;
CREATE VIEW CollectionInfo AS SELECT Collections.*,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified,
    (SELECT COUNT(*) FROM Collection_Media WHERE Collection_Media.CollectionId=Collections._id) AS MediaCount
  FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id;

DROP VIEW IF EXISTS FolderInfo;
CREATE VIEW FolderInfo AS SELECT Folders._id AS _id, Folders.Name AS Name, Folders.ParentId AS ParentId,
    Folders.Pinned AS Pinned,
    (SELECT COUNT(*) FROM Folders AS Children WHERE Children.ParentId=Folders._id) AS FolderCount,
    (SELECT COUNT(*) FROM Media WHERE Media.FolderId=Folders._id) AS MediaCount
  FROM Folders;
