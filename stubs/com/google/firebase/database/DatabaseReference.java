// Stand-in (stubs/): a path in the in-process database (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * No key check here; Firebase rejects '.', '#', '$', '[' and ']' in paths.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.normalize(path + "/" + pathString));
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Writes the value (null removes it) and tells the listeners whose data changed; the Task is already complete. */
    public Task<Void> setValue(Object value) {
        database.set(path, value);
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
