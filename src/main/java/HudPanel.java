import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Road traffic: vehicle i of the pool drives round the points of zone i at a steady speed. It is
 * drawn from a 256x16 sheet of 16 headings (0 up, clockwise), 16x16 pixels each.
 */
public final class HudPanel extends Entity {
    /* Position, 24.8 world pixels */
    public Point position;
    private int next;
    private int heading;
    private boolean touching;

    /* 1.5 px per tick */
    private static final int SPEED = 384;

    public HudPanel() {
        position = new Point();
        // -1 means not yet placed. tick puts the vehicle on point 0, and draw skips it until then.
        next = -1;
    }

    /**
     * Moves every vehicle that has a zone toward its next point, wrapping to point 0 after the
     * last, and hits the car once each time the boxes start to overlap.
     */
    public static void tick() {
        int n = count();
        for (int i = 0; i < n; ++i) {
            HudPanel h = GameScreen.vehiclePool[i];
            Zone zone = GameScreen.zonePool[i];
            // A zone with no points leaves its vehicle unplaced and undrawn.
            if (zone.pointCount < 1) {
                continue;
            }
            Point p;
            if (h.next < 0) {
                p = zone.points[0];
                h.position.x = p.x;
                h.position.y = p.y;
                // With a one-point zone, 1 % 1 = 0 and the vehicle stays on that point.
                h.next = 1 % zone.pointCount;
            }
            p = zone.points[h.next];
            int dx = p.x - h.position.x;
            int dy = p.y - h.position.y;
            int ax = GameScreen.absValue(dx);
            int ay = GameScreen.absValue(dy);
            // Length estimate max + min / 2: exact along an axis, 6% long on a diagonal.
            int dist = ax > ay ? ax + (ay >> 1) : ay + (ax >> 1);
            // Within one step it snaps onto the point instead of overshooting, then aims at the
            // next point.
            if (dist <= SPEED) {
                h.position.x = p.x;
                h.position.y = p.y;
                h.next = (h.next + 1) % zone.pointCount;
            } else {
                // dist is never below the true length, so a step is at most SPEED and slightly
                // shorter on diagonals.
                h.position.x += dx * SPEED / dist;
                h.position.y += dy * SPEED / dist;
                // Sector of 22.5 degrees from the vertical, by the tangent ax / ay.
                int k = ax * 5 < ay ? 0 : ax * 3 < ay * 2 ? 1 : ax * 2 < ay * 3 ? 2 : ax < ay * 5 ? 3 : 4;
                if (dx >= 0) {
                    // dy < 0 is up on screen. On the right half, up-right is k and down-right is 8
                    // - k.
                    h.heading = dy < 0 ? k : 8 - k;
                } else {
                    // On the left half, down-left is 8 + k and up-left is 16 - k. The & 15 turns
                    // 16 (straight up) into 0.
                    h.heading = dy >= 0 ? 8 + k : (16 - k) & 15;
                }
            }
            // Car box 10x12 px and vehicle box 12x12 px, both centred on their positions.
            boolean overlap = GameScreen.rectsOverlap(CarController.x - 1280, CarController.y - 1536, 2560, 3072,
                    h.position.x - 1536, h.position.y - 1536, 3072, 3072);
            // Only the first tick of an overlap hits. The boxes must part, clearing touching,
            // before the next hit.
            if (overlap && !h.touching) {
                CarController.onHit(h);
            }
            h.touching = overlap;
        }
    }

    /** Vehicles in use: one per zone, at most the pool's size. */
    private static int count() {
        return Zone.groupCount < GameScreen.vehiclePool.length ? Zone.groupCount : GameScreen.vehiclePool.length;
    }

    /** Draws the vehicles above the car, which it hides. */
    public static void drawBack(Graphics g) {
        draw(g, false);
    }

    /** Draws the vehicles level with or below the car, over it. */
    public static void drawFront(Graphics g) {
        draw(g, true);
    }

    private static void draw(Graphics g, boolean front) {
        Image image = AppCore.store.getImage(7487327111174L);
        int n = count();
        for (int i = 0; i < n; ++i) {
            HudPanel h = GameScreen.vehiclePool[i];
            // A vehicle level with the car counts as front.
            if (h.next < 0 || (h.position.y >= CarController.y) != front) {
                continue;
            }
            // -8 centres the 16 px sprite on the position.
            int x = (h.position.x >> 8) - TileMap.getScrollX() - 8;
            int y = (h.position.y >> 8) - TileMap.getScrollY() - 8;
            // The heading times 16 gives the cell's x in the sheet.
            GameScreen.drawClipped(x, y, 16, 16, image, g, h.heading << 4, 0);
        }
    }
}
