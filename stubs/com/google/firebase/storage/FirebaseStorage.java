// Stand-in (stubs/): Cloud Storage replacement keeping uploads in a local folder (system property firebase.storage.dir, else a temp folder).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File dir;

    private FirebaseStorage(File dir) {
        this.dir = dir;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.storage.dir");
            instance = new FirebaseStorage(dir != null && !dir.isEmpty() ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
