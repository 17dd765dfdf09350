/**
 * View of length bytes in data from offset; set stores without copying.
 */
public final class ByteSlice {
   public byte[] data;
   public int offset;
   public int length;

   public final void set(byte[] src, int start, int size) {
      this.data = src;
      this.offset = start;
      this.length = size;
   }
}
