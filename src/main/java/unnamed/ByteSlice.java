package unnamed;

/**
 * A view of length bytes of data starting at offset; it never copies. Slices made from Lua strings
 * share the string's array, so nobody may write into it.
 */
public final class ByteSlice {
    public final byte[] data;
    public final int offset;
    public final int length;

    public ByteSlice(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public ByteSlice(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * The bytes as text in the platform charset; device.upgrade takes its URL this way.
     */
    @Override
    public String toString() {
        return new String(this.data, this.offset, this.length);
    }
}
