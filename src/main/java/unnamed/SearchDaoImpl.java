/*
 * A SearchDao over a RoomDatabase that only hands it to DaoSupport.
 */
package unnamed;

import androidx.room.RoomDatabase;

public final class SearchDaoImpl extends DaoSupport implements SearchDao {
    public SearchDaoImpl(RoomDatabase db) {
        super(db);
    }
}
