/*
 * Resolves once, from the Context's theme, whether elevation overlays are on, the overlay and
 * surface colors, and the display density, holding them as final fields.
 */
package elevation;

import android.content.Context;

import de.raltelix.hsk.R;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayConfig {
    public final boolean elevationOverlayEnabled;
    public final int elevationOverlayColor;
    public final int surfaceColor;
    public final float displayDensity;

    public ElevationOverlayConfig(Context context) {
        // A theme without these attributes gives false and color 0 instead of throwing.
        this.elevationOverlayEnabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.elevationOverlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        // Density is the scale from dp to pixels; 2.0 means one dp is two pixels.
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }
}
