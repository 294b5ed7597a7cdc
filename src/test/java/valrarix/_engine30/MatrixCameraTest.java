package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixCameraTest {
	private static final float[] ID = new Matrix2().values;

	private static float[] apply(Matrix2 m, float x, float y, float z) {
		float[] r = new float[4];
		Matrix.multiplyMV(r, 0, m.values, 0, new float[] { x, y, z, 1 }, 0);
		return r;
	}

	@Test
	public void matrixComposesInvertsAndLooksAt() {
		Matrix2 t = new Matrix2(), m = new Matrix2(), inv = new Matrix2();
		t.translate(1, 2, 3);
		m.scale(2, 2, 2);
		Matrix2.multiply(m, t, m); // T * S, out aliasing b
		assertArrayEquals(new float[] { 3, 4, 5, 1 }, apply(m, 1, 1, 1), 1e-5f);
		t.scale(2, 2, 2);
		assertArrayEquals(m.values, t.values, 1e-6f);
		Matrix2.invert(inv, m);
		Matrix2.multiply(inv, inv, m); // out aliasing a
		assertArrayEquals(ID, inv.values, 1e-5f);
		m.scale(0, 1, 1);
		Matrix2.invert(m, m); // singular
		assertArrayEquals(ID, m.values, 0);

		Matrix2 v = new Matrix2();
		v.setEye(0, -15, 5);
		assertFalse(v.isUpToDate());
		v.update();
		v.setTarget(0, 100, 5);
		assertFalse(v.isUpToDate());
		v.update();
		assertTrue(v.isUpToDate());
		assertArrayEquals(new float[] { 0, 0, 0, 1 }, apply(v, 0, -15, 5), 1e-4f);
		assertArrayEquals(new float[] { 0, 0, -115, 1 }, apply(v, 0, 100, 5), 1e-3f);
		assertArrayEquals(new float[] { 0, 1, -115, 1 }, apply(v, 0, 100, 6), 1e-3f); // z is up
	}

	@Test
	public void cameraProjectsSceneView() {
		Camera.aspect = 2;
		Camera c = new Camera(1);
		c.lookAt(0, -15, 0, 0, 100, 0, 0, 0, 1);
		c.setFrustum(55, 8, 400);
		float f = 1 / (float) Math.tan(Math.toRadians(27.5)) * 10 / 115;
		float[] p = apply(c.getProjection(), 0, 100, 0);
		assertEquals(0, p[0] / p[3], 1e-5f);
		assertEquals(0, p[1] / p[3], 1e-5f);
		p = apply(c.getProjection(), 10, 100, 0);
		assertEquals(f / 2, p[0] / p[3], 1e-4f); // +x to the right, narrowed by aspect
		p = apply(c.getProjection(), 0, 100, 10);
		assertEquals(f, p[1] / p[3], 1e-4f); // +z up
		assertArrayEquals(ID, new Camera(0).getProjection().values, 0);
	}
}
