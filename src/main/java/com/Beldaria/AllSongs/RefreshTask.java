package com.Beldaria.AllSongs;

/** Marks the audio cache service, which the screens hold under this type. */
public interface RefreshTask {
}
