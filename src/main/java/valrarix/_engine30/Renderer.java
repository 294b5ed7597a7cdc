/*
 * The calls RendererThread makes on a scene: it picks an EGL config through getConfigChooser,
 * reports context and size changes, then calls onDrawFrame. RenderTarget is the base
 * implementation.
 */
package valrarix._engine30;

import android.opengl.GLSurfaceView;

/**
 * What RendererThread calls on its renderer. Every method except getConfigChooser runs on the
 * render thread with the context current (onPause/onResume: whether or not one is bound).
 */
public interface Renderer {
	void onSizeChanged(int w, int h);
	void onContextChanged();
	void onPause();
	void onResume();
	GLSurfaceView.EGLConfigChooser getConfigChooser();
	void onShutdown();
	float getTargetFps();
	int getWidth();
	int getHeight();
	void onDrawFrame();
}
