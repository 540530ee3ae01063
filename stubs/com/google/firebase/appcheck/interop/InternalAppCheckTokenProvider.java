// Stand-in for Firebase App Check interop (not on Maven Central): the App Check token source other Firebase parts ask for tokens.
package com.google.firebase.appcheck.interop;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appcheck.AppCheckTokenResult;

public interface InternalAppCheckTokenProvider {
    Task<AppCheckTokenResult> getToken(boolean forceRefresh);

    void addAppCheckTokenListener(AppCheckTokenListener listener);
}
