/*
 * The time source of the server link. Tests may move it forward (advance) instead of waiting.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class Clock {
    private static final AtomicLong ticks = new AtomicLong();
    private static volatile long skewNanos;

    private Clock() {
    }

    public static long nanoTime() {
        return System.nanoTime() + skewNanos;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + skewNanos / 1_000_000L;
    }

    /** Counts one event (a frame made); returns the count so far. */
    public static long tick() {
        return ticks.incrementAndGet();
    }

    static void advance(long millis) {
        skewNanos += millis * 1_000_000L;
    }
}
