package com.valreVel.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Schema helpers for the two library databases: add a missing column, run the statements of an
 * SQL asset, read a table's CREATE statement and rebuild a table with new column definitions.
 */
public final class SQLiteUtils {
    private static final String TAG = "SQLiteUtils";

    private SQLiteUtils() {
    }

    /** Adds the column unless the table already has it. */
    public static void addColumn(SupportSQLiteDatabase db, String table, String column, String type) {
        if (!hasColumn(db.query("PRAGMA table_info(" + table + ")"), column)) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        }
    }

    public static void addColumn(SQLiteDatabase db, String table, String column, String type) {
        if (!hasColumn(db.rawQuery("PRAGMA table_info(" + table + ")", null), column)) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        }
    }

    private static boolean hasColumn(Cursor c, String column) {
        try {
            int nameIndex = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(nameIndex))) return true;
            }
            return false;
        } finally {
            c.close();
        }
    }

    /** Runs every statement of the asset file; errors are thrown. */
    public static void runSqlAsset(Context context, SupportSQLiteDatabase db, String path) {
        try {
            for (String statement : readStatements(context, path)) {
                db.execSQL(statement);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    /** Runs every statement of the asset file; false (logged) when one fails or the file is missing. */
    public static boolean executeSqlFile(Context context, SQLiteDatabase db, String path) {
        try {
            for (String statement : readStatements(context, path)) {
                db.execSQL(statement);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error executing " + path, e);
            return false;
        }
    }

    /**
     * The statements of an SQL file: "--" comments dropped, split at the semicolons that end a
     * statement (those inside quotes or a trigger's BEGIN ... END are kept).
     */
    static List<String> readStatements(Context context, String path) throws IOException {
        StringBuilder text = new StringBuilder();
        try (InputStream in = context.getAssets().open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("--")) continue;
                text.append(line).append('\n');
            }
        }
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\'') quoted = !quoted;
            if (ch == ';' && !quoted) {
                String upper = current.toString().toUpperCase(Locale.ROOT);
                boolean inTrigger = upper.contains("CREATE TRIGGER") && upper.contains("BEGIN")
                        && !upper.trim().endsWith("END");
                if (!inTrigger) {
                    String statement = current.toString().trim();
                    if (!statement.isEmpty()) statements.add(statement);
                    current.setLength(0);
                    continue;
                }
            }
            current.append(ch);
        }
        String rest = current.toString().trim();
        if (!rest.isEmpty()) statements.add(rest);
        return statements;
    }

    /** The CREATE TABLE statement of the table, or null. */
    public static String getCreateTableSql(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** True when the column's definition in the table's CREATE statement carries the constraint. */
    public static boolean hasColumnConstraint(SQLiteDatabase db, String table, String column, String constraint) {
        String sql = getCreateTableSql(db, table);
        if (sql == null) return false;
        int open = sql.indexOf('(');
        int close = sql.lastIndexOf(')');
        if (open == -1 || close == -1) return false;
        for (String definition : sql.substring(open + 1, close).split(",")) {
            String[] words = definition.trim().split("\\s+");
            if (words.length > 0 && words[0].replace("`", "").replace("\"", "").equalsIgnoreCase(column)) {
                return definition.toUpperCase(Locale.ROOT).contains(constraint.toUpperCase(Locale.ROOT));
            }
        }
        return false;
    }

    /**
     * Recreates the table with the given column definitions (same columns in the same order) and
     * copies its rows over, in one transaction.
     */
    public static void rebuildTable(SQLiteDatabase db, String table, String columnDefinitions) {
        String tmp = table + "_rebuild";
        db.beginTransaction();
        try {
            // Views that name the table stay valid across the drop and rename.
            db.execSQL("PRAGMA legacy_alter_table=ON");
            db.execSQL("DROP TABLE IF EXISTS " + tmp);
            db.execSQL("CREATE TABLE " + tmp + " (" + columnDefinitions + ")");
            db.execSQL("INSERT INTO " + tmp + " SELECT * FROM " + table);
            List<String> schema = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE tbl_name=? AND type IN ('index','trigger') AND sql IS NOT NULL", new String[]{table})) {
                while (c.moveToNext()) schema.add(c.getString(0));
            }
            db.execSQL("DROP TABLE " + table);
            db.execSQL("ALTER TABLE " + tmp + " RENAME TO " + table);
            for (String sql : schema) db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.execSQL("PRAGMA legacy_alter_table=OFF");
        }
    }
}
