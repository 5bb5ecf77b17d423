package com.valreVel.cloudPlayer

import com.valreVel.db.CollectionList
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.CoroutineScope
import unnamed.CollectionItem
import unnamed.MediaDao
import unnamed.QueryArgs
import unnamed.QueryDao

/**
 * Builds the collection list, honouring the downloaded-only setting and the default sort order,
 * then attaches a content cursor to each collection.
 */
class MediaListLoader(private val cloudPlayer: CloudPlayer) {
    suspend fun runSuspend(scope: CoroutineScope): List<CollectionItem> {
        val collectionDao =
            MediaDatabase.getDatabase(cloudPlayer.context).collectionDao
        val ratingDao = MediaDatabase.getDatabase(cloudPlayer.context).ratingDao
        val artworkDao = MediaDatabase.getDatabase(cloudPlayer.context).artworkDao

        val query = QueryDao.DEFAULT.buildCollectionsQuery(
            QueryArgs().apply {
                downloadedOnly(AppSettings.isDownloadedOnly(cloudPlayer.context))
                sortOrder(
                    CollectionList.sortClauses.defaultOrder()
                )
            }
        )
        val subscriptions = collectionDao.findCollections(query)
        for (subscription in subscriptions) {
            // Ids -2, -3 and -4 get their cursors from ratingDao; every other collection is looked
            // up in artworkDao by its own id.
            subscription.attachContent(
                when (subscription.id) {
                    -2L -> ratingDao.getArtistCursor(
                        MediaDao.QUERIES.defaultArtistQuery()
                    )
                    -3L -> ratingDao.getMediaCursor()
                    -4L -> ratingDao.allCursor
                    else -> artworkDao.getCollectionCursor(subscription.id)
                }
            )
        }
        return subscriptions
    }
}
