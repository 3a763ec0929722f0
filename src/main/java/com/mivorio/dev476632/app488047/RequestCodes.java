/*
 * Hands out rising int request codes shared by the whole process.
 */
package com.mivorio.dev476632.app488047;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one. The count starts from the clock, so
 * a code is not handed out again after the process restarts while an older PendingIntent lives on.
 */
final class RequestCodes {

    /**
     * Atomic, so concurrent callers never share a code; the seed keeps only the clock's low 32
     * bits.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    static int next() {
        return lastCode.incrementAndGet();
    }
}
