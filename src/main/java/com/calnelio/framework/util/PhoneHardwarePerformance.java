/*
 * Decides in its constructor whether the device is slow, from the core count and the platform
 * level. The answer is kept in a final field, so later calls never check again.
 */
package com.calnelio.framework.util;

import android.os.Build;

/**
 * Rough device class, computed once: single-core or pre-Honeycomb phones count as slow.
 */
public class PhoneHardwarePerformance {
    private final boolean phoneSlow;

    public PhoneHardwarePerformance() {
        phoneSlow = Runtime.getRuntime().availableProcessors() <= 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public boolean isPhoneSlow() {
        return phoneSlow;
    }
}
