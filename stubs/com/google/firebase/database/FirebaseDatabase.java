// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database is not served): an
// in-process JSON tree. Writes, reads, child-equality queries, deletes and value/child listeners
// work on that tree; ".info/connected" reads true. Listeners are called on the main thread, as the
// SDK does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.firebase.BeanMapper;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** The tree: one for the whole process, as the service keeps it for every install (see FirebaseFirestore). */
    @SuppressWarnings("unchecked")
    final Map<String, Object> root = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("stubs.firebase.database", k -> new TreeMap<String, Object>());
    final List<Query.Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    /** Empties the tree (a fresh backend). */
    public synchronized void clearAll() {
        root.clear();
        notifyListeners();
    }

    static String[] parts(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    @SuppressWarnings("unchecked")
    synchronized Object read(String path) {
        if (path.equals(".info/connected")) return Boolean.TRUE;
        Object cur = root;
        for (String p : parts(path)) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(p);
        }
        return BeanMapper.copy(cur);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        Object plain = normalizeValue(BeanMapper.toPlain(value));
        String[] parts = parts(path);
        if (parts.length == 0) {
            root.clear();
            if (plain instanceof Map) root.putAll((Map<String, Object>) plain);
        } else {
            Map<String, Object> cur = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = cur.get(parts[i]);
                if (!(next instanceof Map)) {
                    if (plain == null) {
                        cur = null;
                        break;
                    }
                    next = new TreeMap<String, Object>();
                    cur.put(parts[i], next);
                }
                cur = (Map<String, Object>) next;
            }
            if (cur != null) {
                if (plain == null) cur.remove(parts[parts.length - 1]);
                else cur.put(parts[parts.length - 1], plain);
            }
            prune(root);
        }
        notifyListeners();
    }

    synchronized void update(String path, Map<String, Object> children) {
        for (Map.Entry<String, Object> e : children.entrySet()) {
            String childPath = path.isEmpty() ? DatabaseReference.normalize(e.getKey()) : path + "/" + DatabaseReference.normalize(e.getKey());
            Object plain = normalizeValue(BeanMapper.toPlain(e.getValue()));
            // one notification for the whole update
            writeQuiet(childPath, plain);
        }
        prune(root);
        notifyListeners();
    }

    @SuppressWarnings("unchecked")
    private void writeQuiet(String path, Object plain) {
        String[] parts = parts(path);
        Map<String, Object> cur = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        if (plain == null) cur.remove(parts[parts.length - 1]);
        else cur.put(parts[parts.length - 1], plain);
    }

    /** Lists become maps keyed by index and server values are resolved, as the SDK stores them. */
    @SuppressWarnings("unchecked")
    private static Object normalizeValue(Object plain) {
        if (plain instanceof List) {
            Map<String, Object> m = new TreeMap<>();
            List<Object> list = (List<Object>) plain;
            for (int i = 0; i < list.size(); i++) if (list.get(i) != null) m.put(String.valueOf(i), normalizeValue(list.get(i)));
            return m.isEmpty() ? null : m;
        }
        if (plain instanceof Map) {
            Map<String, Object> in = (Map<String, Object>) plain;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return System.currentTimeMillis();
            Map<String, Object> m = new TreeMap<>();
            for (Map.Entry<String, Object> e : in.entrySet()) {
                Object v = normalizeValue(e.getValue());
                if (v != null) m.put(e.getKey(), v);
            }
            return m.isEmpty() ? null : m;
        }
        if (plain instanceof java.util.Date) return ((java.util.Date) plain).getTime();
        return plain;
    }

    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> m) {
        m.values().removeIf(v -> v instanceof Map && prune((Map<String, Object>) v));
        return m.isEmpty();
    }

    synchronized void notifyListeners() {
        for (Query.Registration r : new ArrayList<>(registrations)) {
            r.refresh();
        }
    }

    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Map<String, Object> emptyMap() {
        return new LinkedHashMap<>();
    }
}
