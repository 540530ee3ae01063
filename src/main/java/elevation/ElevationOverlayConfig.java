package elevation;

import android.content.Context;

import de.raltelix.hsk.R;

import q3.b_2;

public class ElevationOverlayConfig {
    public final boolean elevationOverlayEnabled;
    public final int elevationOverlayColor;
    public final int surfaceColor;
    public final float displayDensity;

    /**
     * Theme values are read once here, so later theme changes on the context are not reflected.
     * Density comes from the display metrics.
     */
    public ElevationOverlayConfig(Context context) {
        this.elevationOverlayEnabled = b_2.b(context, R.attr.elevationOverlayEnabled, false);
        this.elevationOverlayColor = i3.a_2.n(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = i3.a_2.n(context, R.attr.colorSurface, 0);
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }
}
