// Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore is not served).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final Query query;
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;
    final LinkedHashMap<String, Map<String, Object>> data;

    QuerySnapshot(Query query, List<QueryDocumentSnapshot> documents, List<DocumentChange> changes, LinkedHashMap<String, Map<String, Object>> data) {
        this.query = query;
        this.documents = documents;
        this.changes = changes;
        this.data = data;
    }

    public Query getQuery() {
        return query;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>(changes);
    }

    public int size() {
        return documents.size();
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    /**
     * Always the fixed server metadata, which reports no pending writes and no cache; the real SDK
     * can report both.
     */
    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.SERVER;
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return new ArrayList<>(documents).iterator();
    }
}
