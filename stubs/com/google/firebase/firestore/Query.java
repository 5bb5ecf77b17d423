// Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served): equality
// filters and ordering over the documents of one collection of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import stubs.firebase.BeanMapper;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    final List<Object[]> filters;
    final String orderField;
    final Direction direction;

    Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters, String orderField, Direction direction) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, BeanMapper.toPlain(value)});
        return new Query(firestore, collectionPath, f, orderField, direction);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, collectionPath, filters, field, direction);
    }

    /** The matching documents now, in query order. */
    LinkedHashMap<String, Map<String, Object>> run() {
        LinkedHashMap<String, Map<String, Object>> out = new LinkedHashMap<>();
        synchronized (firestore) {
            for (String path : firestore.list(collectionPath)) {
                Map<String, Object> data = firestore.read(path);
                boolean match = true;
                for (Object[] f : filters) {
                    // This is plain equality, so a stored Long never matches a Double filter, such
                    // as 1 against 1.0. The SDK compares numbers by value.
                    if (!Objects.equals(field(data, (String) f[0]), f[1])) {
                        match = false;
                        break;
                    }
                }
                if (match) out.put(path, data);
            }
        }
        // Documents missing the order field stay in the result and sort as lowest. The SDK leaves
        // them out of an orderBy query.
        if (orderField != null) {
            List<Map.Entry<String, Map<String, Object>>> entries = new ArrayList<>(out.entrySet());
            Comparator<Map.Entry<String, Map<String, Object>>> cmp = (a, b) -> compare(field(a.getValue(), orderField), field(b.getValue(), orderField));
            Collections.sort(entries, direction == Direction.DESCENDING ? cmp.reversed() : cmp);
            out = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> e : entries) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object field(Map<String, Object> data, String fieldPath) {
        Object cur = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(part);
        }
        return cur;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        // Values of different types compare as their text here, not by the SDK's fixed order of
        // value types.
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    QuerySnapshot snapshot(LinkedHashMap<String, Map<String, Object>> previous) {
        LinkedHashMap<String, Map<String, Object>> now = run();
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, Map<String, Object>> e : now.entrySet()) {
            QueryDocumentSnapshot doc = new QueryDocumentSnapshot(new DocumentReference(firestore, e.getKey()), e.getValue());
            docs.add(doc);
            if (previous == null || !previous.containsKey(e.getKey())) {
                changes.add(new DocumentChange(doc, DocumentChange.Type.ADDED, -1, index));
            } else if (!previous.get(e.getKey()).equals(e.getValue())) {
                // The old index is set to the new one, where the SDK gives the document's position
                // in the previous result; removals below get -1 for both.
                changes.add(new DocumentChange(doc, DocumentChange.Type.MODIFIED, index, index));
            }
            index++;
        }
        if (previous != null) {
            for (Map.Entry<String, Map<String, Object>> e : previous.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    QueryDocumentSnapshot doc = new QueryDocumentSnapshot(new DocumentReference(firestore, e.getKey()), e.getValue());
                    changes.add(new DocumentChange(doc, DocumentChange.Type.REMOVED, -1, -1));
                }
            }
        }
        return new QuerySnapshot(this, docs, changes, now);
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.done(snapshot(null));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration r = new Registration(listener);
        synchronized (firestore) {
            firestore.registrations.add(r);
            r.refresh();
        }
        return r;
    }

    /** A snapshot listener: called with the first result and then after every change of it. */
    final class Registration implements ListenerRegistration {
        final EventListener<QuerySnapshot> listener;
        LinkedHashMap<String, Map<String, Object>> last;
        boolean removed;

        Registration(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        void refresh() {
            QuerySnapshot snap = snapshot(last);
            if (last != null && snap.getDocumentChanges().isEmpty()) return;
            last = snap.data;
            firestore.post(() -> {
                if (!removed) listener.onEvent(snap, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (firestore) {
                firestore.registrations.remove(this);
            }
        }
    }
}
