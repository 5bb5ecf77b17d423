// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database is not served).
package com.google.firebase.database;

import java.util.Map;
import java.util.UUID;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, false);
    }

    static String normalize(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    public DatabaseReference child(String pathString) {
        String c = normalize(pathString);
        return new DatabaseReference(database, path.isEmpty() ? c : path + "/" + c);
    }

    /** A child with a new key that sorts after the earlier ones. */
    public DatabaseReference push() {
        String key = String.format("-%013d%s", System.currentTimeMillis(), UUID.randomUUID().toString().replace("-", "").substring(0, 7));
        return child(key);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        if (path.isEmpty()) return null;
        int idx = path.lastIndexOf('/');
        return new DatabaseReference(database, idx < 0 ? "" : path.substring(0, idx));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, "");
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public com.google.android.gms.tasks.Task<Void> setValue(Object value) {
        database.write(path, value);
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(path, value);
        complete(listener);
    }

    public com.google.android.gms.tasks.Task<Void> removeValue() {
        database.write(path, null);
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    public void removeValue(CompletionListener listener) {
        database.write(path, null);
        complete(listener);
    }

    public com.google.android.gms.tasks.Task<Void> updateChildren(Map<String, Object> update) {
        database.update(path, update);
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        database.update(path, update);
        complete(listener);
    }

    private void complete(CompletionListener listener) {
        if (listener != null) {
            database.post(() -> listener.onComplete(null, this));
        }
    }

    /** The in-process tree never loses its connection, so these writes never run. */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    @Override
    public String toString() {
        return "stand-in-db:/" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
