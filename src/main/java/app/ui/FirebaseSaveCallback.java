package app.ui;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.internal.Intrinsics;

/**
 * Logs the outcome of a save: onSuccess receives the result and onFailure the exception.
 */
public final class FirebaseSaveCallback implements OnFailureListener, OnSuccessListener<Object> {
    public final int selector;
    public final AufmassWebFragment.JsBridge webHost;

    public FirebaseSaveCallback(AufmassWebFragment.JsBridge jsBridge, int selector) {
        this.selector = selector;
        this.webHost = jsBridge;
    }

    /**
     * onSuccess ignores selector and always logs the same success text, because the Void result carries
     * nothing.
     */
    @Override
    public void onSuccess(Object value) {
        AufmassWebFragment.JsBridge jsBridge = this.webHost;
        Log.d(jsBridge.tag, "saveButtonClicked saving to firebase: success");
    }

    @Override
    public void onFailure(Exception exception) {
        // Selector 0 logs a general save failure and any other value the saveButtonClicked one. A
        // null exception throws in checkNotNullParameter before anything is logged.
        switch (this.selector) {
            case 0:
                AufmassWebFragment.JsBridge jsBridge = this.webHost;
                Intrinsics.checkNotNullParameter(exception, "it");
                Log.e(jsBridge.tag, "saving failed with " + exception);
                return;
            default:
                AufmassWebFragment.JsBridge jsBridge2 = this.webHost;
                Intrinsics.checkNotNullParameter(exception, "it");
                Log.e(jsBridge2.tag, "saveButtonClicked saving to firebase: error: " + exception);
                return;
        }
    }
}
