/*
 * Gives the DAO subclasses one set of helpers over the Room database they are built with. Queries
 * either take a prepared SupportSQLiteQuery or build a SimpleSQLiteQuery from SQL and bind
 * arguments. Rows are turned into objects by a Function<Cursor, T> mapper that reads only the
 * current row; the cursor's lifetime and movement stay here. Writes compile a statement and run it
 * in its own transaction.
 */
package unnamed;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kotlinx.coroutines.flow.Flow;

/**
 * Shared plumbing of the hand-written DAO implementations: running raw queries, mapping rows,
 * paging and observing them, and plain updates, all on the library's Room database.
 */
public abstract class DaoSupport {
    protected final RoomDatabase db;

    protected DaoSupport(RoomDatabase db) {
        this.db = db;
    }

    /** No DAO needs type converters. */
    public static List<Class<?>> getRequiredConverters() {
        // Returns an empty immutable list.
        return Collections.emptyList();
    }

    protected Cursor cursor(SupportSQLiteQuery query) {
        // The caller owns the returned cursor and must close it.
        return db.query(query);
    }

    protected Cursor cursor(String sql, Object... args) {
        return db.query(new SimpleSQLiteQuery(sql, args));
    }

    protected <T> List<T> list(SupportSQLiteQuery query, Function<Cursor, T> mapper) {
        // try-with-resources closes the cursor even when the mapper throws.
        try (Cursor c = db.query(query)) {
            // The row count sizes the list up front, so it does not regrow.
            ArrayList<T> list = new ArrayList<>(c.getCount());
            while (c.moveToNext()) list.add(mapper.apply(c));
            return list;
        }
    }

    protected <T> List<T> list(String sql, Function<Cursor, T> mapper, Object... args) {
        return list(new SimpleSQLiteQuery(sql, args), mapper);
    }

    /** The first column of every row as a long (NULL rows skipped). */
    protected List<Long> longs(SupportSQLiteQuery query) {
        try (Cursor c = db.query(query)) {
            ArrayList<Long> list = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                // The result can be shorter than the row count when some first columns are NULL.
                if (!c.isNull(0)) list.add(c.getLong(0));
            }
            return list;
        }
    }

    protected List<Long> longs(String sql, Object... args) {
        return longs(new SimpleSQLiteQuery(sql, args));
    }

    /** The first row mapped, or null. */
    protected <T> T first(String sql, Function<Cursor, T> mapper, Object... args) {
        try (Cursor c = db.query(new SimpleSQLiteQuery(sql, args))) {
            // Only the first row is mapped. An empty result gives null, not an exception.
            return c.moveToFirst() ? mapper.apply(c) : null;
        }
    }

    /** The first column of the first row as a Long, or null. */
    protected Long longValue(String sql, Object... args) {
        try (Cursor c = db.query(new SimpleSQLiteQuery(sql, args))) {
            // An empty result and a NULL first column both give null.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    protected long longValue(long def, String sql, Object... args) {
        Long value = longValue(sql, args);
        // Example: no row gives def, and a row holding 7 gives 7.
        return value != null ? value : def;
    }

    protected String stringValue(String sql, Object... args) {
        try (Cursor c = db.query(new SimpleSQLiteQuery(sql, args))) {
            // Unlike longValue, a NULL first column is not checked before reading the string.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs an UPDATE or DELETE; returns the rows changed. */
    protected int update(String sql, Object... args) {
        // Room's assertion fails on the main thread, so writes must come from a background thread.
        db.assertNotMainThread();
        SupportSQLiteStatement stmt = db.compileStatement(sql);
        try {
            SimpleSQLiteQuery.bind(stmt, args);
            // The statement is bound before the transaction begins.
            db.beginTransaction();
            try {
                int n = stmt.executeUpdateDelete();
                // The transaction is marked successful only after the statement runs. If
                // executeUpdateDelete throws, endTransaction runs without that mark.
                db.setTransactionSuccessful();
                return n;
            } finally {
                db.endTransaction();
            }
        } finally {
            // A close failure is dropped, so it cannot replace the returned count or an earlier
            // exception.
            try {
                stmt.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Runs an INSERT; returns the new row id. */
    protected long insert(String sql, Object... args) {
        // The same thread check, binding and transaction order as update().
        db.assertNotMainThread();
        SupportSQLiteStatement stmt = db.compileStatement(sql);
        try {
            SimpleSQLiteQuery.bind(stmt, args);
            db.beginTransaction();
            try {
                long id = stmt.executeInsert();
                db.setTransactionSuccessful();
                return id;
            } finally {
                db.endTransaction();
            }
        } finally {
            try {
                stmt.close();
            } catch (Exception ignored) {
            }
        }
    }

    protected <T> PagingSource<Integer, T> paging(SupportSQLiteQuery query, Function<Cursor, T> mapper, String... tables) {
        // The table names are handed to RawPagingSource along with the query and mapper.
        return new RawPagingSource(db, query, tables, mapper);
    }

    protected <T> Flow<List<T>> flow(SupportSQLiteQuery query, Function<Cursor, T> mapper, String... tables) {
        // Each observed result is produced by re-running list() with the same query and mapper.
        return RawPagingSource.observe(db, tables, () -> list(query, mapper));
    }

    // Column readers by name; a missing column or NULL gives null.
    protected static String str(Cursor c, String column) {
        // getColumnIndex gives -1 for an absent column, which is caught by i < 0.
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    protected static Long lng(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getLong(i);
    }

    protected static long lng(Cursor c, String column, long def) {
        Long v = lng(c, column);
        return v != null ? v : def;
    }

    protected static Integer integer(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getInt(i);
    }

    protected static int integer(Cursor c, String column, int def) {
        Integer v = integer(c, column);
        return v != null ? v : def;
    }

    /** Row position and first column, for the letter index. */
    protected static FilterTerm term(Cursor c) {
        // The row's position is kept with its first column, so a letter maps back to where it
        // starts in the list.
        return new FilterTerm(c.getPosition(), c.isNull(0) ? null : c.getString(0));
    }
}
