package com.Beldaria.AllSongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * ad layout empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
