/**
 * Mutable x,y pair; zones store their points here shifted left by 8 bits.
 */
public final class Point extends Entity implements GameConstants {
    public int x = 0;
    public int y = 0;
}
