/*
 * Groups one data access object per kind of stored data, from tracks and albums to settings and
 * the play queue. All of them share a single DatabaseHelper given to the constructor, and they are
 * created once and exposed as final fields, with getters for the media and queue objects.
 */
package unnamed;

public abstract class AppDatabase {

    public final DatabaseHelper database;
    public final TrackDao trackDao;
    public final AlbumDao albumDao;
    public final ArtistDao artistDao;
    public final GenreDao genreDao;
    public final PlaylistDao playlistDao;
    public final PodcastDao podcastDao;
    public final MediaDao mediaDao;
    public final SearchDao searchDao;
    public final HistoryDao historyDao;
    public final SettingsDao settingsDao;
    public final QueueDao queueDao;
    
    /**
     * Every DAO receives the same helper, so all of them work on one underlying database.
     */
    public AppDatabase(DatabaseHelper database) {
        this.database = database;
        this.trackDao = new TrackDao(database);
        this.albumDao = new AlbumDao(database);
        this.artistDao = new ArtistDao(database);
        this.genreDao = new GenreDao(database);
        this.playlistDao = new PlaylistDao(database);
        this.podcastDao = new PodcastDao(database);
        this.mediaDao = new MediaDao(database);
        this.searchDao = new SearchDao(database);
        this.historyDao = new HistoryDao(database);
        this.settingsDao = new SettingsDao(database);
        this.queueDao = new QueueDao(database);
    }
    
    public MediaDao getMediaDao() {
        return mediaDao;
    }
    
    public QueueDao getQueueDao() {
        return queueDao;
    }
}
