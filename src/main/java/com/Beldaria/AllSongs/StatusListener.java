/*
 * Receives the key of a cache item together with its new state.
 */
package com.Beldaria.AllSongs;

public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState state);
}
