package unnamed;

/** The library search DAO; no query goes through it yet. */
public interface SearchDao {
}
