// Stand-in for the Firebase Realtime Database (not served): receives the snapshot of a location and each change of it.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
