/*
 * Parses a PKM header, copies the block data into a buffer held by an Etc1Image, and uploads it
 * with glCompressedTexImage2D as ETC1. Parsing throws on bad input, and the upload always uses the
 * ETC1 format.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads and uploads ETC1 PKM files where android.opengl.ETC1Util is missing (below API 8).
 */
public class Etc1Loader {
	private static final int GL_ETC1_RGB8_OES = 0x8D64;

	/**
	 * Reads a PKM file: "PKM 10", then big-endian u16s format (0), padded width, padded height,
	 * width, height, then (padded width/4)*(padded height/4) blocks of 8 bytes. Throws IOException
	 * for another header or a short stream. The stream is left open.
	 */
	public static Etc1Image createTexture(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] magic = new byte[6];
		in.readFully(magic);
		if (!new String(magic, "US-ASCII").equals("PKM 10")) {
			throw new IOException("not a PKM file");
		}
		// All five fields are read before format is checked, so a short stream fails with
		// EOFException even when the format is wrong.
		int format = in.readUnsignedShort();
		int paddedWidth = in.readUnsignedShort();
		int paddedHeight = in.readUnsignedShort();
		int width = in.readUnsignedShort();
		int height = in.readUnsignedShort();
		if (format != 0) {
			throw new IOException("PKM format " + format + " is not ETC1");
		}

		// Sized from the padded dimensions: padded 64x32 gives 16*8 blocks of 8 bytes, 1024 bytes.
		byte[] blocks = new byte[(paddedWidth/4)*(paddedHeight/4)*8];
		in.readFully(blocks);
		ByteBuffer data = Utility.allocateByteBuffer(blocks.length);
		// put leaves the position at the end, so it is rewound right after this for GL to read
		// from the first block.
		data.put(blocks);
		((Buffer)data).position(0);
		return new Etc1Image(width, height, data);
	}

	/**
	 * Uploads image as GL_ETC1_RGB8_OES. fallbackFormat and fallbackType are not used: there is no
	 * software decoder for a GL without ETC1.
	 */
	public static void loadTexture(int target, int level, int border, int fallbackFormat, int fallbackType, Etc1Image image) {
		ByteBuffer data = image.getData();
		// imageSize is the whole buffer's capacity, while the dimensions passed are the unpadded
		// width and height.
		GLES20.glCompressedTexImage2D(target, level, GL_ETC1_RGB8_OES, image.getWidth(), image.getHeight(), border, data.capacity(), data);
	}
}
