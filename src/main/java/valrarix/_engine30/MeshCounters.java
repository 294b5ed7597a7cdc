/*
 * Counts of vertices, indices and frames, all zero at construction, tied to an owning RenderPass.
 */
package valrarix._engine30;

public class MeshCounters {
	final RenderPass owner;
	public int vertexCount;
	public int indexCount;
	public int frameCount;
	protected MeshCounters(RenderPass owner) {
		this.owner = owner;
		vertexCount = 0;
		indexCount = 0;
		frameCount = 0;
	}
}
