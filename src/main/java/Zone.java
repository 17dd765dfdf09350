/**
 * A list of points with their average center, filled from level data by LevelScene.resetWorld;
 * groupCount is shared by all zones.
 */
public final class Zone extends Entity implements GameConstants {
    public Point center;
    public byte pointCount;
    public Point[] points;
    public static byte groupCount;

    public Zone() {
        this.center = new Point();
        this.pointCount = 0;
        this.points = null;
    }
}
