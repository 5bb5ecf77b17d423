package unnamed

/**
 * A row of a library list. Lists select, diff and play rows by this id.
 */
interface SelectableItem {
    val id: Long
}
