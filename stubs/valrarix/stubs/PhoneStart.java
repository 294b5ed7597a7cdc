// Stands in for the phone's wallpaper system and launcher for the README's start command (properties
// there): drives the wallpaper as the system does, or opens the settings or how-to screen, and
// prints what it shows. Not named *Test, so the normal test run skips it.
package valrarix.stubs;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import valrarix._engine30.IdResources;
import valrarix._engine30.TextureInfo;
import valrarix.night_city.HowToActivity;
import valrarix.night_city.WallpaperService;
import valrarix.night_city.WallpaperSettings;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
	@Test
	public void start() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", 0);
		SharedPreferences.Editor edit = prefs.edit();
		for (String kv : System.getProperty("start.prefs", "").split(",")) {
			String[] p = kv.split("=", 2);
			if (p.length < 2) continue;
			if (p[1].equals("true") || p[1].equals("false")) edit.putBoolean(p[0], p[1].equals("true"));
			else edit.putString(p[0], p[1]);
		}
		edit.commit();
		String start = System.getProperty("start", "wallpaper");
		if (start.equals("settings")) settings(prefs);
		else if (start.equals("howto")) howTo();
		else wallpaper();
	}

	private void wallpaper() throws Exception {
		boolean portrait = !System.getProperty("start.size", "portrait").equals("landscape");
		int w = portrait ? 480 : 800, h = portrait ? 800 : 480;
		int seconds = Integer.parseInt(System.getProperty("start.seconds", "3"));
		float offset = Float.parseFloat(System.getProperty("start.offset", "1.0"));
		System.out.println("wallpaper " + w + "x" + h + " for " + seconds + " s");

		WallpaperService service = Robolectric.setupService(WallpaperService.class);
		Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// The surface is always 480x800 or 800x480 in RGBX_8888, where the system would pass the
		// real surface's own size and format.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, w, h);
		engine.onVisibilityChanged(true);

		// half-second steps: the offset half way through, the frames once a second
		for (int i = 1; i <= 2 * seconds; i++) {
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			if (i == seconds) {
				engine.onOffsetsChanged(offset, 0.5f, 0.25f, 0, 0, 0);
				System.out.println("offsets sent: " + offset);
			}
			if (i % 2 == 0) printFrame(service, i / 2);
		}

		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.onDestroy();
		System.out.println("render thread ended: " + !((Thread) get(service, "thread")).isAlive());
	}

	/** Names textures as the scene loaded them, the sky's FrameBuffer texture "framebuffer". */
	@SuppressWarnings("unchecked")
	private void printFrame(WallpaperService service, int second) throws Exception {
		Object scene = get(service, "renderer"), manager = get(get(scene, "renderer"), "textures");
		Map<Integer, String> names = new HashMap<Integer, String>();
		synchronized (manager) {
			for (Map.Entry<String, TextureInfo> e : ((Map<String, TextureInfo>) get(manager, "textures")).entrySet())
				names.put(e.getValue().id, e.getKey());
		}
		Object fb = get(scene, "cloudTexture");
		if (fb != null) names.put((Integer) get(fb, "textureId"), "framebuffer");

		java.util.List<ShadowGLES20.Draw> draws = ShadowGLES20.lastFrame();
		System.out.println(second + " s: " + ShadowGLES20.frames() + " frames, last frame " + draws.size() + " draws");
		for (ShadowGLES20.Draw d : draws)
			System.out.println((d.framebuffer == 0 ? "  screen      " : "  framebuffer ") + names.get(d.textures[0])
					+ (d.uniforms.containsKey("s_ex1") ? " + " + names.get(d.textures[1]) : "")
					+ (d.blend ? " blend " + blend(d.blendSrc) + "/" + blend(d.blendDst) : " no blend")
					+ show(" scroll", d.uniforms.get("u_vec3_translation")) + show(" tint", d.uniforms.get("u_color_0"))
					+ show(" crossfade", d.uniforms.get("u_float_blendamount")));
	}

	private static String show(String name, float[] v) {
		String s = "";
		for (int i = 0; v != null && i < v.length; i++) s += (i == 0 ? name + "=" : ",") + String.format("%.3f", v[i]);
		return s;
	}

	private static String blend(int f) {
		return f == 0 ? "ZERO" : f == 1 ? "ONE" : f == 0x302 ? "SRC_ALPHA" : f == 0x303 ? "ONE_MINUS_SRC_ALPHA"
				: f == 0x306 ? "DST_COLOR" : "0x" + Integer.toHexString(f);
	}

	private void settings(SharedPreferences prefs) {
		WallpaperSettings activity = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		System.out.println("title: " + activity.getTitle());
		PreferenceScreen screen = activity.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			Object value = prefs.getAll().get(p.getKey());
			if (p instanceof ListPreference) value = value + " (" + ((ListPreference) p).getEntry() + ")";
			System.out.println("- " + p.getTitle() + ": " + p.getSummary() + " [" + p.getKey() + " = " + value + "]");
		}
	}

	private void howTo() {
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();
		System.out.println("title: " + activity.getTitle());
		printViews(activity.getWindow().getDecorView());

		activity.findViewById(IdResources.button_takeme).performClick();
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		System.out.println("take me there starts: " + intent.getAction() + " "
				+ intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		activity.findViewById(IdResources.button_close).performClick();
		System.out.println("close: finishing " + activity.isFinishing());
	}

	private static void printViews(View v) {
		if (v instanceof TextView)
			System.out.println((v instanceof Button ? "button: " : "text: ") + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i));
	}

	/** A field of the object's class or a superclass, whatever its access. */
	private static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(o);
				}
		throw new NoSuchFieldException(name);
	}
}
