package unnamed;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.flow.Flow;

/**
 * The subfolders of one folder (QueryArgs.folderId; null lists the top folders) with their
 * subfolder and track counts, by name.
 */
public interface FolderDao {
    String SELECT = "SELECT Folders._id AS _id, Folders.Name AS Name,"
            + " (SELECT COUNT(*) FROM Folders AS Sub WHERE Sub.ParentId=Folders._id) AS FolderCount,"
            + " (SELECT COUNT(*) FROM Media WHERE Media.FolderId=Folders._id) AS MediaCount, Folders.Pinned AS Pinned";

    static SimpleSQLiteQuery buildQuery(QueryArgs args) {
        return buildColumnQuery(null, args);
    }

    static SimpleSQLiteQuery buildColumnQuery(String column, QueryArgs args) {
        ArrayList<Object> bind = new ArrayList<>();
        StringBuilder sb = new StringBuilder(column == null ? SELECT : "SELECT " + column).append(" FROM Folders WHERE ");
        if (args.getFolderId() == null) {
            sb.append("Folders.ParentId IS NULL");
        } else {
            sb.append("Folders.ParentId=?");
            bind.add(args.getFolderId());
        }
        LibraryQueries.appendFilter(sb, bind, args.getFilter(), "Folders.Name");
        sb.append(" ORDER BY Folders.Name COLLATE NOCASE");
        return new SimpleSQLiteQuery(sb.toString(), bind.toArray());
    }

    Flow<List<FolderItem>> getFoldersFlow(SupportSQLiteQuery query);

    List<Long> getIds(SupportSQLiteQuery query);
}
