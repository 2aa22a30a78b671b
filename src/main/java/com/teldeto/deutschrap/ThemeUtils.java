/*
 * Every lookup obtains a one-attribute TypedArray from the context's theme, reads index 0 and
 * recycles it. The colour lookups fall back to a default, which is 0 unless a caller passes one.
 */
package com.teldeto.deutschrap;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        // Falls back to 0, the fully transparent colour value, when the theme lacks the attribute.
        return resolveColor(context, attr, 0);
    }

    /**
     * Returns 0 when the theme does not set the attribute.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        // The value is read before recycle, because a recycled TypedArray must not be used again.
        values.recycle();
        return resId;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    static int getContrastColor(Context context, int color) {
        return resolveColor(context, android.R.attr.textColorSecondary, color);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
