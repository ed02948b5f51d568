/*
 * Keeps one process-wide atomic counter, so concurrent callers never get the same code; the first
 * call returns 1001.
 */
package com.belnorex.bible.king.james;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on each call, so that no two pending
 * intents of the process share a code.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
