/*
 * Reads the application's label resource id from ApplicationInfo and resolves such an id to its
 * string, so callers pass getLabelRes's result to getLabel.
 */
package com.Beldaria.AllSongs;

import android.content.Context;

/** The app's label, shown when nothing else names what is playing. */
public final class AppLabel {

    private AppLabel() {
    }

    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
