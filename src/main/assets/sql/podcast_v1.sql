-- Schema of the podcast database (NGPodcastProvider). Run when the database is created and again on
-- every open, so every statement must leave an existing database as it is.
-- Dates are epoch milliseconds. A title's leading article is kept apart in TitlePrefix ("The ").

CREATE TABLE IF NOT EXISTS Podcast (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Title TEXT,
    TitlePrefix TEXT,
    Description TEXT,
    Author TEXT,
    ImageUri TEXT,
    ArtworkPath TEXT,
    FeedUrl TEXT NOT NULL UNIQUE,
    CategoryId INTEGER,
    Featured INTEGER NOT NULL DEFAULT 0,
    LastUpdate INTEGER,
    NextUpdate DATETIME,
    Username TEXT,
    Password TEXT
);

CREATE TABLE IF NOT EXISTS Subscription (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    PodcastId INTEGER NOT NULL UNIQUE,
    DateAdded INTEGER
);

CREATE TABLE IF NOT EXISTS Episode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    PodcastId INTEGER NOT NULL,
    Title TEXT,
    TitlePrefix TEXT,
    Description TEXT,
    SourceUri TEXT NOT NULL,
    Location TEXT,
    PartialLocation TEXT,
    Type INTEGER,
    Size INTEGER,
    Duration INTEGER,
    PublicationDate INTEGER,
    IsNew INTEGER NOT NULL DEFAULT 1,
    Rating INTEGER NOT NULL DEFAULT 0,
    PlayCount INTEGER NOT NULL DEFAULT 0,
    LastPlayPosition INTEGER NOT NULL DEFAULT 0,
    FurthestPlayPosition INTEGER NOT NULL DEFAULT 0,
    Pinned INTEGER NOT NULL DEFAULT 0
);

CREATE INDEX IF NOT EXISTS EpisodePodcastIndex ON Episode(PodcastId);
CREATE INDEX IF NOT EXISTS EpisodeSourceUriIndex ON Episode(SourceUri);

CREATE TABLE IF NOT EXISTS RelatedPodcasts (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Podcast1Id INTEGER NOT NULL,
    Podcast2Id INTEGER NOT NULL,
    UNIQUE (Podcast1Id, Podcast2Id)
);

-- Podcasts of a directory listing (a category or a search), SearchId naming the listing.
CREATE TABLE IF NOT EXISTS SearchResult (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SearchId INTEGER NOT NULL,
    PodcastId INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS SearchHistory (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Query TEXT NOT NULL UNIQUE,
    DateAdded INTEGER,
    SearchTerms TEXT,
    CategoryId INTEGER
);

CREATE TABLE IF NOT EXISTS PropertyRecord (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Key TEXT NOT NULL UNIQUE,
    Value TEXT
);

DROP VIEW IF EXISTS SearchResultDetail;
DROP VIEW IF EXISTS PodcastDetail;
CREATE VIEW PodcastDetail AS SELECT Podcast.*,
    IFNULL(Podcast.TitlePrefix, '') || IFNULL(Podcast.Title, '') AS FullTitle,
    (SELECT COUNT(*) FROM Subscription WHERE Subscription.PodcastId=Podcast._id) AS SubscriptionCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id) AS EpisodeCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.Location IS NOT NULL) AS DownloadedCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.PartialLocation IS NOT NULL
        AND Episode.Location IS NULL) AS DownloadingCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.IsNew=1) AS NewCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.PlayCount=0 AND Episode.FurthestPlayPosition < IFNULL(NULLIF(Episode.Duration, 0), 9223372036854775807)) AS UnlistenedCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.PlayCount=0 AND Episode.FurthestPlayPosition < IFNULL(NULLIF(Episode.Duration, 0), 9223372036854775807)
        AND Episode.Location IS NOT NULL) AS UnlistenedDownloadedCount,
    (SELECT COUNT(*) FROM SearchResult WHERE SearchResult.PodcastId=Podcast._id) AS SearchResultCount
  FROM Podcast;

-- Orphan cleanup deletes through the read-side view.
CREATE TRIGGER IF NOT EXISTS PodcastDetailDelete INSTEAD OF DELETE ON PodcastDetail
BEGIN
    DELETE FROM Podcast WHERE _id=OLD._id;
END;

DROP VIEW IF EXISTS EpisodeDetail;
CREATE VIEW EpisodeDetail AS SELECT Episode.*,
    IFNULL(Episode.TitlePrefix, '') || IFNULL(Episode.Title, '') AS FullTitle,
    IFNULL(Podcast.TitlePrefix, '') || IFNULL(Podcast.Title, '') AS PodcastTitle,
    Podcast.Description AS PodcastDescription, Podcast.ArtworkPath AS PodcastArtworkPath,
    Podcast.ImageUri AS PodcastArtworkUri, Podcast.FeedUrl AS FeedUrl, Podcast.Author AS Author,
    -- listened: played, or heard to the end (mark all listened sets the furthest position past any length)
    (Episode.PlayCount=0 AND Episode.FurthestPlayPosition < IFNULL(NULLIF(Episode.Duration, 0), 9223372036854775807)) AS Unlistened, Episode.Description AS Synopsis
  FROM Episode LEFT OUTER JOIN Podcast ON Episode.PodcastId=Podcast._id;

-- _id is the podcast's id: directory rows open, subscribe and unsubscribe by the row id.
CREATE VIEW SearchResultDetail AS SELECT SearchResult.PodcastId AS _id, SearchResult.SearchId AS SearchId,
    SearchResult.PodcastId AS PodcastId, PodcastDetail.Title AS Title, PodcastDetail.TitlePrefix AS TitlePrefix,
    PodcastDetail.FullTitle AS FullTitle, PodcastDetail.Description AS Description, PodcastDetail.Author AS Author,
    PodcastDetail.ImageUri AS ImageUri, PodcastDetail.ArtworkPath AS ArtworkPath, PodcastDetail.FeedUrl AS FeedUrl,
    PodcastDetail.Featured AS Featured, PodcastDetail.SubscriptionCount AS SubscriptionCount,
    PodcastDetail.DownloadedCount AS DownloadedCount, PodcastDetail.EpisodeCount AS EpisodeCount,
    SearchHistory.SearchTerms AS SearchTerms, SearchHistory.CategoryId AS CategoryId
  FROM SearchResult JOIN PodcastDetail ON SearchResult.PodcastId=PodcastDetail._id
    LEFT OUTER JOIN SearchHistory ON SearchResult.SearchId=SearchHistory._id;
