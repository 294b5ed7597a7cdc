/*
 * Holds one wallpaper surface as it passes from the UI thread to the render thread. The engine
 * creates it with a holder and sets its size, the render thread stores the EGL surface it made
 * from that holder, and release drops both. Every field is volatile, so a value written on one
 * thread is seen by the other.
 */
package valrarix._engine30;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * A wallpaper surface as RendererThread sees it: the holder (its native window), the size the
 * engine last reported and the EGL surface the thread made for it. Written on the UI thread, read
 * on the render thread.
 */
public final class RenderSurface {
	private volatile SurfaceHolder holder;
	private volatile int width, height;
	/**
	 * Starts as EGL_NO_SURFACE rather than null, and release puts it back to that same value.
	 */
	private volatile EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

	public RenderSurface(SurfaceHolder holder) {
		this.holder = holder;
	}

	/**
	 * The holder, which eglCreateWindowSurface takes as the native window; null after release.
	 */
	public SurfaceHolder getNativeWindow() { return holder; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	/**
	 * Called from the engine's onSurfaceChanged; both values read 0 until the first call.
	 */
	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public EGLSurface getEglSurface() { return eglSurface; }
	public void setEglSurface(EGLSurface surface) { eglSurface = surface; }

	/**
	 * Only forgets the holder and the EGL surface: getNativeWindow returns null afterwards, and
	 * the EGL surface itself is not destroyed here.
	 */
	public void release() {
		holder = null;
		eglSurface = EGL10.EGL_NO_SURFACE;
	}
}
