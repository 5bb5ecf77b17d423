// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served).
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

import stubs.firebase.BeanMapper;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) BeanMapper.copy(data);
    }

    public Object get(String field) {
        return data == null ? null : BeanMapper.copy(Query.field(data, field));
    }

    public boolean contains(String field) {
        return get(field) != null;
    }

    public String getString(String field) {
        Object v = get(field);
        // Turns any value into text, where the SDK throws when the field is not a string.
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    public Double getDouble(String field) {
        Object v = get(field);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof Date ? (Date) v : null;
    }

    public SnapshotMetadata getMetadata() {
        // The same metadata for every snapshot; the SDK reports cache and pending-write state for
        // each snapshot.
        return SnapshotMetadata.SERVER;
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : BeanMapper.fromPlain(BeanMapper.copy(data), valueType);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{" + reference.getPath() + "=" + data + "}";
    }
}
