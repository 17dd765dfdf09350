/**
 * Reads four bytes from start as a big-endian int; for example 00 00 01 02 gives 258.
 */
public final class ByteReader {

    public static final int readInt(final byte[] data, final int start) {
        int r0, r1, r2, r3;

        r0 = (data[start] & 0xFF);
        r0 <<= 24;
        r1 = (data[start + 1] & 0xFF);
        r1 <<= 16;
        r2 = (data[start + 2] & 0xFF);
        r2 <<= 8;
        r3 = (data[start + 3] & 0xFF);

        return r0 + r1 + r2 + r3;
    }
}
