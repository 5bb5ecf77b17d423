// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database is not served).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.firebase.BeanMapper;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    static Object at(Object value, String path) {
        Object cur = value;
        for (String p : FirebaseDatabase.parts(DatabaseReference.normalize(path))) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(p);
        }
        return cur;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), BeanMapper.copy(at(value, path)));
    }

    public boolean hasChild(String path) {
        return at(value, path) != null;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.add(new DataSnapshot(ref.child(e.getKey()), BeanMapper.copy(e.getValue())));
            }
        }
        return out;
    }

    /** Plain value: Map, String, Long, Double, Boolean or null (index-keyed maps come back as lists). */
    @SuppressWarnings("unchecked")
    public Object getValue() {
        Object v = BeanMapper.copy(value);
        return asList(v);
    }

    @SuppressWarnings("unchecked")
    private static Object asList(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = (Map<String, Object>) v;
        boolean sequential = !m.isEmpty();
        for (int i = 0; i < m.size() && sequential; i++) sequential = m.containsKey(String.valueOf(i));
        if (sequential) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < m.size(); i++) list.add(asList(m.get(String.valueOf(i))));
            return list;
        }
        for (Map.Entry<String, Object> e : m.entrySet()) e.setValue(asList(e.getValue()));
        return m;
    }

    public <T> T getValue(Class<T> valueType) {
        return BeanMapper.fromPlain(getValue(), valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
