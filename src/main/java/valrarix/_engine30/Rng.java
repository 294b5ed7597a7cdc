/*
 * Static helpers over a single Random that every caller shares.
 */
package valrarix._engine30;

import java.util.Random;

/**
 * Random numbers from one shared generator.
 */
public final class Rng {
	private static final Random random = new Random();

	/**
	 * A number from min to max, both included.
	 */
	public static int randomInt(int min, int max) {
		// nextInt(n) yields 0 to n-1, so the +1 makes max reachable. For example, (3, 5) draws 3,
		// 4 or 5.
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * A number in [min, max); min when the range is empty.
	 */
	public static float randomFloat(float min, float max) {
		// When min equals max the product is 0, so the result r equals max and the check returns
		// min.
		float r = min + random.nextFloat() * (max - min);
		// rounding can land on max itself
		return r < max ? r : min;
	}
}
