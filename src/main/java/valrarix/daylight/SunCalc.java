/*
 * Computes sunrise or sunset as a Calendar. calculate takes the declination and equation of time
 * from the day of year, finds the hour angle at the 90.833 degree zenith, and turns it into
 * minutes after UTC midnight. Those minutes are added to midnight UTC of the given date. sunrise
 * and sunset apply it to the current day.
 */
package valrarix.daylight;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Today's sunrise and sunset, by NOAA's general solar position equations (fractional year,
 * equation of time, declination; zenith 90.833 degrees for refraction and the sun's radius),
 * good to a few minutes. Where the sun does not rise or set today the hour angle is clamped:
 * polar night gives sunrise = sunset = solar noon, polar day gives both at solar midnight.
 */
public final class SunCalc {
	private SunCalc() {}

	/** Today's sunrise in the default time zone; lat north, lon east, in degrees. */
	public static Calendar sunrise(double lat, double lon) {
		return calculate(Calendar.getInstance(), lat, lon, true);
	}

	/** Today's sunset in the default time zone; lat north, lon east, in degrees. */
	public static Calendar sunset(double lat, double lon) {
		return calculate(Calendar.getInstance(), lat, lon, false);
	}

	/**
	 * Sunrise (rise) or sunset on the calendar date of day, returned in day's time zone.
	 */
	static Calendar calculate(Calendar day, double lat, double lon, boolean rise) {
		// Fractional year in radians: day 1 gives 0, and the year length comes from the calendar,
		// 365 or 366.
		double g = 2 * Math.PI / day.getActualMaximum(Calendar.DAY_OF_YEAR) * (day.get(Calendar.DAY_OF_YEAR) - 1);
		// Equation of time in minutes; it is subtracted from the 720 minutes of clock noon below.
		double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
				- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
		double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
				+ 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
		double phi = Math.toRadians(lat);
		// A value above 1 means the sun stays below that zenith all day, and below -1 means it
		// never sinks to it; the clamp handles both.
		double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
		// For example, at latitude 0 with declination near 0 this is about 90.8 degrees. Sunrise
		// at longitude 0 is then 720 - 363 - eqTime, about 357 minutes, near 05:57 UTC.
		double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
		// Minutes after 00:00 UTC of that date.
		double minutes = 720 - 4 * (lon + (rise ? ha : -ha)) - eqTime;

		// Midnight UTC of day's calendar date. Far east or west longitudes push minutes below 0 or
		// past 1440, so the result can land on a neighbouring date.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The clone keeps day's time zone and leaves day itself unchanged.
		Calendar result = (Calendar) day.clone();
		result.setTimeInMillis(utc.getTimeInMillis() + Math.round(minutes * 60000));
		return result;
	}
}
