// Stand-in for Cloud Firestore's document reference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, db.documents.get(path));
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        return write(FirebaseFirestore.copy(data));
    }

    /** With SetOptions.merge(), the given fields are written over the stored ones. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return write(db.merged(path, data));
    }

    /**
     * Cloud Firestore reads a dotted field name as a path into nested maps, but here it becomes
     * one literal top-level key.
     */
    public Task<Void> update(String field, Object value) {
        if (!db.documents.containsKey(path)) return Tasks.forException(FirebaseFirestore.missing(path));
        return write(db.merged(path, Collections.singletonMap(field, value)));
    }

    public Task<Void> delete() {
        return write(null);
    }

    private Task<Void> write(Map<String, Object> data) {
        db.write(Collections.singletonMap(path, data));
        return Tasks.forResult(null);
    }
}
