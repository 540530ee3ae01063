// Stand-in for the Firebase Realtime Database (not served): reads and writes one path of the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    /**
     * Keys go unchecked here; Firebase throws DatabaseException for keys holding . # $ [ or ].
     */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                p.add(key);
            }
        }
        return new DatabaseReference(db, p);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * The task is already done on return; Firebase completes it once the server confirms the
     * write.
     */
    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, value));
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value, null, listener);
    }

    // The stand-in keeps no priorities.
    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value);
        if (listener != null) {
            db.post(() -> listener.onComplete(null, this));
        }
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            changes.put(child(e.getKey()).path, e.getValue());
        }
        return db.write(changes);
    }
}
