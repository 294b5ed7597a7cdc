/*
 * Draws an animated night-city wallpaper each frame: a scrolling sky with cloud shadows, an
 * occasional airplane, scrolling road streaks, four city quads and pulsing building lights.
 * drawFrame advances a DayCycle from either an accelerated clock or the wall clock, redraws a
 * crossfade of two cloud textures into an offscreen framebuffer when the cycle has moved, and
 * eases the camera toward a target set by the horizontal wallpaper offset. Any change in the
 * "WallpaperPrefs" store rereads every setting and resets both refresh timers so the new values
 * apply on the next frame. GL resources are created in onSurfaceCreated, which has to run before
 * drawFrame.
 */
package valrarix.night_city;

import android.content.Context;
import android.content.SharedPreferences;

import valrarix._engine30.Camera;
import valrarix._engine30.Clock;
import valrarix._engine30.FrameBuffer;
import valrarix._engine30.RenderTarget;
import valrarix._engine30.Rng;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector3;
import valrarix.daylight.DayCycle;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

public class CityScene extends RenderTarget implements SharedPreferences.OnSharedPreferenceChangeListener {
	Vector3 planeVelocity = new Vector3();
	float scale = 10.0f;
	/**
	 * Starts at the 300 threshold used in advanceTime, so the first frame fetches the location at
	 * once; onResume and preference changes put it back here for the same reason.
	 */
	private float locationTimer = 300.0f;
	/**
	 * Same pattern as locationTimer, with the 600 threshold for reading the wall clock.
	 */
	private float timeOfDayTimer = 600.0f;

	private final Clock clock = new Clock();
	private final Camera camera = new Camera(1);
	private float frameDelta;
	/**
	 * Null while no airplane is flying; drawPlanes creates and clears it.
	 */
	Vector3 planePosition;
	Vector3 cameraPosition = new Vector3(0, -15, 0);
	Vector3 cameraTarget = new Vector3(0, -15, 0);
	/**
	 * Used only for drawing into cloudTexture, with its transform reset first, so the crossfade
	 * quad ignores the scene camera's view.
	 */
	private final Camera renderTargetCamera = new Camera(0);

	// Preferences data
	boolean fastTimeOfDay = true;
	/**
	 * Stored as the preference value plus 1.5, so the default "1" gives 2.5.
	 */
	float cameraSpeed = 1;
	boolean cycleByTime = false;
	float windSpeed = 1;
	float trafficSpeed = 1;
	boolean cloudReversed = false;
	String cloudColor = "clouds_gradiant";
	boolean airplanesEnabled = true;
	private DayCycle dayCycle = new DayCycle();
	/**
	 * Created in onSurfaceCreated; drawSky binds it whenever cycleByTime is set, so it must exist
	 * before the first frame.
	 */
	private FrameBuffer cloudTexture = null;
	/**
	 * Set when the day cycle has moved or the framebuffer was recreated; renderSky redraws the
	 * crossfade only while this is true.
	 */
	private boolean dirty = true;
	static final String[] cloudColors = {
		"clouds_blue",
		"clouds_pink",
		"clouds_gradiant",
		"clouds_orange"
	};
	/**
	 * Indexed by DayCycle's index: 0 midnight, 1 sunrise, 2 noon, 3 sunset, the order in which
	 * setLocation fills its times.
	 */
	String[] timeOfDayClouds = {cloudColors[0], cloudColors[1], cloudColors[2], cloudColors[3]};
	boolean texturesNeedLoad = false;
	
	
	public CityScene(Context context) {
		super(context);
		
		SharedPreferences sp = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		sp.registerOnSharedPreferenceChangeListener(this);
		// The empty key takes the branch that reads the cloud settings without setting
		// texturesNeedLoad.
		onSharedPreferenceChanged(sp, "");
	}
	
	private void drawCrossfade(String tex1, String tex2, float value) {
		// GL_ONE, GL_ZERO replaces the target's pixels instead of blending with them, so the
		// framebuffer holds only the mix of the two textures.
		renderer.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
		ShaderProgram shader = renderer.shaders.get("blend_no_alpha");
		renderer.useShader(shader);
		shader.setTexture(renderer.gl, 18, 1);
		renderer.textures.bindTexture(renderer.gl, tex2);
		shader.setTexture(renderer.gl, 12, 0);
		renderer.textures.bindTexture(renderer.gl, tex1);
		shader.setFloat(renderer.gl, 27, value);
		renderer.drawModel(renderer.models.getModel(renderer.gl, "plane_rendertarget"));
	}
	/**
	 * Both timers grow by the frame delta; the location is refreshed once locationTimer reaches
	 * 300 and the wall clock read once timeOfDayTimer reaches 600, each timer then restarting from
	 * zero.
	 */
	private void advanceTime(float delta) {
		locationTimer += delta;
		timeOfDayTimer += delta;

		if(locationTimer >= 300) {
			locationTimer = 0;

			// periodically update the location based on the user preference
			double[] location = Utility.getLocation(context);
			dayCycle.setLocation((float)location[0], (float)location[1]);
		}

		if(fastTimeOfDay) {
			// One simulated minute per 50 ms, so a 1440-minute day passes in 72 seconds; e.g.
			// millis 90,000 gives 1800 % 1440 = 360, the default sunrise. The sky is marked dirty
			// every frame in this mode.
			int fastClock = (int)(clock.millis/50) % 1440;
			dayCycle.setTime(fastClock, true);
			dirty = true;
		}
		else {
			if(timeOfDayTimer >= 600) {
				timeOfDayTimer = 0;
				Calendar cal = Calendar.getInstance();
				// Minutes since midnight, e.g. 14:30 gives 14*60 + 30 = 870.
				int time = cal.get(Calendar.HOUR_OF_DAY) * 60;
				time += cal.get(Calendar.MINUTE);
				dayCycle.setTime(time, true);
				dirty = true;
			}
		}
	}
	private void updateCamera(float delta) {
		float x, z;

		// Each frame closes a fraction delta*cameraSpeed of the remaining gap, so the camera slows
		// as it nears the target; e.g. a gap of 50, delta 0.033 and speed 2.5 moves about 4.1
		// units.
		delta = delta * cameraSpeed;

		// In portrait the target x shrinks to 40 percent, turning the ±75 range from
		// onOffsetsChanged into ±30, the same limit as the clamp below.
		if(isPortrait())
			x = (cameraTarget.x * .4f - cameraPosition.x) * delta;
		else
			x = (cameraTarget.x - cameraPosition.x) * delta;

		z = (cameraTarget.z - cameraPosition.z) * delta;
		cameraPosition.x += x;
		cameraPosition.z += z;

		float fov;
		if(isPortrait()) {
			float minX = -75.0f * .4f;
			float maxX = .4f * 75.0f;
			if(cameraPosition.x < 0 && cameraPosition.x < minX)
				cameraPosition.x = minX;
			else
				if(cameraPosition.x > 0 && cameraPosition.x > maxX)
					cameraPosition.x = maxX;


			// The eye looks along +y toward y=100 with z as up; portrait lifts the eye 5 units in
			// z and uses fov 40 instead of 55.
			camera.lookAt(
				cameraPosition.x, cameraPosition.y, cameraPosition.z +
					5.0f, cameraPosition.x, 100, cameraPosition.z +
					5.0f, 0, 0, 1);
			fov = 40.0f;
		}
		else {
			camera.lookAt(
				cameraPosition.x, cameraPosition.y, cameraPosition.z, cameraPosition.x, 100, cameraPosition.z, 0, 0, 1);
			fov = 55.0f;
		}
		camera.setFrustum(fov, 8, 400.0f);
		camera.setRotation(getRotation());
	}
	private void readCloudReversed(SharedPreferences sp) {
		// cloud reversed
		int direction = Integer.parseInt(sp.getString("pref_clouddirection", "0"));
		if(direction == 1)
			cloudReversed = true;
		else
			cloudReversed = false;
	}
	private void readTrafficSpeed(SharedPreferences sp) {
		// traffic speed
		float traffic = Float.parseFloat(sp.getString("pref_trafficspeed","1"));
		// Linear mapping, e.g. "1" gives 0.66 and "2" gives 0.99; readWindSpeed uses the same
		// formula.
		trafficSpeed = .33f + traffic * .33f;
	}
	private void readWindSpeed(SharedPreferences sp) {
		// wind speed
		float wind = Float.parseFloat(sp.getString("pref_windspeed", "1"));
		windSpeed =  .33f + wind * .33f;
	}
	private void readCloudColor(SharedPreferences sp) {
		// clouds
		cloudColor = sp.getString("pref_cloudcolor", "clouds_gradiant");
	}
	private void readCameraSpeed(SharedPreferences sp) {
		// camera speed
		cameraSpeed = Float.parseFloat(sp.getString("pref_cameraspeed", "1")) + 1.5f;
	}

	private void drawCityLights() {
		// draw the flickering building lights
		renderer.resetMatrix();
		renderer.translate(0, 100, 0);
		renderer.scale(scale, scale, scale);
		// Additive blending makes each light layer brighten what is under it; every layer gets its
		// own Clock.wave alpha so they pulse out of step.
		renderer.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		// Handy shader
		ShaderProgram shader = renderer.shaders.get("tint");
		renderer.useShader(shader);
		shader.setTexture(renderer.gl, 12, 0);
		renderer.textures.bindTexture(renderer.gl, "lights_red");
		float alpha = Clock.wave(.75f, .50f, 0, .25f);
		shader.setVec4(renderer.gl, 38, 1, 1, 1, alpha);
		renderer.drawModel(renderer.models.getModel(renderer.gl, "lights_centerbuilding"));

		renderer.textures.bindTexture(renderer.gl, "lights_squarebuilding");
		alpha = Clock.wave(.66f, .33f, 0, .3f);
		shader.setVec4(renderer.gl, 38, 1, 1, 1, alpha);
		renderer.drawModel(renderer.models.getModel(renderer.gl, "lights_squarebuilding"));

		renderer.textures.bindTexture(renderer.gl, "lights_blue");
		alpha = Clock.wave(.75f, .75f, 0, .33f);
		shader.setVec4(renderer.gl, 38, 1, 1, 1,alpha);
		renderer.drawModel(renderer.models.getModel(renderer.gl, "lights_crane"));

		renderer.textures.bindTexture(renderer.gl, "lights_skinnybuilding");
		alpha = Clock.wave(.55f, .45f, 0, .45f);
		shader.setVec4(renderer.gl, 38, 1, 1, 1, alpha);
		renderer.drawModel(renderer.models.getModel(renderer.gl, "lights_skinnybuilding"));

		renderer.textures.bindTexture(renderer.gl, "lights_squatbuilding");
		alpha = Clock.wave(.25f, .75f, 0, .28f);
		shader.setVec4(renderer.gl, 38, 1, 1, 1, alpha);
		renderer.drawModel(renderer.models.getModel(renderer.gl, "lights_squatbuilding"));
		// Restores standard alpha blending, which drawSky's first draw on the next frame relies on
		// since it sets no blend function before it.
		renderer.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	private void drawRoads() {
		renderer.resetMatrix();
		renderer.translate(0, 100, 0);
		renderer.scale(scale, scale, scale);
		renderer.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);

		// Handy shader
		ShaderProgram shader = renderer.shaders.get("scroll");
		renderer.useShader(shader);
		shader.setTexture(renderer.gl, 12, 0);
		renderer.textures.bindTexture(renderer.gl, "streaks1");
		// Java's % keeps the sign, so scroll stays in (-1, 0]; e.g. time 3 at speed 0.66 gives
		// -0.99.
		float scroll = clock.time * trafficSpeed * -.5f % 1.0f;
		shader.setVec3(renderer.gl, 28, scroll, 0, 0);

		renderer.drawModel(renderer.models.getModel(renderer.gl, "roads1"));
		renderer.drawModel(renderer.models.getModel(renderer.gl, "roads2"));
		renderer.drawModel(renderer.models.getModel(renderer.gl, "roads3"));

		renderer.textures.bindTexture(renderer.gl, "streaks2");
		// The second road set scrolls the opposite way.
		shader.setVec3(renderer.gl, 28, -scroll, 0, 0);
		renderer.drawModel(renderer.models.getModel(renderer.gl, "wroads1"));
		renderer.drawModel(renderer.models.getModel(renderer.gl, "wroads2"));
		renderer.drawModel(renderer.models.getModel(renderer.gl, "wroads3"));
		renderer.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	private void drawPlanes() {
		if(!airplanesEnabled)
			return;

		renderer.resetMatrix();
		if(planePosition != null) {
			// Once past x=120 the plane is dropped and nothing is drawn that frame.
			if(planePosition.x >   120.0f) {
				planePosition = null;
			}
			else {
				float delta = clock.delta;
				// Moves 4.5 x units per delta unit, so crossing from -120 to 120 takes about 53
				// delta units.
				planePosition.add(planeVelocity.x * delta,
					                planeVelocity.y * delta,
					                planeVelocity.z * delta);

				// Draw plane
				ShaderProgram shader = renderer.shaders.get("simple");
				renderer.useShader(shader);
				shader.setTexture(renderer.gl, 12, 0);
				renderer.textures.bindTexture(renderer.gl, "red_dot");
				renderer.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
				renderer.translate(planePosition.x, planePosition.y, planePosition.z);
				renderer.scale(.1f, .065f, .065f);
				renderer.drawModel(renderer.models.getModel(renderer.gl, "plane_16x16"));

				shader = renderer.shaders.get("tint");
				renderer.useShader(shader);
				shader.setTexture(renderer.gl, 12, 0);
				renderer.textures.bindTexture(renderer.gl, "plane_blink");
				float blink = Clock.wave(-8, 9.25f, 0, .8f);
				shader.setVec4(renderer.gl,
					38, blink, blink, blink, 1);

				// Multiplies the earlier 0.1/0.065 scale, so the blinking halo is 25 percent
				// larger than the dot.
				renderer.scale(1.25f, 1.25f, 1.25f);
				renderer.drawModel(renderer.models.getModel(renderer.gl, "plane_16x16"));
				// Puts the tint back to opaque white after the halo.
				shader.setVec4(renderer.gl, 38, 1, 1, 1, 1);
				renderer.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			}
		}
		else {
			// Chance of spawning plane
			int chance = Rng.randomInt(0, 500);
			// Only one plane exists at a time; with none, a draw above 496 from Rng.randomInt(0,
			// 500) spawns one, so spawns are rare per frame.
			if(chance <= 496)
				return;
			float height = Rng.randomFloat(15, 45);
			// Starts at the left edge x=-120, at the sky depth y=100, with a random z from
			// Rng.randomFloat(15, 45).
			planePosition = new Vector3(-120, 100, height);
			planeVelocity.set(4.5f, 0, 0);
		}
	}

	private void drawSky() {
		renderer.resetMatrix();

		// e.g. time 100 with wind 0.66 gives 0.99.
		float scroll = clock.time  * windSpeed * .015f % 1.0f;
		float scrollX = scroll;
		if(cloudReversed)
			scrollX = scroll * -1;

		if(isPortrait())
			renderer.translate(0, 120, 30);
		else
			renderer.translate(0, 120, 35);

		ShaderProgram shader = renderer.shaders.get("scroll");
		renderer.useShader(shader);
		shader.setTexture(renderer.gl, 12, 0);
		shader.setVec3(renderer.gl, 28, scrollX, 0, 0);
		// With cycleByTime on, the sky uses the crossfaded framebuffer from renderSky instead of
		// the fixed cloudColor texture.
		if(!cycleByTime) {
			renderer.textures.bindTexture(renderer.gl, cloudColor);
			renderer.drawModel(renderer.models.getModel(renderer.gl, "model_sky_bend"));
		}
		else {
			cloudTexture.bind(renderer.gl);
			renderer.drawModel(renderer.models.getModel(renderer.gl, "model_sky_bend"));
		}

		// Use two layers of cloud shadow
		renderer.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		shader.setVec3(renderer.gl, 28, scrollX, scroll, 0);
		renderer.scale(1.75f, 1.75f, 1.75f);
		renderer.textures.bindTexture( renderer.gl, "clouds_overlay");
		renderer.drawModel(renderer.models.getModel(renderer.gl, "model_sky_bend"));
		renderer.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		// Multiplies the earlier 1.75, so the second shadow layer is at 1.3125 and repeats at a
		// different size from the first.
		renderer.scale(.75f, .75f, .75f);
		renderer.drawModel(renderer.models.getModel(renderer.gl, "model_sky_bend"));
		renderer.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	private void drawCityCorners() {
		renderer.resetMatrix();
		renderer.translate(0, 100, 0);
		renderer.scale(scale, scale, scale);
		// The upper quads use standard alpha blending; the lower two switch to GL_ONE,
		// GL_ONE_MINUS_SRC_ALPHA, which takes their colors as already multiplied by alpha.
		renderer.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		ShaderProgram shader = renderer.shaders.get("simple");
		renderer.useShader(shader);
		shader.setTexture(renderer.gl, 12, 0);
		renderer.textures.bindTexture(renderer.gl, "city_ul");
		renderer.drawModel(renderer.models.getModel(renderer.gl, "plane_ul"));
		renderer.textures.bindTexture(renderer.gl, "city_ur");
		renderer.drawModel(renderer.models.getModel(renderer.gl, "plane_ur"));
		renderer.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		renderer.textures.bindTexture(renderer.gl, "city_ll");
		renderer.drawModel(renderer.models.getModel(renderer.gl, "plane_ll"));
		renderer.textures.bindTexture(renderer.gl, "city_lr");
		renderer.drawModel(renderer.models.getModel(renderer.gl, "plane_lr"));
		renderer.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	private void renderSky() {
		// Switches the renderer to renderTargetCamera and the cloudTexture framebuffer, so
		// drawFrame calls it before setting the scene camera.
		if(dirty) {
			// Render the crossfaded cloud textures into the framebuffer
			// to match the current state of the dayCycle
			renderTargetCamera.getTransform().reset();
			renderer.setCamera(renderTargetCamera);
			renderer.resetMatrix();

			int sunIndex = dayCycle.getIndex();
			int sunNext = dayCycle.getNextIndex();
			float blend = dayCycle.getBlend();

			renderer.setFrameBuffer(cloudTexture, GL10.GL_COLOR_BUFFER_BIT, true);
			// e.g. index 1, next 2 and blend 0.4 mix the sunrise and noon cloud textures.
			drawCrossfade(timeOfDayClouds[sunIndex], timeOfDayClouds[sunNext], blend);
			renderer.setFrameBuffer(null, 0, true);
			dirty = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onOffsetsChanged(float x, float y) {
		// map the horizontal offset to a camera target between -75 and 75
		cameraTarget.x = -75 + x * 75 * 2;
	}

	public void readCycleByTime(SharedPreferences sp) {
		cycleByTime = sp.getBoolean("pref_cyclebytime", false);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void readTimeOfDayClouds(SharedPreferences sp) {
		timeOfDayClouds[0] = sp.getString("pref_tod0", cloudColors[0]);
		timeOfDayClouds[1] = sp.getString("pref_tod1", cloudColors[1]);
		timeOfDayClouds[2] = sp.getString("pref_tod2", cloudColors[2]);
		timeOfDayClouds[3] = sp.getString("pref_tod3", cloudColors[3]);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces a location and clock refresh on the first frame after resuming.
		locationTimer = 300.0f;
		timeOfDayTimer = 600.0f;
	}

	@Override
	public void onSurfaceCreated() {
		super.onSurfaceCreated();
		renderer.shaders.loadShader(renderer.gl, "simple", "simple_vs", "simple_ps");
		renderer.shaders.loadShader(renderer.gl, "blend_no_alpha", "simple_vs", "blend_no_alpha_ps");
		// The scroll shader pairs its own vertex program with the blend_no_alpha pixel program.
		renderer.shaders.loadShader(renderer.gl, "scroll", "scroll_vs", "blend_no_alpha_ps");
		renderer.shaders.loadShader(renderer.gl, "tint", "simple_vs", "tint_ps");

		cloudTexture = new FrameBuffer( renderer.gl, 512, 256, GL10.GL_TEXTURE_2D, GL10.GL_RGBA);
		// GL_REPEAT lets the sky's scroll offsets wrap around the texture.
		cloudTexture.setParams( renderer.gl, GL10.GL_LINEAR, GL10.GL_REPEAT);
		// A new framebuffer holds no crossfade yet, so renderSky must redraw it.
		dirty = true;
		loadResources();
		texturesNeedLoad = true;
	}

	@Override
	public void drawFrame() {
		clock.tick();
		frameDelta = clock.delta;
		Utility.trackFrame("nightcity", clock.frameNumber);

		// Runs before renderSky so it sees this frame's day cycle and dirty flag.
		advanceTime(frameDelta);
		renderSky();
		updateCamera(frameDelta);

		// Set after renderSky, which leaves renderTargetCamera active.
		renderer.setCamera(camera);
		renderer.gl.glClear( GL10.GL_COLOR_BUFFER_BIT);
		renderer.gl.glClearColor( 1, 0,0, 1);
		renderer.gl.glEnable(GL10.GL_BLEND);

		// Drawn back to front: sky, plane, roads, city quads, then lights.
		drawSky();
		drawPlanes();
		drawRoads();
		drawCityCorners();
		drawCityLights();
	}

	@Override
	public float getTargetFps() {
		return 30;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in the constructor.
		context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	}

	public void loadResources() {
	  renderer.models.loadModel(renderer.gl, "plane_ul");
		renderer.textures.loadTexture(renderer.gl, "city_ul", false, true);
	  renderer.models.loadModel(renderer.gl, "plane_ur");
		renderer.textures.loadTexture(renderer.gl, "city_ur", false, true);
	  renderer.models.loadModel(renderer.gl, "plane_ll");
		renderer.textures.loadTexture(renderer.gl, "city_ll", false, true);
	  renderer.models.loadModel(renderer.gl, "plane_lr");
		renderer.textures.loadTexture(renderer.gl, "city_lr", false, true);

		renderer.textures.preloadTexture(renderer.gl, "clouds_gradiant");
		renderer.textures.loadTexture(renderer.gl, "clouds_overlay", false);
	  renderer.models.loadModel(renderer.gl, "model_sky_bend");
		renderer.textures.preloadTexture(renderer.gl, "streaks1");
		renderer.textures.preloadTexture(renderer.gl, "streaks2");
		renderer.textures.preloadTexture(renderer.gl, "red_dot");
		renderer.textures.preloadTexture(renderer.gl, "plane_blink");
		renderer.textures.preloadTexture(renderer.gl, "lights_red");
		renderer.textures.preloadTexture(renderer.gl, "lights_blue");
		renderer.textures.preloadTexture(renderer.gl, "lights_skinnybuilding");
		renderer.textures.preloadTexture(renderer.gl, "lights_squatbuilding");
		renderer.textures.preloadTexture(renderer.gl, "lights_squarebuilding");
	  renderer.models.loadModel(renderer.gl, "lights_centerbuilding");
	  renderer.models.loadModel(renderer.gl, "lights_skinnybuilding");
	  renderer.models.loadModel(renderer.gl, "lights_squarebuilding");
	  renderer.models.loadModel(renderer.gl, "lights_squatbuilding");
	  renderer.models.loadModel(renderer.gl, "lights_crane");
		renderer.models.loadModel(renderer.gl, "roads1");
		renderer.models.loadModel(renderer.gl, "roads2");
		renderer.models.loadModel(renderer.gl, "roads3");
		renderer.models.loadModel(renderer.gl, "wroads1");
		renderer.models.loadModel(renderer.gl, "wroads2");
		renderer.models.loadModel(renderer.gl, "wroads3");

		// Preload all cloud color textures
		for(int i=0; i<cloudColors.length; i++) {
			renderer.textures.preloadTexture(renderer.gl, cloudColors[i]);
		}
		texturesNeedLoad = false;
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every setting is reread whatever key changed; the parse calls throw
		// NumberFormatException on non-numeric strings.
		readCameraSpeed(sharedPreferences);
		readWindSpeed(sharedPreferences);
		readTrafficSpeed( sharedPreferences);
		readCloudReversed( sharedPreferences);
		readTimeOfDayClouds(sharedPreferences);
		readCloudColor( sharedPreferences);
		readCycleByTime(sharedPreferences);
		fastTimeOfDay = sharedPreferences.getBoolean("pref_fast_tod", false);
		airplanesEnabled = sharedPreferences.getBoolean("pref_airplanes", true);

		// A null or empty key rereads the cloud settings only; a key for the cloud color, any
		// pref_tod entry or cycle-by-time also sets texturesNeedLoad.
		if(key != null && key != "") { 
			if(key.contentEquals("pref_cloudcolor") || 
					key.contains("pref_tod") || 
					key.contentEquals("pref_cyclebytime")) {
				readCloudColor( sharedPreferences);
				readTimeOfDayClouds(sharedPreferences);
				readCycleByTime(sharedPreferences);
				texturesNeedLoad = true;
			}
		}
		else {
			readCloudColor( sharedPreferences);
			readTimeOfDayClouds(sharedPreferences);
			readCycleByTime(sharedPreferences);
		}
		
		// Makes the next advanceTime refetch the location and, outside fast mode, reread the clock
		// and mark the sky dirty, so a changed pref_tod texture shows on the next frame.
		locationTimer = 300.0f;
		timeOfDayTimer = 600.0f;
	}
}
