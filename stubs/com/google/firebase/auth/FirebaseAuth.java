// Stand-in for Firebase Auth (not served): signInWithCustomToken signs in a user whose uid is the token text; signOut clears it.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Any non-empty token signs in here and becomes the uid; Firebase Auth checks a signed token
     * with its servers instead.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token.isEmpty()) {
                result.setException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN", "The custom token is empty."));
                return;
            }
            FirebaseUser user = new FirebaseUser(token);
            currentUser = user;
            result.setResult(() -> user);
        });
        return result.getTask();
    }

    public void signOut() {
        currentUser = null;
    }
}
