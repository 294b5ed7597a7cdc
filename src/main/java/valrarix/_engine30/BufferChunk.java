package valrarix._engine30;

import java.nio.ByteBuffer;

/**
 * Buffer state held for a TgaDecoder.
 */
class BufferChunk {
  final TgaDecoder owner;

  ByteBuffer buffer, pendingBuffer;
  int capacity, stride;
  int count, index, offset;

  BufferChunk(TgaDecoder owner) {
    this.owner = owner;
    // Starts with a 15-byte heap buffer.
    this.buffer = ByteBuffer.allocate(15);
  }
}
