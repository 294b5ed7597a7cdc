/*
 * Measures frame time from System.nanoTime: the first tick fixes the start, and every tick records
 * the gap since the previous one and the total since the start. The static lastTime lets wave run
 * without an instance.
 */
package valrarix._engine30;

/**
 * Frame time, advanced by tick() once a frame. wave() reads the time of whichever Clock ticked
 * last.
 */
public final class Clock {
	/**
	 * Shared by all instances; it is 0 until some Clock ticks, so wave before that returns base +
	 * amplitude*sin(2 pi phase).
	 */
	private static double lastTime;

	/** Seconds since the previous tick, 0 on the first. */
	public float delta;
	/** Seconds since the first tick. */
	public float time;
	/** Milliseconds since the first tick. */
	public long millis;
	/** Frame number, 1 on the first tick. */
	public int frameNumber;

	private long startNanos, lastNanos;

	public void tick() {
		long now = System.nanoTime();
		// The first tick pins both marks to now, which makes delta and time 0.
		if (frameNumber == 0) {
			startNanos = now;
			lastNanos = now;
		}
		delta = (now - lastNanos) / 1e9f;
		lastNanos = now;
		long elapsed = now - startNanos;
		// Divided in double before narrowing, so only the final float loses precision.
		time = (float) (elapsed / 1e9);
		millis = elapsed / 1000000L;
		frameNumber++;
		lastTime = elapsed / 1e9;
	}

	/**
	 * base + amplitude * sin(2 pi (frequency * t + phase)), t the last ticked time in seconds.
	 */
	public static float wave(float base, float amplitude, float phase, float frequency) {
		return base + amplitude * (float) Math.sin(2 * Math.PI * ((double) frequency * lastTime + phase));
	}
}
