/*
 * Pairs the visible size from a PKM header with the ETC1 block data, ready for
 * glCompressedTexImage2D.
 */
package valrarix._engine30;

import java.nio.ByteBuffer;

/**
 * An ETC1 compressed image read from a PKM file: its size and its blocks.
 */
public class Etc1Image {
	/**
	 * The unpadded size from the header, which the upload passes to GL.
	 */
	private final int width, height;
	private final ByteBuffer data;

	public Etc1Image(int width, int height, ByteBuffer data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Direct, native order, positioned at 0.
	 */
	public ByteBuffer getData() {
		return data;
	}
}
