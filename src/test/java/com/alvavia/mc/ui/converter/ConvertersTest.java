/*
 * Checks four table converters and the shared date converter by calling getAsString directly and
 * comparing the exact text. The values are passed as int, long or numeric String, so each
 * converter is shown to accept any of these forms.
 */
package com.alvavia.mc.ui.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvavia.mc.ui.util.FacesUtils;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/**
 * The JSF converters of the tables (jobs.md §D), the way a table cell calls them: getAsString(context, component,
 * value) with the attribute value, null context and component as the grids pass them.
 */
public class ConvertersTest {

    @Test
    public void scalesByteCountsBy1024WithTheirUnit() {
        // Values under 1024 stay unscaled. 1500 / 1024 = 1.4648 gives "1.46K", while an exact 5 ×
        // 1024² shows as "5M" with no decimals.
        ByteCountConverter c = new ByteCountConverter();
        assertEquals("999", c.getAsString(null, null, 999));
        assertEquals("1010", c.getAsString(null, null, "1010"));
        assertEquals("1.46K", c.getAsString(null, null, 1500L));
        assertEquals("5M", c.getAsString(null, null, 5L * 1024 * 1024));
        assertEquals("3.00T", c.getAsString(null, null, 3L * 1024 * 1024 * 1024 * 1024));
        assertNull(c.getAsString(null, null, null));
    }

    @Test
    public void showsDistancesInMilesAndKilometres() {
        DistanceConverter c = new DistanceConverter();
        // 1500 m / 1609.344 = 0.932 mi, printed as "0.93 mi" next to the kilometres.
        assertEquals("0.93 mi (1.5 km)", c.getAsString(null, null, 1500));
        assertEquals("6.21 mi (10 km)", c.getAsString(null, null, "10000"));
    }

    @Test
    public void showsDurationsAsDaysAndClockTime() {
        TimeDurationConverter c = new TimeDurationConverter();
        assertEquals("00:00:59", c.getAsString(null, null, 59));
        // 86400 + 3661 seconds is one full day plus 1 h 1 min 1 s, hence "1 day 01:01:01". A
        // negative count shows as zero.
        assertEquals("1 day 01:01:01", c.getAsString(null, null, 86400 + 3661));
        assertEquals("3 days 00:00:00", c.getAsString(null, null, "259200"));
        assertEquals("00:00:00", c.getAsString(null, null, -5));
    }

    @Test
    public void showsPerMilleAsPercentAndDatesInTheLogFormat() {
        // Fixes the default locale so the decimal point and the date text do not depend on the
        // machine running the test.
        Locale.setDefault(Locale.US);
        assertEquals("87.5%", new PerMilleConverter().getAsString(null, null, 875));

        Calendar time = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so only the values set below reach
        // the converter.
        time.clear();
        time.set(2026, Calendar.MARCH, 4, 5, 6, 7);
        assertEquals("2026-03-04 05:06:07", FacesUtils.getLocalizedDateConverter().getAsString(null, null, time.getTime()));
    }
}
