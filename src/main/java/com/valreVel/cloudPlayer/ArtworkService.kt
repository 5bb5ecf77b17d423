/*
 * Runs a bound background service that fills in missing artwork for media items, albums and
 * artists, and rebuilds playlist collage images. Callers use the companion functions: sendMessages
 * binds the service on first use, holds message codes in pendingIds until BindingConnection
 * receives the binder, then posts each code to backHandler, whose HandlerThread runs handleMessage
 * off the main thread. Each handled message reschedules stopRunnable, so five seconds after the
 * last one the service leaves the foreground and unbinds. The companion's lock guards instance,
 * pendingIds and bound across binding, sending and unbinding. Image bytes are matched by hash
 * against existing artwork rows before a new file and row are written and linked.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AlbumDao
import unnamed.ArtistDao
import unnamed.ArtworkSupport
import unnamed.FileData
import unnamed.Hashes
import unnamed.Logger
import unnamed.MediaDao
import unnamed.MediaEntry
import unnamed.NetworkUtils
import unnamed.PathUtils
import unnamed.SystemServices
import unnamed.Threads
import unnamed.Toasts

/**
 * Implements Handler.Callback so that backHandler, built in onCreate with this as its callback,
 * routes every posted code to handleMessage on handlerThread.
 */
class ArtworkService : Service(), Handler.Callback {
    
    companion object {
        val TAG = "ArtworkService"
        
        /**
         * Held by sendMessages, unbind, stopAndRelease and onServiceConnected, so a code cannot be
         * queued between pendingIds being drained and instance being set.
         */
        val lock = ReentrantLock()
        /**
         * Non-null only while a bind is in flight. Codes may repeat here, but each is removed from
         * the handler before being re-sent on connect, so [1122, 3344, 1122] leaves just 3344 and
         * 1122 queued.
         */
        var pendingIds:MutableList<Int>? = null
        /**
         * Set from the binder in onServiceConnected and cleared by unbind and
         * onServiceDisconnected; while it is null, sendMessages queues codes and binds instead of
         * posting.
         */
        var instance:ArtworkService? = null
        val connection = BindingConnection()
        /**
         * Result of the last bindService call; unbind calls unbindService only when this is true.
         */
        var bound = false
        
        /**
         * Base names and extensions tried for an image file beside a local media file: 4 names × 3
         * extensions gives 12 candidate files.
         */
        val artworkNames = arrayOf("albumart", "folder", "cover", "front")
        val imageExtensions = arrayOf("jpg", "jpeg", "png")
        
        /**
         * Builds the ongoing, silent notification that updateNotification reuses; only its content
         * text changes from item to item.
         */
        fun createNotificationBuilder(service:ArtworkService) : NotificationCompat.Builder {
            val builder = NotificationCompat.Builder(service.applicationContext, "general")
            builder.setContentTitle(service.applicationContext.getString(R.string.processing_artwork))
            builder.setForegroundServiceBehavior(1)
            builder.setSmallIcon(R.drawable.ic_stat_image)
            builder.setOngoing(true)
            builder.setShowWhen(false)
            builder.setOnlyAlertOnce(true)
            return builder
        }
        
        /**
         * Runs on handlerThread through stopRunnable. It returns without stopping if any of the
         * three codes is still queued, so a code sent during the five-second wait keeps the
         * service alive; holding the lock keeps sendMessages from posting to an instance that is
         * being unbound.
         */
        fun stopAndRelease(service:ArtworkService) {
            lock.lock()
            try {
                if (intArrayOf(1122, 3344, 5566).any { service.backHandler.hasMessages(it) }) return
                service.stopForeground(true)
                unbind(service.applicationContext)
            } finally {
                lock.unlock()
            }
        }
        
        // drops artwork entries whose files are gone, then reprocesses everything that needs it
        fun verifyArtwork(context:Context) {
            // The scan runs on Threads.backgroundDispatcher, and the toast is shown back on the
            // main dispatcher with the number returned by resetMissingArtwork.
            GlobalScope.launch(Dispatchers.Main) {
                val count = withContext(Threads.backgroundDispatcher) {
                    val artworkDao = MediaDatabase.getDatabase(context).artworkDao
                    val artworks = artworkDao.listAll()
                    val missingIds = ArrayList<Long>()
                    for (artwork in artworks) {
                        if (!PathUtils.fileExists(artwork.path)) {
                            missingIds.add(artwork.id)
                        }
                    }
                    if (missingIds.size > 0) {
                        artworkDao.deleteByIds(missingIds)
                    }
                    val resetCount = MediaDatabase.getDatabase(context).ratingDao.resetMissingArtwork()
                    // All three kinds of processing are requested only when a row was removed or
                    // reset; otherwise the toast still appears, with a count of 0.
                    if (missingIds.size > 0 || resetCount > 0) {
                        sendMessages(context, intArrayOf(1122, 3344, 5566))
                    }
                    resetCount
                }
                Toasts.show(context, context.getString(R.string.extracting_artwork_for_songs, count))
            }
        }
        
        /**
         * Clears App.artworkDeferred before re-sending the codes, so a repeated call does nothing
         * until a processing loop sets the flag again.
         */
        fun resumeIfDeferred(context:Context) {
            if (!App.artworkDeferred) return
            App.artworkDeferred = false
            sendMessages(context, intArrayOf(1122, 3344, 5566))
        }
        
        /**
         * Runs on a background thread. A null key ends the work quietly; on a successful download
         * the artwork id is stored on the album and also passed to ratingDao.setAlbumArtwork.
         */
        fun processAlbumImage(context:Context, albumId:Long, imageUrl:String) {
            Threads.runInBackground {
                try {
                    val albumDao = MediaDatabase.getDatabase(context).albumDao
                    val album = albumDao.getAlbumInfo(albumId)
                    val albumArtFile = ArtworkUtils.albumArtworkKey(album.artist ?: "", album.name)
                        ?: return@runInBackground
                    ArtworkUtils.downloadArtwork(context, imageUrl, albumArtFile)?.let { artworkId ->
                        albumDao.setArtworkId(albumId, artworkId)
                        MediaDatabase.getDatabase(context).ratingDao.setAlbumArtwork(albumId, artworkId)
                    }
                } catch (e:Exception) { Logger.error(TAG, "processAlbumImage error", e) }
            }
        }
        
        // The names the artwork picker applies a chosen image by.
        fun setTrackArtwork(context:Context, mediaId:Long, imageUrl:String) = processMediaImage(context, mediaId, imageUrl)
        fun setAlbumArtwork(context:Context, albumId:Long, imageUrl:String) = processAlbumImage(context, albumId, imageUrl)
        fun setArtistArtwork(context:Context, artistId:Long, imageUrl:String) = processArtistImage(context, artistId, imageUrl)

        /**
         * Downloads first and stops on a null result, then looks up the name used for the file
         * key; saveArtistArtwork reuses any existing artwork row whose hash matches.
         */
        fun processArtistImage(context:Context, artistId:Long, imageUrl:String) {
            Threads.runInBackground {
                try {
                    val data = ArtworkUtils.downloadImage(context, imageUrl) ?: return@runInBackground
                    val artistName = MediaDatabase.getDatabase(context).artistDao.getArtistName(artistId)
                    saveArtistArtwork(context, artistId, artistName, data)
                } catch (e:Exception) { Logger.error(TAG, "processArtistImage error", e) }
            }
        }
        
        /**
         * Same flow as processArtistImage, but the media row's type decides how saveMediaArtwork
         * writes the file.
         */
        fun processMediaImage(context:Context, mediaId:Long, imageUrl:String) {
            Threads.runInBackground {
                try {
                    val data = ArtworkUtils.downloadImage(context, imageUrl) ?: return@runInBackground
                    val media = MediaDatabase.getDatabase(context).ratingDao.getMediaById(mediaId)
                    saveMediaArtwork(context, media, data)
                } catch (e:Exception) { Logger.error(TAG, "processMediaImage error", e) }
            }
        }
        
        /**
         * Rebuilds collages for every stored playlist id in one call; an empty id list skips the
         * work.
         */
        fun processAllPlaylistImages(context:Context) {
            Threads.runInBackground {
                try {
                    val playlistIds = MediaDatabase.getDatabase(context).playlistDao.listPlaylistIds()
                    if (playlistIds.isNotEmpty()) {
                        processPlaylistImage(context, playlistIds.toLongArray())
                    }
                } catch (e:Exception) { Logger.error(TAG, "playlist artwork error", e) }
            }
        }
        
        /**
         * Checks the wi-fi preference before binding at all; processPendingAlbums checks it again
         * when the code is handled.
         */
        fun processAlbums(context:Context) {
            // only download artwork on wi-fi
            if (!App.wifiOnly || NetworkUtils.isWifiConnected(context)) {
                sendMessages(context, intArrayOf(3344))
            }
        }
        
        fun processAlbumsAndArtists(context:Context) {
            sendMessages(context, intArrayOf(3344, 5566))
        }
        
        fun processMedia(context:Context) {
            sendMessages(context, intArrayOf(1122))
        }
        
        /**
         * Runs synchronously on the calling thread, either a background thread or handlerThread.
         * For each playlist it gathers the member media, then either clears the artwork of an
         * empty playlist or renders a collage, writes it to the playlist's key file and links it.
         * The single try wraps the whole loop, so an exception ends the loop for the remaining
         * playlists.
         */
        fun processPlaylistImage(context:Context, playlistIds:LongArray) {
            try {
                val mediaDao = MediaDatabase.getDatabase(context).ratingDao
                val artworkDao = MediaDatabase.getDatabase(context).artworkDao
                val playlistDao = MediaDatabase.getDatabase(context).playlistDao
                val playlistItemDao = MediaDatabase.getDatabase(context).playlistDao
                for (playlist in playlistDao.getPlaylists(playlistIds)) {
                    // negative ids are the built-in playlists
                    val items = when (playlist.id) {
                        -2L -> mediaDao.listRecentlyAdded(MediaDao.recentlyAddedCutoff())
                        -3L -> mediaDao.listMostPlayed()
                        -4L -> mediaDao.listRecentlyPlayed()
                        else -> playlistItemDao.listMedia(playlist.id)
                    }
                    // Digest of the previous artwork file, taken before saveBitmap overwrites it,
                    // so that an unchanged collage can be detected afterwards.
                    var hash:String? = null
                    // An empty playlist loses its artwork link and row, then its file, and no
                    // collage is rendered for it.
                    if (items.isEmpty()) {
                        playlist.artworkId?.let { artworkId ->
                            playlistDao.setPlaylistArtwork(playlist.id, null)
                            artworkDao.deleteById(artworkId)
                        }
                        playlist.artworkPath?.let { ArtworkUtils.deleteArtwork(context, it) }
                        continue
                    }
                    playlist.artworkPath?.let { hash = Hashes.digest(FileData.read(File(it))) }
                    // A null key or null collage skips this playlist and leaves its existing
                    // artwork untouched.
                    val key = ArtworkUtils.playlistArtworkKey(playlist.id) ?: continue
                    val bitmap = ArtworkUtils.createCollage(items, ArtworkUtils.collageSize(context)) ?: continue
                    val file = ArtworkUtils.artworkFile(context, key)
                    val result = ArtworkUtils.saveBitmap(bitmap, file, intArrayOf(ArtworkUtils.compressQuality(context)))
                    // The bitmap is recycled once written, whatever the save result was.
                    bitmap.recycle()
                    if (result.success) {
                        // The update is skipped only when the old path equals the new one and the
                        // rewritten file hashes the same as the previous file; a playlist with no
                        // earlier artwork always gets a new row.
                        if (hash != null && playlist.artworkPath == file.path
                            && hash == Hashes.digest(FileData.read(File(file.path)))) {
                            Logger.debug(TAG, "no change in artwork for playlistId ${playlist.id}")
                            continue
                        }
                        // The path stays the same while the content changes, so the image loader's
                        // entry for this file URI is invalidated before a new artwork row is
                        // inserted and linked.
                        App.getImageLoader(context).invalidate(Uri.fromFile(file).toString())
                        val artworkId = ArtworkUtils.insertArtwork(context, file.path, result.type)
                        playlistDao.setPlaylistArtwork(playlist.id, artworkId)
                        Logger.debug(TAG, "updated artwork for playlistId ${playlist.id}")
                    }
                }
            } catch (e:Exception) { Logger.error(TAG, "processPlaylistImage error", e) }
        }
        
        // queues the message codes until the service is bound, then hands them to its handler
        fun sendMessages(context:Context, whats:IntArray) {
            // Binding and unbinding both use the application context, so the bind and unbind calls
            // pair on the same context whichever caller triggers them.
            val appContext = context.applicationContext
            lock.lock()
            try {
                // There are three cases. With no instance and no bind in flight, a bind starts
                // with these codes as pendingIds. With a bind already in flight, the codes are
                // appended. With a connected instance, they are posted straight away.
                if (instance == null) {
                    if (pendingIds == null) {
                        pendingIds = whats.toMutableList()
                        bound = appContext.bindService(Intent(appContext, ArtworkService::class.java),
                            connection, Context.BIND_AUTO_CREATE)
                        // On bind failure the codes are dropped, and the next call tries to bind
                        // again.
                        if (!bound) {
                            Logger.warn(TAG, "error binding to ArtworkService")
                            pendingIds = null
                        }
                    } else {
                        for (what in whats) {
                            pendingIds?.add(what)
                        }
                    }
                } else {
                    instance?.let { service ->
                        for (what in whats) {
                            // Removing before sending keeps at most one queued message per code:
                            // three calls with 3344 during an album pass leave one more pass
                            // queued, not three.
                            service.backHandler.removeMessages(what)
                            service.backHandler.sendEmptyMessage(what)
                        }
                    }
                }
            } finally {
                lock.unlock()
            }
        }
        
        /**
         * Resets all binding state even when no bind is recorded, so the next sendMessages always
         * starts a fresh bind.
         */
        fun unbind(context:Context) {
            val appContext = context.applicationContext
            lock.lock()
            try {
                if (bound) {
                    try {
                        appContext.unbindService(connection)
                    } catch (e:IllegalArgumentException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                pendingIds = null
                bound = false
                instance = null
            } finally {
                lock.unlock()
            }
        }
        
        /**
         * Returns false when no digest can be made, the name gives no key, or the write fails.
         * Otherwise the artist is linked to an artwork row, and a row with the same hash is reused
         * so identical images share one file.
         */
        fun saveArtistArtwork(context:Context, artistId:Long, artistName:String, data:ByteArray) : Boolean {
            val hash = Hashes.digest(data) ?: return false
            var artworkId = MediaDatabase.getDatabase(context).artworkDao.findIdByHash(hash)
            if (artworkId == null) {
                val key = ArtworkUtils.artistArtworkKey(artistName) ?: return false
                val file = ArtworkUtils.artworkFile(context, key)
                val result = ArtworkUtils.writeArtwork(context, data, file)
                if (!result.success) return false
                artworkId = ArtworkUtils.insertArtwork(context, file.path, result.type, hash = hash)
            }
            MediaDatabase.getDatabase(context).artistDao.setArtistArtwork(artistId, artworkId)
            return true
        }
        
        /**
         * Audio bytes go through writeScaledArtwork and video bytes are written as given; any
         * other type throws to the caller. For audio, the artwork is also linked to the media's
         * album unless that album is the default album id.
         */
        fun saveMediaArtwork(context:Context, media:MediaEntry, data:ByteArray) : Boolean {
            val hash = Hashes.digest(data) ?: return false
            var artworkId = MediaDatabase.getDatabase(context).artworkDao.findIdByHash(hash)
            if (artworkId == null) {
                val file = ArtworkUtils.artworkFile(context, media.key)
                val result = when (media.mediaType) {
                    NGMediaStore.MediaType.Audio.value -> ArtworkUtils.writeScaledArtwork(context, data, file)
                    NGMediaStore.MediaType.Video.value -> ArtworkUtils.writeArtwork(context, data, file)
                    else -> throw Exception("unhandled media type=${media.mediaType}")
                }
                if (!result.success) return false
                artworkId = ArtworkUtils.insertArtwork(context, file.path, result.type, hash = hash)
            }
            MediaDatabase.getDatabase(context).ratingDao.setMediaArtwork(media.id, artworkId)
            if (media.mediaType == NGMediaStore.MediaType.Audio.value) {
                val albumDao = MediaDatabase.getDatabase(context).albumDao
                if (media.albumId != albumDao.defaultAlbumId()) {
                    albumDao.linkArtwork(media.albumId, artworkId)
                }
            }
            return true
        }
    }
    
    /**
     * Created on the first updateNotification call and kept, so later calls only change its text.
     */
    val notificationBuilder by lazy { createNotificationBuilder(this) }
    /**
     * Posted 5000 ms after each handled message and removed at the start of the next one, so it
     * fires only after five seconds with no message handled.
     */
    val stopRunnable = Runnable { ArtworkService.stopAndRelease(this@ArtworkService) }
    
    /**
     * Acquired in onCreate with no timeout and released in onDestroy, so it is held for the
     * service's whole life.
     */
    lateinit var wakeLock:PowerManager.WakeLock
    lateinit var handlerThread:HandlerThread
    /**
     * Every code runs on this handler's single thread, one at a time, so album, artist and media
     * passes never overlap.
     */
    lateinit var backHandler:Handler
    
    /**
     * Returned by onBind; BindingConnection casts the binder back to this class to reach the
     * service, which works only within the same process.
     */
    inner class LocalBinder: Binder() {
        fun getService() = this@ArtworkService
    }
    
    class BindingConnection: ServiceConnection {
        override fun onServiceConnected(name:ComponentName?, service:IBinder?) {
            lock.lock()
            try {
                // Drains the queued codes in order, removing each before sending it so repeats
                // collapse, then clears pendingIds so that later sendMessages calls post directly.
                instance = (service as LocalBinder).getService()
                pendingIds?.forEach {
                    instance?.let { m ->
                        m.backHandler.removeMessages(it)
                        m.backHandler.sendEmptyMessage(it)
                    }
                }
                pendingIds = null
            } finally {
                lock.unlock()
            }
        }
        
        override fun onServiceDisconnected(name:ComponentName?) {
            Logger.debug(ArtworkService.TAG, "onServiceDisconnected")
            // Only instance is cleared here, so the next sendMessages takes the binding path
            // again.
            instance = null
        }
    }
    
    /**
     * Thrown by fetchMediaPicture after more than three retriable failures;
     * processPendingMediaItem checks for it to tell exhausted retries apart from other errors.
     */
    class RetryExhaustedException : Exception()
    
    /**
     * The handler thread must be started before backHandler is built on its looper.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.debug(TAG, "onCreate")
        
        wakeLock = SystemServices.powerManager(this).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "${getString(R.string.app_name)}:Artwork"
        )
        wakeLock.acquire()
        
        handlerThread = HandlerThread(TAG)
        handlerThread.start()
        
        backHandler = Handler(handlerThread.looper, this)
    }
    
    /**
     * Quitting the looper drops any codes still queued; wake lock release errors are logged, not
     * thrown.
     */
    override fun onDestroy() {
        handlerThread.quit()
        try {
            wakeLock.release()
        } catch (e:Exception) { Logger.error(TAG, "WakeLock release error", e) }
        Logger.debug(TAG, "onDestroy")
        super.onDestroy()
    }
    
    /**
     * Returns START_STICKY for any start request; work reaches the service only through the bound
     * handler.
     */
    override fun onStartCommand(intent:Intent?, flags:Int, startId:Int) = START_STICKY
    
    override fun onBind(intent:Intent) = LocalBinder()
    
    // 1122: media, 3344: albums, 5566: artists; the service stops itself 5s after the last message
    override fun handleMessage(msg:Message): Boolean {
        // Cancels any scheduled stop, so the five-second countdown restarts after this message
        // instead of after an earlier one.
        backHandler.removeCallbacks(stopRunnable)
        when (msg.what) {
            // Each branch also catches OutOfMemoryError, so a failing pass still reaches the stop
            // scheduling below instead of escaping the handler.
            3344 -> try {
                processPendingAlbums()
            } catch (e: OutOfMemoryError) {
                Logger.error(TAG, "processPendingAlbums oom", e)
            } catch (e: Exception) {
                Logger.error(TAG, "processPendingAlbums error", e)
            }
            5566 -> try {
                processPendingArtists()
            } catch (e: OutOfMemoryError) {
                Logger.error(TAG, "processPendingArtists oom", e)
            } catch (e: Exception) {
                Logger.error(TAG, "processPendingArtists error", e)
            }
            1122 -> try {
                processPendingMedia()
            } catch (e: OutOfMemoryError) {
                Logger.error(TAG, "processPendingMedia oom", e)
            } catch (e: Exception) {
                Logger.error(TAG, "processPendingMedia error", e)
            }
            else -> Logger.debug(TAG, "handleMessage: unknown what=${msg.what}")
        }
        backHandler.postDelayed(stopRunnable, 5000)
        return true
    }
    
    /**
     * Walks the albums from pendingAlbumIds(1L). At the first album found with no network it sets
     * App.artworkDeferred for resumeIfDeferred and stops. Per-album errors are logged and the loop
     * goes on. The recently-added (-2) and recently-played (-4) playlists are rebuilt afterwards
     * in every case, even when the wi-fi check skipped the albums.
     */
    fun processPendingAlbums() {
        // only download artwork on wi-fi
        if (!App.wifiOnly || NetworkUtils.isWifiConnected(applicationContext)) {
            val db = MediaDatabase.getDatabase(applicationContext)
            val albumDao = db.albumDao
            val albums = albumDao.pendingAlbumIds(1L)
            Logger.debug(TAG, "processPendingAlbums: ${albums.size} albums")
            for (albumId in albums) {
                // only attempt to download artwork when network is available
                if (!ArtworkSupport.isNetworkAvailable(applicationContext)) {
                    App.artworkDeferred = true
                    break
                }
                try {
                    processPendingAlbum(albumId, albumDao)
                } catch (e:Exception) { Logger.error(TAG, "processPendingAlbums error albumId=$albumId", e) }
            }
        }
        processPlaylistImage(applicationContext, longArrayOf(-2L, -4L))
    }
    
    fun processPendingAlbum(albumId:Long, albumDao:AlbumDao) {
        val album = albumDao.getAlbumInfo(albumId)
        // A null artist is treated as an empty string for both the checks and the artwork key.
        val artist = album.artist ?: ""
        
        // known invalid values
        if (album.name == MediaStore.UNKNOWN_STRING || artist == MediaStore.UNKNOWN_STRING) {
            albumDao.setArtworkState(album.id, 1L)
            return
        }
        
        // too long to search for
        if (album.name.length > 100 || artist.length > 100) {
            albumDao.setArtworkState(album.id, 1L)
            return
        }
        
        Logger.debug(TAG, "processPendingAlbum albumId=$albumId name=${album.name}")
        updateNotification(album.name)
        
        // search
        val q = ArtworkUtils.buildQuery(album.name)
        // A null search result returns without changing the album's state. A result with no match
        // falls back to searchAlbumObjects with the same query, and only a miss there too sets
        // state 1L.
        val albumsArray = ArtworkUtils.searchAlbumsByTerm(applicationContext, q) ?: return
        
        // Match album
        var lastFMAlbum = ArtworkUtils.matchAlbum(albumsArray, album.name, q, artist)
        if (lastFMAlbum == null) {
            // Fallback to object search
            val objAlbumsArray = ArtworkUtils.searchAlbumObjects(q) ?: return
            // Match album
            lastFMAlbum = ArtworkUtils.matchAlbum(objAlbumsArray, album.name, q, artist)
            // Cannot retrieve matching album from here
            if (lastFMAlbum == null) {
                albumDao.setArtworkState(album.id, 1L)
                return
            }
        }
        
        // A null key or null download leaves the album row unchanged; on success only this album
        // row gets the id, unlike processAlbumImage, which also calls ratingDao.setAlbumArtwork.
        val albumArtFile = ArtworkUtils.albumArtworkKey(artist, album.name) ?: return
        
        ArtworkUtils.downloadArtwork(applicationContext, lastFMAlbum.artworkUrl, albumArtFile)?.let { artworkId ->
            albumDao.setArtworkId(album.id, artworkId)
        }
    }
    
    /**
     * The return inside forEach leaves processPendingArtists itself, so the remaining artists wait
     * until resumeIfDeferred sends the code again.
     */
    fun processPendingArtists() {
        val db = MediaDatabase.getDatabase(applicationContext)
        val artistDao = db.artistDao
        val artists = artistDao.pendingArtistIds(1L)
        Logger.debug(TAG, "processPendingArtists: ${artists.size} artists")
        artists.forEach { artistId ->
            // only attempt to download artwork when network is available
            if (!ArtworkSupport.isNetworkAvailable(applicationContext)) {
                App.artworkDeferred = true
                return
            }
            try {
                processPendingArtist(artistId, artistDao)
            } catch (e:Exception) {
                Logger.error(TAG, "processPendingArtists error artistId=$artistId", e)
            }
        }
    }
    
    /**
     * The name is shown in the notification before the skip checks. Artists named the localized
     * various-artists string or the unknown string, or with names over 100 characters, get state
     * 1L; a null info result returns without changing the state.
     */
    fun processPendingArtist(artistId:Long, artistDao:ArtistDao) {
        val artistName = artistDao.getArtistName(artistId)
        Logger.debug(TAG, "processPendingArtist artistId=$artistId name=$artistName")
        updateNotification(artistName)
        
        if (artistName == applicationContext.getString(R.string.various_artists)
            || artistName == MediaStore.UNKNOWN_STRING
            || artistName.length > 100) {
            artistDao.setArtistState(artistId, 1L)
            return
        }
        
        val lastFMArtistInfo = ArtworkUtils.getArtistInfo(artistName) ?: return
        
        // A biography is stored even when no usable image follows.
        lastFMArtistInfo.biography?.let {
            artistDao.setArtistBio(artistId, it)
        }
        
        // artist has no image
        if (lastFMArtistInfo.imageUrl == null) {
            artistDao.setArtistState(artistId, 1L)
        } else {
            // A null download and a placeholder image both set state 1L instead of saving.
            val artistArt = ArtworkUtils.downloadImage(applicationContext, lastFMArtistInfo.imageUrl!!)
            if (artistArt == null || ArtworkUtils.isPlaceholder(artistArt)) {
                artistDao.setArtistState(artistId, 1L)
            } else {
                // The Boolean result is ignored, so a failed save leaves the artist's state
                // unchanged.
                saveArtistArtwork(applicationContext, artistId, artistName, artistArt)
            }
        }
    }
    
    fun processPendingMedia() {
        val db = MediaDatabase.getDatabase(applicationContext)
        val mediaDao = db.ratingDao
        
        // repeat until the pending list stops changing
        var seen:List<Number>? = null
        while (true) {
            val mediaIds = mediaDao.listPendingArtwork(1L)
            if (mediaIds == seen) break
            Logger.debug(TAG, "processPendingMedia: ${mediaIds.size} items")
            mediaIds.forEach { mediaId ->
                try {
                    processPendingMediaItem(mediaId, mediaDao)
                } catch (e:Exception) { Logger.error(TAG, "processPendingMedia error mediaId=$mediaId", e) }
            }
            seen = mediaIds
        }
    }
    
    /**
     * Looks for a picture in three sources in turn: a cached copy when hasFlag(2L) holds, the
     * picture embedded in the media unless hasFlag(4L) holds, then image files beside a local
     * file. A picture from any source is saved; if none is found, the artwork count is set to 1L.
     */
    fun processPendingMediaItem(mediaId:Long, mediaDao:MediaDao) {
        Logger.debug(TAG, "processPendingMedia: mediaId=$mediaId")
        val info = mediaDao.getArtwork(mediaId)
        // Title "Song" with artist "Band" shows as "Song - Band"; an unknown artist shows the
        // title alone.
        val title = if (info.artist == MediaStore.UNKNOWN_STRING) info.title else "%s - %s".format(info.title, info.artist)
        updateNotification(title)
        
        val media = mediaDao.getMediaById(mediaId)
        var picture = if (media.hasFlag(2L))
            ArtworkUtils.readCachedArtwork(applicationContext, media.key)
        else null
        
        // not cached: try the picture embedded in the media
        if (picture == null && !media.hasFlag(4L)) {
            // An embedded picture needs a local path or the network. Without either, this item is
            // left unchanged and App.artworkDeferred is set, but later items in the same pass are
            // still tried.
            if (media.path != null || ArtworkSupport.isNetworkAvailable(applicationContext)) {
                try {
                    picture = fetchMediaPicture(media.id)
                    if (picture == null) {
                        mediaDao.setArtworkCount(media.id, 4L)
                    } else {
                        mediaDao.setArtworkCount(media.id, 2L)
                    }
                } catch (e: Exception) {
                    // no local file to fall back to and retries exhausted
                    if (media.path == null && e is RetryExhaustedException) return
                }
            } else {
                // aborted
                App.artworkDeferred = true
                return
            }
        }
        
        //Searching for albumart, folder, cover, front
        if (picture == null && media.path != null) {
            // Also reached after a failed fetch for a local file. Each name is tried with each
            // extension in order, and the first existing file stops every later check: with
            // folder.png and cover.jpg both present, folder.png is used.
            for (n in artworkNames.indices) {
                var fileExtIndex = 0
                while (fileExtIndex < imageExtensions.size && picture == null) {
                    val artworkFile = File(File(media.path).parentFile,
                        artworkNames[n] + "." + imageExtensions[fileExtIndex])
                    if (artworkFile.exists()) picture = artworkFile.readBytes()
                    fileExtIndex++
                }
            }
        }
        
        // saveMediaArtwork returns a non-null Boolean, so the block after ?: runs only when
        // picture is null; a false result from saving leaves the count unchanged.
        picture?.let { saveMediaArtwork(applicationContext, media, it) }
                ?: {
            mediaDao.setArtworkCount(media.id, 1L)
        }()
    }
    
    /**
     * Returns null when the store has no item for the id. Errors containing "4XX", "I/O error" or
     * "5XX" are retried, and the fourth such failure throws RetryExhaustedException; any other
     * error is rethrown. The counter is shared by both kinds of failure, and each sleep blocks
     * handlerThread, so no other code is handled meanwhile.
     */
    fun fetchMediaPicture(id:Long) : ByteArray? {
        val mediaItem = NGMediaStore.Domain(applicationContext).getItem(id) ?: return null
        val args = mediaItem.uriWithHeaders
        var numberOfRetries = 0
        while (true) {
            try {
                return ArtworkUtils.getEmbeddedPicture(applicationContext, args.first, args.second)
            } catch (e:Exception) { Logger.error(TAG, "getPictureFromMediaFile error mediaId=$id", e)
                if (e.message?.contains("4XX") == true) {
                    if (++numberOfRetries > 3) {
                        throw RetryExhaustedException()
                    } else {
                        // Back-off retry 120s, 240s, 360s
                        SystemClock.sleep(120000L * numberOfRetries)
                        // Retry
                    }
                } else if (e.message?.contains("I/O error") == true
                        || e.message?.contains("5XX") == true) {
                    if (++numberOfRetries > 3) {
                        throw RetryExhaustedException()
                    } else {
                        // Back-off retry 3s, 6s, 9s
                        SystemClock.sleep(3000L * numberOfRetries)
                        // Retry
                    }
                } else {
                    throw e
                }
            }
        }
    }
    
    /**
     * Called once per processed item. Each call passes the same notification id to
     * startForeground, so the one notification's text is updated; the service type constant
     * switches at VANILLA_ICE_CREAM.
     */
    fun updateNotification(message:String) {
        notificationBuilder.setContentText(message)
        val foregroundServiceType = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        startForeground(873924, notificationBuilder.build(), foregroundServiceType)
    }
}
