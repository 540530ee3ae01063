// Stand-in for the Firebase Realtime Database (not served): the server connection, interrupted and resumed by reason.
package com.google.firebase.database.connection;

public interface PersistentConnection {
    void interrupt(String reason);

    void resume(String reason);
}
