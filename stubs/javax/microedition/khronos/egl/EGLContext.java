// Stands in for the platform's javax.microedition.khronos.egl.EGLContext, whose getEGL() builds the
// native EGL binding (com.google.android.gles_jni.EGLImpl). Robolectric leaves javax.* to the plain
// JVM; this copy, first on the test class path, hands out StandInEgl: one display, three configs,
// contexts, window surfaces, per-thread binding and error, and a swap that ends a GPU stand-in frame.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final StandInEgl EGL_INSTANCE = new StandInEgl();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	/** Test hook: the next eglSwapBuffers loses the current context and fails with EGL_CONTEXT_LOST. */
	public static void loseContext() {
		EGL_INSTANCE.lose = true;
	}
}

final class StandInEgl implements EGL10 {
	static final int CLIENT_VERSION = 0x3098, ES2_BIT = 4, CONTEXT_LOST = 0x300E;

	static final class Config extends EGLConfig {
		final int[] attribs;
		Config(int... attribs) { this.attribs = attribs; }
		Integer get(int attribute) {
			for (int i = 0; i < attribs.length; i += 2) if (attribs[i] == attribute) return attribs[i + 1];
			return null;
		}
	}

	private static Config config(int id, int r, int g, int b, int a, int depth, int stencil) {
		return new Config(EGL_CONFIG_ID, id, EGL_BUFFER_SIZE, r + g + b + a, EGL_RED_SIZE, r, EGL_GREEN_SIZE, g,
				EGL_BLUE_SIZE, b, EGL_ALPHA_SIZE, a, EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, stencil,
				EGL_RENDERABLE_TYPE, 1 | ES2_BIT, EGL_SURFACE_TYPE, EGL_WINDOW_BIT);
	}

	/** In EGL's order for a colour request: the richest colour first. */
	private final Config[] configs = { config(1, 8, 8, 8, 8, 24, 8), config(2, 8, 8, 8, 8, 0, 0), config(3, 5, 6, 5, 0, 16, 0) };
	private final EGLDisplay display = new EGLDisplayImpl(1);
	private boolean initialized;
	private long nextHandle = 1;
	private final HashSet<EGLContext> contexts = new HashSet<EGLContext>();
	private final Map<EGLSurface, Object> surfaces = new HashMap<EGLSurface, Object>(); // -> native window
	/** Per thread: {draw surface, read surface, context} and the last error. */
	private final ThreadLocal<Object[]> current = new ThreadLocal<Object[]>() {
		protected Object[] initialValue() { return new Object[] { EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT }; }
	};
	private final ThreadLocal<Integer> error = new ThreadLocal<Integer>();
	volatile boolean lose;

	private boolean fail(int code) {
		return fail(code, false);
	}

	private <T> T fail(int code, T result) {
		error.set(code);
		return result;
	}

	private boolean ok() {
		error.set(EGL_SUCCESS);
		return true;
	}

	private boolean usable(EGLDisplay d) {
		return d != display ? fail(EGL_BAD_DISPLAY) : initialized || fail(EGL_NOT_INITIALIZED);
	}

	public synchronized int eglGetError() {
		Integer e = error.get();
		error.set(EGL_SUCCESS);
		return e == null ? EGL_SUCCESS : e;
	}

	public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
		ok();
		return nativeDisplay == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
	}

	public synchronized boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
		if (d != display) return fail(EGL_BAD_DISPLAY);
		if (!initialized) gpu("reset"); // a new session starts on a clean GPU
		initialized = true;
		// Reports version 1.4 on every call, whatever the device's EGL would report.
		if (majorMinor != null && majorMinor.length >= 2) { majorMinor[0] = 1; majorMinor[1] = 4; }
		return ok();
	}

	public synchronized boolean eglTerminate(EGLDisplay d) {
		if (d != display) return fail(EGL_BAD_DISPLAY);
		initialized = false;
		contexts.clear();
		surfaces.clear();
		return ok();
	}

	public synchronized boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] num) {
		return eglChooseConfig(d, new int[] { EGL_NONE }, out, size, num);
	}

	/** Sizes match at least, type masks must all be set, other attributes exactly; in configs' order. */
	public synchronized boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] out, int size, int[] num) {
		if (!usable(d)) return false;
		if (num == null) return fail(EGL_BAD_PARAMETER);
		int n = 0;
		int[] a = attribs == null ? new int[] { EGL_NONE } : attribs;
		for (Config c : configs) {
			boolean match = true;
			for (int i = 0; i + 1 < a.length && a[i] != EGL_NONE; i += 2) {
				Integer have = c.get(a[i]);
				int want = a[i + 1];
				// Any attribute missing from the three configs, such as EGL_SAMPLES, fails the
				// whole call with EGL_BAD_ATTRIBUTE here, where real EGL accepts it and matches on
				// it.
				if (have == null) return fail(EGL_BAD_ATTRIBUTE);
				if (want == EGL_DONT_CARE) continue;
				if (a[i] == EGL_RENDERABLE_TYPE || a[i] == EGL_SURFACE_TYPE) match &= (have & want) == want;
				else if (a[i] >= EGL_BUFFER_SIZE && a[i] <= EGL_STENCIL_SIZE) match &= have >= want;
				else match &= have == want;
			}
			if (match && out != null && n < size) out[n] = c;
			if (match) n++;
		}
		num[0] = out == null ? n : Math.min(size, n);
		return ok();
	}

	public synchronized boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
		if (!usable(d)) return false;
		if (!(config instanceof Config)) return fail(EGL_BAD_CONFIG);
		Integer v = ((Config) config).get(attribute);
		if (v == null) return fail(EGL_BAD_ATTRIBUTE);
		value[0] = v;
		return ok();
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share, int[] attribs) {
		int version = 1;
		for (int i = 0; attribs != null && i + 1 < attribs.length && attribs[i] != EGL_NONE; i += 2)
			if (attribs[i] == CLIENT_VERSION) version = attribs[i + 1];
			else return fail(EGL_BAD_ATTRIBUTE, EGL_NO_CONTEXT);
		if (!usable(d)) return EGL_NO_CONTEXT;
		if (!(config instanceof Config)) return fail(EGL_BAD_CONFIG, EGL_NO_CONTEXT);
		if (share != EGL_NO_CONTEXT && !contexts.contains(share)) return fail(EGL_BAD_CONTEXT, EGL_NO_CONTEXT);
		// Client version 3 fails here with EGL_BAD_MATCH, though devices with OpenGL ES 3 create
		// such contexts.
		if (version < 1 || version > 2 || version == 2 && (((Config) config).get(EGL_RENDERABLE_TYPE) & ES2_BIT) == 0)
			return fail(EGL_BAD_MATCH, EGL_NO_CONTEXT);
		EGLContext c = new EGLContextImpl(nextHandle++);
		contexts.add(c);
		ok();
		return c;
	}

	public synchronized boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
		if (!usable(d)) return false;
		return contexts.remove(c) ? ok() : fail(EGL_BAD_CONTEXT);
	}

	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object window, int[] attribs) {
		if (!usable(d)) return EGL_NO_SURFACE;
		if (!(config instanceof Config)) return fail(EGL_BAD_CONFIG, EGL_NO_SURFACE);
		// Any non-null object serves as a window here, where Android's binding accepts only a
		// Surface, SurfaceView, SurfaceHolder or SurfaceTexture and throws for anything else.
		if (window == null) return fail(EGL_BAD_NATIVE_WINDOW, EGL_NO_SURFACE);
		if (surfaces.containsValue(window)) return fail(EGL_BAD_ALLOC, EGL_NO_SURFACE);
		if ((((Config) config).get(EGL_SURFACE_TYPE) & EGL_WINDOW_BIT) == 0) return fail(EGL_BAD_MATCH, EGL_NO_SURFACE);
		EGLSurface s = new EGLSurfaceImpl(nextHandle++);
		surfaces.put(s, window);
		ok();
		return s;
	}

	public synchronized boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
		if (!usable(d)) return false;
		return surfaces.remove(s) == null ? fail(EGL_BAD_SURFACE) : ok();
	}

	/** NO_SURFACE with NO_CONTEXT unbinds this thread. */
	public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
		if (!usable(d)) return false;
		Object[] cur = current.get();
		if (c == EGL_NO_CONTEXT) {
			if (draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE) return fail(EGL_BAD_MATCH);
		} else {
			// A context already current on another thread is bound again here; real EGL refuses
			// that with EGL_BAD_ACCESS.
			if (!contexts.contains(c)) return fail(EGL_BAD_CONTEXT);
			if (!surfaces.containsKey(draw) || !surfaces.containsKey(read)) return fail(EGL_BAD_SURFACE);
		}
		cur[0] = draw; cur[1] = read; cur[2] = c;
		return ok();
	}

	public synchronized boolean eglReleaseThread() {
		current.remove();
		return ok();
	}

	public synchronized EGLContext eglGetCurrentContext() { return (EGLContext) current.get()[2]; }
	public synchronized EGLDisplay eglGetCurrentDisplay() { return current.get()[2] == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display; }
	public synchronized EGLSurface eglGetCurrentSurface(int readDraw) { return (EGLSurface) current.get()[readDraw == EGL_DRAW ? 0 : 1]; }

	/** Ends a frame of the GPU stand-in, or fails with EGL_CONTEXT_LOST once after EGLContext.loseContext(). */
	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
		synchronized (this) {
			if (!usable(d)) return false;
			Object[] cur = current.get();
			if (lose && cur[2] != EGL_NO_CONTEXT) {
				lose = false;
				contexts.remove(cur[2]);
				return fail(CONTEXT_LOST);
			}
			if (s == EGL_NO_SURFACE || cur[0] != s) return fail(EGL_BAD_SURFACE);
			ok();
		}
		gpu("endFrame");
		return true;
	}

	/**
	 * Calls the GPU stand-in. It lives in Robolectric's sandbox class loader, this class outside it:
	 * the calling thread's context class loader is the sandbox's (the render thread inherits it).
	 */
	private static void gpu(String method) {
		try {
			Class.forName("valrarix.stubs.ShadowGLES20", true, Thread.currentThread().getContextClassLoader()).getMethod(method).invoke(null);
		} catch (Exception e) {
			// no GPU stand-in on this class path
		}
	}

	public synchronized String eglQueryString(EGLDisplay d, int name) {
		if (!usable(d)) return null;
		ok();
		// Vendor and version are fixed strings and the extension list is always empty, unlike a
		// device's EGL.
		return name == EGL_VENDOR ? "valrarix stubs" : name == EGL_VERSION ? "1.4 stand-in" : name == EGL_EXTENSIONS ? "" : null;
	}

	// Not used here: they fail as on a device without pbuffers, pixmaps or those queries.
	public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return fail(EGL_BAD_ATTRIBUTE); }
	/**
	 * Real EGL reports a window surface's EGL_WIDTH and EGL_HEIGHT; every query fails here.
	 */
	public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return fail(EGL_BAD_ATTRIBUTE); }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return fail(EGL_BAD_MATCH, EGL_NO_SURFACE); }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return fail(EGL_BAD_NATIVE_PIXMAP, EGL_NO_SURFACE); }
	public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return fail(EGL_BAD_NATIVE_PIXMAP); }

	public boolean eglWaitGL() { return ok(); }
	public boolean eglWaitNative(int engine, Object bindTarget) { return ok(); }
}
