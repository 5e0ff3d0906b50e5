package br.com.dorrenex.api.boleto.embedded.io.nayuki.qrcodegen;

/**
 * An appendable sequence of bits (0s and 1s).
 */
final class BitBuffer {

  private byte[] data;

  private int bitLength;

  /**
   * Constructs an empty bit buffer (length 0).
   */
  public BitBuffer() {
    data = new byte[16];
    bitLength = 0;
  }

  public int bitLength() {
    return bitLength;
  }

  /**
   * Returns a new copy of the underlying byte array, whose length is
   * (bitLength + 7) / 8.
   * 
   * @return the new copy of the underlying byte array (not {@code null})
   */
  public byte[] getBytes() {
    // Rounds up to whole bytes; 9 bits give 2 bytes, and the trailing unused bits are zero.
    return ArrayUtils.copyOf(data, (bitLength + 7) / 8);
  }

  /**
   * Appends the specified number of bits (0 or 1) of the specified value to
   * this buffer. Requires 0 &#8804; len &#8804; 32 and, when len &lt; 32,
   * {@code (val >>> len) == 0}.
   * 
   * @param val
   *          value to append (unsigned)
   * @param len
   *          the length of bits to append
   */
  public void appendBits(int val, int len) {
    // The len < 32 guard is needed because Java masks shift counts, so val >>> 32 equals val.
    if (len < 0 || len > 32 || (len < 32 && val >>> len != 0))
      throw new IllegalArgumentException("Value out of range");

    // Bits are only ORed in, so they depend on unused bytes still being zero after growth.
    ensureCapacity(bitLength + len);
    // Bits go most significant first; at bitLength 10 the bit lands in byte 1 at shift 5.
    for (int i = len - 1; i >= 0; i--, bitLength++) // Append bit by bit
      data[bitLength >>> 3] |= ((val >>> i) & 1) << (7 - (bitLength & 7));
  }

  /**
   * Appends the content of the specified segment to this buffer.
   * 
   * @param segment
   *          the segment whose data is to be appended (not {@code null})
   */
  public void appendData(QrSegment segment) {
    if (segment == null)
      throw new NullPointerException();

    ensureCapacity(bitLength + segment.bitLength);
    for (int i = 0; i < segment.bitLength; i++, bitLength++) { // Append bit
                                                                // by bit
      int bit = segment.getByte(i >>> 3) >>> (7 - (i & 7)) & 1;
      data[bitLength >>> 3] |= bit << (7 - (bitLength & 7));
    }
  }

  // Ensures that the bit buffer's capacity measured in bits is at least
  // the specified value (in bits), increasing the array capacity if needed.
  // Never shrinks the bit buffer and array when the length decreases.
  private void ensureCapacity(int minBits) {
    // Doubling from the initial 16 bytes (128 bits) keeps appends amortized linear.
    while (data.length * 8 < minBits)
      data = ArrayUtils.copyOf(data, data.length * 2);
  }

}
