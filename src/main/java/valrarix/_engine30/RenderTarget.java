/*
 * Base of every scene the render thread drives through Renderer: the constructor builds the
 * scene's GLStateManager from itself, and the callbacks forward to hooks a subclass overrides. On
 * a new context or a shutdown, the manager's flushAll runs before onSurfaceCreated or onDestroy.
 * On a size change, the size is stored, the viewport is set and the camera aspect is updated.
 * getTargetFps is left for subclasses to implement.
 */
package valrarix._engine30;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Base of a scene: owns the GLStateManager, keeps the surface size and turns the render thread's
 * calls into the hooks a scene overrides. The hooks are empty here.
 */
public abstract class RenderTarget implements Renderer {
	public final Context context;
	public final GLStateManager renderer;

	private int width, height;

	public RenderTarget(Context context) {
		this.context = context;
		// Built with this, so the manager exists before any subclass constructor body runs.
		renderer = new GLStateManager(this, context);
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }

	/**
	 * A square surface counts as landscape, and so does the 0x0 size seen before the first
	 * onSizeChanged.
	 */
	public boolean isPortrait() {
		return height > width;
	}

	/**
	 * The display's rotation, one of Surface.ROTATION_0/90/180/270.
	 */
	public int getRotation() {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	/**
	 * Runs on the render thread with the context current, so glViewport applies to the surface
	 * that was just resized. For example, 1080x1920 gives an aspect of 0.5625. Camera.aspect is
	 * static, so every camera shares it.
	 */
	public void onSizeChanged(int w, int h) {
		width = w;
		height = h;
		renderer.gl.glViewport(0, 0, w, h);
		// A zero height keeps the previous aspect instead of storing an infinite or NaN value.
		if (h > 0)
			Camera.aspect = (float) w / h;
	}

	/**
	 * Chooses the first ES 2 window config with at least 5/6/5 bits of red/green/blue.
	 */
	public GLSurfaceView.EGLConfigChooser getConfigChooser() {
		return new GLSurfaceView.EGLConfigChooser() {
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
				int[] attribs = {
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_NONE
				};
				EGLConfig[] configs = new EGLConfig[1];
				int[] count = new int[1];
				// Only one config is requested, so EGL's first match in its own sort order is
				// returned, and it may carry more bits than the minimum. A failed call, a count of
				// zero or a null entry all throw.
				if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] < 1 || configs[0] == null)
					throw new IllegalStateException("No OpenGL ES 2 EGL config");
				return configs[0];
			}
		};
	}

	/**
	 * A new context: the old GL objects are gone, so the managers forget them before the scene
	 * loads again.
	 */
	public void onContextChanged() {
		renderer.flushAll();
		onSurfaceCreated();
	}

	public void onDrawFrame() {
		drawFrame();
	}

	/**
	 * Uses the same flush as a context change, so a scene's onDestroy runs after the managers have
	 * forgotten its GL objects.
	 */
	public void onShutdown() {
		renderer.flushAll();
		onDestroy();
	}

	public void onStart() {}
	public void onStop() {}
	public void onResume() {}
	public void onPause() {}
	public void onSurfaceCreated() {}
	public void onOffsetsChanged(float x, float y) {}
	protected void onDestroy() {}

	public abstract void drawFrame();
}
