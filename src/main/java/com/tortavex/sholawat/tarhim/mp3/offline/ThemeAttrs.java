package com.tortavex.sholawat.tarhim.mp3.offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme or from a theme overlay.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The colour the context's theme gives the attribute, or 0 when it gives none. */
    public static int getColor(Context context, int attr) {
        // TypedArrays are pooled, so each one is recycled in finally, even when reading throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // With the default 0, a missing attribute and a transparent colour look the same.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id the context's theme gives the attribute, or 0. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references to the final resource. 0 is never a valid resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A copy of the context's theme with the style applied over it. */
    public static Resources.Theme obtainTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme untouched.
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace the ones already set.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** The colour at the theme's disabled alpha, for controls that are off. */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // 0.5 when the theme sets no disabledAlpha. For example alpha 255 at 0.5 gives
            // Math.round(127.5) = 128.
            float alpha = a.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                    Color.green(color), Color.blue(color));
        } finally {
            a.recycle();
        }
    }
}
