package unnamed;

import android.util.Log;

/** A named logger that writes to the Android log under its name. */
public final class AppLogger {
    private final String name;

    AppLogger(String name) {
        this.name = name;
    }

    public void i(String msg) {
        Log.i(name, msg);
    }

    public void e(String msg, Throwable t) {
        Log.e(name, msg, t);
    }
}
