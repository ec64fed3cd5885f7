/*
 * Keeps values by string key together with the time each was put, read from the monotonic
 * elapsed-realtime clock, and drops an entry lazily when a lookup finds it too old. Both methods
 * lock the instance, so the two maps always change together.
 */
package com.calnelio.framework.persistence.cache;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * In-memory values that expire lifetime seconds after they were put.
 */
public class TimedCache<T> {
    private final long lifetimeMillis;
    private final HashMap<String, T> values = new HashMap<String, T>();
    private final HashMap<String, Long> times = new HashMap<String, Long>();

    public TimedCache(int lifetimeSeconds) {
        this.lifetimeMillis = lifetimeSeconds * 1000L;
    }

    public synchronized T fetchFromCache(String key) {
        Long time = times.get(key);
        if (time == null)
            return null;
        // The test is strictly greater, so at exactly the lifetime the entry is still returned;
        // with 60 s, a value put at 1000 ms expires from 61001 ms.
        if (SystemClock.elapsedRealtime() - time > lifetimeMillis) {
            values.remove(key);
            times.remove(key);
            return null;
        }
        return values.get(key);
    }

    public synchronized void putToCache(String key, T value) {
        values.put(key, value);
        times.put(key, SystemClock.elapsedRealtime());
    }
}
