/*
 * Resolves a theme color attribute into a single color, a ColorStateList, or a disabled variant.
 * getDisabledThemeColor uses the disabled state of the attribute's list when that list is
 * stateful. Otherwise it scales the base color's alpha by the theme's disabledAlpha. Both
 * single-attribute lookups write into one shared static buffer before obtaining their typed array.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.TintTypedArray;
import android.util.TypedValue;

public class ThemeColors {

    /**
     * Gives each thread one TypedValue, which is reused across calls instead of being allocated
     * each time.
     */
    public static final ThreadLocal<TypedValue> TYPED_VALUE_HOLDER = new ThreadLocal<>();

    public static final int[] STATE_DISABLED = new int[] {-android.R.attr.state_enabled};
    public static final int[] STATE_FOCUSED = new int[] {android.R.attr.state_focused};
    public static final int[] STATE_PRESSED = new int[] {android.R.attr.state_pressed};
    public static final int[] STATE_CHECKED = new int[] {android.R.attr.state_checked};
    public static final int[] EMPTY_STATE = new int[0];

    /**
     * Overwritten at the start of each lookup, so it holds only the attribute from the most recent
     * call.
     */
    public static final int[] SINGLE_ATTR_BUFFER = new int[1];

    public static int getDisabledThemeColor(Context context, int colorAttr) {
        final ColorStateList androidDisabledColor = getThemeColorStateList(context, colorAttr);
        if (androidDisabledColor != null && androidDisabledColor.isStateful()) {
            // If the list has no entry matching the disabled state, its default color is returned.
            return androidDisabledColor.getColorForState(STATE_DISABLED,
                    androidDisabledColor.getDefaultColor());
        } else {
            final TypedValue tv = getThreadTypedValue();
            // The disabledAlpha float is resolved into the reused per-thread TypedValue and read
            // straight back.
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);
            return getThemeColorWithAlpha(context, colorAttr, tv.getFloat());
        }
    }

    public static int getThemeColorWithAlpha(Context context, int colorAttr, float alpha) {
        int baseColor = resolveThemeColor(context, colorAttr);
        int alphaBaseColor = Color.alpha(baseColor);
        // Example: a base alpha of 255 with disabledAlpha 0.5 gives Math.round(127.5) = 128.
        int alphaColor = Math.round(alphaBaseColor * alpha);
        return ColorUtils.setAlphaComponent(baseColor, alphaColor);
    }

    public static ColorStateList getThemeColorStateList(Context context, int colorAttr) {
        SINGLE_ATTR_BUFFER[0] = colorAttr;
        final TintTypedArray a = TintTypedArray
                .obtainStyledAttributes(context, null /* AttributeSet */, SINGLE_ATTR_BUFFER);
        try {
            return a.getColorStateList(0);
        } finally {
            // Recycling in finally returns the array even if the getter throws.
            a.recycle();
        }
    }

    public static int resolveThemeColor(Context context, int colorAttr) {
        SINGLE_ATTR_BUFFER[0] = colorAttr;
        final TintTypedArray a = TintTypedArray
                .obtainStyledAttributes(context, null /* AttributeSet */, SINGLE_ATTR_BUFFER);
        try {
            // Returns 0, fully transparent black, when the attribute yields no color.
            return a.getColor(0, 0 /* default */);
        } finally {
            a.recycle();
        }
    }

    public static TypedValue getThreadTypedValue() {
        TypedValue tv = TYPED_VALUE_HOLDER.get();
        // Created lazily on a thread's first call and stored so later calls on that thread reuse
        // it.
        if (tv == null) {
            tv = new TypedValue();
            TYPED_VALUE_HOLDER.set(tv);
        }
        return tv;
    }
}
