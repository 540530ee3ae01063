/*
 * Adapts Task results from App Check and auth token requests to the database's
 * GetTokenCompletionListener, with kind chosen by the caller: DeferredProvider uses 0 for success
 * and 1 for failure, LateProvider 2 and 3.
 */
package callbacks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApiNotAvailableException;
import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.internal.api.FirebaseNoSignedInUserException;

import com.google.firebase.database.core.TokenProvider;

public final class ResultCallback implements OnSuccessListener<Object>, OnFailureListener {
    public final int kind;
    public final TokenProvider.GetTokenCompletionListener callback;

    public ResultCallback(TokenProvider.GetTokenCompletionListener callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object result) {
        // Kind 0 expects an AppCheckTokenResult. Every other kind expects a GetTokenResult.
        switch (this.kind) {
            case 0:
                this.callback.onSuccess(((AppCheckTokenResult)result).getToken());
                return;
            default:
                // Kinds 2 and 3 land here, so the result must be a GetTokenResult or the cast
                // throws ClassCastException.
                this.callback.onSuccess(((GetTokenResult) result).getToken());
                return;
        }
    }

    @Override
    public void onFailure(Exception e) {
        TokenProvider.GetTokenCompletionListener listener = this.callback;
        // Only kind 1 forwards every failure as an error message; kinds 0, 2 and 3 take the
        // default branch.
        switch (this.kind) {
            case 1: {
                // getMessage may be null, and it is passed on as is.
                listener.onError(e.getMessage());
                return;
            }
            default: {
                // these failures are reported as "no token" instead of an error
                if (e instanceof FirebaseApiNotAvailableException || e instanceof FirebaseNoSignedInUserException) {
                    listener.onSuccess(null);
                } else {
                    listener.onError(e.getMessage());
                }
                return;
            }
        }
    }
}
