// Stand-in for the Firebase Realtime Database (README): a path in the in-process store.
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    /** A child under a new unique key. */
    public DatabaseReference push() {
        return child(UUID.randomUUID().toString());
    }

    public Task<Void> setValue(Object value) {
        database.values.put(path, value);
        Log.i("FirebaseDatabase", path + " = " + value);
        return new Task<>();
    }
}
