// Stand-in for com.google.firebase.database.Query (firebase-database is not served): orderByChild +
// equalTo filters over the children of one location of the in-process tree, and listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String path;
    final String orderByChild;
    final Object equalTo;
    final boolean filtered;

    Query(FirebaseDatabase database, String path, String orderByChild, Object equalTo, boolean filtered) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
        this.filtered = filtered;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, null, false);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value, true);
    }

    public Query equalTo(double value) {
        return new Query(database, path, orderByChild, value, true);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, orderByChild, value, true);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    /** The value this query sees now. */
    @SuppressWarnings("unchecked")
    Object current() {
        Object value = database.read(path);
        // With no equalTo the value comes back as stored and is not ordered by the child. The
        // Firebase SDK orders the children of an orderByChild query by that child's value.
        if (!filtered || orderByChild == null) return value;
        if (!(value instanceof Map)) return null;
        Map<String, Object> out = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            Object child = e.getValue() instanceof Map ? DataSnapshot.at(e.getValue(), orderByChild) : null;
            if (same(child, equalTo)) out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(getRef(), current());
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration r = new Registration(listener, null, false);
        synchronized (database) {
            database.registrations.add(r);
            r.refresh();
        }
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Registration r = new Registration(null, listener, false);
        synchronized (database) {
            database.registrations.add(r);
            r.refresh();
        }
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snap = snapshot();
        database.post(() -> listener.onDataChange(snap));
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    /**
     * This drops every registration that holds this listener, whichever query added it. The
     * Firebase SDK removes the listener only from the query this is called on.
     */
    private void remove(Object listener) {
        synchronized (database) {
            for (Registration r : new ArrayList<>(database.registrations)) {
                if (r.valueListener == listener || r.childListener == listener) {
                    r.removed = true;
                    database.registrations.remove(r);
                }
            }
        }
    }

    final class Registration {
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        boolean started;
        boolean removed;

        Registration(ValueEventListener valueListener, ChildEventListener childListener, boolean unused) {
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        @SuppressWarnings("unchecked")
        void refresh() {
            Object now = current();
            if (started && Objects.equals(now, last)) return;
            Object before = last;
            boolean first = !started;
            started = true;
            last = now;
            if (valueListener != null) {
                DataSnapshot snap = new DataSnapshot(getRef(), now);
                database.post(() -> {
                    if (!removed) valueListener.onDataChange(snap);
                });
                return;
            }
            Map<String, Object> was = before instanceof Map && !first ? (Map<String, Object>) before : new TreeMap<>();
            Map<String, Object> is = now instanceof Map ? (Map<String, Object>) now : new TreeMap<>();
            List<Runnable> events = new ArrayList<>();
            String prev = null;
            for (Map.Entry<String, Object> e : is.entrySet()) {
                DataSnapshot child = new DataSnapshot(getRef().child(e.getKey()), e.getValue());
                final String previous = prev;
                if (!was.containsKey(e.getKey())) {
                    events.add(() -> childListener.onChildAdded(child, previous));
                } else if (!Objects.equals(was.get(e.getKey()), e.getValue())) {
                    events.add(() -> childListener.onChildChanged(child, previous));
                }
                prev = e.getKey();
            }
            for (Map.Entry<String, Object> e : was.entrySet()) {
                if (!is.containsKey(e.getKey())) {
                    DataSnapshot child = new DataSnapshot(getRef().child(e.getKey()), e.getValue());
                    events.add(() -> childListener.onChildRemoved(child));
                }
            }
            database.post(() -> {
                for (Runnable ev : events) {
                    if (removed) return;
                    ev.run();
                }
            });
        }
    }
}
