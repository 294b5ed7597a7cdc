/*
 * Parses the text model format into MeshData, uploads it to GL buffers and binds those buffers for
 * drawing. load fills frameBufferIds, texCoordBufferId and indexBufferId; render and apply need
 * load first, and unload deletes the buffers and clears frameBufferIds, so render must not be
 * called after it. Frames are blended by binding two frames' buffers at once, with the caller
 * supplying the blend amount.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A mesh in GL buffers: one buffer per frame (that frame's positions, then its normals, as floats),
 * one of texture coordinates shared by every frame, and one of indices. MeshManager makes these for
 * multi-frame models and the placeholder; InterleavedMesh replaces the storage for single frames.
 */
public class RenderPass {
	protected String name;
	/**
	 * Taken as given from MeshData; nothing in this class reads it.
	 */
	protected HashMap attributes;
	/**
	 * componentType is always GL_FLOAT here; indexCount counts indices, three per triangle.
	 */
	protected int vertexCount, indexCount, indexBufferId, componentType;

	/**
	 * Null for an InterleavedMesh, which keeps its own vertex buffer.
	 */
	private int[] frameBufferIds;
	private int texCoordBufferId;

	/**
	 * Uploads meshData. interleavedNormals is not used here: this storage has no tangent arrays.
	 */
	public void load(GlApi gl, MeshData meshData, boolean interleavedNormals) {
		int frameCount = meshData.frameCount;
		IntBuffer ids;
		FloatBuffer floats;
		ShortBuffer indices;

		name = meshData.name != null ? meshData.name : "CreatedFromData";
		attributes = meshData.attributes;
		vertexCount = meshData.getVertexCount();
		componentType = GLES20.GL_FLOAT;

		// One GL name per frame plus two: slot 0 becomes the index buffer, slot 1 the texture
		// coordinates, and slots 2 onward the frames in order.
		ids = Utility.createIntBuffer(frameCount + 2);
		gl.glGenBuffers(frameCount + 2, ids);
		indexBufferId = ids.get(0);
		texCoordBufferId = ids.get(1);
		frameBufferIds = new int[frameCount];

		// Each frame: vertexCount*3 position floats, then vertexCount*3 normal floats (byte / 127).
		floats = Utility.createFloatBuffer(vertexCount*6);
		// The same client buffer is refilled for each frame; glBufferData copies it, so refilling
		// does not disturb frames already uploaded.
		for (int f = 0; f < frameCount; ++f) {
			frameBufferIds[f] = ids.get(f + 2);
			((Buffer)floats).position(0);
			Utility.copy(meshData.vertices, f*vertexCount*3, floats, vertexCount*3);
			((Buffer)floats).position(vertexCount*3);
			// Normals start at float vertexCount*3, because the position is set there explicitly
			// above, whatever position copy left.
			for (int i = 0; i < vertexCount*3; ++i) {
				// Maps a byte normal to about unit range: 127 becomes 1.0 and -128 about -1.008.
				floats.put(meshData.normals[f*vertexCount*3 + i]/127f);
			}
			((Buffer)floats).position(0);
			gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameBufferIds[f]);
			// Byte size is vertexCount*6 floats * 4: 100 vertices give 2400 bytes, with normals
			// starting at byte 1200.
			gl.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount*6*4, floats, GLES20.GL_STATIC_DRAW);
		}

		floats = Utility.createFloatBuffer(vertexCount*2);
		Utility.copy(meshData.texCoords, 0, floats, vertexCount*2);
		((Buffer)floats).position(0);
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBufferId);
		// Texture coordinates are stored once, since every frame shares them.
		gl.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount*2*4, floats, GLES20.GL_STATIC_DRAW);
		// Unbinds so later vertex setup does not pick up this buffer.
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		indexCount = meshData.indices.length;
		indices = Utility.createShortBuffer(indexCount);
		indices.put(meshData.indices);
		((Buffer)indices).position(0);
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// Two bytes per index; render binds this buffer again before drawing.
		gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount*2, indices, GLES20.GL_STATIC_DRAW);
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/**
	 * Deletes the buffers this class made (for an InterleavedMesh, only the index buffer).
	 */
	public void unload(GlApi gl) {
		// Without frame buffers, as for an InterleavedMesh, only the index buffer is owned here.
		int count = frameBufferIds != null ? frameBufferIds.length + 2 : 1;
		IntBuffer ids = Utility.createIntBuffer(count);

		ids.put(indexBufferId);
		if (frameBufferIds != null) {
			ids.put(texCoordBufferId);
			ids.put(frameBufferIds);
		}
		((Buffer)ids).position(0);
		// The position was rewound above so GL reads the ids from the first slot.
		gl.glDeleteBuffers(count, ids);
		frameBufferIds = null;
	}

	/**
	 * Points a_position and a_normal at frame, a_texcoord_0 at the shared coordinates, and
	 * a_position_blend and a_normal_blend at nextFrame, then binds the index buffer. blend is not
	 * uploaded: the caller sets u_float_blendamount (uniform 27) itself. A frame out of range is
	 * drawn as frame 0.
	 */
	public void render(GlApi gl, ShaderProgram shader, int frame, int nextFrame, float blend) {
		// A frame out of range is logged and replaced by 0, while a bad nextFrame below is
		// replaced silently.
		if (frame < 0 || frame >= frameBufferIds.length) {
			Log2.error("RenderPass.render (" + name + ") given a frame outside the model: " + frame);
			frame = 0;
		}
		if (nextFrame < 0 || nextFrame >= frameBufferIds.length) {
			nextFrame = 0;
		}

		shader.setAttribPointer(gl, 0, frameBufferIds[frame], componentType, false, 0, 0);
		// Normals start vertexCount*3*4 bytes into the same frame buffer, where load placed them.
		shader.setAttribPointer(gl, 1, frameBufferIds[frame], componentType, false, 0, vertexCount*3*4);
		shader.setAttribPointer(gl, 4, texCoordBufferId, componentType, false, 0, 0);
		// The blend inputs come from nextFrame with the same layout as the current frame.
		shader.setAttribPointer(gl, 6, frameBufferIds[nextFrame], componentType, false, 0, 0);
		shader.setAttribPointer(gl, 7, frameBufferIds[nextFrame], componentType, false, 0, vertexCount*3*4);

		// Left bound so the caller's glDrawElements reads indices from offset 0 of this buffer.
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
	}

	/**
	 * Draws frame 0.
	 */
	public void apply(GlApi gl, ShaderProgram shader) {
		render(gl, shader, 0, 0, 0);
		// GL_UNSIGNED_SHORT reads the stored shorts as unsigned, so indices up to 65535 survive
		// the short cast.
		gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
	}

	/**
	 * Reads a model file. The format is plain text, one record per line; blank lines and lines
	 * starting with # are skipped, fields are separated by spaces:
	 * <pre>
	 * frames N        number of frames (default 1); the vertices per frame are the v lines / N
	 * v x y z         position; all of frame 0's positions, then frame 1's, and so on
	 * n x y z         normal as signed bytes -128..127, one per v line, same order
	 * t u v           texture coordinate, one per vertex of a frame (shared by every frame)
	 * c r g b a       colour as bytes 0..255, one per v line, same order (optional)
	 * f i0 i1 i2      triangle of vertex indices 0..vertices per frame - 1 (shared by every frame)
	 * </pre>
	 * Without n lines every normal is (0, 0, 127); without t lines every coordinate is (0, 0).
	 * Returns null, after logging, when the stream can't be read, a line is malformed or counts
	 * don't match, or there are no v or f lines. The stream is left open.
	 */
	public static MeshData parse(String name, InputStream stream) {
		// Raw lists: v and t hold float[], while n, c and f hold int[], one entry per line, cast
		// back when copied below.
		ArrayList v = new ArrayList(), n = new ArrayList(), t = new ArrayList(), c = new ArrayList(), f = new ArrayList();
		// lineNumber counts every line read, blank and comment lines included, so error messages
		// match the file's own line numbers.
		int frames = 1, lineNumber = 0;
		String line;

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "US-ASCII"));
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] p = line.split("\\s+");
				// A frames line may appear anywhere and more than once; the last one counts.
				if (p[0].equals("frames") && p.length == 2) {
					frames = Integer.parseInt(p[1]);
					if (frames < 1)
						throw new NumberFormatException("frames " + frames);
				} else if (p[0].equals("v") && p.length == 4) {
					v.add(new float[] { Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]) });
				} else if (p[0].equals("t") && p.length == 3) {
					t.add(new float[] { Float.parseFloat(p[1]), Float.parseFloat(p[2]) });
				} else if (p[0].equals("n") && p.length == 4) {
					n.add(new int[] { parseInt(p[1], -128, 127), parseInt(p[2], -128, 127), parseInt(p[3], -128, 127) });
				} else if (p[0].equals("c") && p.length == 5) {
					c.add(new int[] { parseInt(p[1], 0, 255), parseInt(p[2], 0, 255), parseInt(p[3], 0, 255), parseInt(p[4], 0, 255) });
				} else if (p[0].equals("f") && p.length == 4) {
					f.add(new int[] { parseInt(p[1], 0, 65535), parseInt(p[2], 0, 65535), parseInt(p[3], 0, 65535) });
				} else {
					// Unknown tags and known tags with the wrong field count both end here and are
					// reported as malformed.
					throw new NumberFormatException("bad record " + p[0]);
				}
			}
		} catch (IOException e) {
			Log2.error("RenderPass: can't read model " + name + ": " + e);
			return null;
		} catch (NumberFormatException e) {
			// Covers bad numbers, out-of-range values from parseInt and the records rejected
			// above.
			Log2.error("RenderPass: malformed model " + name + " at line " + lineNumber + ": " + e.getMessage());
			return null;
		}

		// For 8 v lines and frames 2, perFrame is 4: n and c then need 8 lines, t needs 4, and
		// face indices must be 0..3.
		int total = v.size(), perFrame = total/frames;
		if (total == 0 || f.size() == 0 || total % frames != 0 || (n.size() != 0 && n.size() != total)
				|| (c.size() != 0 && c.size() != total) || (t.size() != 0 && t.size() != perFrame)) {
			Log2.error("RenderPass: model " + name + " has no v or f lines, or counts that don't match");
			return null;
		}

		float[] vertices = new float[total*3];
		byte[] normals = new byte[total*3];
		float[] texCoords = new float[perFrame*2];
		byte[] colors = c.size() != 0 ? new byte[total*4] : null;
		short[] indices = new short[f.size()*3];

		for (int i = 0; i < total; ++i) {
			System.arraycopy((float[])v.get(i), 0, vertices, i*3, 3);
			// Missing normals default to (0, 0, 127), which is +z at length 1 once load divides by
			// 127.
			for (int j = 0; j < 3; ++j)
				normals[i*3 + j] = (byte)(n.size() != 0 ? ((int[])n.get(i))[j] : (j == 2 ? 127 : 0));
			// Colours from 128 to 255 wrap to negative bytes that keep the same bit pattern.
			for (int j = 0; colors != null && j < 4; ++j)
				colors[i*4 + j] = (byte)((int[])c.get(i))[j];
		}
		for (int i = 0; i < t.size(); ++i)
			System.arraycopy((float[])t.get(i), 0, texCoords, i*2, 2);
		for (int i = 0; i < f.size(); ++i) {
			for (int j = 0; j < 3; ++j) {
				int index = ((int[])f.get(i))[j];
				// Checked here rather than while reading, because perFrame is known only once
				// every v line and the final frames value are in.
				if (index >= perFrame) {
					Log2.error("RenderPass: model " + name + " has a face index past the last vertex: " + index);
					return null;
				}
				// Indices above 32767 become negative shorts with the same 16 bits, which an
				// unsigned-short draw reads back unchanged.
				indices[i*3 + j] = (short)index;
			}
		}

		MeshData data = new MeshData(vertices, normals, texCoords, colors, indices, frames);
		data.name = name;
		return data;
	}

	private static int parseInt(String s, int min, int max) {
		// Both this NumberFormatException and the range one below are caught by parse.
		int value = Integer.parseInt(s);
		if (value < min || value > max)
			throw new NumberFormatException(s + " outside " + min + ".." + max);
		return value;
	}
}
