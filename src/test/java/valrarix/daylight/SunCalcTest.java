/*
 * Compares SunCalc.calculate against known sunrise and sunset times, within 3 minutes, for noon on
 * the 21st of a 2024 month in the named zone.
 */
package valrarix.daylight;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunCalcTest {
	private static void check(double lat, double lon, String zone, int month, boolean rise, int hour, int minute) {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone(zone));
		// clear drops the current time's seconds and milliseconds, so the day is exactly
		// 12:00:00.000 local.
		day.clear();
		day.set(2024, month, 21, 12, 0);
		Calendar c = SunCalc.calculate(day, lat, lon, rise);
		// Compared as minutes of day, so 04:43 is 283 and 21:21 is 1281.
		assertEquals(zone + (rise ? " rise" : " set"), hour * 60 + minute,
				c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE), 3);
	}

	@Test
	public void matchesPublishedTimes() {
		check(51.5072, -0.1276, "Europe/London", Calendar.JUNE, true, 4, 43);
		check(51.5072, -0.1276, "Europe/London", Calendar.JUNE, false, 21, 21);
		// Tromso in polar night: no sunrise, both clamp to solar noon (~11:42 CET)
		check(69.6496, 18.9560, "Europe/Oslo", Calendar.DECEMBER, true, 11, 42);
		check(69.6496, 18.9560, "Europe/Oslo", Calendar.DECEMBER, false, 11, 42);
	}
}
