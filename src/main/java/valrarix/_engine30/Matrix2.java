/*
 * Wraps a 16-float array that android.opengl.Matrix writes into and that glUniformMatrix4fv reads
 * through buffer. It can also act as a look-at view: setEye and setTarget only record positions
 * and clear upToDate, and values reflect the new positions only once update rebuilds it.
 */
package valrarix._engine30;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * A 4x4 matrix stored column-major as GL takes it. buffer wraps values, so GL always reads the
 * current values. setEye/setTarget make it a look-at transform, built lazily by update().
 */
public final class Matrix2 {
	public final float[] values = new float[16];
	/**
	 * wrap shares the array without copying, so writes to values show through buffer; its position
	 * starts at 0 and has to stay there for GL to read from the first element.
	 */
	public final FloatBuffer buffer = FloatBuffer.wrap(values);

	// scratch for multiply, so out may alias a or b
	private final float[] temp = new float[16];
	private float eyeX, eyeY, eyeZ;
	/**
	 * The default target is one unit along +y from the origin eye, so an update before any setter
	 * looks along +y with z up.
	 */
	private float targetX, targetY = 1, targetZ;
	/**
	 * True at the start because values is the identity and no look-at has been requested.
	 */
	private boolean upToDate = true;

	public Matrix2() {
		Matrix.setIdentityM(values, 0);
	}

	public void reset() {
		Matrix.setIdentityM(values, 0);
	}

	/**
	 * this = this * T(x, y, z)
	 */
	public void translate(float x, float y, float z) {
		Matrix.translateM(values, 0, x, y, z);
	}

	/**
	 * this = this * S(x, y, z)
	 */
	public void scale(float x, float y, float z) {
		Matrix.scaleM(values, 0, x, y, z);
	}

	public void setEye(float x, float y, float z) {
		eyeX = x;
		eyeY = y;
		eyeZ = z;
		upToDate = false;
	}

	public void setTarget(float x, float y, float z) {
		targetX = x;
		targetY = y;
		targetZ = z;
		upToDate = false;
	}

	public boolean isUpToDate() {
		return upToDate;
	}

	/**
	 * Rebuilds this as the view transform from eye to target, z up.
	 */
	public void update() {
		Matrix.setLookAtM(values, 0, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, 0, 0, 1);
		upToDate = true;
	}

	/**
	 * out = a * b; out may be a or b.
	 */
	public static void multiply(Matrix2 out, Matrix2 a, Matrix2 b) {
		float[] l = a.values, r = b.values, t = out.temp;
		for (int c = 0; c < 4; c++) {
			for (int row = 0; row < 4; row++) {
				// Column-major: element (row, c) is row of a dotted with column c of b; for an
				// identity a and a translation b, index 12 gets 1*r[12], the x translation of b.
				t[c * 4 + row] = l[row] * r[c * 4] + l[4 + row] * r[c * 4 + 1]
					+ l[8 + row] * r[c * 4 + 2] + l[12 + row] * r[c * 4 + 3];
			}
		}
		// Copied only after all 16 are computed, which is what lets out alias a or b.
		System.arraycopy(t, 0, out.values, 0, 16);
	}

	/**
	 * out = m^-1; out may be m. A singular m leaves out the identity.
	 */
	public static void invert(Matrix2 out, Matrix2 m) {
		// invertM reads all of m before it writes, and writes nothing when m is singular
		if (!Matrix.invertM(out.values, 0, m.values, 0)) {
			// Falls back to the identity so out never keeps stale values.
			Matrix.setIdentityM(out.values, 0);
		}
	}
}
