/*
 * Lowercase names are what toString returns, so TEAM prints as team.
 */
package unnamed;

public enum AccountType {
    USER,
    TEAM;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
};
