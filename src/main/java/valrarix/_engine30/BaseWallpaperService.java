/*
 * Runs a live wallpaper whose one renderer, built by the subclass in createRenderer, draws on a
 * RendererThread that is started in onCreate and finished in onDestroy. Each engine the system
 * asks for is a new WallpaperEngine holding this service.
 */
package valrarix._engine30;

import android.service.wallpaper.WallpaperService;

public abstract class BaseWallpaperService extends WallpaperService {

  RendererThread thread;
  protected RenderTarget renderer;
  protected boolean running = true;
  boolean ready = true;
  WallpaperEngine engine;

  protected abstract RenderTarget createRenderer ();

  @Override
  public void onCreate () {
    Utility.log("BaseWallpaperService.onCreate()");
    super.onCreate();

    if (renderer == null) {
      renderer = createRenderer();
    }

    if (thread == null) {
      thread = new RendererThread(renderer);
    }

    thread.start();
  }

  @Override
  public Engine onCreateEngine () {
    return new WallpaperEngine(this);
  }

  @Override
  public void onDestroy () {
    Utility.log("BaseWallpaperService.onDestroy()");
    thread.finish();
    super.onDestroy();
  }
}
