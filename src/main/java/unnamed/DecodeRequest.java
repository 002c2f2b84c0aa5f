/*
 * One queued image decode: the bytes data[offset, offset + length) and the callback that receives
 * the decoded image and its size.
 */
package unnamed;

public final class DecodeRequest {
    public byte[] data;
    public int offset;
    public int length;
    public Consumer callback;

    public DecodeRequest(ImageDecoderThread decoder, byte[] data, int offset, int length, Consumer callback) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.callback = callback;
    }
}
