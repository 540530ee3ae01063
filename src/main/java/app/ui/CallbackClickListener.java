package app.ui;

import android.view.View;

/**
 * Hands its label and value to the fragment's callback. It throws if contentListener is unset when
 * clicked.
 */
public final class CallbackClickListener implements View.OnClickListener {
    public final PanoFragment owner;
    public final String label;
    public final String value;

    public CallbackClickListener(PanoFragment owner, String label, String value) {
        this.owner = owner;
        this.label = label;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        PanoFragment.OnContentLoadedListener callback = owner.getContentListener();
        if (callback == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("contentListener");
            throw null;
        }
        callback.onContentLoaded(label, value);
    }
}
