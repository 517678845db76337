/*
 * Answers preference queries with fixed values and reads no stored setting.
 */
package com.Beldaria.AllSongs;

import android.content.Context;

/** The user's playback preferences. */
public class PodcastPreferences {

    /** Tracks are streamed: there is no other player type to choose. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
