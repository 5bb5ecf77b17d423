/*
 * Pages through a raw query by wrapping its SQL in a COUNT(*) subquery and in a LIMIT/OFFSET
 * subquery, both rebound with the query's own arguments read back through argsOf. Each load
 * recounts the rows, picks an offset from the load key and direction, and returns a page with
 * placeholder counts before and after it. The first load hooks a table observer that invalidates
 * the source. observe offers the same table tracking as a flow that reruns a block after each
 * change.
 */
package unnamed

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable
import java.util.function.Function

/**
 * Pages through the rows of a raw library query with LIMIT/OFFSET. It counts the rows once per
 * generation (so the list can show placeholders) and invalidates itself when one of the observed
 * tables changes, which makes the pager load a fresh generation.
 */
class RawPagingSource<T : Any>(
    private val db: RoomDatabase,
    private val query: SupportSQLiteQuery,
    tables: Array<String>,
    private val mapper: Function<Cursor, T>
) : PagingSource<Int, T>() {

    /**
     * The tracker holds this observer only weakly, so this field keeps it alive as long as the
     * source. It invalidates the source on any change of the observed tables.
     */
    private val observer = object : InvalidationTracker.Observer(tables) {
        override fun onInvalidated(tables: Set<String>) {
            invalidate()
        }
    }

    @Volatile
    private var registered = false

    override val jumpingSupported: Boolean get() = true

    /**
     * Centres the reload on the anchor: anchor 100 with initialLoadSize 60 gives key 70. Anchors
     * near the top clamp to 0.
     */
    override fun getRefreshKey(state: PagingState<Int, T>): Int? {
        val anchor = state.anchorPosition ?: return null
        return maxOf(0, anchor - state.config.initialLoadSize / 2)
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> = withContext(Dispatchers.IO) {
        // The first load registers the observer and arranges its removal once the source is
        // invalidated, so an invalidated source stops listening.
        if (!registered) {
            registered = true
            db.invalidationTracker.addWeakObserver(observer)
            registerInvalidatedCallback { db.invalidationTracker.removeObserver(observer) }
        }
        try {
            val total = count()
            val key = params.key ?: 0
            // A prepend loads the rows just before key: key 40 with loadSize 30 gives offset 10
            // and limit 30, and key 20 gives offset 0 and limit 20. Refresh and append start at
            // key, clamped to the last row, so key 100 with total 50 starts at 49.
            val offset = when (params) {
                is LoadParams.Prepend -> maxOf(0, key - params.loadSize)
                else -> minOf(key, maxOf(0, total - 1)).coerceAtLeast(0)
            }
            val limit = when (params) {
                is LoadParams.Prepend -> key - offset
                else -> params.loadSize
            }
            val items = page(limit, offset)
            // If a table changed while the page was read, the rows may be stale, so the pager is
            // told to drop this result.
            if (invalid) return@withContext LoadResult.Invalid<Int, T>()
            val next = offset + items.size
            // prevKey is the page's first offset, which a later prepend reads back from. nextKey
            // is null at the end of the rows. itemsBefore and itemsAfter give the placeholder
            // counts.
            LoadResult.Page(
                data = items,
                prevKey = if (offset <= 0) null else offset,
                nextKey = if (items.isEmpty() || next >= total) null else next,
                itemsBefore = offset,
                itemsAfter = maxOf(0, total - next)
            )
        } catch (e: Exception) {
            // Query errors come back as an error result instead of escaping the load.
            LoadResult.Error(e)
        }
    }

    private fun count(): Int {
        db.query(SimpleSQLiteQuery("SELECT COUNT(*) FROM (" + query.sql + ")", args())).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    private fun page(limit: Int, offset: Int): List<T> {
        val args = args().toMutableList()
        // The query's own arguments come first, then limit and offset fill the two trailing
        // placeholders.
        args.add(limit)
        args.add(offset)
        db.query(SimpleSQLiteQuery("SELECT * FROM (" + query.sql + ") LIMIT ? OFFSET ?", args.toTypedArray())).use { c ->
            val list = ArrayList<T>(c.count)
            while (c.moveToNext()) list.add(mapper.apply(c))
            return list
        }
    }

    private fun args(): Array<Any?> = argsOf(query)

    companion object {
        /** The bound arguments of a query, read back by binding them into a recording program. */
        @JvmStatic
        fun argsOf(query: SupportSQLiteQuery): Array<Any?> {
            val values = arrayOfNulls<Any?>(query.argCount)
            query.bindTo(object : SupportSQLiteProgram {
                // Program indices are 1-based, hence index - 1.
                override fun bindNull(index: Int) { values[index - 1] = null }
                override fun bindLong(index: Int, value: Long) { values[index - 1] = value }
                override fun bindDouble(index: Int, value: Double) { values[index - 1] = value }
                override fun bindString(index: Int, value: String) { values[index - 1] = value }
                override fun bindBlob(index: Int, value: ByteArray) { values[index - 1] = value }
                override fun clearBindings() { values.fill(null) }
                override fun close() {}
            })
            return values
        }

        /**
         * A flow that runs block on an IO thread now and again after each change of one of the
         * tables, emitting every result.
         */
        @JvmStatic
        fun <R> observe(db: RoomDatabase, tables: Array<String>, block: Callable<R>): Flow<R> = callbackFlow {
            // Conflated, so changes that arrive while block runs collapse into one more run.
            val signals = Channel<Unit>(Channel.CONFLATED)
            val observer = object : InvalidationTracker.Observer(tables) {
                override fun onInvalidated(tables: Set<String>) {
                    signals.trySend(Unit)
                }
            }
            // Queues the first run before any change has happened.
            signals.trySend(Unit)
            val job = launch(Dispatchers.IO) {
                db.invalidationTracker.addObserver(observer)
                for (signal in signals) send(block.call())
            }
            // When the collector stops, the observer is removed and the job running block is
            // cancelled.
            awaitClose {
                db.invalidationTracker.removeObserver(observer)
                job.cancel()
            }
        }
    }
}
