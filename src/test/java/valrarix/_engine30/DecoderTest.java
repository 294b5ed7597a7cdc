/*
 * Robolectric tests of the image decoders, run on byte arrays built in memory. They check
 * TgaDecoder's row order, channel swap and padding, and CompressedTextureLoader reading the first
 * level of DXT1 and DXT5 DDS data. They also check that other formats or junk give null, and that
 * Etc1Loader reads the size from a PKM header and rejects another version.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
	/** A TGA file: header, idLength zero bytes, then pixels. */
	private static ByteArrayInputStream tga(int type, int w, int h, int bits, int desc, int idLength, int... pixels) {
		// Only the low byte of w and h is written, so test sizes must stay under 256. The colour
		// map type stays 0, so the decoder skips only the ID.
		byte[] b = new byte[18 + idLength + pixels.length];
		b[0] = (byte) idLength;
		b[2] = (byte) type;
		b[12] = (byte) w;
		b[14] = (byte) h;
		b[16] = (byte) bits;
		b[17] = (byte) desc;
		for (int i = 0; i < pixels.length; i++)
			b[18 + idLength + i] = (byte) pixels[i];
		return new ByteArrayInputStream(b);
	}

	private static byte[] bytes(ByteBuffer b) {
		byte[] a = new byte[b.remaining()];
		// Reads through a duplicate, so the chunk's own buffer keeps its position.
		b.duplicate().get(a);
		return a;
	}

	private static byte[] decode(ByteArrayInputStream in, int w, int h, int bits) throws Exception {
		BufferChunk c = new TgaDecoder().decode(in);
		assertEquals(w, c.width);
		assertEquals(h, c.height);
		assertEquals(bits, c.bitsPerPixel);
		return bytes(c.pixels);
	}

	@Test
	public void tgaRowsAndChannelsAsGlTakesThem() throws Exception {
		// 24-bit bottom-first 2x2: BGR -> RGB, rows of 6 padded to 8
		assertArrayEquals(new byte[] { 3, 2, 1, 6, 5, 4, 0, 0, 9, 8, 7, 12, 11, 10, 0, 0 },
				decode(tga(2, 2, 2, 24, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), 2, 2, 24));
		// 32-bit top-first 1x2: rows flipped, BGRA -> RGBA
		assertArrayEquals(new byte[] { 7, 6, 5, 8, 3, 2, 1, 4 },
				decode(tga(2, 1, 2, 32, 0x20, 0, 1, 2, 3, 4, 5, 6, 7, 8), 1, 2, 32));
		// 8-bit grey after a 2-byte image id: no swap, row padded to 4
		assertArrayEquals(new byte[] { 9, 8, 7, 0 }, decode(tga(3, 3, 1, 8, 0, 2, 9, 8, 7), 3, 1, 8));
		// Type 10 is neither accepted type, so decode throws after the header without reading
		// pixels.
		assertThrows(java.io.IOException.class, () -> new TgaDecoder().decode(tga(10, 1, 1, 24, 0, 0, 1, 2, 3)));
	}

	private static ByteArrayInputStream dds(String fourCC, int w, int h, int dataLength) {
		// Height goes at offset 12, width at 16 and the FourCC at 84. The other header bytes stay
		// zero.
		ByteBuffer b = ByteBuffer.allocate(128 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
		b.put("DDS ".getBytes()).putInt(12, h).putInt(16, w).position(84);
		b.put(fourCC.getBytes());
		// Each data byte is its own offset cast to byte, so the first data byte reads back as
		// (byte) 128.
		for (int i = 128; i < 128 + dataLength; i++)
			b.put(i, (byte) i);
		return new ByteArrayInputStream(b.array());
	}

	@Test
	public void ddsReadsFirstLevelOfDxt1AndDxt5() {
		// DXT1 6x2: 2x1 blocks of 8 bytes; the 8 bytes after are the next level
		CompressedTexture t = CompressedTextureLoader.load(dds("DXT1", 6, 2, 24));
		// 0x83F0 and 0x83F3 are the codes getFormat is expected to return for DXT1 and DXT5.
		assertEquals(0x83F0, t.getFormat());
		assertEquals(6, t.width);
		assertEquals(2, t.height);
		assertEquals(16, t.data.length);
		assertEquals((byte) 128, t.data[0]);
		t = CompressedTextureLoader.load(dds("DXT5", 8, 8, 64)); // 2x2 blocks of 16 bytes
		assertEquals(0x83F3, t.getFormat());
		assertEquals(64, t.data.length);
		// An unhandled FourCC and a stream without the DDS magic both give null rather than an
		// exception.
		assertNull(CompressedTextureLoader.load(dds("ATI2", 4, 4, 16)));
		assertNull(CompressedTextureLoader.load(new ByteArrayInputStream("garbage".getBytes())));
	}

	@Test
	public void pkmHeaderGivesSize() throws Exception {
		// After the six-byte magic come big-endian shorts: type 0, padded size 8x4, then the size
		// 7x3 that getWidth and getHeight report.
		ByteBuffer b = ByteBuffer.allocate(16 + 16); // big-endian
		b.put("PKM 10".getBytes()).putShort((short) 0).putShort((short) 8).putShort((short) 4)
				.putShort((short) 7).putShort((short) 3);
		Etc1Image image = Etc1Loader.createTexture(new ByteArrayInputStream(b.array()));
		assertEquals(7, image.getWidth());
		assertEquals(3, image.getHeight());
		assertEquals(16, image.getData().capacity()); // (8/4)*(4/4) blocks of 8
		// Byte 4 is the first version digit, so the magic becomes "PKM 20", which must throw.
		b.put(4, (byte) '2');
		assertThrows(java.io.IOException.class,
				() -> Etc1Loader.createTexture(new ByteArrayInputStream(b.array())));
	}
}
