/*
 * Static helpers whose only shared state is the per-name frame counters used by trackFrame.
 * getLocation only reads fixes the location service already cached. Every buffer factory goes
 * through allocateByteBuffer, so all of them return direct, native-order buffers. toHalf packs a
 * float into 16 bits using integer operations alone.
 */
package valrarix._engine30;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * Small helpers: logging, the last known location, frame rate logging, direct buffers and
 * float to half conversion.
 */
public final class Utility {
	/**
	 * Five seconds in nanoseconds: the shortest gap between two fps log lines for the same name.
	 */
	private static final long FPS_INTERVAL_NANOS = 5000000000L;

	// per name: long[] {start of the interval in ns, frames in it}
	private static final HashMap<String, long[]> frameCounters = new HashMap<String, long[]>();

	public static void log(String message) {
		Log2.info(message);
	}

	/**
	 * {latitude, longitude} of the newest last known location of any enabled provider, or {0, 0}
	 * when location may not be read or none is known.
	 */
	public static double[] getLocation(Context context) {
		double[] result = new double[] { 0, 0 };
		try {
			// Checked for this process, so that without either location permission no
			// LocationManager call is made.
			int pid = Process.myPid(), uid = Process.myUid();
			if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) != PackageManager.PERMISSION_GRANTED
					&& context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) != PackageManager.PERMISSION_GRANTED) {
				return result;
			}
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) {
				return result;
			}
			Location newest = null;
			// Only enabled providers are queried. Their cached fixes are compared by getTime, and
			// the latest one wins.
			List<String> providers = manager.getProviders(true);
			for (int i = 0; i < providers.size(); i++) {
				Location l = manager.getLastKnownLocation(providers.get(i));
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			}
			if (newest != null) {
				result[0] = newest.getLatitude();
				result[1] = newest.getLongitude();
			}
		} catch (Exception e) {
			// Any exception from the location calls, such as a SecurityException, ends here and
			// returns {0, 0}, the same as having no fix.
			result[0] = 0;
			result[1] = 0;
		}
		return result;
	}

	/**
	 * Counts a frame of name and logs its frame rate, with frameNumber, every 5 seconds.
	 */
	public static void trackFrame(String name, int frameNumber) {
		long now = System.nanoTime();
		long[] counter = frameCounters.get(name);
		if (counter == null) {
			// the first frame starts the interval; frames after it are counted
			frameCounters.put(name, new long[] { now, 0 });
			return;
		}
		// The rate is counted frames over the elapsed time since the frame that opened the
		// interval. For example, 300 frames over 5e9 ns log 60.0 fps.
		counter[1]++;
		long elapsed = now - counter[0];
		if (elapsed >= FPS_INTERVAL_NANOS) {
			Log2.info(String.format("%s: %.1f fps (frame %d)", name, counter[1] * 1e9 / elapsed, frameNumber));
			// The next interval starts at this frame, not at the old start plus 5 s.
			counter[0] = now;
			counter[1] = 0;
		}
	}

	/**
	 * A direct buffer in native byte order.
	 */
	public static ByteBuffer allocateByteBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public static FloatBuffer createFloatBuffer(int count) {
		// count is in elements: 4 bytes each for float and int, 2 for short. The typed view takes
		// the byte buffer's native order.
		return allocateByteBuffer(count * 4).asFloatBuffer();
	}

	public static IntBuffer createIntBuffer(int count) {
		return allocateByteBuffer(count * 4).asIntBuffer();
	}

	public static ShortBuffer createShortBuffer(int count) {
		return allocateByteBuffer(count * 2).asShortBuffer();
	}

	/**
	 * Puts src[offset .. offset + count) at dst's position.
	 */
	public static void copy(float[] src, int offset, FloatBuffer dst, int count) {
		dst.put(src, offset, count);
	}

	/**
	 * IEEE 754 binary16 of f, rounded to nearest even; too large gives infinity, NaN stays NaN.
	 */
	public static short toHalf(float f) {
		// The raw bits keep NaN payloads, which floatToIntBits would collapse into one canonical
		// NaN.
		int bits = Float.floatToRawIntBits(f);
		int sign = (bits >>> 16) & 0x8000;
		int exponent = (bits >>> 23) & 0xff;
		int mantissa = bits & 0x7fffff;

		if (exponent == 0xff) {
			// infinity, or a quiet NaN keeping the top payload bits
			return (short) (sign | 0x7c00 | (mantissa != 0 ? 0x200 | (mantissa >>> 13) : 0));
		}
		// Rebias from float's 127 to half's 15: for example, 1.0f has exponent 127 and gets e =
		// 15.
		int e = exponent - 127 + 15;
		// 65536.0f already has e = 31 and becomes infinity here.
		if (e >= 0x1f) {
			return (short) (sign | 0x7c00);
		}
		int half, rest, shift;
		if (e > 0) {
			// normal: drop 13 mantissa bits; a carry out of the mantissa raises the exponent
			half = (e << 10) | (mantissa >>> 13);
			shift = 13;
			rest = mantissa & 0x1fff;
		} else {
			// subnormal (or zero): the value in units of 2^-24
			shift = 14 - e;
			if (shift > 24) {
				return (short) sign;
			}
			int full = mantissa | 0x800000;
			half = full >>> shift;
			rest = full & ((1 << shift) - 1);
		}
		// halfway is half of the unit being dropped. For example, with shift 13 it is 0x1000.
		int halfway = 1 << (shift - 1);
		if (rest > halfway || (rest == halfway && (half & 1) != 0)) {
			half++;
		}
		return (short) (sign | half);
	}
}
