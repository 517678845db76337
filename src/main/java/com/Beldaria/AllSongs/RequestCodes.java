/*
 * Hands out request codes 1, 2, 3 and so on from one atomic counter, so concurrent callers get
 * distinct codes.
 */
package com.Beldaria.AllSongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one at each call. */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
