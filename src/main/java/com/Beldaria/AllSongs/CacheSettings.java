/*
 * Answers the cache's two switches with constants, so caching and automatic downloading are always
 * on.
 */
package com.Beldaria.AllSongs;

/** The audio cache's switches: caching and the automatic download of queued items are on. */
public class CacheSettings {

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
