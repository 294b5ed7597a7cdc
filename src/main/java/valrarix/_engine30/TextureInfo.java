/*
 * An immutable record filled once by a loader. id and type are the name and target that a bind
 * takes. The two size pairs can be compared to tell whether the image was resized for upload.
 */
package valrarix._engine30;

/**
 * A loaded texture: its GL name and target, the size it was uploaded at and the size of the
 * image it came from.
 */
public final class TextureInfo {
	public final int id;
	public final int type;
	public final int width;
	public final int height;
	public final int originalWidth;
	public final int originalHeight;

	public TextureInfo(int id, int type, int width, int height, int originalWidth, int originalHeight) {
		this.id = id;
		this.type = type;
		this.width = width;
		this.height = height;
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
	}
}
