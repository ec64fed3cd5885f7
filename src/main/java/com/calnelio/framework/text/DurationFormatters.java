/*
 * Turns the gap between now and a past epoch second into Russian relative text. It chooses the
 * largest unit under a week and picks the word form through RussianPlurals.
 */
package com.calnelio.framework.text;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * "Time ago" text for an absolute time in epoch seconds; a week or more gives the date.
 */
public class DurationFormatters {
    private static final String[] MINUTES_RU = {"минуту", "минуты", "минут"};
    private static final String[] HOURS_RU = {"час", "часа", "часов"};
    private static final String[] DAYS_RU = {"день", "дня", "дней"};

    /**
     * Russian only: both callers pass "ru".
     */
    public static String formatHumanReadableTimeAgo(int epochSeconds, String language) {
        // The gap is clamped at 0, so a time in the future reads as just now. Example: 7200
        // seconds ago gives 2 hours, and ago(2, HOURS_RU) picks the "few" form.
        long d = Math.max(0, System.currentTimeMillis() / 1000 - epochSeconds);
        if (d < 60)
            return "только что";
        if (d < 3600)
            return ago((int) (d / 60), MINUTES_RU);
        if (d < 86400)
            return ago((int) (d / 3600), HOURS_RU);
        if (d < 7 * 86400)
            return ago((int) (d / 86400), DAYS_RU);
        // Multiplying by 1000L widens the value first, so large epoch seconds do not overflow int.
        // The date uses the default locale and time zone.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(epochSeconds * 1000L));
    }

    private static String ago(int n, String[] forms) {
        return n + " " + RussianPlurals.formatPluralsTitle(forms, n) + " назад";
    }
}
