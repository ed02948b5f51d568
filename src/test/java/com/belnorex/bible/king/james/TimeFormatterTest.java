/*
 * Checks that TimeFormatter.format takes milliseconds and drops the remainder, so 999 gives 0:00.
 * It shows hours for 3665000 (1 h 1 min 5 s) but not for 3545000 (59 min 5 s).
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void showsHoursOnlyFromAnHourOn() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("59:05", TimeFormatter.format(3545000));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }
}
