/*
 * Runs ArtworkDao's reads and writes of the Artwork table, plus its playlist order and statistics
 * queries, through the DaoSupport helpers.
 */
package unnamed;

import androidx.room.RoomDatabase;

public final class ArtworkDaoImpl extends DaoSupport implements ArtworkDao {
    public ArtworkDaoImpl(RoomDatabase db) {
        super(db);
    }

    @Override
    public Long findIdByHash(String hash) {
        return longValue("SELECT _id FROM Artwork WHERE Signature=?", hash);
    }

    @Override
    public void deleteById(long artworkId) {
        update("DELETE FROM Artwork WHERE _id=?", artworkId);
    }

    @Override
    public void updatePlayOrder(long playlistId, int fromPosition, int toPosition) {
        // Positions are zero-based offsets in PlayOrder order. An unchanged position writes
        // nothing.
        if (fromPosition == toPosition) return;
        db.beginTransaction();
        try {
            Long rowId = longValue("SELECT _id FROM Collection_Media WHERE CollectionId=? ORDER BY PlayOrder LIMIT 1 OFFSET ?",
                    playlistId, fromPosition);
            // When there is no row at fromPosition, returning inside try ends the transaction
            // without marking it successful. Nothing has been written by then.
            if (rowId == null) return;
            java.util.List<Long> rows = longs("SELECT _id FROM Collection_Media WHERE CollectionId=? ORDER BY PlayOrder",
                    playlistId);
            // rowId is a Long, so this calls remove(Object) and drops the row by its id, not by
            // index.
            rows.remove(rowId);
            // A toPosition past the end appends the row. Example: rows a,b,c,d moved from 0 to 2
            // become b,c,a,d.
            rows.add(Math.min(toPosition, rows.size()), rowId);
            for (int i = 0; i < rows.size(); i++) {
                // Every member is renumbered from 0 to n-1, so any gaps in PlayOrder are closed.
                update("UPDATE Collection_Media SET PlayOrder=? WHERE _id=?", i, rows.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public java.util.List<Artwork> listAll() {
        // Only id and path are filled in; title and artist stay null.
        return list("SELECT _id, LocalPath FROM Artwork", c -> {
            Artwork a = new Artwork();
            a.id = lng(c, "_id", 0);
            a.path = str(c, "LocalPath");
            return a;
        });
    }

    @Override
    public void deleteByIds(java.util.List<Long> artworkIds) {
        for (Long id : artworkIds) {
            deleteById(id);
        }
    }

    @Override
    public Long findIdByPath(String path) {
        return longValue("SELECT _id FROM Artwork WHERE LocalPath=?", path);
    }

    @Override
    public Long insertRecord(ArtworkRecord record) {
        long id = insert("INSERT INTO Artwork (LocalPath, Signature, DateModified, VibrantColor) VALUES (?,?,?,?)",
                record.getPath(), record.getKey(), record.getTimeStamp().getTime(), record.getDominantColor());
        // An insert result of -1 is returned as null.
        return id == -1 ? null : id;
    }

    @Override
    public void updateRecord(long artworkId, long time, String key, Integer color) {
        update("UPDATE Artwork SET DateModified=?, Signature=?, VibrantColor=? WHERE _id=?", time, key, color,
                artworkId);
    }

    @Override
    public PlaylistItem.Stats getPlaylistStats(long playlistId) {
        // Members are joined to Media by Signature. A null SUM, as with no members, becomes a
        // duration of 0.
        return first("SELECT COUNT(*), SUM(Media.Duration) FROM Collection_Media JOIN Media"
                        + " ON Media.Signature=Collection_Media.Signature WHERE Collection_Media.CollectionId=?",
                c -> new PlaylistItem.Stats(c.getInt(0), c.isNull(1) ? 0L : c.getLong(1)), playlistId);
    }
}
