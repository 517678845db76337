/*
 * Carries one immutable snapshot of a stream server's listener counts, stream status, bitrate and
 * current song title; all fields are final and set once by the constructor.
 */
package com.Beldaria.AllSongs;

/**
 * The status line of a live stream's server, field for field as its /7.html page gives it.
 */
final class ItemResult {
    /**
     * A single shared all-zero instance, so that a caller can tell an empty result apart with ==
     * instead of checking each field.
     */
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source feeds the stream, 0 when it is off the air. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ItemResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "nothing known" result; callers compare with it by identity.
     */
    static ItemResult empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server names no song.
     */
    String getSongTitle() {
        return this.songTitle;
    }
}
