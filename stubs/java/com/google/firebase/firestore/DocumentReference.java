// Stand-in for Firestore's DocumentReference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    /**
     * Completes at once with string values, unlike real Firestore, which fetches asynchronously
     * and can fail.
     */
    public Task<DocumentSnapshot> get() {
        Map<String, Object> fields = new HashMap<>();
        for (String key : db.data.stringPropertyNames()) {
            if (key.startsWith(path + "/")) {
                fields.put(key.substring(path.length() + 1), db.data.getProperty(key));
            }
        }
        return Tasks.forResult(new DocumentSnapshot(fields));
    }
}
