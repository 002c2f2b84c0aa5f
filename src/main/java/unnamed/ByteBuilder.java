package unnamed;

import org.luaj.vm2.LuaNumber;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;

/**
 * Buffer for in-place mutation of string data, or conversion from lazy to concrete string.
 */
public final class ByteBuilder {
	private static final byte[] EMPTY = {};

	/** Abstract value, or null when we have bytes set instead. */
	private LuaValue source;

	/** Byte buffer containing the bytes to use, as appropriate. */
	private byte[] buffer;

	/** Offset to first byte */
	private int offset;

	/** Number of bytes to append beyond offset when we have bytes. */
	private int length;

	/** Construct a ByteBuilder with default settings. */
	public ByteBuilder() {
		this(64);
	}

	/** Construct a ByteBuilder with a buffer of the initial size indicated. */
	public ByteBuilder(int n) {
		this.buffer = new byte[n];
		this.length = 0;
		this.offset = 0;
		this.source = null;
	}

	/**
	 * Construct a ByteBuilder around source, without converting to bytes until
	 * necessary.
	 */
	public ByteBuilder(LuaValue source) {
		this.buffer = EMPTY;
		this.offset = 0;
		this.length = 0;
		this.source = source;
	}

	/**
	 * Guarantees nbefore free bytes before offset and nafter free bytes after the end. A lazy
	 * source is turned into bytes with exactly that headroom.
	 */
	private void ensureCapacity(int nbefore, int nafter) {
		if (this.source != null) {
			LuaString v = this.source.strvalue();
			this.source = null;
			this.length = v.m_length;
			this.offset = nbefore;
			this.buffer = new byte[this.length + nbefore + nafter];
			System.arraycopy(v.m_bytes, v.m_offset, this.buffer, this.offset, this.length);
		} else if (this.offset + this.length + nafter > this.buffer.length
				|| this.offset < nbefore) {
			int newSize = this.length + nbefore + nafter;
			// Grows to at least 32 bytes or twice the length. When nbefore is nonzero all slack
			// goes in front. Example: length 10, nbefore 4, nafter 0 gives 32 bytes with offset 22.
			if (newSize < 32) {
				newSize = 32;
			} else if (newSize < this.length << 1) {
				newSize = this.length << 1;
			}
			resize(newSize, nbefore == 0 ? 0 : newSize - this.length - nafter);
		}
	}

	private final void resize(int newSize, int newOffset) {
		// An equal size at the same offset returns early without moving the data.
		if (newSize == this.buffer.length && newOffset == this.offset)
			return;
		byte[] v = new byte[newSize];
		System.arraycopy(this.buffer, this.offset, v, newOffset, this.length);
		this.buffer = v;
		this.offset = newOffset;
	}

	private ByteBuilder prependRaw(LuaString s) {
		int n = s.m_length;
		ensureCapacity(n, 0);
		// ensureCapacity has just made at least n free bytes below offset.
		System.arraycopy(s.m_bytes, s.m_offset, this.buffer, this.offset - n, n);
		this.offset -= n;
		this.length += n;
		this.source = null;
		return this;
	}

	private ByteBuilder reset(LuaValue s) {
		this.buffer = EMPTY;
		this.length = 0;
		this.offset = 0;
		this.source = s;
		return this;
	}

	public final ByteBuilder append(byte b) {
		ensureCapacity(0, 1);
		this.buffer[this.offset + this.length++] = b;
		return this;
	}

	/** Prepend the string form of c, or concatenate lazily when holding a non-string value. */
	public final ByteBuilder prepend(LuaNumber c) {
		// Bytes are prepended directly when no lazy source is held or isstring() is true. Otherwise the
		// concatenation is kept lazy.
		if ((this.source == null) || (this.source.isstring())) {
			return prependRaw(c.strvalue());
		}
		return reset(c.concat(this.source));
	}

	/** Append the bytes of a string. */
	public final ByteBuilder append(LuaString s) {
		int n = s.m_length;
		ensureCapacity(0, n);
		s.copyInto(0, this.buffer, this.offset + this.length, n);
		this.length += n;
		return this;
	}

	public final ByteBuilder append(LuaValue s) {
		return append(s.strvalue());
	}

	public final ByteBuilder append(String s) {
		char[] c = s.toCharArray();
		// The count from lengthAsUtf8(c) must equal what the second call writes, or length goes out of
		// step with the buffer.
		int n = LuaString.lengthAsUtf8(c);
		ensureCapacity(0, n);
		LuaString.encodeToUtf8(c, this.buffer, this.offset + this.length);
		this.length += n;
		return this;
	}

	public final LuaValue getValue() {
		return this.source != null ? this.source : toBytes();
	}

	/** Prepend orig, or concatenate lazily when holding a non-string value. */
	public final ByteBuilder prepend(LuaString orig) {
		if ((this.source == null) || (this.source.isstring())) {
			return prependRaw(orig);
		}
		return reset(orig.concat(this.source));
	}

	/** Replace the contents with orig concatenated with the current value. */
	public final ByteBuilder prepend(LuaValue orig) {
		return reset(orig.concat(getValue()));
	}

	/** Convert to a LuaString for the use at hand. */
	public final LuaString toBytes() {
		// Trims the buffer to the exact length at offset 0 before wrapping it.
		resize(this.length, 0);
		return LuaString.valueOf(this.buffer, this.offset, this.length);
	}

	/** Convert to a Java String. */
	public final String tojstring() {
		return getValue().tojstring();
	}

	@Override
	public final String toString() {
		return getValue().tojstring();
	}
}
