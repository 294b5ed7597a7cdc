/*
 * Wallpaper service that supplies a CityScene built on the application context as its renderer and
 * turns on touch events for each engine it creates.
 */
package valrarix.night_city;

import valrarix._engine30.BaseWallpaperService;
import valrarix._engine30.RenderTarget;

public class WallpaperService extends BaseWallpaperService {

	@Override
	protected RenderTarget createRenderer() {
		return createCityScene();
	}

	protected CityScene createCityScene() {
		return new CityScene( getApplicationContext() );
	}
	
	@Override
	public Engine onCreateEngine() {
		Engine engine = super.onCreateEngine();
		engine.setTouchEventsEnabled(true);
		return engine;
	}
}
