package unnamed;

/** A list's sort choice: the sort index and whether it is reversed. */
public final class SortSpec<A, B> {
    private final A first;
    private final B second;

    public SortSpec(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /** The sort index. */
    public A value() { return first; }

    public A c() { return first; }

    /** True when the order is reversed. */
    public B descending() { return second; }

    public B d() { return second; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SortSpec)) return false;
        SortSpec s = (SortSpec) o;
        return java.util.Objects.equals(first, s.first) && java.util.Objects.equals(second, s.second);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(first, second); }
}
