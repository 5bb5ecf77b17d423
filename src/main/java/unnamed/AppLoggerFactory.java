package unnamed;

/** Hands out AppLoggers by name. */
public final class AppLoggerFactory {
    private AppLoggerFactory() {
    }

    public static AppLogger getLogger(String name) {
        return new AppLogger(name);
    }
}
