/**
 * Holds text as a byte array of 2-byte code units, high byte first, and edits it by building new
 * arrays: one unit can be replaced by a byte sequence, strings joined, and units searched and
 * sliced. The String constructor and the version replacement in ImageStore widen each byte with a
 * zero high byte.
 */
public final class WideString {
   private byte[] data;

   public WideString() {
   }

   /**
    * Copies size bytes, so a text keeps no link to the source buffer.
    */
   public WideString(byte[] src, int start, int size) {
      this.data = new byte[size];
      System.arraycopy(src, start, this.data, 0, size);
   }

   public WideString(String text) {
      byte[] bytes = text.getBytes();
      this.data = new byte[bytes.length << 1];

      for(int i = 0; i < bytes.length; ++i) {
         this.data[i * 2] = 0;
         this.data[i * 2 + 1] = bytes[i];
      }

   }

   public final byte[] getData() {
      return this.data;
   }

   /**
    * Replaces the first unit equal to matcher's two bytes with newData. With data 0,65,0,35,0,66,
    * matcher 0,35 and a 4-byte newData, the result has 6 - 2 + 4 = 8 bytes: the first unit,
    * newData, then the last unit.
    */
   public final void replace(byte[] newData, byte[] matcher) {
      int unit = matcher[0];
      int target = (unit << 8) + matcher[1];
      int pos = -1;

      for(int i = 0; i < this.data.length; i += 2) {
         int hi = this.data[i];
         unit = (hi << 8) + this.data[i + 1];
         if(unit == target) {
            pos = i;
            break;
         }
      }

      if(pos != -1) {
         byte[] result = new byte[this.data.length - matcher.length + newData.length];
         System.arraycopy(this.data, 0, result, 0, pos);
         System.arraycopy(newData, 0, result, pos, newData.length);
         pos += matcher.length;
         System.arraycopy(this.data, pos, result, pos + (newData.length - matcher.length), result.length - (pos + (newData.length - matcher.length)));
         this.data = result;
      }

   }

   public final void append(WideString str) {
      byte[] joined = new byte[this.data.length + str.data.length];
      System.arraycopy(this.data, 0, joined, 0, this.data.length);
      System.arraycopy(str.data, 0, joined, this.data.length, str.data.length);
      this.data = joined;
   }

   /**
    * Returns a 1-based unit position, e.g. 1 for a match in the first unit, or -1 when absent.
    */
   public final int indexOf(int needle) {
      int pos = -1;

      for(int i = 0; i < this.data.length; i += 2) {
         int hi = this.data[i];
         int ch = (hi << 8) + this.data[i + 1];
         if(ch == needle) {
            pos = i / 2 + 1;
            break;
         }
      }

      return pos;
   }

   /**
    * begin and end count code units; a begin at or past the end gives a one-unit string of bytes 0
    * and 32 instead of throwing.
    */
   public final WideString substring(int begin, int end) {
      if(begin >= this.data.length / 2) {
         byte[] space = new byte[]{0, 32};
         return new WideString(space, 0, 2);
      } else {
         byte[] part = new byte[(end - begin) << 1];
         System.arraycopy(this.data, begin << 1, part, 0, part.length);
         return new WideString(part, 0, part.length);
      }
   }

   /**
    * begin and end count bytes here; the first begin bytes are kept in an array shorter by end -
    * begin bytes.
    */
   public final void truncate(int begin, int end) {
      byte[] shorter = new byte[this.data.length - (end - begin)];
      System.arraycopy(this.data, 0, shorter, 0, begin);
      this.data = shorter;
   }

   /**
    * Stops at the first zero byte and maps each earlier byte to one char.
    */
   public final String toString() {
      byte[] bytes = this.data;

      int len;
      for(len = 0; len < bytes.length && bytes[len] != 0; ++len) {
         ;
      }

      char[] out = new char[len];

      for(int i = 0; i < out.length; ++i) {
         out[i] = (char)bytes[i];
      }

      return new String(out);
   }

   /**
    * Counts bytes, twice the number of code units.
    */
   public final int length() {
      return this.data.length;
   }
}
