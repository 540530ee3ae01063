package swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import j0.s_2;
import j0.v_2;

import java.util.WeakHashMap;

import k0.d_2;

public class SwipeDismissDelegate implements d_2 {

    public final SwipeDismissBehavior behavior;

    public SwipeDismissDelegate(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public boolean a(View view, d_2.a_2 callback) {
        // Returns false and leaves the view untouched when behavior.s rejects it.
        if (behavior.s(view)) {
            final WeakHashMap<View, v_2> viewProperties = s_2.a;
            boolean rtl = s_2.e_2.d(view) == 1;
            // Dismissal goes left for start-to-end in right-to-left layout, or end-to-start in
            // left-to-right layout.
            boolean dismissToLeft = false;
            if (behavior.c == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && rtl) {
                dismissToLeft = true;
            } else if (behavior.c == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !rtl) {
                dismissToLeft = true;
            }
            // A 300 px wide view gives -300 when dismissing left, 300 otherwise.
            int originalWidth = view.getWidth();
            if (dismissToLeft) {
                originalWidth = -originalWidth;
            }
            s_2.m(view, originalWidth);
            view.setAlpha(0f);
            return true;
        }
        return false;
    }
}
