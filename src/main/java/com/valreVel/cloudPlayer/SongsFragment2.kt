/*
 * Shows a list of songs, either the whole media store or the members of one collection, optionally
 * narrowed by genre, artist or composer ids held in the fragment's arguments. On creation the view
 * model is handed applyQueryArgs through updateState, which copies those ids, the filter and the
 * current sort key into its query. Once the view exists, the view model's mediaFlow is observed.
 * Sort keys come from buildSortOrder. Item handlers either play a single URI or build a play
 * queue, and drag moves write the new play order to the database on a background thread.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.CollectionStateViewModel
import com.valreVel.db.MediaDatabase
import com.valreVel.db.MediaList
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ItemDiffCallback
import unnamed.QueryArgs
import unnamed.QueryIds
import unnamed.SongItem
import java.util.Locale

class SongsFragment2 : ItemListFragment<SongItem, SongsFragment2.SongViewHolder, MediaList>() {
	class SongAdapter(callback: ItemDiffCallback) : SelectableAdapter(callback) {

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
			val holder = SongViewHolder(parent, isListLayout)
			return bindClickListeners(holder)
		}

		/**
		 * The update is partial only when every payload equals 1; an empty payload list, or any
		 * other payload value, leads to a full bind through super followed by the indicator
		 * refresh.
		 */
		override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int, payloads: MutableList<Any>) {
			var partialUpdate = payloads.isNotEmpty()

			payloads.forEach {
				// payload 1 only refreshes the playing indicator
				if (it == 1) {
					val song = holder.getTag() as SongItem?
					val isPlaying = song?.mediaId == stateId
					holder.playIndicator?.visibility = if (isPlaying) View.VISIBLE else View.GONE
				}
				else {
					// One non-1 payload is enough to force the full bind, even if other payloads
					// were 1.
					partialUpdate = false
				}
			}

			if (!partialUpdate) {
				super.onBindViewHolder(holder, position, payloads)

				val song = holder.getTag() as SongItem?
				val isPlaying = song?.mediaId == stateId
				holder.playIndicator?.visibility = if (isPlaying) View.VISIBLE else View.GONE
			}
		}
	}

	class SongViewHolder(parent: ViewGroup, private val isGrid: Boolean) : MediaItemViewHolder(parent, isGrid) {
		companion object {
			/**
			 * Shared by all holders and filled lazily from the first holder's context that meets
			 * an unknown artist, so the string is looked up once.
			 */
			private var unknownArtist: String? = null
		}

		override fun setTag(tag: Any?) {
			bindSong(tag as SongItem?)
		}

		override fun clearArtwork() {
			setArtworkDrawable(if (isGrid) ArtworkCache.getInstance().defaultAlbumArtwork2x else ArtworkCache.getInstance().defaultAlbumArtwork)
		}

		fun bindSong(song: SongItem?) {
			super.setTag(song)

			titleView.text = song?.title
			var str = song?.artist

			// The literal "<unknown>" artist value is replaced with the localized unknown-artist
			// text.
			if (str == "<unknown>") {
				if (unknownArtist == null)
					unknownArtist = itemView.context.getString(R.string.unknown_artist)
				str = unknownArtist
			}

			subtitleView.text = str

			bindArtwork(song?.artworkPath)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// An empty back stack selects the activity-scoped view model; otherwise the fragment gets
		// its own instance.
		viewModel = if ((activity as BaseActivity).isBackStackEmpty) {
			// This top-level fragment shares the view model instance
			ViewModelProvider((activity as FragmentActivity)!!).get(MediaList::class.java)
		}
		else {
			// Child views use their own instance
			ViewModelProvider(this).get(MediaList::class.java)
		}

		// This first pass builds the query from whatever sort is in effect at onCreate time.
		viewModel.updateState(::applyQueryArgs)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// super loads the stored sort (a playlist's default: its play order) after onCreate set the query
		viewModel.updateState(::applyQueryArgs)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Collection runs in the view's lifecycle scope, so it is cancelled when the view is
		// destroyed and starts again with a new view.
		observeFlow(viewLifecycleOwner.lifecycleScope, viewModel.mediaFlow)
	}

	/**
	 * playable stores the list-or-grid flag, and isListView reads it back.
	 */
	override fun onListViewChanged(listView: Boolean) {
		playable = listView
	}

	override fun isListView(): Boolean {
		return playable
	}

	override fun getQuantityStringRes(): Int {
		return titlePluralRes
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.songs, menu)
	}

	override fun checkSortMenuItem(menu: Menu?) {
		super.checkSortMenuItem(menu)

		val item = menu?.findItem(R.id.sort_original_menu_item)
		// The original-order item is shown only for a collectionId of 0 or more. Null or negative
		// ids such as -3 hide it.
		item?.isVisible = collectionId != null && collectionId!! >= 0
	}

	override fun createAdapter(): SelectableAdapter {
		return SongAdapter(ItemDiffCallback())
	}

	override val contentUri: Uri get() {
		// Negative or null collection ids fall back to the whole media URI.
		return collectionId?.takeIf { it >= 0 }?.let {
			NGMediaStore.Collection2.Members.getItemUri(it)
		} ?: run { NGMediaStore.Media.contentUri }
	}

	override val sortKey: String get() {
		return buildSortOrder(sortType, sortReverse)
	}

	var genreId: Long?
		get() = getLongArgument(GENRE_ID_KEY)
		set(value) { putLongArgument(GENRE_ID_KEY, value) }

	var artistId: Long?
		get() = getLongArgument(ARTIST_ID_KEY)
		set(value) { putLongArgument(ARTIST_ID_KEY, value) }

	var composerId: Long?
		get() = getLongArgument(COMPOSER_ID_KEY)
		set(value) { putLongArgument(COMPOSER_ID_KEY, value) }

	var collectionId: Long?
		get() = getLongArgument(COLLECTION_ID_KEY)
		set(value) {
			putLongArgument(COLLECTION_ID_KEY, value)
			// Selection mode is switched on only for collection ids of 0 or more.
			setSelectionMode(value != null && value >= 0)
		}

	/**
	 * For example, -4 maps to sort 4 (user rating), -3 to 5 (play count) and -2 to 6 (date added).
	 * Other negative ids use the parent default.
	 */
	override fun getDefaultSort(): Int {
			// Playlists default to their play order
			return when (val id = collectionId) {
				null -> super.getDefaultSort()
				-4L -> 4
				-3L -> 5
				-2L -> 6
				else -> if (id >= 0) 10 else super.getDefaultSort()
			}
		}

	/**
	 * Only the first non-null argument, checked in key order, is appended. For example,
	 * collectionId 7 with mode "Sort" gives "SongsSort-CollectionId-7", and with no ids set the
	 * result is just "SongsSort".
	 */
	override fun getPrefName(mode: String): String {
		val keys = arrayOf(COLLECTION_ID_KEY, ARTIST_ID_KEY, GENRE_ID_KEY, COMPOSER_ID_KEY)
		var pref = "Songs$mode"

		for (key in keys) {
			val argument = getLongArgument(key)

			if (argument != null) {
				pref += String.format(Locale.US, "-%s-%d", key, argument)
				break
			}
		}

		return pref
	}

	override fun createItemsHandler(): (SongItem) -> Unit = songClickCallback

	override val moveCallback: ((fromPosition: Int, toPosition: Int) -> Unit)? get() = sortCallback

	override val reloadAction: () -> Unit get() = refreshAction

	override fun getSortMenuResId(): Int = R.menu.songs_sort

	override fun createItemClickHandler(): (SongItem) -> Unit = songSelectCallback

	/**
	 * sortKey is recomputed here from the current sortType and sortReverse, so each updateState
	 * call picks up the latest sort.
	 */
	private fun applyQueryArgs(queryArgs: QueryArgs) {
		queryArgs.filter = this.filter
		queryArgs.sortKey = this.sortKey
		queryArgs.genreId = genreId
		queryArgs.artistId = artistId
		queryArgs.composerId = composerId
		queryArgs.collectionId = collectionId
	}

	/**
	 * Nothing happens if the fragment is detached or has no collectionId. GlobalScope keeps the
	 * write running after the fragment goes away.
	 */
	private fun updateMediaOrder(fromPosition: Int, toPosition: Int) {
		activity?.applicationContext?.let { appContext ->
			collectionId?.let { playlistId ->
				GlobalScope.launch(Dispatchers.IO) { updateMediaOrderInDb(appContext, playlistId, fromPosition, toPosition) }
			}
		}
	}

	private fun updateMediaOrderInDb(appContext: Context, playlistId: Long, fromPosition: Int, toPosition: Int) {
		MediaDatabase.getDatabase(appContext).getArtworkDao().updatePlayOrder(playlistId, fromPosition, toPosition)
	}

	/**
	 * Loads the domain ids off the main thread, then plays them starting at index 0.
	 */
	private fun selectAllSongs() {
		launch {
			val domains = withContext(Dispatchers.IO) {
				viewModel.loadByAvailability()
			}

			playDomainIds((domains as List<Long>).toTypedArray(), 0, true)
		}
	}

	private fun onSongSelected(song: SongItem) {
		playUri(contentUri, song.id, song.title, null, song.index)
	}

	private fun playSongInQueue(song: SongItem) {
		val activity = activity as? BasePlayerActivity

		// The queue is built only when the player activity accepts the song's index in
		// checkPlaybackDataUse.
		if (activity != null && activity.checkPlaybackDataUse(song.index)) {
			launch {
				val domains = withContext(Dispatchers.IO) {
					viewModel.loadByAvailability()
				}

				// The queue starts at the position of the tapped song's mediaId within the loaded
				// ids.
				val queue = ArrayPlayQueue(domains,
						domains.indexOf(song.mediaId), NGMediaStore.Domain::class.java)

				activity?.sendQueueUpdate(queue, true)
			}
		}
	}

	/**
	 * Defaults to the list layout until onListViewChanged reports otherwise.
	 */
	var playable: Boolean = true

	private val titlePluralRes = R.plurals.Nsongs

	/**
	 * The callbacks are stored as fields, so each override returns the same function instance on
	 * every call.
	 */
	private val sortCallback : (fromPosition: Int, toPosition: Int) -> Unit = ::updateMediaOrder
	var songClickCallback: (SongItem) -> Unit = { song -> playSongInQueue(song) }
	private val refreshAction = { selectAllSongs() }
	private val songSelectCallback: (SongItem) -> Unit = { song -> onSongSelected(song) }

	companion object {
		const val GENRE_ID_KEY = "GenreId"
		const val ARTIST_ID_KEY = "ArtistId"
		const val COMPOSER_ID_KEY = "ComposerId"
		const val COLLECTION_ID_KEY = "CollectionId"

		/**
		 * For example, index 2 without reverse gives "Media.Year DESC, Media.SortTitle" plus the
		 * collate suffix. Reverse passes only the primary key through QueryIds.reversed, before
		 * the title tiebreak is appended. An index outside the listed cases throws
		 * IllegalStateException.
		 */
		fun buildSortOrder(sortIndex: Int, reverse: Boolean): String {
			var sort = when (sortIndex) {
				0    -> "Media.SortTitle" + CollectionStateViewModel.getCollateSuffix()
				1    -> "Artists.SortName" + CollectionStateViewModel.getCollateSuffix()
				2    -> "Media.Year DESC"
				3    -> "Media.Duration DESC"
				4    -> "Media.UserRating DESC"
				5    -> "Media.PlayCount DESC"
				6    -> "Media.DateAdded DESC"
				9    -> "Media.TrackNumber ASC"
				10   -> "Collection_Media.PlayOrder"
				13   -> "Media.FileName" + CollectionStateViewModel.getCollateSuffix()

				else -> throw IllegalStateException("unhandled sorting value: $sortIndex")
			}

			if (reverse) {
				sort = QueryIds.reversed(sort)
			}

			// The original playlist order does not need further sorts
			val nextSort = if (sortIndex == 10 || sortIndex == 0 || sortIndex == 13) null
			else "Media.SortTitle" + CollectionStateViewModel.getCollateSuffix()

			if (nextSort != null) {
				sort += ", $nextSort"
			}

			return sort
		}
	}
}
