// Stand-in for com.google.firebase.database.ServerValue (firebase-database is not served): the
// in-process tree writes the current time in its place.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public final class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
