// Stand-in for Firebase App Check interop (not on Maven Central): the result of an App Check token request.
package com.google.firebase.appcheck;

/**
 * Firebase's AppCheckTokenResult also declares getError, which is absent here.
 */
public abstract class AppCheckTokenResult {
    public abstract String getToken();
}
