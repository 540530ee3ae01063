// Stand-in for the Google VR panorama widget (not served; a renderer): shows the loaded bitmap flat in an ImageView and reports load success or error.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout {
    private final ImageView image;
    private VrPanoramaEventListener listener = new VrPanoramaEventListener() {
    };

    public static class Options {
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;
        public int inputType = TYPE_MONO;
    }

    public VrPanoramaView(Context context) {
        this(context, null);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEventListener(VrPanoramaEventListener eventListener) {
        listener = eventListener;
    }

    // May be called off the main thread; the view is updated and the listener told on the main looper.
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bitmap == null) {
                listener.onLoadError("The bitmap is null.");
                return;
            }
            boolean overUnder = options != null && options.inputType == Options.TYPE_STEREO_OVER_UNDER;
            // Over-under stereo holds the left eye's view in the top half.
            image.setImageBitmap(overUnder
                    ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.max(1, bitmap.getHeight() / 2))
                    : bitmap);
            listener.onLoadSuccess();
        });
    }

    /**
     * Ignored here; the Google VR widget shows or hides its info button.
     */
    public void setInfoButtonEnabled(boolean enabled) {
    }

    /**
     * Ignored too; the real widget toggles its VR transition view.
     */
    public void setTransitionViewEnabled(boolean enabled) {
    }

    /**
     * Empty here; the Google VR widget pauses its renderer.
     */
    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
        image.setImageDrawable(null);
    }
}
