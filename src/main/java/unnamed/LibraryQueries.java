package unnamed;

import androidx.sqlite.db.SimpleSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Regex;

/**
 * Builds the grouped list queries of the albums, artists, genres and composers screens: the
 * audio rows of Media joined to the grouped table, narrowed by the list state (downloaded only,
 * the parent artist, album, genre or composer, sources, and every word of the filter in the
 * name), one row per group, in the state's order.
 */
final class LibraryQueries {
    static final String MEDIA_FROM = "FROM Media JOIN Albums ON Media.AlbumId=Albums._id"
            + " LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id";

    private LibraryQueries() {
    }

    static SimpleSQLiteQuery grouped(String select, String joins, String groupBy, String nameColumn,
                                     String defaultOrder, QueryArgs args) {
        ArrayList<Object> bind = new ArrayList<>();
        StringBuilder sb = new StringBuilder(select).append(' ').append(MEDIA_FROM).append(joins)
                .append(" WHERE Media.Type=2");
        if (Boolean.TRUE.equals(args.getDownloadedOnly())) {
            sb.append(" AND Media.LocalPath IS NOT NULL");
        }
        if (args.getArtistId() != null) {
            sb.append(" AND (Media.ArtistId=? OR Albums.ArtistId=?)");
            bind.add(args.getArtistId());
            bind.add(args.getArtistId());
        }
        if (args.getAlbumId() != null) {
            sb.append(" AND Media.AlbumId=?");
            bind.add(args.getAlbumId());
        }
        if (args.getGenreId() != null) {
            sb.append(" AND Media.GenreId=?");
            bind.add(args.getGenreId());
        }
        if (args.getComposerId() != null) {
            sb.append(" AND Media.ComposerId=?");
            bind.add(args.getComposerId());
        }
        appendSources(sb, bind, args.getSourceIds(), "Media.SourceId");
        appendFilter(sb, bind, args.getFilter(), nameColumn);
        sb.append(" GROUP BY ").append(groupBy);
        String order = args.getSortOrder() != null ? args.getSortOrder() : defaultOrder;
        if (order != null) sb.append(" ORDER BY ").append(order);
        return new SimpleSQLiteQuery(sb.toString(), bind.toArray());
    }

    static void appendSources(StringBuilder sb, List<Object> bind, List sourceIds, String column) {
        if (sourceIds == null) return;
        sb.append(" AND ").append(column).append(" IN (");
        for (int i = 0; i < sourceIds.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
            bind.add(sourceIds.get(i));
        }
        sb.append(")");
    }

    /** Every space-separated word of the filter must appear in the name. */
    static void appendFilter(StringBuilder sb, List<Object> bind, String filter, String nameColumn) {
        if (filter == null) return;
        for (String term : new Regex(" ").split(filter, 0)) {
            if (term.isEmpty()) continue;
            sb.append(" AND ").append(nameColumn).append(" LIKE ?");
            bind.add("%" + term + "%");
        }
    }
}
