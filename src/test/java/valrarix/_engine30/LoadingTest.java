/*
 * Loads real resources through a CityScene's GLStateManager with GLES20 shadowed. It checks
 * texture, model and shader lookups by name, and what each manager returns when a resource is
 * missing or broken.
 */
package valrarix._engine30;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valrarix.night_city.CityScene;
import valrarix.stubs.ShadowGLES20;

/** A scene's GLStateManager loads textures, models and shader programs by name. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
	@Before
	public void setUp() {
		// Clears the recorded GL state so texture sizes and programs from other tests do not leak
		// in.
		ShadowGLES20.reset();
	}

	@Test
	public void loadsByNameAndFallsBackWhenMissing() {
		GLStateManager r = new CityScene(RuntimeEnvironment.getApplication()).renderer;
		// raw TGA, drawable PNG, then a raw resource that is no image: the 8x8 default
		assertArrayEquals(new int[] { 64, 32 }, ShadowGLES20.textureSize(r.textures.loadTexture(r.gl, "city_ll", false, true)));
		r.textures.loadTexture(r.gl, "red_dot", false, false);
		TextureInfo dot = r.textures.getTexture(r.gl, "red_dot");
		assertArrayEquals(new int[] { 16, 16 }, new int[] { dot.width, dot.originalHeight });
		assertArrayEquals(new int[] { 8, 8 }, ShadowGLES20.textureSize(r.textures.loadTexture(r.gl, "tint_ps", false, false)));

		assertTrue(r.models.loadModel(r.gl, "roads1") instanceof InterleavedMesh);
		// A missing model gives a plain RenderPass instead of null. It is cached under the missing
		// name, so the second lookup returns the same object.
		RenderPass placeholder = r.models.loadModel(r.gl, "no_such_model");
		assertEquals(RenderPass.class, placeholder.getClass());
		assertSame(placeholder, r.models.getModel(r.gl, "no_such_model"));

		assertTrue(r.shaders.loadShader(r.gl, "tint", "simple_vs", "tint_ps").hasUniform(38)); // u_color_0
		// A missing pixel shader still yields a program with a GL name, and that program is cached
		// under "broken".
		ShaderProgram fallback = r.shaders.loadShader(r.gl, "broken", "scroll_vs", "no_such_ps");
		assertTrue(fallback.getProgram() > 0);
		assertTrue(fallback.hasUniform(24)); // u_mtx_modelviewproj
		assertFalse(fallback.hasUniform(28)); // scroll_vs's u_vec3_translation
		assertSame(fallback, r.shaders.get("broken"));
	}
}
