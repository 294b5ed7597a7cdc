package valrarix._engine30;

import java.util.HashMap;

/**
 * Holds the raw data of a mesh, as read from a model file or built in code,
 * before it is uploaded as a renderable mesh.
 */
public class MeshData {
	public String name;
	
	public HashMap attributes;
	
	/**
	 * Vertex positions: three floats per vertex, stored frame after frame, so frame f starts at
	 * float f*3*getVertexCount().
	 */
	public final float[] vertices;
	/**
	 * Three signed bytes per vertex per frame, in the same order as vertices.
	 */
	public final byte[] normals;
	/**
	 * Two floats per vertex. Frame 0's set is reused for every frame.
	 */
	public final float[] texCoords;
	/**
	 * Four bytes per vertex per frame (RGBA), in the same order as vertices, read as unsigned. May
	 * be null.
	 */
	public final byte[] colors;
	/**
	 * Three indices per triangle, shared by every frame.
	 */
	public final short[] indices;
	/**
	 * Null until computeTangents() fills it with three floats per vertex per frame.
	 */
	public float[] tangents;
	
	public final int frameCount; // The number of frames (vertice/normal data)
	
	/**
	 * Vertices per frame: two frames of 100 vertices give 600 floats, and 600/3/2 = 100. A
	 * frameCount of zero throws ArithmeticException.
	 */
	public int getVertexCount() {
		return vertices.length/3/frameCount;
	}
	
	public MeshData(float[] vertices, byte[] normals, float[] texCoords, byte[] colors, short[] indices, int frameCount) {
		this.vertices = vertices;
		this.normals = normals;
		this.texCoords = texCoords;
		this.colors = colors;
		this.indices = indices;
		this.frameCount = frameCount;
	}
	
	/**
	 * Finishes the tangent of one vertex. vertexIndex counts across all frames
	 * (frame*vertexCount + vertex).
	 */
	private static void finishTangent(float[] tangents, float[] tangentSums, float[] bitangentSums, byte[] normals, int vertexIndex) {
		Vector3 normal, tangent;
		float handedness;
		
		// Grab the vertex normal and the tangent accumulated for this vertex
		normal = Vector3.of(normals[vertexIndex*3+0], normals[vertexIndex*3+1], normals[vertexIndex*3+2]);
		tangent = new Vector3(tangentSums[vertexIndex*3+0], tangentSums[vertexIndex*3+1], tangentSums[vertexIndex*3+2]);

		// The tangent written out is the summed tangent less its part along the normal,
		// normalized, so it is perpendicular to the normal.
		normal.normalize();
		float along = normal.dot(tangent.x, tangent.y, tangent.z);
		tangent.add(-normal.x*along, -normal.y*along, -normal.z*along);
		tangent.normalize();
		
		// Calculate the handedness of the local tangent space.
		Vector3 vn = Vector3.of(normals[vertexIndex*3+0], normals[vertexIndex*3+1], normals[vertexIndex*3+2]);
	    Vector3.cross( vn, vn, tangent);
		// A negative dot product with the summed bitangent marks a mirrored UV mapping, and the
		// tangent is written negated.
		if (vn.dot(bitangentSums[vertexIndex*3+0], bitangentSums[vertexIndex*3+1], bitangentSums[vertexIndex*3+2]) < 0.0f) {
			handedness = -1.0f;
		} else {
			handedness = 1.0f;
		}
		
		// Dividing by ±1 is the same as multiplying, so only the sign changes.
		tangents[vertexIndex*3+0] = tangent.x/handedness;
		tangents[vertexIndex*3+1] = tangent.y/handedness;
		tangents[vertexIndex*3+2] = tangent.z/handedness;
	}
	
	/**
	 * Adds one triangle's UV-derived tangent and bitangent to each of its three corners. Shared
	 * vertices end up with the sum over all adjacent triangles. frameOffset is a float offset into
	 * the frame.
	 */
	private static void accumulateTangents(float[] tangents, float[] bitangents, float[] vertices, float[] texCoords, int frameOffset, int i0, int i1, int i2) {
		float[] dv = new float[6], tangentTmp = new float[3], bitangentTmp = new float[3];
		
		float det;
		
		// Position deltas of the two triangle edges, per axis
		dv[0] = vertices[i1*3+frameOffset+0] - vertices[i0*3+frameOffset+0];
		dv[1] = vertices[i2*3+frameOffset+0] - vertices[i0*3+frameOffset+0];
		
		dv[2] = vertices[i1*3+frameOffset+1] - vertices[i0*3+frameOffset+1];
		dv[3] = vertices[i2*3+frameOffset+1] - vertices[i0*3+frameOffset+1];
		
		dv[4] = vertices[i1*3+frameOffset+2] - vertices[i0*3+frameOffset+2];
		dv[5] = vertices[i2*3+frameOffset+2] - vertices[i0*3+frameOffset+2];
		
		// Texture coordinate deltas of the two triangle edges
		float[] dt = new float[4];
		// Texture coordinates take no frame offset because every frame shares them.
		dt[0] = texCoords[i1*2+0] - texCoords[i0*2+0];
		dt[1] = texCoords[i2*2+0] - texCoords[i0*2+0];
		
		dt[2] = texCoords[i1*2+1] - texCoords[i0*2+1];
		dt[3] = texCoords[i2*2+1] - texCoords[i0*2+1];
		
		// Determinant of the UV edge matrix. With dt = (1,0,0,1) it is 1, and the tangent equals
		// the first position edge.
		det = dt[0] * dt[3] - dt[1] * dt[2];
		
		// Skipping the zero case avoids dividing by zero. Such a triangle adds nothing to its
		// vertices.
		if (det != 0.0f) {
			float invDet = 1.0f / det;
			
			tangentTmp[0] = (dt[3] * dv[0] - dt[2] * dv[1]) * invDet;
			tangentTmp[1] = (dt[3] * dv[2] - dt[2] * dv[3]) * invDet;
			tangentTmp[2] = (dt[3] * dv[4] - dt[2] * dv[5]) * invDet;
			
			bitangentTmp[0] = (dt[0] * dv[1] - dt[1] * dv[0]) * invDet;
			bitangentTmp[1] = (dt[0] * dv[3] - dt[1] * dv[2]) * invDet;
			bitangentTmp[2] = (dt[0] * dv[5] - dt[1] * dv[4]) * invDet;
			
		} else {
			// Cannot construct tangent, probably a poor triangle (e.g. all same UV coors)
			tangentTmp[0] = 0.0f;
			tangentTmp[1] = 0.0f;
			tangentTmp[2] = 0.0f;
			
			bitangentTmp[0] = 0.0f;
			bitangentTmp[1] = 0.0f;
			bitangentTmp[2] = 0.0f;
		}
				
		tangents[frameOffset+i0*3+0]   += tangentTmp[0];
		tangents[frameOffset+i0*3+1] += tangentTmp[1];
		tangents[frameOffset+i0*3+2] += tangentTmp[2];
		
		tangents[frameOffset+i1*3+0]   += tangentTmp[0];
		tangents[frameOffset+i1*3+1] += tangentTmp[1];
		tangents[frameOffset+i1*3+2] += tangentTmp[2];
		
		tangents[frameOffset+i2*3+0]   += tangentTmp[0];
		tangents[frameOffset+i2*3+1] += tangentTmp[1];
		tangents[frameOffset+i2*3+2] += tangentTmp[2];
		
		bitangents[frameOffset+i0*3+0]   += bitangentTmp[0];
		bitangents[frameOffset+i0*3+1] += bitangentTmp[1];
		bitangents[frameOffset+i0*3+2] += bitangentTmp[2];
		
		bitangents[frameOffset+i1*3+0]   += bitangentTmp[0];
		bitangents[frameOffset+i1*3+1] += bitangentTmp[1];
		bitangents[frameOffset+i1*3+2] += bitangentTmp[2];
		
		bitangents[frameOffset+i2*3+0]   += bitangentTmp[0];
		bitangents[frameOffset+i2*3+1] += bitangentTmp[1];
		bitangents[frameOffset+i2*3+2] += bitangentTmp[2];
		
	}
	
	/**
	 * Replaces any earlier tangents. Indices beyond the last full triangle are ignored.
	 */
	public void computeTangents() {
		int vertexCount;
		int triangleCount;
		float[] tangentSums;
		float[] bitangentSums;
		
		vertexCount = getVertexCount();
		triangleCount = indices.length/3;
		tangentSums = new float[vertexCount*3*frameCount];
		bitangentSums = new float[vertexCount*3*frameCount];
		tangents = new float[vertexCount*3*frameCount];
		
		// Every triangle must be accumulated before any vertex is finished, because each vertex
		// needs the sum from all of its triangles.
		for (int i = 0; i < frameCount; ++i) {
			for (int j = 0; j < triangleCount; ++j) {
				// Float offset of frame i: frame 2 of a 100-vertex mesh starts at 2*3*100 = 600.
				accumulateTangents(tangentSums, bitangentSums, vertices, texCoords, (i*3*vertexCount),
						indices[j*3+0],
						indices[j*3+1],
						indices[j*3+2]);
			}
		}
		
		for (int i = 0; i < frameCount; ++i) {
			for (int j = 0; j < vertexCount; ++j) {
				finishTangent(tangents, tangentSums, bitangentSums, normals, i*vertexCount+j);
			}
		}
		
	}
	
	// A general interleaved version of the data
	private float[] interleavedData;
	private boolean interleaved;
	
	/**
	 * Each vertex is written as position, then normal (if withNormals), uv, color (if colors), then
	 * tangent (if tangents). InterleavedMesh.computeOffsets assumes this same order.
	 */
	public void buildInterleaved(boolean withNormals) {
		int i;
		int vertexCount;
		int length = 0;
		int b;
		Vector3 v = new Vector3();
		
		// Total float count of the interleaved array
		length = vertices.length + texCoords.length*frameCount;
		if (withNormals) {
			length += normals.length;
		}
		if (colors != null) {
			length += colors.length;
		}
		
		interleavedData = new float[length + (tangents != null ? tangents.length : 0)];
		b = 0;
		
		vertexCount = getVertexCount();
		int end_i = getVertexCount() * frameCount;
		for (i = 0; i < end_i; ++i) {
			interleavedData[b++] = vertices[i*3];
			interleavedData[b++] = vertices[i*3+1];
			interleavedData[b++] = vertices[i*3+2];
			
			if (withNormals) {
				v.set(normals[i*3], normals[i*3+1], normals[i*3+2]);
				// Byte normals are rescaled to unit length here.
				v.normalize();
				interleavedData[b++] = v.x;
				interleavedData[b++] = v.y;
				interleavedData[b++] = v.z;
			}
			
			// i % vertexCount maps every frame back onto the single uv set.
			interleavedData[b++] = texCoords[(i % vertexCount)*2];
			interleavedData[b++] = texCoords[(i % vertexCount)*2+1];
			
			if (colors != null) {
				// Masking with 0xff reads the signed byte as 0..255, so byte -1 becomes 1.0.
				interleavedData[b++] = (colors[i*4] & 0xff)/255f;
				interleavedData[b++] = (colors[i*4+1] & 0xff)/255f;
				interleavedData[b++] = (colors[i*4+2] & 0xff)/255f;
				interleavedData[b++] = (colors[i*4+3] & 0xff)/255f;
			}

			if (tangents != null) {
				interleavedData[b++] = tangents[i*3];
				interleavedData[b++] = tangents[i*3+1];
				interleavedData[b++] = tangents[i*3+2];
			}
			
		}		
		
		// Records which variant is cached, so getInterleavedData rebuilds only when the flag
		// changes.
		interleaved = withNormals;
		
	}
	
	public float[] getInterleavedData(boolean withNormals) {
		if (interleavedData == null || withNormals != interleaved)
			buildInterleaved(withNormals);
		return interleavedData;
	}
	
}
