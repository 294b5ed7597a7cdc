/*
 * Checks Matrix2 against android.opengl.Matrix: composition and inversion with aliased outputs, a
 * z-up look-at view, and Camera's view-projection with the shared aspect. It also checks that
 * GLStateManager uploads u_mtx_modelview_inverse from the current model and camera even when the
 * shader declares no modelview uniform.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valrarix.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class MatrixCameraTest {
	/**
	 * A fresh Matrix2's values serve as the identity in the asserts below.
	 */
	private static final float[] ID = new Matrix2().values;

	private static float[] apply(Matrix2 m, float x, float y, float z) {
		float[] r = new float[4];
		// Transforms the point (x, y, z, 1), so translations apply and r[3] carries the projective
		// w.
		Matrix.multiplyMV(r, 0, m.values, 0, new float[] { x, y, z, 1 }, 0);
		return r;
	}

	@Test
	public void matrixComposesInvertsAndLooksAt() {
		Matrix2 t = new Matrix2(), m = new Matrix2(), inv = new Matrix2();
		t.translate(1, 2, 3);
		m.scale(2, 2, 2);
		// T*S maps (1,1,1) to (2,2,2) and then to (3,4,5).
		Matrix2.multiply(m, t, m); // T * S, out aliasing b
		assertArrayEquals(new float[] { 3, 4, 5, 1 }, apply(m, 1, 1, 1), 1e-5f);
		t.scale(2, 2, 2);
		assertArrayEquals(m.values, t.values, 1e-6f);
		Matrix2.invert(inv, m);
		Matrix2.multiply(inv, inv, m); // out aliasing a
		assertArrayEquals(ID, inv.values, 1e-5f);
		m.scale(0, 1, 1);
		// A zero scale makes m singular; the assert expects an exact identity, with tolerance 0.
		Matrix2.invert(m, m); // singular
		assertArrayEquals(ID, m.values, 0);

		Matrix2 v = new Matrix2();
		// After update, the eye maps to the origin and the target, 115 units along +y, maps to
		// -115 on z.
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
		// Camera.aspect is static, so it is set before the camera that depends on it is built.
		Camera.aspect = 2;
		Camera c = new Camera(1);
		c.lookAt(0, -15, 0, 0, 100, 0, 0, 0, 1);
		c.setFrustum(55, 8, 400);
		// Expected y in NDC for a point 10 units off axis at distance 115 with a 55-degree fov;
		// aspect 2 halves the x value.
		float f = 1 / (float) Math.tan(Math.toRadians(27.5)) * 10 / 115;
		float[] p = apply(c.getViewProjection(), 0, 100, 0);
		assertEquals(0, p[0] / p[3], 1e-5f);
		assertEquals(0, p[1] / p[3], 1e-5f);
		p = apply(c.getViewProjection(), 10, 100, 0);
		assertEquals(f / 2, p[0] / p[3], 1e-4f); // +x to the right, narrowed by aspect
		p = apply(c.getViewProjection(), 0, 100, 10);
		assertEquals(f, p[1] / p[3], 1e-4f); // +z up
		// A Camera constructed with 0 must report an exactly identity view-projection.
		assertArrayEquals(ID, new Camera(0).getViewProjection().values, 0);
	}

	private static int compile(GlApi gl, int type, String source) {
		int shader = gl.glCreateShader(type);
		gl.glShaderSource(shader, source);
		gl.glCompileShader(shader);
		return shader;
	}

	/** Uploads the uniforms for one draw and returns u_mtx_modelview_inverse as the draw saw it. */
	private static float[] drawnModelViewInverse(GLStateManager r) {
		// The uniforms are uploaded before the draw. endFrame closes the recorded frame, so the
		// first draw of lastFrame holds those values.
		r.applyUniforms();
		r.gl.glDrawElements(GLES20.GL_TRIANGLES, 3, GLES20.GL_UNSIGNED_SHORT, 0);
		ShadowGLES20.endFrame();
		return ShadowGLES20.lastFrame().get(0).uniforms.get("u_mtx_modelview_inverse");
	}

	private static float[] inverseOfViewTimesModel(Camera c, float[] model) {
		float[] mv = new float[16], inv = new float[16];
		Matrix.multiplyMM(mv, 0, c.getView().values, 0, model, 0);
		Matrix.invertM(inv, 0, mv, 0);
		return inv;
	}

	@Test
	public void modelViewInverseFollowsModelAndCameraWithoutModelViewUniform() {
		ShadowGLES20.reset();
		GLStateManager r = new GLStateManager(null, RuntimeEnvironment.getApplication());
		int vs = compile(r.gl, GLES20.GL_VERTEX_SHADER,
				"attribute vec4 a_position;\nuniform mat4 u_mtx_modelview_inverse;\nvoid main() { gl_Position = u_mtx_modelview_inverse * a_position; }\n");
		int ps = compile(r.gl, GLES20.GL_FRAGMENT_SHADER, "void main() { gl_FragColor = vec4(1.0); }\n");
		Camera c = new Camera(1);
		c.lookAt(0, -15, 5, 0, 100, 5, 0, 0, 1);
		r.setCamera(c);
		r.useShader(new ShaderProgram(r.gl, vs, ps));
		r.translate(1, 2, 3);
		Matrix2 model = new Matrix2();
		model.translate(1, 2, 3);
		assertArrayEquals(inverseOfViewTimesModel(c, model.values), drawnModelViewInverse(r), 1e-4f);
		// Setting the moved camera must refresh the inverse even though the model transform has
		// not changed.
		c.lookAt(20, -15, 5, 20, 100, 5, 0, 0, 1); // the camera pans, as the home screen's offset does
		r.setCamera(c);
		assertArrayEquals(inverseOfViewTimesModel(c, model.values), drawnModelViewInverse(r), 1e-4f);
	}
}
