/*
 * Checks plain helpers without Android: the plural form chosen for a count, the relative-time
 * text, and the exponential back-off delays together with the executor that retries a failing
 * runnable. Each test calls a helper directly and compares the result with fixed values.
 */
package com.calnelio.reference;

import com.calnelio.framework.executing.backoff.BackOffException;
import com.calnelio.framework.executing.backoff.BackOffExecuting;
import com.calnelio.framework.executing.backoff.BackOffRunnable;
import com.calnelio.framework.executing.backoff.ExponentialBackOff;
import com.calnelio.framework.text.DurationFormatters;
import com.calnelio.framework.text.RussianPlurals;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Plain-Java rules of the framework helpers the screens and the statistics rest on. */
public class FrameworkRulesTest {
    /**
     * Forms for one, few and many: one for 1, 21 and 101; few for 2 to 4 and 22; many for 0, 5 to
     * 20, 111 and 25.
     */
    private static final String[] GOODS = {"товар", "товара", "товаров"};

    @Test
    public void pluralFormFollowsTheLastDigitsOfTheCount() {
        // Counts and words pair up by index: 11, 12, 14 and 111 take the many form despite their
        // last digit, and -3 takes the few form, as 3 does.
        int[] counts = {1, 21, 101, 2, 4, 22, -3, 0, 5, 11, 12, 14, 111, 25};
        String[] words = {"товар", "товар", "товар", "товара", "товара", "товара", "товара",
                "товаров", "товаров", "товаров", "товаров", "товаров", "товаров", "товаров"};
        for (int i = 0; i < counts.length; i++)
            assertEquals("count " + counts[i], words[i], RussianPlurals.formatPluralsTitle(GOODS, counts[i]));
    }

    @Test
    public void timeAgoPicksTheUnitByAgeAndShowsOldTimesAsDates() {
        // Seconds since the epoch, the unit the formatter takes.
        int now = (int) (System.currentTimeMillis() / 1000);
        assertEquals("только что", DurationFormatters.formatHumanReadableTimeAgo(now - 20, "ru"));
        // A time 600 s in the future also reads as just now, not as a negative age.
        assertEquals("только что", DurationFormatters.formatHumanReadableTimeAgo(now + 600, "ru"));
        assertEquals("1 минуту назад", DurationFormatters.formatHumanReadableTimeAgo(now - 90, "ru"));
        // 22 minutes 30 seconds shows as 22 minutes with the few form, and 90 s as 1 minute, so
        // the part below a whole unit is dropped.
        assertEquals("22 минуты назад", DurationFormatters.formatHumanReadableTimeAgo(now - 22 * 60 - 30, "ru"));
        assertEquals("5 часов назад", DurationFormatters.formatHumanReadableTimeAgo(now - 5 * 3600 - 60, "ru"));
        assertEquals("3 дня назад", DurationFormatters.formatHumanReadableTimeAgo(now - 3 * 86400 - 60, "ru"));
        // 15 March 2020, 12:00 UTC: the same date in any time zone within 11 hours of UTC.
        assertEquals("15.03.2020", DurationFormatters.formatHumanReadableTimeAgo(1584273600, "ru"));
    }

    @Test
    public void backOffDoublesTheDelayAndGivesUpAfterTheLastAttempt() {
        ExponentialBackOff backOff = new ExponentialBackOff(100, 10);
        assertEquals(100, backOff.getNextAttemptDelay(1));
        // The delay is the base times 2 to the power of (attempt - 1): 100, then 200, then 100 *
        // 512 = 51200 at attempt 10; attempt 11 is past the limit and gives -1.
        assertEquals(200, backOff.getNextAttemptDelay(2));
        assertEquals(51200, backOff.getNextAttemptDelay(10));
        assertEquals(-1, backOff.getNextAttemptDelay(11));

        int[] runs = {0};
        BackOffExecuting executing = new BackOffExecuting(new ExponentialBackOff(1, 3));
        assertFalse(executing.execute(new BackOffRunnable() {
            public void run() throws BackOffException {
                runs[0]++;
                throw new BackOffException();
            }
        }));
        // One first run plus three retries, one for each allowed attempt, before execute returns
        // false.
        assertEquals(4, runs[0]);

        runs[0] = 0;
        assertTrue(executing.execute(new BackOffRunnable() {
            public void run() throws BackOffException {
                if (++runs[0] < 3)
                    throw new BackOffException();
            }
        }));
        // The run succeeds on its third try, so execute returns true and stops; the same executing
        // is reused here, so its attempts start over with each execute.
        assertEquals(3, runs[0]);
    }
}
