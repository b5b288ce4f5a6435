// Stand-in for Cloud Firestore's choice of metadata-only events (see FirebaseFirestore).
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
