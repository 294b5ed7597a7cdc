/*
 * Runs the whole wallpaper under Robolectric. start binds WallpaperService, creates an engine and
 * sends it the create, surface and visibility callbacks the system would send for a 480x800
 * screen, then waits for frames recorded by ShadowGLES20. Each test reads the last frame's draw
 * calls, uniforms, blend factors and textures, or the CityScene and thread taken from
 * BaseWallpaperService's private fields by reflection. tearDown hides and destroys the engine and
 * the service and restores the default time zone, so no render thread or zone change carries into
 * the next test.
 */
package valrarix.night_city;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import javax.microedition.khronos.egl.EGLContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valrarix._engine30.BaseWallpaperService;
import valrarix.stubs.ShadowGLES20;
import valrarix.stubs.ShadowGLES20.Draw;

/** The wallpaper bound and driven as the system does, read off the GPU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, before any test sets UTC, so tearDown can restore
	 * it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private WallpaperService service;
	private Engine engine;

	@Before
	public void setUp() {
		ShadowGLES20.reset();
	}

	@After
	public void tearDown() {
		// Undoes show in reverse order: hide, drop the surface, then destroy, all before the
		// service's own onDestroy.
		if (engine != null) {
			engine.onVisibilityChanged(false);
			engine.onSurfaceDestroyed(engine.getSurfaceHolder());
			engine.onDestroy();
		}
		if (service != null) service.onDestroy();
		TimeZone.setDefault(zone);
	}

	/** Binds the service, gives its engine a 480x800 surface, shows it and waits for frames. */
	private CityScene start() throws Exception {
		service = Robolectric.setupService(WallpaperService.class);
		engine = service.onCreateEngine();
		show(engine, 480, 800);
		awaitFrames(3);
		// The renderer field is cast to CityScene, so the service must hold one there.
		return (CityScene) field("renderer");
	}

	private static void show(Engine e, int w, int h) {
		SurfaceHolder holder = e.getSurfaceHolder();
		e.onCreate(holder);
		e.onSurfaceCreated(holder);
		e.onSurfaceChanged(holder, PixelFormat.RGBX_8888, w, h);
		e.onVisibilityChanged(true);
	}

	private Object field(String name) throws Exception {
		Field f = BaseWallpaperService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(service);
	}

	private static List<Draw> awaitFrames(int more) throws InterruptedException {
		// The target counts from frames already done, so frames drawn before the call do not
		// count.
		int target = ShadowGLES20.frames() + more;
		long deadline = System.currentTimeMillis() + 3000;
		while (ShadowGLES20.frames() < target) {
			assertTrue("frames stuck at " + ShadowGLES20.frames(), System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		// The returned frame may be later than the target one if frames kept coming during the
		// last sleep.
		return ShadowGLES20.lastFrame();
	}

	private static void assertNoFrames() throws InterruptedException {
		// The first sleep lets a frame already in progress end before counting; the count must
		// then hold for 150 ms.
		Thread.sleep(100);
		int frames = ShadowGLES20.frames();
		Thread.sleep(150);
		assertEquals(frames, ShadowGLES20.frames());
	}

	/** Per draw: shader (s scroll, t tint, - simple) and blend (a alpha, p premultiplied, + add, * multiply, g glow). */
	private static String signature(List<Draw> frame) {
		StringBuilder b = new StringBuilder();
		for (Draw d : frame) {
			// The shader is told apart by its uniforms: a translation uniform means scroll,
			// u_color_0 means tint, and neither means simple.
			b.append(d.uniforms.containsKey("u_vec3_translation") ? 's' : d.uniforms.containsKey("u_color_0") ? 't' : '-');
			// GL blend factors as numbers: 770/771 is SRC_ALPHA with ONE_MINUS_SRC_ALPHA, 1/771
			// ONE with ONE_MINUS_SRC_ALPHA, 1/1 ONE with ONE, 774/0 DST_COLOR with ZERO, 770/1
			// SRC_ALPHA with ONE; any other pair prints '?'.
			int i = Arrays.asList("770/771", "1/771", "1/1", "774/0", "770/1").indexOf(d.blendSrc + "/" + d.blendDst);
			b.append("ap+*g?".charAt(i < 0 ? 5 : i)).append(' ');
		}
		return b.toString();
	}

	private static float u(Draw d, String uniform, int i) {
		return d.uniforms.get(uniform)[i];
	}

	@Test
	public void drawsTheCityAtThirtyFramesASecond() throws Exception {
		start();
		List<Draw> a = ShadowGLES20.lastFrame();
		long t0 = System.nanoTime();
		List<Draw> b = awaitFrames(15);
		long ms = (System.nanoTime() - t0) / 1000000;
		// 15 frames at 30 fps take 500 ms; the 400 ms floor leaves slack but fails if frames are
		// not throttled.
		assertTrue("15 frames in " + ms + " ms", ms > 400);
		// sky, two cloud shadows, maybe a plane and its light, two road sets, four corners, five lights
		String sig = signature(b);
		assertTrue(sig, sig.matches("sa s\\* s\\* (-\\+ t\\+ )?(s\\+ ){6}-a -a -p -p (tg ){5}"));
		// The second draw, the first cloud shadow, samples a 32x32 texture.
		assertArrayEquals(new int[] { 32, 32 }, ShadowGLES20.textureSize(b.get(1).textures[0]));
		// The sky's x translation changed between the two frames, so it scrolls.
		assertNotEquals(u(a.get(0), "u_vec3_translation", 0), u(b.get(0), "u_vec3_translation", 0), 0);
		// r is the first of the six road draws: draws 0 and 2 share a texture that draw 3 does
		// not, and draw 5 moves in x opposite to draw 0 by a nonzero amount.
		int r = b.size() - 15;
		assertEquals(b.get(r).textures[0], b.get(r + 2).textures[0]);
		assertNotEquals(b.get(r).textures[0], b.get(r + 3).textures[0]);
		assertEquals(-u(b.get(r), "u_vec3_translation", 0), u(b.get(r + 5), "u_vec3_translation", 0), 0);
		assertNotEquals(0, u(b.get(r), "u_vec3_translation", 0), 0);
		// The five light draws are matched by counting from each frame's end, since the optional
		// plane can change a frame's length; their u_color_0 alpha must differ between the frames.
		for (int i = b.size() - 5; i < b.size(); i++)
			assertNotEquals(u(a.get(i - b.size() + a.size()), "u_color_0", 3), u(b.get(i), "u_color_0", 3), 0);
	}

	@Test
	public void homeScreenOffsetPansTheCamera() throws Exception {
		CityScene scene = start();
		float[] before = ShadowGLES20.lastFrame().get(0).uniforms.get("u_mtx_modelviewproj");
		// x offset 1 with a 0.25 step is the last home screen page, so the camera should move to
		// its right limit.
		engine.onOffsetsChanged(1f, 0, .25f, 0, 0, 0);
		long deadline = System.currentTimeMillis() + 3000;
		// Polls because the camera moves on the render thread, over more than one frame.
		while (scene.cameraPosition.x < 29) {
			assertTrue("camera at " + scene.cameraPosition.x, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		float[] after = awaitFrames(2).get(0).uniforms.get("u_mtx_modelviewproj");
		assertTrue(scene.cameraPosition.x <= 30); // portrait keeps within -30..30 of -75..75
		assertFalse(Arrays.equals(before, after));
	}

	@Test
	public void dayCycleCrossfadesSkyBySunTimesOfLastKnownLocation() throws Exception {
		// The preferences turn on cycling by time and the fast time of day; the permission and a
		// last known GPS fix at 35N 135E give the scene a location for sun times.
		app.getSharedPreferences("WallpaperPrefs", 0).edit()
				.putBoolean("pref_cyclebytime", true).putBoolean("pref_fast_tod", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35);
		here.setLongitude(135);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		start();
		List<Draw> frame = ShadowGLES20.lastFrame();
		Draw fade = frame.get(0), sky = frame.get(1);
		// The first draw renders into a framebuffer other than the screen's 0, from two different
		// sky textures with s_ex1 set to 1; the second draw, to framebuffer 0, samples a 512x256
		// texture.
		assertNotEquals(0, fade.framebuffer);
		assertEquals(1, u(fade, "s_ex1", 0), 0);
		assertNotEquals(fade.textures[0], fade.textures[1]);
		// The fast day's first minutes at 35N 135E lie between sunrise (about 20-22 h UTC) and
		// noon (3 h UTC): the curve holds the full blend toward noon. At 0, 0 it would be 0.
		assertEquals(1, u(fade, "u_float_blendamount", 0), 0);
		assertEquals(0, sky.framebuffer);
		assertArrayEquals(new int[] { 512, 256 }, ShadowGLES20.textureSize(sky.textures[0]));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsChangesReachTheRunningScene() throws Exception {
		CityScene scene = start();
		// Texture of the first draw before the settings change, compared at the end.
		int sky = ShadowGLES20.lastFrame().get(0).textures[0];
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		((ListPreference) settings.findPreference("pref_windspeed")).setValue("2");
		((ListPreference) settings.findPreference("pref_cloudcolor")).setValue("clouds_pink");
		((CheckBoxPreference) settings.findPreference("pref_airplanes")).setChecked(false);
		// Runs the main looper's pending tasks so the preference changes are delivered before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		// The wind speed list value "2" must reach the scene as 0.99.
		assertEquals(.99f, scene.windSpeed, 1e-5f);
		assertEquals("clouds_pink", scene.cloudColor);
		assertFalse(scene.airplanesEnabled);
		// The new cloud colour must change the texture of the first draw.
		assertNotEquals(sky, awaitFrames(2).get(0).textures[0]);
	}

	@Test
	public void visibilitySurfacesLostContextAndDestroyDriveOneThread() throws Exception {
		start();
		engine.onVisibilityChanged(false);
		assertNoFrames();
		// A second engine with a landscape 800x480 surface, as for a preview, draws while the
		// first is hidden.
		Engine preview = service.onCreateEngine();
		show(preview, 800, 480);
		awaitFrames(3);
		preview.onVisibilityChanged(false);
		preview.onSurfaceDestroyed(preview.getSurfaceHolder());
		preview.onDestroy();
		engine.onVisibilityChanged(true);
		int sky = awaitFrames(3).get(0).textures[0];
		EGLContext.loseContext();
		// a new context: the scene loads again into new texture names
		assertNotEquals(sky, awaitFrames(3).get(0).textures[0]);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertNoFrames();
		// Read before onDestroy, which must end this thread before it returns.
		Thread thread = (Thread) field("thread");
		service.onDestroy();
		assertFalse(thread.isAlive());
	}
}
