/*
 * Hands out increasing codes starting at 1001; the atomic increment gives each caller, on any
 * thread, a distinct code.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent matching ignores extras, so each one needs a code
 * of its own.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
