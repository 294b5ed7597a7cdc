/*
 * Forwards engine callbacks to the service's shared RendererThread and scene. Surface events reach
 * the thread as a RenderSurface wrapping this engine's holder, and visibility pauses or resumes
 * the thread. Offsets and engine create and destroy go straight to the scene. Each engine keeps
 * only its current RenderSurface.
 */
package valrarix._engine30;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The engine BaseWallpaperService returns. Every engine (preview and home) feeds the service's one
 * RendererThread and scene: the visible engine hands the thread its own surface.
 */
public class WallpaperEngine extends WallpaperService.Engine {
	private final BaseWallpaperService service;
	private RenderSurface surface;

	public WallpaperEngine(BaseWallpaperService service) {
		// Engine is an inner class of WallpaperService, so its constructor needs the qualified
		// service.super() call.
		service.super();
		this.service = service;
	}

	@Override
	public void onCreate(SurfaceHolder holder) {
		super.onCreate(holder);
		service.renderer.onStart();
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		surface = new RenderSurface(holder);
		service.thread.setSurface(surface);
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.onSurfaceChanged(holder, format, width, height);
		// Depends on onSurfaceCreated having already set surface. The size is stored before the
		// surface is handed to the thread again.
		surface.setSize(width, height);
		service.thread.setSurface(surface);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		if (visible) {
			// Handing over the surface again on becoming visible switches rendering from another
			// engine's surface to this one.
			service.thread.setSurface(surface);
			service.thread.onResume();
		} else {
			service.thread.onPause();
		}
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		// Guarded so a destroy with no surface does nothing. Afterwards this engine has none until
		// its next onSurfaceCreated.
		if (surface != null) {
			service.thread.onSurfaceDestroyed(surface);
			surface = null;
		}
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		service.renderer.onOffsetsChanged(xOffset, yOffset);
	}

	@Override
	public void onDestroy() {
		// Pairs with onStart in onCreate, so while a preview engine and a home engine both exist
		// the scene has seen two starts.
		service.renderer.onStop();
		super.onDestroy();
	}
}
