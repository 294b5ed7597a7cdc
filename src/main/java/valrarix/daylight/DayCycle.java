package valrarix.daylight;

import android.util.Log;

import java.util.Calendar;

public class DayCycle {
	/**
	 * Minutes of the day, 0 to 1440, for four anchors; levels holds the value reached at the
	 * anchor with the same index.
	 */
	private int[] times  = new int[4];
	private int index = 0;
	private int nextIndex = 1;
	private float blend = 0;
	private float value = 0;
	private float latitude = 0;
	private float longitude = 0;
	private boolean fixedTime = true;
	private float[] levels = new float[]{-1, 0, 1, 0};
	
	public DayCycle() {
		times[1] = 360;
		times[2] = 720;
		times[3] = 1080;
	}
	
	/**
	 * Minutes going forward from start to end, wrapping at 1440; equal times give 0. E.g. 1400 to
	 * 60 is 100.
	 */
	private int forwardDistance(int start, int end) {
		if(start  <= end)
			return end - start;
		return 1440 - start + end;
	}
	
	/**
	 * Minutes going back from start to end; equal times give a full 1440, never 0.
	 */
	private int backwardDistance(int start, int end) {
		if(start > end)
			return start - end;
		return 1440 - end + start;
	}
	
	/**
	 * Halfway point going forward from start to end. E.g. 360,1080 gives 720; 1080,360 gives 1440,
	 * which the distance functions treat like 0.
	 */
	private int midpoint(int start, int end) {
		int result;
		if(start < end)
			result = (end - start)/2 + start;
		else
			result = ((1440 - start) + end)/2 + start;
		if(result < 0)
			result += 1440;
		if(result > 1440)
			result -= 1440;
		return result;
	}
	
	public int getIndex() { return index; }
	
	public void setLocation(float lat, float longit) {
		int sunrise = 360;
		int sunset = 1080;
		
		// Both coordinates must be nonzero to use SunCalc; otherwise the defaults give times 1440,
		// 360, 720, 1080.
		if(lat != 0 && longit != 0) {
			// calculate sunrise/sunset based on the location
			Calendar sunriseCal = SunCalc.sunrise(lat, longit);
			Calendar sunsetCal = SunCalc.sunset(lat, longit);
			sunrise = sunriseCal.get(Calendar.HOUR_OF_DAY) * 60 + sunriseCal.get(Calendar.MINUTE);
			sunset = sunsetCal.get(Calendar.HOUR_OF_DAY) * 60 + sunsetCal.get(Calendar.MINUTE);
			fixedTime = false;
		}
		else {
			fixedTime = true;
		}
		
		int noon = midpoint(sunrise, sunset);
		int midnight = midpoint(sunset, sunrise);
		times[0] = midnight;
		times[1] = sunrise;
		times[2] = noon;
		times[3] = sunset;
		
		latitude = lat;
		longitude = longit;
		
		Log.v("KF Engine", "calculateTimeTable @ " + lat + "x" + longit + ": " + 
				times[0] + "   " + times[1] + "   " + times[2] + "   " + times[3]);
	}
	
	/**
	 * time is minutes since midnight. With default times, 540 is 180 after 360 and 180 before 720,
	 * so blend is .5 and value .5. At an exact anchor blend is 1.
	 */
	public void setTime(int time, boolean curve) {
		// Find the two closest times, and blend between them
		int lowestIndex = -1;
		int lowestValue = 999999;
		for(int i=0; i<times.length; i++) {
			int distance = backwardDistance(time, times[i]);
			if(distance < lowestValue) {
				lowestValue = distance;
				lowestIndex = i;
			}
		}
		index = lowestIndex;
		int backwardDistance = lowestValue;
		
		lowestIndex = -1;
		lowestValue = 999999;
		for(int i=0; i<times.length; i++) {
			int distance = forwardDistance(time, times[i]);
			if(distance < lowestValue) {
				lowestValue = distance;
				lowestIndex = i;
			}
		}
		nextIndex = lowestIndex;
		// The backward distance is never 0, so the blend denominator is at least 1.
		int forwardDistance = lowestValue;

		// Finally, calculate blend between levels
		blend = (float)backwardDistance/(float)(forwardDistance + backwardDistance);
		value = levels[index] * (1-blend) +  levels[nextIndex] * blend;
		
		// value is set before this, so only blend is reshaped. E.g. .8 toward index 1 becomes .4.
		if(curve) {
			// Sharpen the transition: when heading towards sunrise/sunset the
			// blend holds at 0 for the first two thirds and then rises quickly;
			// otherwise it rises three times as fast and holds at 1.
			if(nextIndex == 1 || nextIndex == 3) {
				blend -= .6667f;
				if(blend < 0)
					blend = 0;
				blend *= 3; 
			}
			else if(nextIndex == 0 || nextIndex == 2) {
				blend = blend * 3;
				if(blend > 1)
					blend = 1;
			}
		}
	}
	
	public int getNextIndex() {
		return nextIndex;
	}
	
	public float getBlend() {
		return blend;
	}
}
