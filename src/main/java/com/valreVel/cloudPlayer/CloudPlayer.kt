package com.valreVel.cloudPlayer

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.util.Base64
import com.valreVel.cloudPlayerPro.R
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.NGPodcastStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AlbumEntry
import unnamed.ArtistEntry
import unnamed.CallerValidator
import unnamed.GenreEntry
import unnamed.Logger
import unnamed.MediaBrowserServiceCompat
import unnamed.MediaIds
import unnamed.PlaylistEntry
import unnamed.QueryArgs
import unnamed.QueryIds
import unnamed.TrackEntry
import unnamed.appScope
import unnamed.ioDispatcher
import unnamed.workDispatcher

/**
 * Class for loading library items
 */
class CloudPlayer(val context: Context) {
    /**
     * The callers allowed to connect come from the allowed_media_browser_callers XML resource.
     */
    private val callerValidator: CallerValidator =
        CallerValidator(context, R.xml.allowed_media_browser_callers)

    companion object CloudLoader {
        // Keys must be lowercase because the query is lowercased before the lookup.
        private val spellingFixes = mapOf("odessa" to "odesza")

        private suspend fun searchAlbums(context: Context, query: String? = null) =
            withContext(ioDispatcher()) {
                AlbumSearchTask(context, query)
            }

        private suspend fun searchArtists(context: Context, query: String? = null) =
            withContext(ioDispatcher()) {
                ArtistSearchTask(context, query)
            }

        private suspend fun searchSongs(context: Context, query: String?) =
            withContext(ioDispatcher()) {
                SongSearchTask(context, query)
            }

        private suspend fun searchGenres(context: Context) =
            withContext(ioDispatcher()) {
                GenreSearchTask(context)
            }

        private fun resourceUri(context: Context, resId: Int): Uri {
            val resources = context.resources
            return Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resId))
                .appendPath(resources.getResourceTypeName(resId))
                .appendPath(resources.getResourceEntryName(resId))
                .build()
        }

        private fun albumItem(context: Context, album: AlbumEntry, uri: Uri, artworkSize: Int, groupTitle: String? = null): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.build("__BY_ALBUM__", album.id.toString()))
                .setTitle(if (album.title().title() == "<unknown>") context.getString(R.string.unknown_album) else album.title().title())
                .setSubtitle(if (album.artistId == "<unknown>") context.getString(R.string.unknown_artist) else album.artistId)
            val albumArt = album.filePath
            val albumArtUri = if (albumArt != null) {
                // The artwork URI is the store's file prefix plus the art path, a dash and the
                // pixel size. For path "abc" and size 300 it ends in "abc-300". Without art, the
                // caller's fallback URI is used.
                Uri.parse("${NGMediaStore.fileUriPrefix}${albumArt}-${artworkSize}")
            } else null
            description.setIconUri(albumArtUri ?: uri)
            var bundle: Bundle? = null
            // work() is compared with true because it may be null, and null counts as not
            // downloaded. A DOWNLOAD_STATUS of 2 is MediaDescriptionCompat.STATUS_DOWNLOADED.
            if (album.work() == true) {
                bundle = Bundle()
                bundle.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
            }
            if (groupTitle != null) {
                // This reuses the bundle created above, so an item can carry both the download
                // status and the group title. Extras are set only when at least one of them was
                // added.
                val groupBundle = bundle ?: Bundle()
                groupBundle.putString(
                    "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupTitle
                )
                bundle = groupBundle
            }
            if (bundle != null) {
                description.setExtras(bundle)
            }
            return MediaBrowserCompat.MediaItem(description.build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }

        private fun artistItem(context: Context, artist: ArtistEntry, uri: Uri, artworkSize: Int, groupTitle: String?): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.build("__BY_ARTIST__", artist.id.toString()))
                .setTitle(if (artist.title().title() == "<unknown>") context.getString(R.string.unknown_artist) else artist.title().title())
            val albumArt = artist.albumId
            val albumArtUri = if (albumArt != null) {
                Uri.parse("${NGMediaStore.fileUriPrefix}${albumArt}-${artworkSize}")
            } else null
            description.setIconUri(albumArtUri ?: uri)
            val bundle = Bundle()
            // Artists always get extras: the browsable hint value 2 asks for their children to be
            // shown as a grid.
            bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            if (artist.work() == true) {
                bundle.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
            }
            if (groupTitle != null) {
                bundle.putString(
                    "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupTitle
                )
            }
            description.setExtras(bundle)
            return MediaBrowserCompat.MediaItem(description.build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }

        private fun genreItem(context: Context, genre: GenreEntry): MediaBrowserCompat.MediaItem {
            // The subtitle reads e.g. "3 albums (12 songs)", with the wording taken from the
            // plural resources.
            val albumsLabel = context.resources.getQuantityString(R.plurals.Nalbums,
                genre.albumCount, genre.albumCount)
            val tracksLabel = context.resources.getQuantityString(R.plurals.Nsongs,
                genre.trackCount, genre.trackCount)
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.build("__BY_GENRE__", genre.id.toString()))
                .setTitle(if (genre.title().title() == "<unknown>") context.getString(R.string.unknown_genre) else genre.title().title())
                .setSubtitle("$albumsLabel ($tracksLabel)")
            val bundle = Bundle()
            bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            description.setExtras(bundle)
            return MediaBrowserCompat.MediaItem(description.build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }

        private fun playlistItem(context: Context, playlist: PlaylistEntry, uri: Uri, artworkSize: Int): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.compose("0", "__BY_PLAYLIST__", playlist.id.toString()))
                .setTitle(playlist.title().name)
                .setSubtitle(playlist.count()?.describe(context))
            val albumArt = playlist.albumId
            val albumArtUri = if (albumArt != null) {
                Uri.parse("${NGMediaStore.fileUriPrefix}${albumArt}-${artworkSize}")
            } else null
            description.setIconUri(albumArtUri ?: uri)
            // For playlists, the downloaded flag is read from title() rather than from the entry
            // itself.
            if (playlist.title().downloaded() == true) {
                val bundle = Bundle()
                bundle.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
                description.setExtras(bundle)
            }
            return MediaBrowserCompat.MediaItem(
                description.build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        }

        private fun trackItem(track: TrackEntry, hierarchy: Array<String>, uri: Uri, artworkSize: Int, groupTitle: String? = null): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.compose(track.id.toString(), *hierarchy))
                .setTitle(track.title())
                .setSubtitle(track.album())
            val albumArt = track.art
            val albumArtUri = if (albumArt != null) {
                Uri.parse("${NGMediaStore.fileUriPrefix}${albumArt}-${artworkSize}")
            } else null
            description.setIconUri(albumArtUri ?: uri)
            var bundle: Bundle? = null
            if (groupTitle != null) {
                bundle = Bundle()
                bundle.putString(
                    "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupTitle
                )
            }
            if (bundle != null) {
                description.setExtras(bundle)
            }
            return MediaBrowserCompat.MediaItem(
                description.build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        }
    }

    data class RootItem(val mediaId: String, val titleResId: Int, val gridStyle: Boolean = false)

    /**
     * Returning null refuses the connection, so only callers listed in the allowed-callers XML can
     * browse.
     */
    fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        if (callerValidator.isCallerAllowed(clientPackageName, clientUid)) {
            val bundle = Bundle()
            // These extras advertise search and content styles. Hint value 1 shows lists by
            // default; items that need a grid override it with 2.
            bundle.putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
            bundle.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
            bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            bundle.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            return MediaBrowserServiceCompat.BrowserRoot("__ROOT__", bundle)
        }
        return null
    }

    fun onLoadChildren(app: Application, parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // The artwork size is read once per call, including for branches that never use it.
        val artworkSize = ArtworkUtils.getMediumArtworkSize(context)
        when (parentId) {
            "__ROOT__" -> {
                val enabledScreens = SettingsUtils.getEnabledScreens(context)
                val items = ArrayList<RootItem>()
                // The order of these checks is the order of the root tabs.
                if (enabledScreens.contains("radio")) {
                    items.add(RootItem("__RADIO__", R.string.radio))
                }
                // Podcasts are offered only when at least one podcast is subscribed, which costs
                // one count query each time the root is loaded.
                if (enabledScreens.contains("podcasts") &&
                    QueryIds.count(context, NGPodcastStore.Podcasts.getSubscribedUri(), null, null) > 0) {
                    items.add(RootItem("__PODCASTS__", R.string.podcasts))
                }
                if (enabledScreens.contains("playlists")) {
                    // The third argument marks the categories whose children are shown as a grid.
                    items.add(RootItem("__BY_PLAYLIST__", R.string.playlists, true))
                }
                if (enabledScreens.contains("folders")) {
                    items.add(RootItem("__FOLDERS__", R.string.folders))
                }
                if (enabledScreens.contains("genres")) {
                    items.add(RootItem("__BY_GENRE__", R.string.genres))
                }
                if (enabledScreens.contains("albums")) {
                    items.add(RootItem("__BY_ALBUM__", R.string.albums, true))
                }
                if (enabledScreens.contains("artists")) {
                    items.add(RootItem("__BY_ARTIST__", R.string.artists, true))
                }
                // The root list is built and sent synchronously, so this branch needs no detach.
                result.sendResult(items.map { rootItem ->
                    val description = MediaDescriptionCompat.Builder()
                        .setMediaId(rootItem.mediaId)
                        .setTitle(context.getString(rootItem.titleResId))
                    if (rootItem.gridStyle) {
                        val b = Bundle()
                        b.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                        description.setExtras(b)
                    }
                    MediaBrowserCompat.MediaItem(description.build(),
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
                })
            }
            "__PODCASTS__" -> {
                // The result must be detached before onLoadChildren returns, because it is filled
                // later from a coroutine. MediaBrowserServiceCompat throws if this method returns
                // without detaching or sending, and sending twice also throws.
                result.detach()
                appScope.launch(workDispatcher()) {
                    PodcastBrowseLoader(result, this@CloudPlayer)
                }
            }
            "__BY_PLAYLIST__" -> {
                result.detach()
                appScope.launch(workDispatcher()) {
                    // Loading runs on the IO dispatcher, while building the items and sending the
                    // result happen back on the work dispatcher.
                    val items = withContext(ioDispatcher()) {
                        MediaListLoader(this@CloudPlayer)
                    }
                    val uri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork)
                    result.sendResult(items.map { playlist ->
                        CloudLoader.playlistItem(context, playlist, uri, artworkSize)
                    })
                }
            }
            "__BY_GENRE__" -> {
                result.detach()
                appScope.launch(workDispatcher()) {
                    GenreBrowseLoader(result, this@CloudPlayer)
                }
            }
            "__BY_ARTIST__" -> {
                result.detach()
                appScope.launch(workDispatcher()) {
                    ArtistBrowseLoader(result, this@CloudPlayer)
                }
            }
            "__BY_ALBUM__" -> {
                result.detach()
                appScope.launch(workDispatcher()) {
                    AlbumBrowseLoader(result, this@CloudPlayer)
                }
            }
            else -> {
                // Child ids start with the id of the category they belong to
                val hierarchy = MediaIds.getHierarchy(parentId)
                when {
                    parentId.startsWith("__RADIO__") -> {
                        result.detach()
                        // The parameter part of a radio id is URL-safe Base64 and is decoded into
                        // the snapshot id. An id without a parameter gives a null snapshot id.
                        val snapshotId = MediaIds.param(parentId)?.let {
                            String(Base64.decode(it, Base64.URL_SAFE))
                        }
                        appScope.launch(workDispatcher()) {
                            RadioBrowseLoader(result, this@CloudPlayer, snapshotId)
                        }
                    }
                    parentId.startsWith("__PODCASTS__") -> {
                        result.detach()
                        appScope.launch(workDispatcher()) {
                            PodcastEpisodeLoader(result, this@CloudPlayer, hierarchy)
                        }
                    }
                    parentId.startsWith("__FOLDERS__") -> {
                        result.detach()
                        // A folder id without a parameter leaves parentId null in the query args.
                        val parentFolder = MediaIds.param(parentId)
                        val args = QueryArgs().apply {
                            downloadedOnly = SettingsUtils.isDownloadedOnly(context)
                            this.parentId = parentFolder?.toLong()
                        }
                        appScope.launch(workDispatcher()) {
                            val folders = withContext(ioDispatcher()) {
                                LoadQueryEntries(this@CloudPlayer, args)
                            }
                            val tracks = withContext(ioDispatcher()) {
                                LoadSongQueryResults(this@CloudPlayer, args)
                            }
                            val albumArtUri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork_2x)
                            // This copies into a mutable list so the folder's tracks can be
                            // appended. Folders always come before tracks.
                            val folderItems = ArrayList(folders.map { folder ->
                                val subtitle = StringBuilder()
                                // The subtitle joins whichever counts are non-zero, e.g. "2
                                // subfolders, 5 songs", depending on the plural strings. When both
                                // counts are zero, no subtitle is set.
                                if (folder.subfolderCount() > 0) {
                                    subtitle.append(
                                        context.resources.getQuantityString(R.plurals.Nsubfolders,
                                            folder.subfolderCount(), folder.subfolderCount())
                                    )
                                }
                                if (folder.songCount() > 0) {
                                    if (subtitle.isNotEmpty())
                                        subtitle.append(", ")
                                    subtitle.append(
                                        context.resources.getQuantityString(R.plurals.Nsongs,
                                            folder.songCount(), folder.songCount())
                                    )
                                }
                                val description = MediaDescriptionCompat.Builder()
                                    .setMediaId(MediaIds.build("__FOLDERS__", folder.getId().toString()))
                                    .setTitle(folder.details().name())
                                if (subtitle.isNotEmpty()) {
                                    description.setSubtitle(subtitle.toString())
                                }
                                if (folder.details().downloaded() == true) {
                                    val b = Bundle()
                                    b.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
                                    description.setExtras(b)
                                }
                                val mediaDescription = description.build()
                                MediaBrowserCompat.MediaItem(mediaDescription,
                                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
                            })
                            // Tracks get the folder's hierarchy, so each track id records the
                            // folder it was browsed from.
                            folderItems.addAll(tracks.map { track ->
                                CloudLoader.trackItem(track, hierarchy, albumArtUri, artworkSize)
                            })
                            result.sendResult(folderItems)
                        }
                    }
                    parentId.startsWith("__BY_GENRE__") -> {
                        result.detach()
                        appScope.launch(workDispatcher()) {
                            val items = withContext(ioDispatcher()) {
                                LoadGenreAlbums(this@CloudPlayer, hierarchy)
                            }
                            val uri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork)
                            result.sendResult(items.map { album ->
                                CloudLoader.albumItem(context, album, uri, artworkSize)
                            })
                        }
                    }
                    parentId.startsWith("__BY_ARTIST__") -> {
                        result.detach()
                        appScope.launch(workDispatcher()) {
                            val items = withContext(ioDispatcher()) {
                                LoadArtistAlbums(this@CloudPlayer, hierarchy)
                            }
                            val uri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork)
                            result.sendResult(items.map { album ->
                                CloudLoader.albumItem(context, album, uri, artworkSize)
                            })
                        }
                    }
                    parentId.startsWith("__BY_ALBUM__") -> {
                        result.detach()
                        appScope.launch(workDispatcher()) {
                            val items = withContext(ioDispatcher()) {
                                LoadAlbumTracks(this@CloudPlayer, hierarchy)
                            }
                            val uri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork_2x)
                            result.sendResult(items.map { track ->
                                CloudLoader.trackItem(track, hierarchy, uri, artworkSize)
                            })
                        }
                    }
                    else -> result.sendResult(null)
                }
            }
        }
    }

    /**
     * Results are sent as one list in the order albums, then artists, then songs. The three
     * searches run one after another, not in parallel.
     */
    fun onSearch(query: String, extras: Bundle?, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        Logger.debug("AudioPlayerHelper", "onSearch: $query")
        result.detach()
        appScope.launch(workDispatcher()) {
            // search across all albums, artists, and songs...
            val albums = CloudLoader.searchAlbums(context, query)
            val artists = CloudLoader.searchArtists(context, query)
            val songs = CloudLoader.searchSongs(context, query)
            if (albums.isNotEmpty() || artists.isNotEmpty() || songs.isNotEmpty()) {
                // non-empty results! let's return quickly
                result.sendResult(albums + artists + songs)
                return@launch
            }
            // e.g. "odessa" will now show odesza results...
            val spellingFixedQuery = spellingFixes[query.toLowerCase()] ?: run {
                // With no known correction, this sends the empty concatenation, so the caller gets
                // an empty list rather than null.
                result.sendResult(albums + artists + songs)
                return@launch
            }

            val spellingFixAlbums = CloudLoader.searchAlbums(context, spellingFixedQuery)
            val spellingFixArtists = CloudLoader.searchArtists(context, spellingFixedQuery)
            val spellingFixSongs = CloudLoader.searchSongs(context, spellingFixedQuery)
            result.sendResult(spellingFixAlbums + spellingFixArtists + spellingFixSongs)
        }
    }
}
