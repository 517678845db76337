/*
 * Holds one uri's cache record as plain mutable fields; empty() and copy() hand out separate
 * objects, so changing one record does not change another.
 */
package com.Beldaria.AllSongs;

/**
 * What the audio cache knows about one uri: its state, whether its file is downloaded, where that
 * file is, its priority and the playback position to resume at.
 */
public class CacheItem {

    public static enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The full path of the downloaded file, or "" if there is none. */
    public String fileName = "";
    public int priority;
    /** The playback position in milliseconds. */
    public long position;

    /** A fresh item, so a caller that changes its fields changes no other item. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; fileName is a String and so cannot change under either copy.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.downloaded = this.downloaded;
        item.fileName = this.fileName;
        item.priority = this.priority;
        item.position = this.position;
        return item;
    }
}
