// Stand-in for Cloud Firestore's collection reference: a query with no filter (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.security.SecureRandom;

public class CollectionReference extends Query {
    private static final String ID_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    /** A new document with a random 20-character id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_LETTERS.charAt(RANDOM.nextInt(ID_LETTERS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String id) {
        // Firestore throws for an empty or slashed id; this stub does not.
        return new DocumentReference(db, path + "/" + id);
    }
}
