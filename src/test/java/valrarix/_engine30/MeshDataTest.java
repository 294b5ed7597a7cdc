/*
 * Parses small text models with RenderPass.parse and checks the resulting MeshData. It covers
 * frame counts, per-frame positions, normals and colours, UVs and indices shared by all frames,
 * and malformed input giving null. It also checks the interleaved layout and the tangents.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshDataTest {
	private static MeshData parse(String text) {
		return RenderPass.parse("m", new ByteArrayInputStream(text.getBytes()));
	}

	/** Two frames of one triangle, vertex i at (i, 1, 2), colour (250 + i, 0, 0, 255). */
	private static MeshData twoFrames() {
		// Three indices with six v, n and c lines give two frames of three vertices, with frame 1
		// stored after frame 0. The comment and blank lines are skipped.
		StringBuilder s = new StringBuilder("frames 2\n# comment\n\nf 0 1 2\nt 0 0\nt 1 0\nt .5 1\n");
		for (int i = 0; i < 6; i++)
			s.append("v " + i + " 1 2\nn 0 3 4\nc " + (250 + i) + " 0 0 255\n");
		return parse(s.toString());
	}

	@Test
	public void parsesFramesAndRejectsBadModels() {
		MeshData m = twoFrames();
		assertEquals("m", m.name);
		assertEquals(2, m.frameCount);
		assertEquals(3, m.getVertexCount());
		// At 3 floats per vertex, index 15 is x of vertex 5, the third vertex of frame 1.
		assertEquals(5f, m.vertices[15], 0);
		assertArrayEquals(new short[] { 0, 1, 2 }, m.indices);
		// Normals are stored as bytes, and indexes 15 to 17 hold vertex 5's (0, 3, 4).
		assertArrayEquals(new byte[] { 0, 3, 4 }, new byte[] { m.normals[15], m.normals[16], m.normals[17] });
		// At 4 colour bytes per vertex, index 20 is the alpha of vertex 5.
		assertEquals((byte) 255, m.colors[20]);
		assertNull(parse("v 0 0 x\nf 0 0 0\n"));
		assertNull(parse("v 0 0 0\n")); // no f
		assertNull(parse("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 0 1 3\n")); // index past the last vertex
	}

	@Test
	public void interleavesPositionNormalUvColorTangent() {
		MeshData m = twoFrames();
		m.computeTangents();
		float[] d = m.getInterleavedData(true);
		// 15 floats per vertex: 3 position, 3 normal, 2 uv, 4 colour and 3 tangent. The normal
		// (0,3,4) comes out as (0, .6, .8), and the colour bytes are divided by 255.
		assertEquals(6 * 15, d.length);
		float[] t = m.tangents;
		// vertex 1 of frame 1: uv is vertex 1's, shared by both frames
		assertArrayEquals(new float[] { 4, 1, 2, 0, .6f, .8f, 1, 0, 254 / 255f, 0, 0, 1, t[12], t[13], t[14] },
				java.util.Arrays.copyOfRange(d, 4 * 15, 5 * 15), 1e-6f);
		assertEquals(6 * 12, m.getInterleavedData(false).length); // no normals
	}

	@Test
	public void tangentIsUvTangentMadePerpendicularToNormalSignedByHandedness() {
		// frame 0: unit quad, uv tangent (1,0,0); frame 1: mirrored in x and tilted, uv tangent
		// (-1,0,1) and bitangent (0,1,0) against the default normal (0,0,127)
		MeshData m = parse("frames 2\nt 0 0\nt 1 0\nt 1 1\nt 0 1\nf 0 1 2\nf 0 2 3\n"
				+ "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\n" + "v 0 0 0\nv -1 0 1\nv -1 1 1\nv 0 1 0\n");
		// The model has no n lines, so every vertex gets the default normal; index 21 is vertex
		// 7's.
		assertArrayEquals(new byte[] { 0, 0, 127 }, new byte[] { m.normals[21], m.normals[22], m.normals[23] });
		m.computeTangents();
		// frame 1: (-1,0,1) less its normal part is (-1,0,0); (n x t) . b < 0 marks it mirrored, so it is negated
		for (int v = 0; v < 8; v++)
			assertArrayEquals("vertex " + v, new float[] { 1, 0, 0 }, java.util.Arrays.copyOfRange(m.tangents, v * 3, v * 3 + 3), 1e-6f);
	}
}
