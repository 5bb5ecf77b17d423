package com.valreVel.cloudPlayer

import com.valreVel.db.CollectionList
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.CoroutineScope
import unnamed.MediaDao
import unnamed.PlaylistItem
import unnamed.QueryArgs
import unnamed.QueryDao

/**
 * Builds the collection list, honouring the downloaded-only setting and the default sort order,
 * then works out the song count and duration of each collection.
 */
class MediaListLoader(private val cloudPlayer: CloudPlayer) {
    suspend fun runSuspend(scope: CoroutineScope): List<PlaylistItem> {
        val collectionDao =
            MediaDatabase.getDatabase(cloudPlayer.context).collectionDao
        val ratingDao = MediaDatabase.getDatabase(cloudPlayer.context).ratingDao
        val artworkDao = MediaDatabase.getDatabase(cloudPlayer.context).artworkDao

        val query = QueryDao.DEFAULT.buildCollectionsQuery(
            QueryArgs().apply {
                downloadedOnly(SettingsUtils.isDownloadedOnly(cloudPlayer.context))
                sortOrder(
                    CollectionList.sortOrder
                )
            }
        )
        val subscriptions = collectionDao.findCollections(query) as List<PlaylistItem>
        for (subscription in subscriptions) {
            // Ids -2, -3 and -4 get their stats from ratingDao; every other collection is looked
            // up in artworkDao by its own id.
            subscription.stats =
                when (subscription.id) {
                    -2L -> ratingDao.getStatsForQuery(
                        MediaDao.QUERIES.recentlyAdded()
                    )
                    -3L -> ratingDao.getFavoritesStats()
                    -4L -> ratingDao.getRecentlyRatedStats()
                    else -> artworkDao.getPlaylistStats(subscription.id)
                }
        }
        return subscriptions
    }
}
