package unnamed;

/**
 * The type of BasePlayerActivity's mPlayerDelegate field, which nothing sets or calls: no member
 * is needed.
 */
public interface PlayerDelegate {
}
