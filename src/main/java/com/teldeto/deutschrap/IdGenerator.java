/*
 * The first call returns 1; the shared AtomicInteger gives concurrent callers distinct values.
 */
package com.teldeto.deutschrap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code on every call, for PendingIntents that must not match an older
 * one.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
