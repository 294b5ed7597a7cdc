/*
 * Drives a RendererThread against a counting Renderer to check its lifecycle as the test thread
 * sees it: a surface is set, the thread started and resumed, and each check polls the renderer's
 * counters until the expected callbacks arrive or three seconds pass. One test loses the EGL
 * context and expects a second onContextChanged, then pauses and finishes the thread and expects
 * exactly one onShutdown. The other swaps surfaces, expects the renderer's size to follow, and
 * expects a destroyed surface to stop onDrawFrame until a surface is set again, all on the context
 * made at start.
 */
package valrarix._engine30;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import java.util.function.BooleanSupplier;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendererThreadTest {
	/** Counts what the thread calls; w, h are the last size it was told. */
	static class Counting implements Renderer {
		/**
		 * Volatile because the render thread writes these and the test thread polls them in await.
		 */
		volatile int contexts, draws, shutdowns, pauses, w, h;
		public void onSizeChanged(int w, int h) { this.w = w; this.h = h; }
		public void onContextChanged() { contexts++; }
		public void onDrawFrame() { draws++; }
		public void onShutdown() { shutdowns++; }
		public void onPause() { pauses++; }
		public void onResume() {}
		/**
		 * A 200 fps target gives 2 frames per 10 ms poll, so the waits below finish quickly.
		 */
		public float getTargetFps() { return 200; }
		public int getWidth() { return w; }
		public int getHeight() { return h; }
		public GLSurfaceView.EGLConfigChooser getConfigChooser() {
			return (egl, display) -> {
				EGLConfig[] c = new EGLConfig[1];
				// Asks for configs whose renderable type includes the OpenGL ES 2 bit (4) and
				// returns the first match, or null when none matches.
				egl.eglChooseConfig(display, new int[] { EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE }, c, 1, new int[1]);
				return c[0];
			};
		}
	}

	private final Counting renderer = new Counting();
	private final RendererThread thread = new RendererThread(renderer);

	/**
	 * Polls every 10 ms and fails with "timed out" once 3 seconds pass without the condition
	 * holding.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 3000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	private static RenderSurface surface(int w, int h) {
		RenderSurface s = new RenderSurface(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
		s.setSize(w, h);
		return s;
	}

	private void awaitMoreDraws() throws InterruptedException {
		int before = renderer.draws;
		// Counts from the draws seen on entry, so it needs at least three frames drawn after the
		// call.
		await(() -> renderer.draws > before + 2);
	}

	@Test
	public void lostContextIsMadeAgainAndFinishEndsThread() throws Exception {
		thread.setSurface(surface(64, 48));
		thread.start();
		thread.onResume();
		await(() -> renderer.contexts == 1 && renderer.draws > 2);
		assertEquals(64, renderer.w);
		EGLContext.loseContext();
		// A second onContextChanged shows the thread made a new context after the failed swap.
		await(() -> renderer.contexts == 2);
		awaitMoreDraws();
		// as the wallpaper goes: hidden, then its service destroyed
		int pauses = renderer.pauses;
		thread.onPause();
		await(() -> renderer.pauses > pauses);
		thread.finish();
		// finish must return only after the thread has ended, as isAlive is checked with no wait.
		assertFalse(thread.isAlive());
		assertEquals(1, renderer.shutdowns);
	}

	@Test
	public void surfaceSwapResizesAndDestroyedSurfaceStopsDrawing() throws Exception {
		RenderSurface first = surface(64, 48), second = surface(32, 16);
		thread.setSurface(first);
		thread.start();
		thread.onResume();
		awaitMoreDraws();
		thread.setSurface(second);
		await(() -> renderer.w == 32 && renderer.h == 16);
		awaitMoreDraws();
		thread.onSurfaceDestroyed(second);
		int stopped = renderer.draws;
		Thread.sleep(100);
		// At the 200 fps target, 100 ms would allow about 20 frames, so an unchanged count shows
		// drawing stopped.
		assertEquals(stopped, renderer.draws);
		thread.setSurface(first);
		awaitMoreDraws();
		assertEquals(64, renderer.w);
		// Swapping, destroying and setting surfaces again all reused the one context made at
		// start.
		assertEquals(1, renderer.contexts);
		thread.finish();
	}
}
