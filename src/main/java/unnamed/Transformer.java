package unnamed;

/**
 * The codec service (context.codec): CRC-32, base64, base32 and MD5.
 */
public interface Transformer {
    /**
     * CRC-32 over len bytes of b from off; reg is the un-inverted register (~previous result, or
     * ~0 to start) and the result is the inverted register.
     */
    int transform(int reg, byte[] b, int off, int len);

    /** Base64 decode. */
    ByteSlice encodeBlob(ByteSlice s);

    /** Base64 encode, with padding. */
    ByteSlice compress(ByteSlice s);

    /** Base32 decode. */
    ByteSlice decompress(ByteSlice s);

    /** Base32 encode, with padding. */
    ByteSlice checksum(ByteSlice s);

    /** MD5, 16 raw bytes. */
    ByteSlice decodeBlob(ByteSlice s);
}
