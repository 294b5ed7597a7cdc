/*
 * Checks that ShaderManager.get returns the very program loadShader registered under a name, and
 * that after unloadAll the same name resolves to whatever "def" gives, with a program id above
 * zero.
 */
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
	public void unloadAllForgetsLastLookupAndUnknownNamesGetDefault() {
		ShaderProgram tint = shaders.loadShader(gl, "tint", "simple_vs", "tint_ps");
		assertSame(tint, shaders.get("tint"));
		shaders.unloadAll(gl);
		ShaderProgram after = shaders.get("tint");
		assertTrue(after.getProgram() > 0);
		assertSame(shaders.get("def"), after);
	}
}
