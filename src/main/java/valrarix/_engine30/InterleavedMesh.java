/*
 * Uploads a mesh's vertices as one interleaved GL vertex buffer plus a 16-bit index buffer, then
 * on render points shader attributes into it. load computes tangents if asked, picks half or full
 * floats, and fills stride and the per-attribute byte offsets that render later reads, so load
 * must run before render. Each frame's vertices sit back to back in the buffer.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class InterleavedMesh extends RenderPass {

	private int vertexBufferId;
	
	private int frameCount;
	private int stride = 0;
	
	/**
	 * Offsets stay -1 for an attribute the mesh lacks; render tests colorOffset and tangentOffset
	 * against 0 to skip those.
	 */
	private int positionOffset = -1;
	private int normalOffset = -1;
	private int texCoordOffset = -1;
	private int colorOffset = -1;
	private int tangentOffset = -1;
	
	/**
	 * Lays attributes out in the order position, normal, texCoord, color, tangent, each present
	 * one taking 3, 3, 2, 4 or 3 components. With floats, positions, normals and texCoords give
	 * offsets 0, 12, 24 and stride 32; with half floats they give 0, 6, 12 and stride 16.
	 */
	private void computeOffsets(MeshData meshData, boolean interleavedNormals, boolean interleavedHalfFloat) {
		int componentSize;
		stride = 0;
		
		// Bytes per component: 2 for half floats, 4 for floats
		componentSize = interleavedHalfFloat ? 2 : 4;
		
		if (meshData.vertices != null) {
			positionOffset = stride;
			stride += componentSize*3;
		}
		if (meshData.normals != null) {
			normalOffset = stride;
			stride += componentSize*3;
		}
		if (meshData.texCoords != null) {
			texCoordOffset = stride;
			stride += componentSize*2;
		}
		if (meshData.colors != null) {
			colorOffset = stride;
			stride += componentSize*4;
		}
		if (meshData.tangents != null) {
			tangentOffset = stride;
			stride += componentSize*3;
		}
		
	}
	
	@Override
	public synchronized void load(GlApi gl, MeshData meshData, boolean interleavedNormals) {
		IntBuffer id;
		Buffer float_buffer;
		ShortBuffer indexBuffer;
		int byteSize;
		boolean interleavedHalfFloat;
		
		name = meshData.name != null ? meshData.name : "CreatedFromData";
		attributes = meshData.attributes;
		vertexCount = meshData.getVertexCount();
			
		// Must run before computeOffsets and getInterleavedData: it fills meshData.tangents, which
		// both of them use to reserve and write the tangent slot.
		if (interleavedNormals) {
			meshData.computeTangents();
		}
		
		id = Utility.createIntBuffer(2);
		gl.glGenBuffers(2, id);
		
		indexBufferId = id.get(0);
		vertexBufferId = id.get(1);
		
		interleavedHalfFloat = gl.supportsHalfFloat();
		componentType = interleavedHalfFloat ? 36193 /* GL_HALF_FLOAT_OES */ : GLES20.GL_FLOAT;
	
		computeOffsets(meshData, interleavedNormals, interleavedHalfFloat);
		// 1. Create our interleaved buffers		
		float[] data = meshData.getInterleavedData(true);
		byteSize = data.length*(interleavedHalfFloat ? 2 : 4);
		
		if (interleavedHalfFloat) { 
			ShortBuffer s_buffer = Utility.createShortBuffer(data.length);
			float_buffer = s_buffer;
			for (float f : data) {
				s_buffer.put(Utility.toHalf(f));
			}
		}else {
			FloatBuffer f_buffer = Utility.createFloatBuffer(data.length);
			float_buffer = f_buffer;
			Utility.copy(data, 0, f_buffer, data.length);
		}
		
		// Rewinds so glBufferData reads from the first element.
		float_buffer.position(0);
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		gl.glBufferData(GLES20.GL_ARRAY_BUFFER, byteSize, float_buffer, GLES20.GL_STATIC_DRAW);
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	
		// 2. Load the index buffer
		indexBuffer = Utility.createShortBuffer(meshData.indices.length);
		indexBuffer.put(meshData.indices);
		indexBuffer.position(0);
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// Size in bytes: two per short index.
		gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, meshData.indices.length*2, indexBuffer, GLES20.GL_STATIC_DRAW);
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
				
		frameCount = meshData.frameCount;
		indexCount = indexBuffer.capacity();
	}
	
	@Override
	public void render(GlApi gl, ShaderProgram shader, int startFrameNum, int nextFrame, float blend) {
		int byteOffset;
		
		if (startFrameNum >= frameCount || startFrameNum < 0) {
			Log2.error("ERROR: InterleavedMesh.render (" + name + ") given a frameNum outside of frames.length: " + startFrameNum);
			startFrameNum = 0;
		}

		// Skips whole earlier frames; frame 2 of a 100-vertex mesh with stride 32 starts 6400
		// bytes in.
		byteOffset = startFrameNum*vertexCount*stride;
		
		shader.setAttribPointer(gl, 0, vertexBufferId, componentType, false, stride, byteOffset + positionOffset);
		shader.setAttribPointer(gl, 1, vertexBufferId, componentType, false, stride, byteOffset + normalOffset);
		shader.setAttribPointer(gl, 4, vertexBufferId, componentType, false, stride, byteOffset + texCoordOffset);
		
		if (colorOffset > 0)
			shader.setAttribPointer(gl, 2, vertexBufferId, componentType, false, stride, byteOffset + colorOffset);
	
		if (tangentOffset > 0)
			shader.setAttribPointer(gl, 3, vertexBufferId, componentType, false, stride, byteOffset + tangentOffset);

		// Left bound after return so an indexed draw that follows reads from this mesh's indices.
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		
	}
}
