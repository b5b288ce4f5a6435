// Stand-in for Cloud Firestore's snapshot metadata: the store here is the server itself, so a
// result is never from a cache and never waits for a write (see FirebaseFirestore).
package com.google.firebase.firestore;

public class SnapshotMetadata {
    SnapshotMetadata() {}

    public boolean isFromCache() {
        return false;
    }

    public boolean hasPendingWrites() {
        return false;
    }
}
