/**
 * A jump ramp read from the level data. Positions are 24.8 world pixels; kind picks its sprite.
 */
public final class Enemy extends Entity {
    public int x;
    public int y;
    public byte kind;
    /* 0 while active */
    public int status;
    public static byte count;

    /**
     * A cell byte is stored with a bias of 127 and cells are 8 pixels wide, so -127 gives 0 and
     * 1 gives 128 * 8 = 1024 pixels (262144 in 24.8). Both axes use the same scale.
     */
    public static int toPixel(byte cell, int axis) {
        // axis is not used. The largest byte, 127, gives 254 * 8 = 2032 px, or 520192 in 24.8.
        return ((cell + 127) << 3) << 8;
    }
}
