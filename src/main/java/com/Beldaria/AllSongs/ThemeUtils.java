/*
 * Static helpers that read colours and resource ids from Android themes and derive new colours
 * from them. Lookups either resolve one attribute on a context's theme or read it through a
 * TypedArray that is recycled once its single value is taken. getStyle wraps a context so the same
 * lookups can run against another style, as getThemeColor does.
 */
package com.Beldaria.AllSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the app theme and of the toolbar theme. */
public final class ThemeUtils {

    /**
     * No instances; every member is static.
     */
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context themed with the given style. */
    public static Context getStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context style) {
        return getAttrColor(style, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the primary colour when it has none. */
    public static int getSecondaryTextColor(Context style, int primaryColor) {
        TypedArray values = style.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = values.getColor(0, primaryColor);
        // The colour is read before recycle, because a recycled TypedArray must not be used again.
        values.recycle();
        return color;
    }

    /** The colour a theme attribute gives, or 0 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The background colour of the given theme. */
    public static int getThemeColor(Context context, int themeRes) {
        return getAttrColor(getStyle(context, themeRes), android.R.attr.colorBackground);
    }

    /** Black or white, whichever stands out against the colour. */
    public static int getContrastColor(int color) {
        // A weighted sum of the channels on a 0–255 scale, with alpha ignored. Pure red gives
        // 0.299×255 ≈ 76.2, below 127, so white. Yellow (255, 255, 0) gives ≈ 225.9, so black.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 127 ? Color.BLACK : Color.WHITE;
    }

    /** The colour half way between the two. */
    public static int mixColors(int first, int second) {
        // Each channel, alpha included, is averaged with integer division, so opaque black and
        // opaque white give argb(255, 127, 127, 127).
        return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2,
                (Color.red(first) + Color.red(second)) / 2,
                (Color.green(first) + Color.green(second)) / 2,
                (Color.blue(first) + Color.blue(second)) / 2);
    }
}
