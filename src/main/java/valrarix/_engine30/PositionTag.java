/*
 * Stores, for each animation frame, a tag's position, up vector and forward vector in flat float
 * arrays, three entries per frame at index frame*3. Subclasses and same-package code set them, and
 * describe prints one frame.
 */
package valrarix._engine30;

public class PositionTag {

	private String name;
	private final float[] positions;
	private final float[] upVectors;
	private final float[] forwardVectors;
	
	/**
	 * frameCount fixes the array sizes; any frame index outside 0 to frameCount-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PositionTag(int frameCount) {
		positions = new float[frameCount*3];
		upVectors = new float[frameCount*3];
		forwardVectors = new float[frameCount*3];
	}
	
	public String describe(int frame) {
		return "Tag Pos " + positions[frame*3+0] + " " + positions[frame*3+1] + " " + positions[frame*3+2] + "   "
			 + "Up: " + upVectors[frame*3]+ " " + upVectors[frame*3+1] + " " + upVectors[frame*3+2] + "   "
			 + "Fw: " + forwardVectors[frame*3]+ " " + forwardVectors[frame*3+1] + " " + forwardVectors[frame*3+2];					 
	}
	
	protected void setPosition(float x, float y, float z, int frameId) {
		positions[frameId*3] = x;
		positions[frameId*3+1] = y;
		positions[frameId*3+2] = z;
	}
	
	protected void setName(String name) {
		this.name = name;
	}
	
	protected void setUp(float x, float y, float z, int frameId) {
		upVectors[frameId*3] = x;
		upVectors[frameId*3+1] = y;
		upVectors[frameId*3+2] = z;
	}

	protected void setForward(float x, float y, float z, int frameId) {
		forwardVectors[frameId*3] = x;
		forwardVectors[frameId*3+1] = y;
		forwardVectors[frameId*3+2] = z;
	}
	
	/**
	 * Shows frame 0 only, so it throws for a tag built with frameCount 0.
	 */
	@Override
	public String toString() {
		return describe(0);
	}

}
