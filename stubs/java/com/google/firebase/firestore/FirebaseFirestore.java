// Stand-in for Cloud Firestore, which can't be had here: documents are read from firestore.properties
// (stubs/data), keys "collection/document/field". Answers with real gms Tasks.
package com.google.firebase.firestore;

import java.io.InputStream;
import java.util.Properties;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    final Properties data = new Properties();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore.properties")) {
                instance.data.load(in);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
