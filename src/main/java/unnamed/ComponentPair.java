/*
 * Holds one primary and one secondary component as a fixed pair of final references; the getters
 * return exactly what the constructor received, null included.
 */
package unnamed;

public class ComponentPair {
    public final PrimaryComponent primary;
    public final SecondaryComponent secondary;

    public PrimaryComponent getPrimary() {
        return this.primary;
    }

    public SecondaryComponent getSecondary() {
        return this.secondary;
    }

    public ComponentPair(PrimaryComponent primary, SecondaryComponent secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
