// Stand-in for the Firebase Realtime Database (not served): the connection is up while no reason interrupts it; its state is .info/connected.
package com.google.firebase.database.connection;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashSet;
import java.util.Set;

public class PersistentConnectionImpl implements PersistentConnection {
    private final Set<String> interruptReasons = new HashSet<>();
    private final DatabaseReference connected;

    public PersistentConnectionImpl(FirebaseDatabase database) {
        connected = database.getReference(".info/connected");
    }

    @Override
    public synchronized void interrupt(String reason) {
        interruptReasons.add(reason);
        connected.setValue(false);
    }

    @Override
    public synchronized void resume(String reason) {
        interruptReasons.remove(reason);
        connected.setValue(interruptReasons.isEmpty());
    }
}
