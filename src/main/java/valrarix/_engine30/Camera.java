/*
 * Holds a view matrix and a projection matrix and gives their product on request. The projection
 * reads the shared static aspect only at the moment setFrustum runs, so a later size change
 * reaches it only through another setFrustum call.
 */
package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A view and a projection. Type 1 is a perspective camera; type 0 keeps both identity, for
 * drawing a full-target quad. Every setter sets dirty, which GLStateManager clears once it has
 * rebuilt what derives from the camera.
 */
public final class Camera {
	/**
	 * Width / height of the surface being drawn; RenderTarget.onSizeChanged sets it.
	 */
	public static float aspect = 1;

	/**
	 * True from construction so the first frame always rebuilds; every setter sets it again, and
	 * nothing in this class clears it.
	 */
	public boolean dirty = true;

	private final Matrix2 view = new Matrix2();
	private final Matrix2 projection = new Matrix2();
	private final Matrix2 viewProjection = new Matrix2();

	public Camera(int type) {
		if (type == 1) {
			// A 45 degree vertical field of view, near plane 1 and far plane 1000, using whatever
			// aspect is set at construction time.
			setFrustum(45, 1, 1000);
		}
	}

	/**
	 * The view of gluLookAt.
	 */
	public void lookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ,
			float upX, float upY, float upZ) {
		Matrix.setLookAtM(view.values, 0, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, upX, upY, upZ);
		dirty = true;
	}

	/**
	 * A perspective projection for the current aspect.
	 */
	public void setFrustum(float fovYDegrees, float near, float far) {
		Matrix.perspectiveM(projection.values, 0, fovYDegrees, aspect, near, far);
		dirty = true;
	}

	/**
	 * The wallpaper surface turns with the display, so the rotation is not applied; the
	 * camera is only marked dirty.
	 */
	public void setRotation(int displayRotation) {
		dirty = true;
	}

	/**
	 * The view matrix itself, to change in place.
	 */
	public Matrix2 getTransform() {
		// The same object as getView, so edits through either show in both; editing it does not
		// set dirty.
		return view;
	}

	public Matrix2 getView() {
		return view;
	}

	/**
	 * The projection alone.
	 */
	public Matrix2 getProjection() {
		return projection;
	}

	/**
	 * Projection x view, recomputed on each call.
	 */
	public Matrix2 getViewProjection() {
		// viewProjection is reused, so a matrix returned by an earlier call is overwritten by the
		// next one.
		Matrix2.multiply(viewProjection, projection, view);
		return viewProjection;
	}
}
