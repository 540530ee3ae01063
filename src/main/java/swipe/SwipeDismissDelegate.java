/*
 * Accessibility command that dismisses a view the way SwipeDismissBehavior would after a swipe. It
 * shifts the view by its full width, sideways in a direction worked out from the behavior's swipe
 * direction and the view's layout direction, makes it fully transparent and calls the behavior's
 * dismiss listener. It reads the direction by reflection, because the behavior offers no getter
 * for it.
 */
package swipe;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.reflect.Field;

public class SwipeDismissDelegate implements AccessibilityViewCommand {

    public final SwipeDismissBehavior behavior;

    public SwipeDismissDelegate(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        // Returns false and leaves the view untouched when behavior.canSwipeDismissView rejects it.
        if (behavior.canSwipeDismissView(view)) {
            boolean rtl = ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
            boolean dismissToLeft = false;
            // Read on each call, so a change to the behavior's direction takes effect on the next
            // dismissal.
            int direction = swipeDirection();
            // Goes left for start-to-end in RTL and for end-to-start in LTR. Every other case,
            // including SWIPE_DIRECTION_ANY, goes right. Example: a 300-pixel view, LTR,
            // end-to-start gives an offset of -300.
            if (direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && rtl) {
                dismissToLeft = true;
            } else if (direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !rtl) {
                dismissToLeft = true;
            }
            int offset = view.getWidth();
            if (dismissToLeft) {
                offset = -offset;
            }
            // Moves the view's position by a full width rather than starting an animation, so the
            // dismissal happens at once.
            ViewCompat.offsetLeftAndRight(view, offset);
            view.setAlpha(0f);
            // The dismiss listener hears of this dismissal as of a swiped one.
            if (behavior.getListener() != null) {
                behavior.getListener().onDismiss(view);
            }
            return true;
        }
        return false;
    }

    // The behaviour keeps its swipe direction package-private and has no getter.
    private int swipeDirection() {
        try {
            // If the field is renamed or removed in the Material library, this lookup fails and
            // the catch turns the failure into an IllegalStateException.
            Field field = SwipeDismissBehavior.class.getDeclaredField("swipeDirection");
            field.setAccessible(true);
            return field.getInt(behavior);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
