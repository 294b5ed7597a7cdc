/*
 * Loads blank PNGs written into the app's files directory and named resources through
 * TextureManager, then checks both the sizes it records in TextureInfo and the sizes ShadowGLES20
 * saw uploaded. It covers the side file copyImageToCache writes, power-of-two scaling of a cached
 * copy, even sizes for a clamped file path, resources taking precedence over a cached copy of the
 * same name, the 8x8 fallback for a failed load, unloading, and mipmap completeness.
 */
package valrarix._engine30;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valrarix.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final GlApi gl = new GL20Impl();
	private final TextureManager textures = new TextureManager(context);

	@Before
	public void setUp() {
		// Clears the recorded GL state so each test's texture ids and sizes start fresh.
		ShadowGLES20.reset();
	}

	/**
	 * Writes a blank w x h PNG to src.png, replacing the one from any earlier call, and returns
	 * its absolute path.
	 */
	private String png(int w, int h) throws Exception {
		File f = new File(context.getFilesDir(), "src.png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsolutePath();
	}

	private void assertSizes(String name, int w, int h, int ow, int oh) {
		TextureInfo t = textures.getTexture(gl, name);
		// Compares loaded and original sizes as one array so a failure shows all four values.
		assertArrayEquals(new int[] { w, h, ow, oh }, new int[] { t.width, t.height, t.originalWidth, t.originalHeight });
	}

	@Test
	public void cachedCopyKeepsOriginalSizeAndLoadsPowerOfTwo() throws Exception {
		assertTrue(TextureManager.copyImageToCache(context, png(300, 200), "cached_name"));
		DataInputStream size = new DataInputStream(context.openFileInput("cached_name_size"));
		assertEquals(300, size.readInt());
		assertEquals(200, size.readInt());
		// 1.5 is 300 / 200, read with zero tolerance.
		assertEquals(1.5f, size.readFloat(), 0);
		size.close();
		textures.loadTexture(gl, "cached_name", false, false);
		// 300 -> 256, 200 * 256 / 300 = 170 -> 128
		assertSizes("cached_name", 256, 128, 300, 200);
	}

	@Test
	public void filePathWithClampKeepsSizeRoundedToEven() throws Exception {
		String path = png(301, 201);
		// With the last flag true, 301x201 loads as 300x200: each side drops to the even number
		// below, with no power-of-two step.
		textures.loadTexture(gl, path, false, true);
		assertSizes(path, 300, 200, 301, 201);
	}

	@Test
	public void resourcesWinOverCachedCopyOfSameName() throws Exception {
		String path = png(300, 200);
		assertTrue(TextureManager.copyImageToCache(context, path, "city_ll"));
		assertTrue(TextureManager.copyImageToCache(context, path, "red_dot"));
		int tga = textures.loadTexture(gl, "city_ll", false, false);
		// The resource city_ll uploads at 64x32 although the cached copy under that name is
		// 300x200, so the resource was chosen.
		assertArrayEquals(new int[] { 64, 32 }, ShadowGLES20.textureSize(tga));
		textures.loadTexture(gl, "red_dot", false, false);
		assertSizes("red_dot", 16, 16, 16, 16);
	}

	@Test
	public void failedLoadKeepsDefaultUntilUnloadedThenLookupGetsNewTexture() {
		String name = "simple_ps"; // a raw resource that is no image
		int id = textures.loadTexture(gl, name, false, false);
		// The failed load records the 8x8 default under the name and returns its id; loading again
		// with other flags returns that same id rather than trying again.
		assertSizes(name, 8, 8, 8, 8);
		assertEquals(id, textures.loadTexture(gl, name, true, true));
		// The next successful load gets the id after the default's.
		assertEquals(id + 1, textures.loadTexture(gl, "city_lr", false, false));
		textures.unloadAll(gl);
		// unloadAll deletes the default texture too, so ShadowGLES20 no longer knows its size.
		assertNull(ShadowGLES20.textureSize(id));
		int again = textures.loadTexture(gl, name, false, false);
		assertNotEquals(id, again);
		assertEquals(again, textures.getTexture(gl, name).id);
		assertArrayEquals(new int[] { 8, 8 }, ShadowGLES20.textureSize(again));
		assertTrue(textures.unloadTexture(gl, name));
		// After unloadTexture, getTexture loads the name again and so returns a new id.
		assertNotEquals(again, textures.getTexture(gl, name).id); // loaded anew, not the deleted entry
	}

	@Test
	public void mipmappedTexturesAreComplete() {
		// a 32x8 drawable needs levels down to 1x1; a raw TGA uploads level 0 alone
		assertTrue(ShadowGLES20.complete(textures.loadTexture(gl, "streaks1", true, false)));
		assertTrue(ShadowGLES20.complete(textures.loadTexture(gl, "city_ll", true, false)));
	}
}
