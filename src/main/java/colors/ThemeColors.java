package colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Utility for resolving and blending theme colors.
 */
public abstract class ThemeColors {

    /**
     * Adjusts the alpha of a color by multiplying its existing alpha by the given fraction.
     *
     * @param color           Original ARGB color (e.g., Color.GRAY or 0x33FF4444).
     * @param alphaFraction   Value between 0 (fully transparent) and 255 (fully opaque).
     * @return                Color with modified alpha.
     */
    public static int withAlpha(int color, int alphaFraction) {
        int baseAlpha = Color.alpha(color);
        // Integer division truncates. Base alpha 0x33 (51) with fraction 128 gives 6528 / 255 =
        // 25. setAlphaComponent rejects results outside 0..255.
        int newAlpha = (baseAlpha * alphaFraction) / 255;
        return ColorUtils.setAlphaComponent(color, newAlpha);
    }

    /**
     * Resolve a color from a styled attribute with a fallback default.
     *
     * @param attrId color attribute id
     * @param fallback fallback color if theme attribute cannot be resolved
     * @return resolved color value
     */
    public static int resolveColorOr(Context context, int attrId, int fallback) {
        // A null result means MaterialAttributes.resolve found nothing. A resolved color of 0 is still
        // returned as 0 and is not replaced by the fallback.
        Integer resolved = resolveThemeColor(context, attrId);
        return (resolved != null) ? resolved : fallback;
    }

    /**
     * Resolve a color from a theme attribute that must be present.
     *
     * @param attrId color attribute id
     * @param label text passed to the attribute lookup
     * @return resolved color value
     */
    public static int resolveColorFromAttr(Context context, int attrId, String label) {
        // There is no fallback here. What happens for a missing attribute depends only on
        // MaterialAttributes.resolveOrThrow.
        MaterialAttributes.resolveOrThrow(context, attrId, label);
        TypedValue value = MaterialAttributes.resolve(context, attrId);
        return resolveTypedValue(context, value);
    }

    /**
     * Resolve a theme color from a view's resolved theme.
     *
     * @param view host view
     * @param attrId color attribute id
     * @return resolved color value
     */
    public static int resolveViewColor(View view, int attrId) {
        Context context = view.getContext();
        MaterialAttributes.resolveOrThrow(view, attrId);
        return resolveTypedValue(context, MaterialAttributes.resolve(context, attrId));
    }

    /**
     * Resolve a theme color or return a fallback from the view's context theme.
     *
     * @param view host view
     * @param attrId color attribute id
     * @param fallback fallback color if attribute cannot be resolved
     * @return resolved or fallback color
     */
    public static int resolveViewColorOr(View view, int attrId, int fallback) {
        // This resolves through the view's context, not through MaterialAttributes.resolveOrThrow as
        // resolveViewColor does, so the two can differ for themed views.
        return resolveColorOr(view.getContext(), attrId, fallback);
    }

    public static Integer resolveThemeColor(Context context, int attrId) {
        TypedValue value = MaterialAttributes.resolve(context, attrId);
        // Returns null only when MaterialAttributes.resolve returns null.
        return (value != null) ? resolveTypedValue(context, value) : null;
    }

    /**
     * Resolve a ColorStateList from a styled attribute.
     * Handles both color resources (@color/xxx) and inline color values.
     *
     * @param attrId The theme attribute ID.
     * @return ColorStateList, or null if unresolvable.
     */
    public static ColorStateList resolveColorStateList(Context context, int attrId) {
        TypedValue value = MaterialAttributes.resolve(context, attrId);
        if (value == null) {
            return null;
        }
        // A resource reference wins over inline data, so @color selectors load with all their
        // states.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        // An inline value of 0 (fully transparent) is treated like an unresolved attribute and
        // yields null.
        if (value.data != 0) {
            return ColorStateList.valueOf(value.data);
        }
        return null;
    }

    /**
     * Determines whether a color should be considered "light" based on its luminance.
     *
     * <p>Useful for deciding whether to use dark text/icons on a light background,
     * or light text/icons on a dark background.</p>
     *
     * @param color the ARGB color.
     * @return true if the color is light (luminance > 0.5), false otherwise.
     */
    public static boolean isLightColor(int color) {
        // Only the exact value 0 is excluded. Other colors with zero alpha, such as 0x00FFFFFF,
        // still go through the luminance check.
        return color != Color.TRANSPARENT
                && ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * Blends an overlay color onto a base color using standard "source over" alpha blending.
     *
     * @param baseColor    the base (background) ARGB color.
     * @param overlayColor the overlay (foreground) ARGB color to blend on top.
     * @return the resulting blended color.
     */
    public static int blendColors(int baseColor, int overlayColor) {
        // compositeColors takes the foreground first, so the arguments are swapped relative to
        // this method's parameters.
        return ColorUtils.compositeColors(overlayColor, baseColor);
    }

    /**
     * Blends a color with a given alpha multiplier applied to its existing alpha channel,
     * then composites the result on top of a base color.
     *
     * @param baseColor         the base (background) ARGB color.
     * @param tintColor         the tint ARGB color.
     * @param alphaMultiplier   multiplier in [0,1] applied to the tint color's alpha.
     * @return the resulting blended color.
     */
    public static int blendWithAlpha(int baseColor, int tintColor, float alphaMultiplier) {
        // Tint alpha 200 with multiplier 0.5 gives 100. A multiplier of 1.5 gives 300, which
        // setAlphaComponent rejects.
        int tintWithAlpha = ColorUtils.setAlphaComponent(
                tintColor,
                Math.round(Color.alpha(tintColor) * alphaMultiplier));
        return blendColors(baseColor, tintWithAlpha);
    }

    /**
     * Resolves a theme color attribute and blends an overlay color at a given alpha onto it.
     *
     * @param view           host view whose theme is used for resolution.
     * @param baseColorAttr  theme attr for the base color.
     * @param tintColorAttr  theme attr for the overlay color.
     * @param alphaFraction  alpha multiplier in [0,1] applied to the overlay color.
     * @return the resulting blended color.
     */
    public static int blendViewColors(View view, int baseColorAttr, int tintColorAttr, float alphaFraction) {
        int baseColor = resolveViewColor(view, baseColorAttr);
        int tintColor = resolveViewColor(view, tintColorAttr);
        return blendWithAlpha(baseColor, tintColor, alphaFraction);
    }

    private static int resolveTypedValue(Context context, TypedValue value) {
        // A resourceId of 0 means the attribute held an inline color in data.
        return value.resourceId != 0
                ? ContextCompat.getColor(context, value.resourceId)
                : value.data;
    }
}
