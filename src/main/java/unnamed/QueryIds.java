package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One-value queries and updates through the ContentResolver, id lists and ORDER BY helpers.
 */
public final class QueryIds {
    private QueryIds() {
    }

    /** The first row's column as a long, or def when there is no row or the value is NULL. */
    public static long queryLong(Context context, Uri uri, String column, String selection, String[] selectionArgs,
                                 String sortOrder, long def) {
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, sortOrder);
        try {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
            return def;
        } finally {
            CursorUtils.close(c);
        }
    }

    /** The first row's column as an int, or def when there is no row or the value is NULL. */
    public static int queryInt(Context context, Uri uri, String column, String selection, String[] selectionArgs,
                               String sortOrder, int def) {
        return (int) queryLong(context, uri, column, selection, selectionArgs, sortOrder, def);
    }

    /** The first row's column as a string, or def when there is no row or the value is NULL. */
    public static String queryString(Context context, Uri uri, String column, String selection, String[] selectionArgs,
                                     String sortOrder, String def) {
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, sortOrder);
        try {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
            return def;
        } finally {
            CursorUtils.close(c);
        }
    }

    /** The column of every row as a list of longs (NULL values skipped); null if the query fails. */
    public static ArrayList<Long> query(Context context, Uri uri, String column, String selection,
                                        String[] selectionArgs, String sortOrder) {
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, sortOrder);
        if (c == null) return null;
        try {
            ArrayList<Long> ids = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                if (!c.isNull(0)) ids.add(c.getLong(0));
            }
            return ids;
        } finally {
            CursorUtils.close(c);
        }
    }

    public static ArrayList<Long> list(Context context, Uri uri, String column, String selection,
                                       String[] selectionArgs, String sortOrder) {
        return query(context, uri, column, selection, selectionArgs, sortOrder);
    }

    public static ArrayList<Long> queryIds(Context context, Uri uri, String column, String selection,
                                           String[] selectionArgs, String sortOrder) {
        return query(context, uri, column, selection, selectionArgs, sortOrder);
    }

    /** Maps each row's _id to the string value of column; null if the query fails. */
    public static HashMap<Long, String> queryIdMap(Context context, Uri uri, String column, String selection,
                                                   String[] selectionArgs, String sortOrder) {
        Cursor c = context.getContentResolver().query(uri, new String[]{"_id", column}, selection, selectionArgs,
                sortOrder);
        if (c == null) return null;
        try {
            HashMap<Long, String> map = new HashMap<>();
            while (c.moveToNext()) {
                map.put(c.getLong(0), c.getString(1));
            }
            return map;
        } finally {
            CursorUtils.close(c);
        }
    }

    public static HashMap<Long, String> queryMap(Context context, Uri uri, String column, String selection,
                                                 String[] selectionArgs, String sortOrder) {
        return queryIdMap(context, uri, column, selection, selectionArgs, sortOrder);
    }

    /** Sets one column; returns the number of rows changed. */
    public static int updateLong(Context context, Uri uri, String column, String selection, String[] selectionArgs,
                                 long value) {
        ContentValues cv = new ContentValues(1);
        cv.put(column, value);
        return context.getContentResolver().update(uri, cv, selection, selectionArgs);
    }

    public static int updateInt(Context context, Uri uri, String column, String selection, String[] selectionArgs,
                                int value) {
        ContentValues cv = new ContentValues(1);
        cv.put(column, value);
        return context.getContentResolver().update(uri, cv, selection, selectionArgs);
    }

    /** The number of rows the uri gives (0 when the query fails). */
    public static long count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(uri, new String[]{"_id"}, selection, selectionArgs, null);
        try {
            return c != null ? c.getCount() : 0;
        } finally {
            CursorUtils.close(c);
        }
    }

    public static long count(Context context, Uri uri) {
        return count(context, uri, null, null);
    }

    /** The selection "_id IN (1,2,3)" for the ids, or null when there are none. */
    public static String toIdList(List<?> ids) {
        if (ids == null || ids.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("_id IN (");
        for (Object id : ids) {
            if (sb.charAt(sb.length() - 1) != '(') sb.append(',');
            sb.append(id);
        }
        return sb.append(')').toString();
    }

    /**
     * Flips the direction of every term of an ORDER BY clause: DESC becomes ASC, ASC becomes DESC
     * and a term without a direction gets DESC.
     */
    public static String reverseSortOrder(String sortOrder) {
        if (sortOrder == null) return null;
        String[] terms = sortOrder.split(",");
        StringBuilder sb = new StringBuilder();
        for (String term : terms) {
            String t = term.trim();
            String upper = t.toUpperCase(java.util.Locale.ROOT);
            if (upper.endsWith(" DESC")) {
                t = t.substring(0, t.length() - 5) + " ASC";
            } else if (upper.endsWith(" ASC")) {
                t = t.substring(0, t.length() - 4) + " DESC";
            } else {
                t = t + " DESC";
            }
            if (sb.length() > 0) sb.append(", ");
            sb.append(t);
        }
        return sb.toString();
    }

    public static String reverse(String sortOrder) { return reverseSortOrder(sortOrder); }

    public static String reversed(String sortOrder) { return reverseSortOrder(sortOrder); }

    public static String reverseOrder(String sortOrder) { return reverseSortOrder(sortOrder); }
}
