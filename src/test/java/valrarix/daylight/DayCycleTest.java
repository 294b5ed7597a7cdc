/*
 * Checks DayCycle's choice of anchor pair and blend for minutes of the day. At location 0, 0 the
 * anchors sit at 1440, 360, 720 and 1080; linear mode blends by the fraction of the gap covered.
 * Curved mode, on the gaps ending at 360 and 1080, stays at 0 until two thirds of the gap and
 * triples the rest; on the gaps after them it triples from the start and clamps at 1.
 */
package valrarix.daylight;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DayCycleTest {
	private static void check(DayCycle d, int time, boolean curve, int index, int next, float blend) {
		d.setTime(time, curve);
		assertEquals("index at " + time, index, d.getIndex());
		assertEquals("next at " + time, next, d.getNextIndex());
		assertEquals("blend at " + time, blend, d.getBlend(), 1e-3f);
	}

	@Test
	public void blendsBetweenDefaultAnchors() {
		DayCycle d = new DayCycle();
		d.setLocation(0, 0); // anchors 1440, 360, 720, 1080
		check(d, 540, false, 1, 2, .5f);
		check(d, 360, false, 0, 1, 1); // an exact anchor is reached, not left
		check(d, 60, false, 0, 1, 1 / 6f); // past midnight, from dusk at 1440
	}

	@Test
	public void curveHoldsBeforeSunriseAndSunsetAndRushesAfter() {
		DayCycle d = new DayCycle();
		d.setLocation(0, 0);
		// Linear would give 1/6, still within the held first two thirds, so the curve gives 0.
		check(d, 60, true, 0, 1, 0);
		check(d, 300, true, 0, 1, .5f); // 5/6 -> (5/6 - 2/3) * 3
		// Linear gives 0.5 on the 720 to 1080 gap, still held at 0.
		check(d, 900, true, 2, 3, 0);
		check(d, 400, true, 1, 2, 1 / 3f); // 1/9 tripled
		check(d, 1200, true, 3, 0, 1); // 1/3 tripled, clamped
	}

	@Test
	public void locationMovesSunriseAndSunsetAnchors() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // sun times far from 06:00 and 18:00
		try {
			DayCycle d = new DayCycle();
			d.setLocation(10, 45);
			Calendar rise = SunCalc.sunrise(10, 45), set = SunCalc.sunset(10, 45);
			// Minutes of day from SunCalc's local hour and minute; reaching sunrise exactly gives
			// index 0 with blend 1, as 360 does at 0, 0.
			check(d, rise.get(Calendar.HOUR_OF_DAY) * 60 + rise.get(Calendar.MINUTE), false, 0, 1, 1);
			check(d, set.get(Calendar.HOUR_OF_DAY) * 60 + set.get(Calendar.MINUTE), false, 2, 3, 1);
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
