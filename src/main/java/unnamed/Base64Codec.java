/*
 * Encodes and decodes Base64 and Base32 by moving bits through an int accumulator, and computes a
 * bitwise CRC-32. Both encoders share encodeBits, which emits one alphabet symbol per bitsPerChar
 * bits and pads with '=' to whole groups. Both decoders share decodeBits, which looks symbols up
 * in a 128-entry reverse table that is built on first decode and kept in a static field.
 */
package unnamed;

/**
 * encodeBase64 and encodeBase32 encode to Base64 and Base32. decodeBase64 and decodeBase32 decode
 * from Base64 and Base32.
 */
public class Base64Codec implements Transformer {
   private static final byte[] SYMBOL_BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
   private static final byte[] SYMBOL_BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".getBytes();
   private static int[] base64DecodeTable = null;
   private static int[] base32DecodeTable = null;

   private static ByteSlice encodeBits(ByteSlice byteslice, byte[] alphabet, int bitsPerChar, int groupBits) {
      int length = byteslice.length;
      int offset = byteslice.offset;
      byte[] data = byteslice.data;
      // The output is sized for whole groups: 24 bits make 4 Base64 symbols and 40 bits make 8
      // Base32 symbols, so a single input byte gets 4 or 8 slots.
      byte[] out = new byte[groupBits / bitsPerChar * ((length * 8 + (groupBits - 1)) / groupBits)];
      int acc = 0;
      int nbits = 0;
      int count = 0;
      int written = 0;

      for(int pos = offset; count < length; ++count) {
         ++pos;
         // The accumulator keeps shifting left. Only its low nbits bits are pending, and the mask
         // drops everything above them.
         acc = acc << 8 | data[pos - 1] & 255;

         // Each pass emits the top bitsPerChar pending bits. One Base64 byte emits one symbol and
         // leaves 2 bits pending.
         for(nbits += 8; nbits >= bitsPerChar; out[written++] = alphabet[acc >> nbits & ~(-1 << bitsPerChar)]) {
            nbits -= bitsPerChar;
         }
      }

      if(nbits > 0) {
         // Pending bits are shifted up with zero fill into a last symbol, and the padding loop
         // fills the rest of the group, so one Base64 byte ends with two '='.
         out[written++] = alphabet[acc << bitsPerChar - nbits & ~(-1 << bitsPerChar)];
      }

      while(written < out.length) {
         out[written++] = 61;
      }

      return new ByteSlice(out, 0, written);
   }

   private static ByteSlice decodeBits(ByteSlice byteslice, int[] table, int bitsPerChar) {
      int pos = byteslice.offset;
      int length = byteslice.length;
      byte[] data = byteslice.data;
      // This is an upper bound, and only whole bytes are written. Example: "QQ==" gives 16 twice,
      // so acc is 1040 after 12 bits and one byte 1040 >> 4 = 65 is written, while the 4 leftover
      // bits are dropped.
      byte[] out = new byte[(length * bitsPerChar + 7) / 8];
      int acc = 0;
      int written = 0;
      int count = 0;

      for(int nbits = 0; count < length; ++count) {
         // Bytes are masked to 7 bits for the lookup. Anything outside the alphabet, '=' padding
         // included, maps to -1 and is skipped.
         int value = table[data[pos++] & 127];
         if(value >= 0) {
            acc = acc << bitsPerChar | value;
            nbits += bitsPerChar;
            if(nbits >= 8) {
               nbits -= 8;
               out[written++] = (byte)(acc >> nbits);
            }
         }
      }

      return new ByteSlice(out, 0, written);
   }

   private static int[] buildDecodeTable(byte[] alphabet) {
      int[] table = new int[128];

      for(int i = 0; i < 128; ++i) {
         table[i] = -1;
      }

      for(int index = 0; index < alphabet.length; ++index) {
         int symbol = alphabet[index];
         table[symbol] = index;
      }

      return table;
   }

   // CRC-32 update with the reflected polynomial 0xEDB88320; returns the inverted register.
   @Override
   public final int crc32(int reg, byte[] bytes, int start, int count) {
      // The CRC is worked out bit by bit, with eight shift-and-xor steps per byte. Because the
      // result is inverted, reg = -1 gives the usual CRC-32, and a running CRC continues by
      // passing back the complement of the last result.
      int pos = start;
      int entry;
      int crc = reg;
      int end = start + count;

      while(start < end) {
         byte b = bytes[pos];
         entry = 255 & (crc ^ 255 & b);

         for(int bit = 0; bit < 8; ++bit) {
            if((entry & 1) == 1) {
               entry = entry >>> 1 ^ -306674912;
            } else {
               entry >>>= 1;
            }
         }

         crc = crc >>> 8 ^ entry;
         ++start;
         ++pos;
      }

      entry = ~crc;
      return entry;
   }

   @Override
   public final ByteSlice decodeBase64(ByteSlice byteslice) {
      if(base64DecodeTable == null) {
         base64DecodeTable = buildDecodeTable(SYMBOL_BASE64);
      }

      return decodeBits(byteslice, base64DecodeTable, 6);
   }

   @Override
   public ByteSlice md5(ByteSlice byteslice) {
      return null;
   }

   @Override
   public final ByteSlice encodeBase64(ByteSlice byteslice) {
      return encodeBits(byteslice, SYMBOL_BASE64, 6, 24);
   }

   @Override
   public final ByteSlice decodeBase32(ByteSlice byteslice) {
      if(base32DecodeTable == null) {
         base32DecodeTable = buildDecodeTable(SYMBOL_BASE32);
      }

      return decodeBits(byteslice, base32DecodeTable, 5);
   }

   @Override
   public final ByteSlice encodeBase32(ByteSlice byteslice) {
      return encodeBits(byteslice, SYMBOL_BASE32, 5, 40);
   }
}
