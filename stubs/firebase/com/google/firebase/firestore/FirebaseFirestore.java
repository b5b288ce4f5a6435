// Stand-in for the Cloud Firestore server and client (not served here): a small working document
// store in memory for the process. Documents are kept by path ("lists/{id}/items/{id}"), every
// write is applied at once, and each live snapshot listener then gets its own changes on the main
// looper, as a phone gets them from the server.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    final List<Query.Watch> watches = new ArrayList<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** The writes of the function apply together only if it returns; else its exception fails the Task. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        Transaction transaction = new Transaction(this);
        try {
            // Runs the function once, whereas Firestore may rerun it when its reads change before
            // commit.
            TResult result = function.apply(transaction);
            transaction.commit();
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Stores each path's new data (null deletes it), then tells every live listener. */
    void write(Map<String, Map<String, Object>> changes) {
        for (Map.Entry<String, Map<String, Object>> change : changes.entrySet()) {
            if (change.getValue() == null) documents.remove(change.getKey());
            else documents.put(change.getKey(), change.getValue());
        }
        for (Query.Watch watch : new ArrayList<>(watches)) watch.refresh(false);
    }

    /** The failure of an update whose document does not exist. */
    static FirebaseFirestoreException missing(String path) {
        return new FirebaseFirestoreException("Nie ma dokumentu " + path);
    }

    /** The stored fields of path with the given fields written over them. */
    Map<String, Object> merged(String path, Map<String, Object> fields) {
        Map<String, Object> data = new HashMap<>();
        if (documents.containsKey(path)) data.putAll(documents.get(path));
        data.putAll(copy(fields));
        return data;
    }

    /**
     * Values are copied on write, so later changes to the caller's maps do not leak in. Integers
     * are stored as Long, and serverTimestamp() becomes the time of the write.
     */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        Object result = value;
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) map.put(entry.getKey(), copy(entry.getValue()));
            result = map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) list.add(copy(item));
            result = list;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            result = ((Number) value).longValue();
        } else if (value instanceof FieldValue) {
            // Stored as a Date, whereas Firestore snapshots give a Timestamp.
            result = new Date();
        }
        return (T) result;
    }
}
