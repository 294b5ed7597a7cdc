/*
 * A mutable vector. Its methods change the receiver in place or write into a given output; only
 * the constructors and of allocate.
 */
package valrarix._engine30;

/**
 * A mutable 3-component vector.
 */
public final class Vector3 {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vector3 of(float x, float y, float z) {
		return new Vector3(x, y, z);
	}

	/**
	 * out = a x b; out may be a or b.
	 */
	public static void cross(Vector3 out, Vector3 a, Vector3 b) {
		// All three components are computed into locals before any write, which is what allows out
		// to alias a or b.
		float cx = a.y * b.z - a.z * b.y;
		float cy = a.z * b.x - a.x * b.z;
		float cz = a.x * b.y - a.y * b.x;
		out.x = cx;
		out.y = cy;
		out.z = cz;
	}

	/**
	 * Scales to unit length; a zero vector stays zero.
	 */
	public void normalize() {
		// A zero length is skipped, so no NaN appears. Any positive length, however small, is
		// divided by.
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if (length > 0) {
			x /= length;
			y /= length;
			z /= length;
		}
	}

	/**
	 * Takes plain components, so a dot product with a constant direction needs no second Vector3.
	 */
	public float dot(float x, float y, float z) {
		return this.x * x + this.y * y + this.z * z;
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}
}
