package app.ui.color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import colors.ThemeColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * Tints colors that, made opaque, equal the target color: the tint color is blended in with a
 * strength derived from a distance, and an optional overlay color is composited on top with a low alpha.
 * The original alpha of the color is kept.
 */
public class ColorTinter {

    private final boolean enabled;
    private final int tintColor;
    private final int overlayColor;
    private final int targetColor;
    private final float density;
    // Alpha of the overlay color composited over tinted colors (about 2% of 255).
    private static final int OVERLAY_ALPHA = (int) Math.round(255 * 0.02);

    /** Reads the tint settings and colors from the context's theme. */
    public ColorTinter(Context context) {
        // Missing theme attributes fall back to disabled and 0. The target color is stored as
        // targetColor and the tint color as tintColor.
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                ThemeColors.resolveColorOr(context, R.attr.elevationOverlayColor, 0),
                ThemeColors.resolveColorOr(context, R.attr.elevationOverlayAccentColor, 0),
                ThemeColors.resolveColorOr(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    /** Tinter with explicit values. */
    public ColorTinter(boolean enabled, int tintColor, int overlayColor, int targetColor, float density) {
        this.enabled = enabled;
        this.tintColor = tintColor;
        this.overlayColor = overlayColor;
        this.targetColor = targetColor;
        this.density = density;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * targetColor holds the theme's target color, so this compares a whole color, not an alpha
     * value.
     */
    private boolean matchesTargetColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == targetColor;
    }

    /**
     * Strength in [0, 1] for {@code distancePx}, growing logarithmically with the distance;
     * {@code 0} when the distance or the density is not positive.
     */
    public float computeFactor(float distancePx) {
        if (density <= 0f || distancePx <= 0f) return 0f;
        // Distance is converted to dp first. Example: density 2 and 200 px give 100 dp, so (ln 101
        // × 4.5 + 2) / 100 ≈ 0.228. A tiny distance gives just over 0.02. The cap of 1 is reached
        // only near 2.9e9 dp.
        return Math.min(((float) Math.log1p(distancePx / density) * 4.5f + 2.0f) / 100.0f, 1.0f);
    }

    /**
     * Blends the tint into {@code color} with the strength for {@code distancePx} and, when set,
     * composites the overlay color; the original alpha is kept.
     */
    public int applyTint(int color, float distancePx) {
        float factor = computeFactor(distancePx);
        // Read before blending and put back at the end, so the tint never changes transparency.
        int alpha = Color.alpha(color);
        int tinted = ThemeColors.blendWithAlpha(ColorUtils.setAlphaComponent(color, 255), tintColor, factor);
        // A zero factor also skips the overlay; an overlay color of 0 means none.
        if (factor > 0.0f && overlayColor != 0) {
            tinted = ThemeColors.blendColors(tinted, ColorUtils.setAlphaComponent(overlayColor, OVERLAY_ALPHA));
        }
        return ColorUtils.setAlphaComponent(tinted, alpha);
    }

    /**
     * Applies the tint when enabled and {@code color}, made opaque, equals the target color;
     * otherwise returns {@code color} unchanged.
     *
     * @param color      original color as supplied by the caller
     * @param distancePx distance from which the tint strength is computed ({@link #computeFactor})
     */
    public int applyIfEnabled(int color, float distancePx) {
        if (!enabled || !matchesTargetColor(color)) return color;
        return applyTint(color, distancePx);
    }
}
