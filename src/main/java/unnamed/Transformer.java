package unnamed;

/**
 * The codec service (context.codec): CRC-32, base64, base32 and MD5.
 */
public interface Transformer {
    /**
     * CRC-32 over len bytes of b from off; reg is the un-inverted register (~previous result, or
     * ~0 to start) and the result is the inverted register.
     */
    int crc32(int reg, byte[] b, int off, int len);

    /** Base64 decode. */
    ByteSlice decodeBase64(ByteSlice s);

    /** Base64 encode, with padding. */
    ByteSlice encodeBase64(ByteSlice s);

    /** Base32 decode. */
    ByteSlice decodeBase32(ByteSlice s);

    /** Base32 encode, with padding. */
    ByteSlice encodeBase32(ByteSlice s);

    /** MD5, 16 raw bytes. */
    ByteSlice md5(ByteSlice s);
}
