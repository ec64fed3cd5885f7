/*
 * Stand-in for the Flurry analytics library (com.flurry.android.FlurryAgent). It sends nothing:
 * it only records the calls it is given, so a test can read them.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    /** One {name, params} pair per onEvent call, params copied. */
    public static final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());
    /** One {errorId, message, errorClass} per onError call. */
    public static final List<String[]> errors = Collections.synchronizedList(new ArrayList<String[]>());

    public static void onEvent(String eventId, Map<String, String> parameters) {
        events.add(new Object[]{eventId, parameters != null ? new HashMap<String, String>(parameters) : null});
    }

    public static void onError(String errorId, String message, String errorClass) {
        errors.add(new String[]{errorId, message, errorClass});
    }
}
