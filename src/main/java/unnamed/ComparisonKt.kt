/*
 * Orders values by comparing selector results one at a time with nulls placed first, where the
 * first nonzero result decides, so earlier selectors take priority.
 */
package unnamed

/**
 * Compares two possibly null values. Null is considered less than any other value.
 */
fun <T : Comparable<T>> compareNullable(a: T?, b: T?): Int = when {
    a === b -> 0
    a == null -> -1
    b == null -> 1
    else -> a.compareTo(b)
}

fun <T, V : Comparable<V>> compareBySelectors(a: T, b: T, vararg selectors: T.() -> V?): Int {
    // With no selectors, every pair would compare equal, so at least one is required.
    require(selectors.isNotEmpty())
    return selectors.compareWithSelectors(a, b)
}

fun <T, V : Comparable<V>> Array<out T.() -> V?>.compareWithSelectors(a: T, b: T): Int {
    forEach {
        val result = compareNullable(it(a), it(b))
        if (result != 0) return result
    }
    return 0
}

@Suppress("UNCHECKED_CAST")
fun <T> naturalOrder(): Comparator<T> = kotlin.comparisons.naturalOrder<Comparable<Any>>() as Comparator<T>
