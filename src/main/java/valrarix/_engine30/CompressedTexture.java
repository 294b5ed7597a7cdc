/*
 * Carries the block bytes, pixel size and GL format of one compressed image from the loader to the
 * upload.
 */
package valrarix._engine30;

/**
 * One level of an S3TC (DXT1/3/5) compressed image, as glCompressedTexImage2D takes it.
 */
public class CompressedTexture {
	/**
	 * Holds exactly the blocks for width x height, as sized by CompressedTextureLoader.
	 */
	public byte[] data;
	public int width, height;
	private final int format;

	public CompressedTexture(byte[] data, int width, int height, int format) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.format = format;
	}

	/**
	 * GL_COMPRESSED_RGB_S3TC_DXT1_EXT, GL_COMPRESSED_RGBA_S3TC_DXT3_EXT or
	 * GL_COMPRESSED_RGBA_S3TC_DXT5_EXT.
	 */
	public int getFormat() {
		return format;
	}
}
