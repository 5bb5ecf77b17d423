/*
 * Answers media-browser requests for a playback service by turning library and account data into
 * MediaBrowserCompat.MediaItem rows. onGetRoot admits only callers that callerValidator accepts.
 * onLoadChildren dispatches on the parent id. It builds the root categories on the calling thread.
 * For every other id it detaches the result, launches a GlobalScope coroutine that runs a loader
 * on Dispatchers.IO, and maps the rows through the companion's item builders. onSearch reuses the
 * companion's search wrappers and retries once with a corrected query taken from a fixed map.
 */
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
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AlbumItem
import unnamed.ArtistItem
import unnamed.CallerValidator
import unnamed.GenreItem
import unnamed.Logger
import unnamed.MediaIds
import unnamed.PlaylistItem
import unnamed.QueryArgs
import unnamed.QueryIds
import unnamed.SongItem
import unnamed.SortSpec

/**
 * Class for loading library items
 */
class CloudPlayer(val context: Context) {
    /**
     * Built from an XML resource of permitted callers. It is consulted only in onGetRoot, so a
     * rejected client never receives a root id to browse from.
     */
    private val callerValidator: CallerValidator =
        CallerValidator(context, R.xml.allowed_media_browser_callers)

    /**
     * Every member takes its own Context argument and touches no instance state, so these helpers
     * can be called without a CloudPlayer instance.
     */
    companion object CloudLoader {
        // onSearch lowercases the query before looking it up here, so keys only match if they are
        // written in lowercase. The map is consulted only when the first search finds nothing at
        // all.
        private val spellingFixes = mapOf("odessa" to "odesza")

        // withContext(Dispatchers.IO) moves the blocking query off the caller's dispatcher, and
        // the caller suspends until the task's list is ready. The __BY_ALBUM__ root browse calls
        // this with the default null query.
        suspend fun searchAlbums(context: Context, query: String? = null) =
            withContext(Dispatchers.IO) {
                AlbumSearchTask(context, query).runSuspend()
            }

        // Same IO wrapping as searchAlbums. The __BY_ARTIST__ root browse calls it with a null
        // query.
        suspend fun searchArtists(context: Context, query: String? = null) =
            withContext(Dispatchers.IO) {
                ArtistSearchTask(context, query).runSuspend()
            }

        // Unlike the album and artist wrappers, there is no default for the query, so callers must
        // pass one, even if it is null.
        suspend fun searchSongs(context: Context, query: String?) =
            withContext(Dispatchers.IO) {
                SongSearchTask(context, query).runSuspend()
            }

        // Takes no query. The result is sent to the browser as-is, so the task itself must produce
        // finished MediaItems.
        suspend fun searchGenres(context: Context) =
            withContext(Dispatchers.IO) {
                GenreSearchTask(context).runSuspend()
            }

        /**
         * A row counts as downloaded (playable without network) when its songs come only from
         * local storage: the source flags hold the highest source type, Local being 0.
         */
        fun isDownloaded(sourceFlags: Int) = sourceFlags == NGMediaStore.SourceType.Local.value

        /** The sort order saved for a list ("Albums", "Artists", "Genres"), null if none yet. */
        fun savedSort(listName: String): SortSpec<Int, Boolean>? =
            App.appState?.sortOrders?.readSortOrder(listName)?.let { SortSpec(it.first, it.second) }

        /** One browsable row per linked cloud storage account (Dropbox, OneDrive, Google Drive). */
        fun loadAccounts(context: Context): List<MediaBrowserCompat.MediaItem> {
            // The result can be empty when no account is linked, and its order follows the list
            // below.
            val accounts = ArrayList<MediaBrowserCompat.MediaItem>()
            // Linked flags and display names are read fresh from SettingsUtils on every call, so a
            // newly linked account appears on the next load.
            val linked = listOf(
                Triple(NGMediaStore.SourceType.Dropbox, SettingsUtils.isDropboxLinked(context), SettingsUtils.getDropboxAccountName(context)),
                Triple(NGMediaStore.SourceType.OneDrive, SettingsUtils.isOneDriveLinked(context), SettingsUtils.getOneDriveAccountName(context)),
                Triple(NGMediaStore.SourceType.GoogleDrive, SettingsUtils.isGoogleDriveLinked(context), SettingsUtils.getGoogleDriveAccountName(context)))
            for ((type, isLinked, accountName) in linked) {
                // Unlinked sources produce no row at all, rather than a disabled one.
                if (!isLinked) continue
                // The media id pairs __ACCOUNTS__ with the numeric source-type value. When the
                // stored account name is null, the title falls back to the enum name, so title and
                // subtitle are then the same text.
                val description = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIds.build("__ACCOUNTS__", type.value.toString()))
                    .setTitle(accountName ?: type.name)
                    .setSubtitle(type.name)
                // Marked browsable, never playable.
                accounts.add(MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))
            }
            return accounts
        }

        /** The linked accounts again, after dropping the cached clients so they are rebuilt from the stored sign-ins. */
        fun refreshAccounts(context: Context): List<MediaBrowserCompat.MediaItem> {
            // All three cached clients are cleared whichever accounts are linked, before the row
            // list is rebuilt.
            SettingsUtils.dropboxClient = null
            SettingsUtils.oneDriveClient = null
            SettingsUtils.googleDriveClient = null
            return loadAccounts(context)
        }

        /** The accounts whose files are synced into the library: every linked account. */
        fun loadSyncAccounts(context: Context): List<MediaBrowserCompat.MediaItem> = loadAccounts(context)

        fun resourceUri(context: Context, resId: Int): Uri {
            val resources = context.resources
            return Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resId))
                .appendPath(resources.getResourceTypeName(resId))
                .appendPath(resources.getResourceEntryName(resId))
                .build()
        }

        // groupTitle defaults to null, so the browse paths in onLoadChildren produce ungrouped
        // album rows.
        fun albumItem(context: Context, album: AlbumItem, uri: Uri, artworkSize: Int, groupTitle: String? = null): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.build("__BY_ALBUM__", album.id.toString()))
                .setTitle(if (album.album.name == "<unknown>") context.getString(R.string.unknown_album) else album.album.name)
                .setSubtitle(if (album.artistName == "<unknown>") context.getString(R.string.unknown_artist) else album.artistName)
            val albumArt = album.artworkPath
            val albumArtUri = if (albumArt != null) {
                // The icon URI joins the file prefix, the artwork path and the requested size. For
                // example, path "a1" with size 300 gives the prefix followed by "a1-300".
                Uri.parse("${NGMediaStore.fileUriPrefix}${albumArt}-${artworkSize}")
            } else null
            // Rows without artwork show the default drawable URI passed in by the caller.
            description.setIconUri(albumArtUri ?: uri)
            // The bundle is created lazily, so an album that is neither downloaded nor grouped
            // gets no extras at all.
            var bundle: Bundle? = null
            if (isDownloaded(album.extras)) {
                bundle = Bundle()
                // The value 2 is the downloaded status that MediaDescriptionCompat defines for
                // this extra key.
                bundle.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
            }
            if (groupTitle != null) {
                // Reuses the download bundle when it exists, so an album can carry both the
                // download status and the group title.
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
            // Browsable because opening an album goes back through onLoadChildren with a
            // __BY_ALBUM__ id and lists its tracks.
            return MediaBrowserCompat.MediaItem(description.build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }

        // groupTitle has no default here, unlike in albumItem, so every caller must pass it, null
        // included.
        fun artistItem(context: Context, artist: ArtistItem, uri: Uri, artworkSize: Int, groupTitle: String?): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.build("__BY_ARTIST__", artist.id.toString()))
                .setTitle(if (artist.artist.name == "<unknown>") context.getString(R.string.unknown_artist) else artist.artist.name)
            // Artwork is resolved exactly as in albumItem: prefix, path, a dash, then size, with
            // the caller's default URI as fallback.
            val albumArt = artist.artworkPath
            val albumArtUri = if (albumArt != null) {
                Uri.parse("${NGMediaStore.fileUriPrefix}${albumArt}-${artworkSize}")
            } else null
            description.setIconUri(albumArtUri ?: uri)
            // Always created, because artist rows always carry the browsable hint.
            val bundle = Bundle()
            // Hint 2 asks the browser to lay out this artist's children, its albums, as a grid
            // rather than a list (1).
            bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            // Download status is added only when the artist's source flags equal the Local value.
            if (isDownloaded(artist.extras)) {
                bundle.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
            }
            // The group title is added only when one is given, so ungrouped artists carry just the
            // hint and, if set, the download status.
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

        // Genre rows get no icon URI and no download status.
        fun genreItem(context: Context, genre: GenreItem): MediaBrowserCompat.MediaItem {
            // getQuantityString picks the plural form from the count and also formats the count
            // in. For example, 3 albums and 12 songs give the albums text followed by the songs
            // text in parentheses.
            val albumsLabel = context.resources.getQuantityString(R.plurals.Nalbums,
                genre.albumCount, genre.albumCount)
            val tracksLabel = context.resources.getQuantityString(R.plurals.Nsongs,
                genre.songCount, genre.songCount)
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.build("__BY_GENRE__", genre.id.toString()))
                .setTitle(if (genre.info.name == "<unknown>") context.getString(R.string.unknown_genre) else genre.info.name)
                .setSubtitle("$albumsLabel ($tracksLabel)")
            val bundle = Bundle()
            // Shows a genre's albums as a grid.
            bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            description.setExtras(bundle)
            return MediaBrowserCompat.MediaItem(description.build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }

        // The media id is composed with "0" in front of __BY_PLAYLIST__ and the playlist id, the
        // same shape trackItem uses with a track id in front of its hierarchy.
        fun playlistItem(context: Context, playlist: PlaylistItem, uri: Uri, artworkSize: Int): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.compose("0", "__BY_PLAYLIST__", playlist.id.toString()))
                .setTitle(playlist.info.name)
                .setSubtitle(playlist.stats?.format(context))
            val albumArt = playlist.artworkKey
            val albumArtUri = if (albumArt != null) {
                Uri.parse("${NGMediaStore.fileUriPrefix}${albumArt}-${artworkSize}")
            } else null
            description.setIconUri(albumArtUri ?: uri)
            // downloaded is nullable, and comparing with true treats null as not downloaded.
            if (playlist.downloaded == true) {
                val bundle = Bundle()
                bundle.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
                description.setExtras(bundle)
            }
            // Playable and not browsable, so selecting a playlist starts playback instead of
            // opening a track list.
            return MediaBrowserCompat.MediaItem(
                description.build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        }

        // hierarchy is the parent's id parts from MediaIds.getHierarchy. Putting the track's
        // mediaId in front of them keeps the context the track was picked from inside its media
        // id.
        fun trackItem(track: SongItem, hierarchy: Array<String>, uri: Uri, artworkSize: Int, groupTitle: String? = null): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.compose(track.mediaId.toString(), *hierarchy))
                .setTitle(track.title)
                .setSubtitle(track.artist)
            val albumArt = track.artworkPath
            val albumArtUri = if (albumArt != null) {
                Uri.parse("${NGMediaStore.fileUriPrefix}${albumArt}-${artworkSize}")
            } else null
            // Callers pass the 2x default artwork as the fallback for tracks.
            description.setIconUri(albumArtUri ?: uri)
            // Track rows never carry a download status, only an optional group title.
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

    /**
     * gridStyle true gives the category a browsable hint of 2, a grid, instead of the root default
     * of 1, a list.
     */
    data class RootItem(val mediaId: String, val titleResId: Int, val gridStyle: Boolean = false)

    /**
     * Returning null refuses the connection, so a disallowed client cannot browse or search.
     */
    fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        if (callerValidator.isCallerAllowed(clientPackageName, clientUid)) {
            val bundle = Bundle()
            // Declaring search support lets browsers send queries to onSearch.
            bundle.putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
            bundle.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
            // 1 asks for list layout by default for both browsable and playable children.
            // Individual rows override this through their own extras.
            bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            bundle.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            return MediaBrowserServiceCompat.BrowserRoot("__ROOT__", bundle)
        }
        return null
    }

    fun onLoadChildren(app: Application, parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // Computed once per request and shared by every branch's item builders, including those
        // inside launched coroutines.
        val artworkSize = ArtworkUtils.getMediumArtworkSize(context)
        when (parentId) {
            "__ROOT__" -> {
                // The order of the checks below fixes the root row order: radio, podcasts,
                // playlists, folders, genres, albums, artists.
                val enabledScreens = SettingsUtils.getEnabledScreens(context)
                val items = ArrayList<RootItem>()
                if (enabledScreens.contains("radio")) {
                    items.add(RootItem("__RADIO__", R.string.radio))
                }
                // Podcasts appear only when the screen is enabled and at least one subscription
                // exists. That count query runs synchronously on the calling thread.
                if (enabledScreens.contains("podcasts") &&
                    QueryIds.count(context, NGPodcastStore.Podcasts.getSubscribedUri(), null, null) > 0) {
                    items.add(RootItem("__PODCASTS__", R.string.podcasts))
                }
                if (enabledScreens.contains("playlists")) {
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
                // The root branch answers synchronously without detach, because all its data is
                // already at hand.
                result.sendResult(items.map { rootItem ->
                    val description = MediaDescriptionCompat.Builder()
                        .setMediaId(rootItem.mediaId)
                        .setTitle(context.getString(rootItem.titleResId))
                    // Only playlists, albums and artists set the grid hint.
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
                // detach must come before onLoadChildren returns without a result, otherwise the
                // framework treats the empty return as the answer.
                result.detach()
                // GlobalScope is not tied to the service, so the launched work keeps running even
                // if the browser disconnects.
                GlobalScope.launch(Dispatchers.Default) {
                    // The loader receives result itself, so it is the loader that sends the rows.
                    LoadPodcastBrowse(result, this@CloudPlayer).runSuspend()
                }
            }
            "__BY_PLAYLIST__" -> {
                result.detach()
                GlobalScope.launch(Dispatchers.Default) {
                    // Loading runs on IO, and mapping to items happens back on Default.
                    val items = withContext(Dispatchers.IO) {
                        MediaListLoader(this@CloudPlayer).runSuspend(this)
                    }
                    // Playlists fall back to the 1x default artwork.
                    val uri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork)
                    result.sendResult(items.map { playlist ->
                        CloudLoader.playlistItem(context, playlist, uri, artworkSize)
                    })
                }
            }
            "__BY_GENRE__" -> {
                result.detach()
                GlobalScope.launch(Dispatchers.Default) {
                    // searchGenres already switches to IO, so no extra withContext is needed here.
                    result.sendResult(CloudLoader.searchGenres(context))
                }
            }
            "__BY_ARTIST__" -> {
                result.detach()
                GlobalScope.launch(Dispatchers.Default) {
                    // A null query lists every artist.
                    result.sendResult(CloudLoader.searchArtists(context))
                }
            }
            "__BY_ALBUM__" -> {
                result.detach()
                GlobalScope.launch(Dispatchers.Default) {
                    // A null query lists every album.
                    result.sendResult(CloudLoader.searchAlbums(context))
                }
            }
            else -> {
                // Child ids start with the id of the category they belong to
                val hierarchy = MediaIds.getHierarchy(parentId)
                // Prefixes are tested in order. Any id that matches none of them is answered
                // synchronously with null.
                when {
                    parentId.startsWith("__RADIO__") -> {
                        result.detach()
                        // The radio id's parameter is Base64 (URL-safe) text, decoded into a
                        // snapshot id before launching. When there is no parameter, the snapshot
                        // id is null.
                        val snapshotId = MediaIds.param(parentId)?.let {
                            String(Base64.decode(it, Base64.URL_SAFE))
                        }
                        GlobalScope.launch(Dispatchers.Default) {
                            // Like the podcast loader, this one is handed result and sends its own
                            // rows.
                            RadioBrowseLoader(result, this@CloudPlayer, snapshotId).runSuspend(this)
                        }
                    }
                    parentId.startsWith("__PODCASTS__") -> {
                        result.detach()
                        GlobalScope.launch(Dispatchers.Default) {
                            // Gets the parent hierarchy so it can list the episodes under the
                            // chosen podcast.
                            PodcastEpisodeLoader(result, this@CloudPlayer, hierarchy).runSuspend(this)
                        }
                    }
                    parentId.startsWith("__FOLDERS__") -> {
                        result.detach()
                        // The parameter is the folder id. When it is absent, parentId stays null
                        // in the query args.
                        val parentFolder = MediaIds.param(parentId)
                        val args = QueryArgs().apply {
                            // When downloaded-only is set in settings, the query args carry that
                            // restriction.
                            downloadedOnly = SettingsUtils.isDownloadedOnly(context)
                            this.parentId = parentFolder?.toLong()
                        }
                        GlobalScope.launch(Dispatchers.Default) {
                            // Folders and tracks are loaded one after the other with the same
                            // args, so both describe the same parent folder.
                            val folders = withContext(Dispatchers.IO) {
                                LoadQueryEntries(this@CloudPlayer, args).runSuspend()
                            }
                            val tracks = withContext(Dispatchers.IO) {
                                LoadSongQueryResults(this@CloudPlayer, args).runSuspend()
                            }
                            val albumArtUri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork_2x)
                            // The folder subtitle leaves out zero counts. For example, 2
                            // subfolders and 5 songs give both phrases joined by ", ". 0
                            // subfolders and 5 songs give just the songs phrase. Both zero gives
                            // no subtitle.
                            val folderItems = ArrayList(folders.map { folder ->
                                val subtitle = StringBuilder()
                                if (folder.folderCount > 0) {
                                    subtitle.append(
                                        context.resources.getQuantityString(R.plurals.Nsubfolders,
                                            folder.folderCount, folder.folderCount)
                                    )
                                }
                                if (folder.trackCount > 0) {
                                    // The separator is added only when a subfolder count precedes
                                    // it.
                                    if (subtitle.isNotEmpty())
                                        subtitle.append(", ")
                                    subtitle.append(
                                        context.resources.getQuantityString(R.plurals.Nsongs,
                                            folder.trackCount, folder.trackCount)
                                    )
                                }
                                val description = MediaDescriptionCompat.Builder()
                                    .setMediaId(MediaIds.build("__FOLDERS__", folder.id.toString()))
                                    .setTitle(folder.info.name)
                                if (subtitle.isNotEmpty()) {
                                    description.setSubtitle(subtitle.toString())
                                }
                                // The folder's domainId is checked against the Local source value
                                // the same way other rows check their source flags.
                                if (isDownloaded(folder.domainId)) {
                                    val b = Bundle()
                                    b.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
                                    description.setExtras(b)
                                }
                                val mediaDescription = description.build()
                                MediaBrowserCompat.MediaItem(mediaDescription,
                                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
                            })
                            // Subfolders come first, then the tracks of this folder, in one list.
                            folderItems.addAll(tracks.map { track ->
                                CloudLoader.trackItem(track, hierarchy, albumArtUri, artworkSize)
                            })
                            // A folder with neither subfolders nor tracks is sent as an empty
                            // list, not null.
                            result.sendResult(folderItems)
                        }
                    }
                    // A genre opens onto its albums, which reuse albumItem with no group title.
                    parentId.startsWith("__BY_GENRE__") -> {
                        result.detach()
                        GlobalScope.launch(Dispatchers.Default) {
                            val items = withContext(Dispatchers.IO) {
                                LoadGenreAlbums(this@CloudPlayer, hierarchy).runSuspend()
                            }
                            val uri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork)
                            result.sendResult(items.map { album ->
                                CloudLoader.albumItem(context, album, uri, artworkSize)
                            })
                        }
                    }
                    // An artist opens onto its albums, built the same way as genre albums.
                    parentId.startsWith("__BY_ARTIST__") -> {
                        result.detach()
                        GlobalScope.launch(Dispatchers.Default) {
                            val items = withContext(Dispatchers.IO) {
                                LoadArtistAlbums(this@CloudPlayer, hierarchy).runSuspend()
                            }
                            val uri = CloudLoader.resourceUri(context, R.drawable.default_album_artwork)
                            result.sendResult(items.map { album ->
                                CloudLoader.albumItem(context, album, uri, artworkSize)
                            })
                        }
                    }
                    // An album opens onto its tracks, which are built with the album's hierarchy
                    // and the 2x default artwork.
                    parentId.startsWith("__BY_ALBUM__") -> {
                        result.detach()
                        GlobalScope.launch(Dispatchers.Default) {
                            val items = withContext(Dispatchers.IO) {
                                LoadAlbumTracks(this@CloudPlayer, hierarchy).runSuspend()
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

    /** Browse with paging options: the options are not applied; the whole list is sent. */
    fun loadChildrenWithOptions(parentId: String, options: Bundle?, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // The options bundle is ignored. The cast assumes the application context is an
        // Application.
        onLoadChildren(context.applicationContext as Application, parentId, result)
    }

    fun onSearch(query: String, extras: Bundle?, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        Logger.debug("AudioPlayerHelper", "onSearch: $query")
        // detach is needed because the searches finish after onSearch returns.
        result.detach()
        // The three searches below run one after another, not in parallel.
        GlobalScope.launch(Dispatchers.Default) {
            // search across all albums, artists, and songs...
            val albums = CloudLoader.searchAlbums(context, query)
            val artists = CloudLoader.searchArtists(context, query)
            val songs = CloudLoader.searchSongs(context, query)
            // Any non-empty category is enough to skip the spelling retry. Results are always
            // ordered albums, then artists, then songs.
            if (albums.isNotEmpty() || artists.isNotEmpty() || songs.isNotEmpty()) {
                // non-empty results! let's return quickly
                result.sendResult(albums + artists + songs)
                return@launch
            }
            // e.g. "odessa" will now show odesza results...
            val spellingFixedQuery = spellingFixes[query.lowercase()] ?: run {
                // No correction exists for this query, so the empty combined list is sent.
                result.sendResult(albums + artists + songs)
                return@launch
            }

            // The corrected query is searched once and its results are sent even if they are also
            // empty. There is no further retry.
            val spellingFixAlbums = CloudLoader.searchAlbums(context, spellingFixedQuery)
            val spellingFixArtists = CloudLoader.searchArtists(context, spellingFixedQuery)
            val spellingFixSongs = CloudLoader.searchSongs(context, spellingFixedQuery)
            result.sendResult(spellingFixAlbums + spellingFixArtists + spellingFixSongs)
        }
    }
}
