package valrarix._engine30;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valrarix.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class ShaderManagerTest {
	private final GlApi gl = new GL20Impl();
	private final ShaderManager shaders = new ShaderManager(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		ShadowGLES20.reset();
	}

	@Test
	public void missingSourceAndUnknownNameGiveDefaultProgram() {
		// scroll_vs compiles; the missing fragment file sends the whole program to the defaults
		ShaderProgram p = shaders.loadShader(gl, "broken", "scroll_vs", "no_such_ps");
		assertTrue(p.hasUniform(24));
		assertFalse(p.hasUniform(28));
		assertTrue(p.getProgram() > 0);
		assertSame(p, shaders.get("broken"));
		assertSame(shaders.get("def"), shaders.get("unknown"));
	}

	@Test
	public void unloadAllForgetsLastLookup() {
		ShaderProgram tint = shaders.loadShader(gl, "tint", "simple_vs", "tint_ps");
		assertSame(tint, shaders.get("tint"));
		shaders.unloadAll(gl);
		ShaderProgram after = shaders.get("tint");
		assertTrue(after.getProgram() > 0);
		assertSame(shaders.get("def"), after);
	}
}
