package unnamed;

/** One row of a section-index query: the row's position in the list and the first letter there. */
public final class FilterTerm {
    private final Object key;
    private final String value;

    public FilterTerm(Object key, String value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() { return key; }

    public String getValue() { return value; }
}
