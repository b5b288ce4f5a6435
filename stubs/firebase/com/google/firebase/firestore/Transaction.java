// Stand-in for Cloud Firestore's transaction: reads come from the store, and the updates are
// written together when the function returns (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    private final Map<String, Map<String, Object>> updates = new LinkedHashMap<>();

    Transaction(FirebaseFirestore db) {
        this.db = db;
    }

    public DocumentSnapshot get(DocumentReference reference) throws FirebaseFirestoreException {
        // Reads may follow updates here, whereas Firestore requires every read before any write.
        return reference.snapshot();
    }

    /** More fields and values may follow in pairs. */
    public Transaction update(DocumentReference reference, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = updates.computeIfAbsent(reference.getPath(), key -> new HashMap<>());
        fields.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return this;
    }

    /** Fails, writing nothing, when a document to update is gone. */
    void commit() throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> writes = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> update : updates.entrySet()) {
            if (!db.documents.containsKey(update.getKey())) throw FirebaseFirestore.missing(update.getKey());
            writes.put(update.getKey(), db.merged(update.getKey(), update.getValue()));
        }
        if (!writes.isEmpty()) db.write(writes);
    }
}
