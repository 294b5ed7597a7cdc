/*
 * Checks a DDS header, picks the GL S3TC format from its fourCC, then reads exactly as many bytes
 * as the first mip level of that size needs. Every failure, including a stream that ends early,
 * becomes a logged null result.
 */
package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the first mip level of a DXT1, DXT3 or DXT5 DDS file.
 */
public class CompressedTextureLoader {
	private static final int DXT1 = 0x83F0, DXT3 = 0x83F2, DXT5 = 0x83F3;

	/**
	 * The file starts with "DDS " and a 124-byte little-endian header: height at byte 12 of the
	 * file, width at 16, the pixel format's fourCC at 84; the first level follows. Returns null,
	 * after logging, when the stream is short or not DXT1/3/5. The stream is left open.
	 */
	public static CompressedTexture load(InputStream stream) {
		try {
			DataInputStream in = new DataInputStream(stream);
			byte[] header = new byte[128];
			// Reads the 4 magic bytes plus the 124-byte header; readFully throws EOFException, an
			// IOException, when fewer arrive.
			in.readFully(header);

			String magic = new String(header, 0, 4, "US-ASCII");
			String fourCC = new String(header, 84, 4, "US-ASCII");
			int height = u32(header, 12);
			int width = u32(header, 16);
			int format;

			if (!magic.equals("DDS ")) {
				throw new IOException("not a DDS file");
			} else if (fourCC.equals("DXT1")) {
				format = DXT1;
			} else if (fourCC.equals("DXT3")) {
				format = DXT3;
			} else if (fourCC.equals("DXT5")) {
				format = DXT5;
			} else {
				throw new IOException("unsupported format " + fourCC);
			}
			// u32 gives a negative int for a stored value of 2^31 or more; this check rejects that
			// along with 0.
			if (width <= 0 || height <= 0) {
				throw new IOException("bad size " + width + "x" + height);
			}

			// 4x4 blocks of 8 bytes (DXT1) or 16 bytes.
			byte[] data = new byte[Math.max(1, (width + 3)/4)*Math.max(1, (height + 3)/4)*(format == DXT1 ? 8 : 16)];
			// The size above rounds partial blocks up: a 100x60 DXT5 image is 25*15 blocks of 16
			// bytes, 6000 bytes, and as DXT1 it is 3000.
			in.readFully(data);
			return new CompressedTexture(data, width, height, format);
		} catch (IOException e) {
			Log2.error("CompressedTextureLoader: can't read DDS: " + e);
			return null;
		}
	}

	private static int u32(byte[] b, int offset) {
		// Assembles four bytes little-endian; each & 0xff stops a byte's sign from spreading into
		// the higher bits.
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
	}
}
