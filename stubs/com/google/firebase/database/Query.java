// Stand-in for the Firebase Realtime Database (not served): a location in the in-memory tree that listeners attach to.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    /**
     * Returns the same listener it was given, so the caller can keep it for a later
     * removeEventListener.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(path, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listenOnce(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(path, listener);
    }

    /**
     * Does nothing here; in Firebase, true keeps this location's data synced even without attached
     * listeners.
     */
    public void keepSynced(boolean keepSynced) {
    }
}
