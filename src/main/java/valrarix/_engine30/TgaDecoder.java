/*
 * Parses the 18-byte header, skips the image ID and any colour map, and reads width*height packed
 * pixels. It then copies them row by row into a direct buffer, reordering rows and channels on the
 * way. The result is a BufferChunk that records this decoder.
 */
package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads an uncompressed TGA image: true colour (type 2, 24 or 32 bits) or grey (type 3, 8 bits).
 */
public class TgaDecoder {

	/**
	 * Returns the image with its width, height, bitsPerPixel and pixels as glTexImage2D takes
	 * them: bottom row first, channels L, RGB or RGBA, each row padded to a multiple of 4 bytes
	 * (GL's default unpack alignment). Throws IOException for another type or depth, or a short
	 * stream. The stream is left open.
	 */
	public BufferChunk decode(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[18];
		in.readFully(header);

		int idLength = header[0] & 0xff;
		int colorMapType = header[1] & 0xff;
		int imageType = header[2] & 0xff;
		// Colour map size is the entry count times the entry width rounded up to whole bytes. For
		// example, 256 entries of 24 bits give 768 bytes to skip.
		int colorMapBytes = colorMapType == 0 ? 0 : u16(header, 5)*(((header[7] & 0xff) + 7)/8);
		int width = u16(header, 12);
		int height = u16(header, 14);
		int bits = header[16] & 0xff;
		// Bit 5 of the descriptor set means the file stores its top row first; when clear, rows
		// are already bottom first, as GL expects.
		boolean topFirst = (header[17] & 0x20) != 0;

		if (!(imageType == 2 && (bits == 24 || bits == 32)) && !(imageType == 3 && bits == 8)) {
			throw new IOException("TGA type " + imageType + " with " + bits + " bits per pixel is not supported");
		}
		// Reads the bytes into a throwaway array so the stream is positioned at the first pixel.
		in.readFully(new byte[idLength + colorMapBytes]);

		int pixelBytes = bits/8;
		int rowBytes = width*pixelBytes;
		// Rounds up to a multiple of 4: a 3-pixel RGB row of 9 bytes becomes 12. The padding stays
		// zero because allocateDirect zero-fills the buffer.
		int paddedRowBytes = (rowBytes + 3) & ~3;
		byte[] pixels = new byte[rowBytes*height];
		in.readFully(pixels);

		ByteBuffer out = Utility.allocateByteBuffer(paddedRowBytes*height);
		for (int y = 0; y < height; ++y) {
			// For top-first files, output row 0 takes the last stored row, so the buffer always
			// starts with the bottom row.
			int row = topFirst ? height - 1 - y : y;
			((Buffer)out).position(y*paddedRowBytes);
			out.put(pixels, row*rowBytes, rowBytes);
			if (pixelBytes > 1) {
				// BGR(A) to RGB(A): swap the first and third byte of each pixel.
				for (int i = y*paddedRowBytes; i < y*paddedRowBytes + rowBytes; i += pixelBytes) {
					// Absolute get and put leave the position alone, so the bulk put for the next
					// row is not disturbed.
					byte b = out.get(i);
					out.put(i, out.get(i + 2));
					out.put(i + 2, b);
				}
			}
		}
		((Buffer)out).position(0);

		BufferChunk chunk = new BufferChunk(this);
		chunk.width = width;
		chunk.height = height;
		chunk.bitsPerPixel = bits;
		chunk.pixels = out;
		return chunk;
	}

	private static int u16(byte[] b, int offset) {
		// Little-endian 16-bit field: for example, bytes 0x00 0x01 give 256.
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8;
	}
}
