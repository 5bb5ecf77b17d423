/*
 * Holds a username and password pair and refuses null for either at construction; the fields are
 * public and non-final, so that check applies only in the constructor.
 */
package unnamed;

/**
 * This class holds a username and password.
 */
public class Credentials {

    public String username;
    public String password;

    public Credentials(String username, String password) {
        // An empty string passes this check; only null is refused.
        if (username == null || password == null) {
            throw new IllegalArgumentException("username and password cannot be null");
        }

        this.username = username;
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }
}
