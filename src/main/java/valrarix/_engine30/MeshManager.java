package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Holds a cache of any mesh that has been loaded that is accessed by a simple name
 * when requested. Model data is read from /res/raw, or else from a ".model" file in the assets.
 */
public class MeshManager {

	private String packageName;
	private Context context;
	
	/**
	 * One-entry lookup cache. Names are compared with ==, so an equal but distinct String goes
	 * through the map instead.
	 */
	private String lastName = null;
	private RenderPass lastMesh = null;
	
	public MeshManager(Context context) {
		this.context = context;
		this.packageName = context.getPackageName();
	}
	
	/**
	 * Maps a mesh name to its loaded RenderPass.
	 */
	private HashMap<String, RenderPass> meshCache = new HashMap<String, RenderPass>();
	
	/**
	 * Caches a simple placeholder mesh under the given name.
	 * */
	private synchronized void addPlaceholder(GlApi gl, String filename) {
		final float[] vertices, texCoords;
		final byte[] normals;
		final short[] indices;
		RenderPass newMesh;
		MeshData data;
		
		// A single triangle listed twice in opposite winding, so a face points each way.
		vertices = new float[] { -1, 0, -1, 0, 0, 1, 1, 0, -1 };
		normals = new byte[]{ 127, 0, 0, 127, 0, 0, 127, 0, 0 };
		texCoords = new float[]{ -1, -1, 0, 1, 1, -1 };
		indices = new short[]{ 0, 1, 2, 1, 0, 2 };
				
		data = new MeshData(vertices, normals, texCoords, null, indices, 1);

		newMesh = new RenderPass();
		newMesh.load(gl, data, false);
		meshCache.put(filename, newMesh);
	}

	/**
	 * Loads the mesh and adds it to its internal cache, will check the cache for an already loaded mesh.
	 * @param gl		GL context (needed to load it onto the graphics card)
	 * @param meshData  Our meshdata
	 * @param interleavedNormals Whether tangents are computed before loading
	 * @param meshResult The mesh to load into, or null to create a new one
	 * @return The loaded renderable mesh
	 */
	public synchronized RenderPass loadFromData(GlApi gl, MeshData meshData, boolean interleavedNormals, RenderPass meshResult) {
		RenderPass newMesh;
		// The cache is keyed by meshData.name. On a hit, meshResult is ignored and no load
		// happens.
		if (isLoaded(meshData.name)) {
			return getCachedMesh(meshData.name);
		} else {
			if (meshResult == null) {
				// Single-frame meshes become InterleavedMesh; multi-frame ones stay RenderPass.
				if (meshData.frameCount == 1) {
					newMesh = new InterleavedMesh();
				} else {
					newMesh = new RenderPass();
				}
			} else {
				newMesh = meshResult;
			}
			
			newMesh.load(gl, meshData, interleavedNormals);
			meshCache.put(meshData.name, newMesh);
			return newMesh;
		}
	}	
	
	/**
	 * Loads the mesh and adds it to its internal cache, will check the cache for an already loaded mesh.
	 * @param gl		GL context (needed to load it onto the graphics card)
	 * @param filename	The raw resource or asset name of the model
	 * @return The loaded renderable mesh, or a placeholder if the model could not be read
	 */
	public synchronized RenderPass loadModel(GlApi gl, String filename) {
		return loadMeshWithReuse(gl, filename, false, null);
	}

	public synchronized RenderPass loadMeshWithReuse(GlApi gl, String filename, boolean interleavedNormals, RenderPass meshResult) {
		final MeshData meshData;
		
		if (isLoaded(filename)) {
			// We've previously loaded this
			Log2.info("MeshManager: Already loaded " + filename);
			return getCachedMesh(filename);
		} else {
			// Not in our cache yet
			meshData = readModel(filename);
			// The placeholder is cached under the filename, so later requests reuse it instead of
			// trying to read the file again.
			if (meshData == null) {
				addPlaceholder(gl, filename);
				return getCachedMesh(filename);
			} else {
				// Load it for real!
				return loadFromData(gl, meshData, interleavedNormals, meshResult);
			}
		} 
	}
	
	public synchronized void unloadAll(GlApi gl) {
		Log2.info("MeshManager unloading all meshes");
		RenderPass mesh;
		// Each mesh releases its GL buffers before the map is cleared. Resetting the last-lookup
		// fields stops an unloaded mesh from being returned.
		for (String key : meshCache.keySet()) {
			mesh = meshCache.get(key);
			mesh.unload(gl);
		}
		meshCache.clear();
		lastName = null;
		lastMesh = null;		
	}
	
	public boolean isLoaded(String filename) {
		return meshCache.containsKey(filename);
	}
	
	public RenderPass getModel(GlApi gl, String filename) {
		RenderPass mesh;
		if (filename == lastName)
			return lastMesh;
		
		mesh = meshCache.get(filename);
		if (mesh == null) {
			Log2.info("MeshManager: Couldn't find " + filename + ", attempting to load...");
			// loadModel leaves either the real mesh or a placeholder in the cache, so the second
			// lookup normally finds one.
			loadModel(gl, filename);
			mesh = meshCache.get(filename);
		}
		lastName = filename;
		lastMesh = mesh;
		return mesh;
	}
	
	public RenderPass getCachedMesh(String filename) {
		RenderPass mesh;
		if (filename == lastName)
			return lastMesh;
		
		mesh = meshCache.get(filename);
		if (mesh == null) {
			Log2.error("MeshManager: ERROR: Couldn't find " + filename + ", cannot load on demand, returning null...");
			return null; 
		}
		lastName = filename;
		lastMesh = mesh;
		return mesh;
	}
	
	public MeshData readModel(String modelResourceName) {
		MeshData result;
		InputStream modelStream = null;
		
		try {
			Resources resources = context.getResources();
			// getIdentifier returns 0 when there is no raw resource. The fallback then opens the
			// asset with a ".model" suffix.
			int resourceId = resources.getIdentifier(modelResourceName, "raw", packageName);
			
			if (resourceId != 0) {
				modelStream = resources.openRawResource(resourceId);
			} else {
				modelStream = resources.getAssets().open(modelResourceName + ".model");
			}
			
		} catch (Exception e) {
			Log2.error("MeshManager: ERROR opening " + modelResourceName);
			return null;
		}

		Log2.info("MeshManager reading " + modelResourceName);
		result = RenderPass.parse(modelResourceName, modelStream);

		// A failed close is ignored; the model has already been parsed.
		try {
			modelStream.close();
		} catch (IOException e) {
		}
		
		return result;
	}
	
}
