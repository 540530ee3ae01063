// Stand-in for the Firebase Realtime Database (not served): an error handed to listeners.
package com.google.firebase.database;

/**
 * Holds only a message; Firebase's DatabaseError also carries a code and details.
 */
public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(e.getMessage());
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
