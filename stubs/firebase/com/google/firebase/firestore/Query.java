// Stand-in for Cloud Firestore's query: the documents directly inside one collection whose fields
// equal the given values (see FirebaseFirestore).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore db;
    final String path;
    private final Map<String, Object> filters = new HashMap<>();

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = new Query(db, path);
        query.filters.putAll(filters);
        // Cloud Firestore reads a dotted field name as a path into nested maps, but here it is one
        // literal top-level key.
        query.filters.put(field, FirebaseFirestore.copy(value));
        return query;
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /** Metadata never changes on its own here, so both kinds of listener get the same events. */
    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(listener);
        db.watches.add(watch);
        watch.refresh(true);
        return watch;
    }

    /** The matching documents by path, in the order of their ids. */
    private Map<String, Map<String, Object>> result() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> document : db.documents.entrySet()) {
            String key = document.getKey();
            if (!key.startsWith(path + "/") || key.indexOf('/', path.length() + 1) >= 0) continue;
            boolean matches = true;
            for (Map.Entry<String, Object> filter : filters.entrySet()) {
                // A missing field reads as null here, so whereEqualTo(field, null) also matches
                // documents that lack the field, which Cloud Firestore leaves out.
                matches &= Objects.equals(document.getValue().get(filter.getKey()), filter.getValue());
            }
            if (matches) result.put(key, document.getValue());
        }
        return result;
    }

    final class Watch implements ListenerRegistration {
        private final EventListener<QuerySnapshot> listener;
        private Map<String, Map<String, Object>> last = new LinkedHashMap<>();
        private boolean live = true;

        Watch(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        /** Posts the changes since the last event; the first event lists every match as ADDED. */
        void refresh(boolean first) {
            Map<String, Map<String, Object>> now = result();
            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> old : last.entrySet()) {
                if (!now.containsKey(old.getKey())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, snapshot(old.getKey(), old.getValue())));
            }
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : now.entrySet()) {
                QueryDocumentSnapshot document = snapshot(entry.getKey(), entry.getValue());
                documents.add(document);
                if (!last.containsKey(entry.getKey())) changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                else if (!last.get(entry.getKey()).equals(entry.getValue())) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
            }
            if (changes.isEmpty() && !first) return;
            last = now;
            QuerySnapshot snapshot = new QuerySnapshot(documents, changes);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The error argument is always null here, whereas Cloud Firestore can end a
                // listener with a failure such as a denied read.
                if (live) listener.onEvent(snapshot, null);
            });
        }

        private QueryDocumentSnapshot snapshot(String path, Map<String, Object> data) {
            return new QueryDocumentSnapshot(new DocumentReference(db, path), data);
        }

        @Override
        public void remove() {
            live = false;
            db.watches.remove(this);
        }
    }
}
