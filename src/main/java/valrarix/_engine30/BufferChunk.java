package valrarix._engine30;

import java.nio.ByteBuffer;

/**
 * An image decoded by a TgaDecoder: its size, bits per pixel and pixels.
 */
class BufferChunk {
  final TgaDecoder owner;

  ByteBuffer buffer, pixels;
  int width, height;
  int count, bitsPerPixel, offset;

  BufferChunk(TgaDecoder owner) {
    this.owner = owner;
    // Starts with a 15-byte heap buffer.
    this.buffer = ByteBuffer.allocate(15);
  }
}
