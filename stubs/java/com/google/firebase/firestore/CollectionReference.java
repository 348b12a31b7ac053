// Stand-in for Firestore's CollectionReference (see FirebaseFirestore).
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore db;
    private final String path;

    CollectionReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public DocumentReference document(String id) {
        // Joins the id onto the path without any check, unlike Firestore, which rejects an empty
        // id.
        return new DocumentReference(db, path + "/" + id);
    }
}
