// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served):
// an in-process document store. Documents live under slash-separated paths
// (collection/doc/collection/doc...); writes, reads, equality queries, merges, deletes and snapshot
// listeners work on that store. Listeners are called on the main thread, as the SDK does.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import stubs.firebase.BeanMapper;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /**
     * Document path → its fields (plain values). One store for the whole process, as the service
     * keeps it for every install: an app instance in another class loader (Robolectric sandbox)
     * finds what an earlier one wrote.
     */
    @SuppressWarnings("unchecked")
    final TreeMap<String, Map<String, Object>> documents = (TreeMap<String, Map<String, Object>>) System.getProperties()
            .computeIfAbsent("stubs.firebase.firestore", k -> new TreeMap<String, Map<String, Object>>());
    final List<Query.Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** Empties the store (a fresh backend). */
    public synchronized void clearAll() {
        documents.clear();
        notifyListeners();
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, trim(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, trim(documentPath));
    }

    static String trim(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static String newId() {
        // Ids are 20 hexadecimal characters here, where the SDK's generated ids draw 20 characters
        // from letters and digits.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    // ---- store operations (all under the instance lock) ----

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : (Map<String, Object>) BeanMapper.copy(data);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object data, boolean merge) {
        Object plain = BeanMapper.toPlain(data);
        if (!(plain instanceof Map)) {
            throw new IllegalArgumentException("document data must be an object or a map");
        }
        Map<String, Object> fields = resolve((Map<String, Object>) plain);
        Map<String, Object> target = merge && documents.containsKey(path) ? documents.get(path) : new LinkedHashMap<>();
        if (merge) {
            mergeInto(target, fields);
        } else {
            target.clear();
            target.putAll(fields);
            // FieldValue.delete() in a write without merge is dropped silently here, where the SDK
            // rejects it with IllegalArgumentException.
            removeDeletes(target);
        }
        documents.put(path, target);
        notifyListeners();
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object v = e.getValue();
            if (v == FieldValue.DELETE) {
                target.remove(e.getKey());
            } else if (v instanceof Map && target.get(e.getKey()) instanceof Map) {
                mergeInto((Map<String, Object>) target.get(e.getKey()), (Map<String, Object>) v);
            } else {
                target.put(e.getKey(), v);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void removeDeletes(Map<String, Object> m) {
        m.values().removeIf(v -> v == FieldValue.DELETE);
        for (Object v : m.values()) if (v instanceof Map) removeDeletes((Map<String, Object>) v);
    }

    /** Server timestamps become the current time. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> resolve(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            if (v == FieldValue.SERVER_TIMESTAMP) v = new Date();
            else if (v instanceof Map) v = resolve((Map<String, Object>) v);
            out.put(e.getKey(), v);
        }
        return out;
    }

    synchronized boolean update(String path, Map<String, Object> fields) {
        if (!documents.containsKey(path)) return false;
        Map<String, Object> plain = resolve((Map<String, Object>) BeanMapper.toPlain(fields));
        mergeInto(documents.get(path), plain);
        notifyListeners();
        return true;
    }

    synchronized void delete(String path) {
        if (documents.remove(path) != null) {
            notifyListeners();
        }
    }

    /** Documents directly inside a collection, in id order. */
    synchronized List<String> list(String collectionPath) {
        List<String> out = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (String p : documents.tailMap(prefix).keySet()) {
            if (!p.startsWith(prefix)) break;
            if (p.indexOf('/', prefix.length()) < 0) out.add(p);
        }
        return out;
    }

    synchronized void notifyListeners() {
        for (Query.Registration r : new ArrayList<>(registrations)) {
            r.refresh();
        }
    }

    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static <T> Task<T> done(T result) {
        return Tasks.forResult(result);
    }
}
