// Stand-in for Firestore's DocumentSnapshot (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Object get(String field) {
        // A dotted field path is looked up as one flat key here, unlike Firestore, which reads the
        // nested field.
        return fields.get(field);
    }
}
