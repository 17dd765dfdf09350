/*
 * Pooled particle effects: spawnEffect picks a recipe for each effect type, allocate claims and
 * resets a free slot in GameScreen.particlePool with an expiry time and a starting frame, and
 * render draws the active slots of one layer from a single sprite sheet. Slots are reused in place
 * rather than created. Spawning reads CarController and GameGlobals.gameScreen, so both must be
 * set up before any effect is spawned.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pooled effect particle: positions and velocities are fixed point with 8 fractional bits, and
 * slots come from GameScreen.particlePool rather than being created per effect.
 */
public final class Particle extends Entity implements GameConstants {

    public int x;

    public int y;

    public int velX;

    public int velY;

    public boolean active;

    /**
     * When true, render subtracts the camera scroll from the position; when false, x and y are
     * drawn as screen coordinates, which only case 25 uses.
     */
    private boolean worldRelative;

    /**
     * Compared against render's layer argument; allocate sets it to 1 by default, and several
     * spawn cases move it to 0.
     */
    private int layer;

    /**
     * Expiry moment on the GameScreen.getFrameTime clock, set by allocate to the current time plus
     * life plus a random slack.
     */
    public long time;

    public int type;

    /**
     * Index into FRAME_X and FRAME_Y used for drawing; case 0 stores velS here instead.
     */
    public short frame;


    public byte frameTimer;

    public short frameDelay;

    public byte motion;

    /**
     * Acceleration terms, cleared by allocate and set only by cases 5, 6 and 16.
     */
    public int ay;

    public int ax;

    /**
     * Starts inactive so that allocate can claim it; each construction also resets the shared
     * liveCount to zero.
     */
    Particle() {
        active = false;
        liveCount = 0;
    }

    /**
     * Case 17 spawns only while this is below 20.
     */
    public static int liveCount = 0;

    /**
     * Spawns the effect selected by type at (x, y); rotz, velF and velS are reused per case as
     * rate, heading, count or speed. Unknown types spawn nothing, and any exception is swallowed
     * so an effect can never abort the caller.
     */
    public static final void spawnEffect(int type, int x, int y, int rotz, int velF, int velS) {

        try {
            Particle p = null;

            switch (type) {
                case 0:

                    // An emitter record whose life is velF * 500, so velF 3 gives 1500 plus slack;
                    // velS is kept in frame and rotz in frameDelay, and render never draws type 0.
                    p = allocate(x, y, velF * 500, type);

                    if (p == null) {
                        return;
                    }

                    p.frame = (short) velS;
                    p.frameDelay = (short) rotz;

                    new StringBuffer().append("emmiter started type=").append(p.frame).append(
                            " life=").append(velF * 500).append(" rate=").append(p.frameDelay)
                            .toString();
                    break;

                case 1:

                    // Skipped while CarController.onRoadTile is 1, as in cases 2, 7, 17, 26, 27
                    // and 28.
                    if (CarController.onRoadTile == 1) {
                        return;
                    }

                    // Only the bits of rotz above the low 8 are used as the angle for sinFixed and
                    // cosFixed.
                    rotz >>= 8;

                    p = allocate(x, y, 500, type);

                    if (p == null) {
                        return;
                    }

                    p.motion = 2;
                    p.frameDelay = 6;

                    // Velocity is the heading's sine and cosine scaled by velF, with the cosine
                    // negated for y.
                    p.velY = -GameScreen.cosFixed(rotz) * velF;
                    p.velX = GameScreen.sinFixed(rotz) * velF;

                    break;

                case 2:

                    if (CarController.onRoadTile == 1) {
                        return;
                    }
                    // The loop runs once, giving one particle whose velocity on each axis is
                    // centred on zero by subtracting 256 from nextRandom(512).
                    for (int i = 0; i < 1; i++) {
                        p = allocate(x, y, 550, type);
                        if (p == null) {
                            return;
                        }
                        p.velX = GameGlobals.gameScreen.nextRandom(512) - 256;
                        p.velY = GameGlobals.gameScreen.nextRandom(512) - 256;

                        p.motion = 2;
                    }
                    break;

                case 3:

                    // rotz is reused as the particle count here; velY subtracts only 128, so the
                    // spread leans toward positive y.
                    for (int i = 0; i < rotz; i++) {
                        p = allocate(x, y, 550, type);
                        if (p == null) {
                            return;
                        }

                        p.velX = GameGlobals.gameScreen.nextRandom(512) - 256;
                        p.velY = GameGlobals.gameScreen.nextRandom(512) - 128;

                        p.motion = 2;
                    }
                    break;

                case 5:

                    p = allocate(x, y, 450, type);

                    if (p == null) {
                        return;
                    }

                    // A single particle with a constant ay of 100 and no starting velocity, since
                    // allocate zeroes it.
                    p.ay = 100;
                    p.motion = 3;
                    break;

                case 6:
                    int sy = y;

                    // a column of six particles, each one step further down
                    for (int i = 0; i < 6; i++) {
                        // One step is 1024 fixed-point units, four pixels, applied before the
                        // first allocation so the column starts below y.
                        sy += 0x1 << 10;

                        p = allocate(x, sy, 450, type);

                        if (p == null) {
                            return;
                        }
                        // Each particle gets a small random sideways acceleration centred on zero
                        // and a fixed ay of 50.
                        p.ax = GameGlobals.gameScreen.nextRandom(48) - 24;
                        p.ay = 50;
                        p.motion = 3;
                    }

                    break;

                case 7:

                    if (CarController.onRoadTile == 1) {
                        return;
                    }

                    // The lifetime comes from randomRange(1000, 200) rather than from a constant.
                    p = allocate(x, y, GameGlobals.gameScreen.randomRange(1000, 200),
                            type);

                    if (p == null) {
                        return;
                    }

                    p.motion = 2;
                    p.frameDelay = 6;

                    p.velY = GameGlobals.gameScreen.nextRandom(512) - 256;
                    p.velX = GameGlobals.gameScreen.nextRandom(512) - 256;
                    p.layer = 0;
                    break;

                case 8:
                case 13:
                case 15:
                case 29:
                    // scattered burst that inherits half of the car's velocity
                    for (int i = 0; i < rotz; i++) {
                        // The position jitter bound of 2048 is 8 pixels at 256 units per pixel,
                        // and it is only added, so the burst lies on the positive side of (x, y).
                        p = allocate(x + GameGlobals.gameScreen.nextRandom(2048), y
                                + GameGlobals.gameScreen.nextRandom(2048), 500, type);
                        if (p == null) {
                            return;
                        }

                        // velF and velS set the half-width of the random spread on each axis; with
                        // car velX 400, the x velocity is the random term centred on zero plus
                        // 200.
                        p.velX = GameGlobals.gameScreen.nextRandom(velF << 1) - velF
                                + (CarController.velX >> 1);
                        p.velY = GameGlobals.gameScreen.nextRandom(velS << 1) - velS
                                + (CarController.velY >> 1);
                        p.layer = 0;
                    }

                    break;

                // The same scatter as case 8, but without the car's velocity and with a life of
                // 800.
                case 14:
                    for (int i = 0; i < rotz; i++) {
                        p = allocate(x + GameGlobals.gameScreen.nextRandom(2048), y
                                + GameGlobals.gameScreen.nextRandom(2048), 800, type);
                        if (p == null) {
                            return;
                        }

                        p.velX = GameGlobals.gameScreen.nextRandom(velF << 1) - velF;
                        p.velY = GameGlobals.gameScreen.nextRandom(velS << 1) - velS;
                        p.layer = 0;
                    }

                    break;

                case 9:
                    for (int i = 0; i < 1; i++) {
                        // picks one of four consecutive particle types
                        int r = GameGlobals.gameScreen.nextRandom(4);
                        p = allocate(x + GameGlobals.gameScreen.nextRandom(2048), y
                                + GameGlobals.gameScreen.nextRandom(2048), 2000, type + r);
                        if (p == null) {
                            return;
                        }

                        // A long life of 2000; velY has no offset subtracted, so these particles
                        // drift only toward positive y, and this is the only case that uses motion
                        // 1.
                        p.velX = GameGlobals.gameScreen.nextRandom(2 * 200) - 200;
                        p.velY = GameGlobals.gameScreen.nextRandom(2 * 100) - 0;
                        p.motion = 1;
                    }
                    break;

                case 16:
                    p = allocate(x, y, 1300, type);
                    if (p == null) {
                        return;
                    }

                    p.velX = GameGlobals.gameScreen.nextRandom(150) - 75;
                    p.velY = -GameGlobals.gameScreen.randomRange(256, 896);
                    p.ay = 50;
                    p.layer = 0;
                    break;


                case 17:
                    // Only applies while liveCount is below 20.
                    if (liveCount < 20) {
                        if (CarController.onRoadTile == 1) {
                            return;
                        }

                        rotz >>= 8;
                        // point 1280 units ahead, rotated by the heading
                        int radius = 1280;
                        int pointX = 0;
                        int pointY = radius;
                        // With pointX at zero, rotatedX reduces to -fixedMul(1280, sin) and
                        // rotatedY to fixedMul(1280, cos).
                        int rotatedX = GameScreen.fixedMul(pointX,
                                GameScreen.cosFixed(rotz))
                                - GameScreen.fixedMul(pointY, GameScreen.sinFixed(rotz));
                        int rotatedY = GameScreen.fixedMul(pointY,
                                GameScreen.cosFixed(rotz))
                                + GameScreen.fixedMul(pointX, GameScreen.sinFixed(rotz));

                        // A life of 999999 keeps the particle alive for a long time; the low three
                        // bits of velF add a type offset from 0 to 7.
                        p = allocate(x + rotatedX, y + rotatedY, 999999, type
                                + (velF & (8 - 1)));

                        if (p == null) {
                            return;
                        }

                    }
                    break;

                case 30:
                case 31:
                    p = allocate(x, y, 850, type);
                    if (p == null) {
                        return;
                    }
                    p.velX = GameGlobals.gameScreen.nextRandom(512) - 256;
                    p.velY = GameGlobals.gameScreen.nextRandom(512) - 128;
                    p.motion = 2;
                    // Type 30 draws on layer 0, while type 31 keeps allocate's default layer 1.
                    if (type == 30) {
                        p.layer = 0;
                    }
                    break;

                case 25:
                    p = allocate(x, y, 700, type);
                    if (p == null) {
                        return;
                    }
                    // Fixed to the screen: render skips the camera offset, and rotz and velF are
                    // used directly as the velocity.
                    p.worldRelative = false;
                    p.velX = rotz;
                    p.velY = velF;

                    p.layer = 0;
                    break;

                case 26:
                    if (CarController.onRoadTile == 1) {
                        return;
                    }
                    p = allocate(x, y, 700, type);
                    if (p == null) {
                        return;
                    }

                    // No velocity is set, so this particle starts at rest.
                    p.layer = 0;
                    p.motion = 2;

                    break;

                case 27:
                case 28:

                    if (CarController.onRoadTile == 1) {
                        return;
                    }
                    p = allocate(x, y, 500, type);
                    if (p == null) {
                        return;
                    }
                    p.layer = 0;
                    p.velX = GameGlobals.gameScreen.nextRandom(1024) - 512;
                    // velY is only added and not centred, unlike velX.
                    p.velY = GameGlobals.gameScreen.nextRandom(512) ;
                    break;

            }
        } catch (Exception e) {

        }
    }

    // Takes the first inactive particle from the pool and resets it; null when the pool is full.
    private static Particle allocate(int x, int y, long life, int type) {

        int index = -1;

        // A linear scan, so earlier slots are always reused first and the cost grows with the pool
        // size.
        for (int i = 0; i < GameScreen.particlePool.length; i++) {
            if (!GameScreen.particlePool[i].active) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return null;
        }

        Particle p = GameScreen.particlePool[index];

        p.type = type;

        p.x = x;
        p.y = y;

        // The expiry adds a random slack bounded by a quarter of life; a life of 500 gives a bound
        // of 125.
        p.time = GameScreen.getFrameTime() + life;
        p.time += GameGlobals.gameScreen.nextRandom((int) (life >> 2));

        // Every reused slot is reset here, because values left from its last effect would
        // otherwise carry into the new one.
        p.worldRelative = true;
        p.active = true;
        p.ay = 0;
        p.ax = 0;

        // The starting frame is a random pick within the type's range, taken from
        // PARTICLE_FIRST_FRAME and PARTICLE_FRAME_COUNT.
        p.frame = (short) PARTICLE_FIRST_FRAME[p.type];
        p.frame += GameGlobals.gameScreen.nextRandom(PARTICLE_FRAME_COUNT[p.type]);
        p.frameTimer = 0;
        p.frameDelay = 4;
        p.velX = 0;
        p.velY = 0;
        p.layer = 1;
        p.motion = 0;

        return p;
    }

    /**
     * Draws active particles whose layer matches and skips type 0 emitters; it scans the first 120
     * slots, so particlePool must hold at least 120 entries.
     */
    public static void render(Graphics g, int layer) {
        int x;
        int y;

        int camX = TileMap.getScrollX();
        int camY = TileMap.getScrollY();

        Particle p;

        // One sprite sheet serves every particle type, and FRAME_X and FRAME_Y, indexed by frame,
        // are passed with it to drawClipped.
        Image image = AppCore.store.getImage(37383409724054L);

        for (int i = 0; i < 120; i++) {
            p = GameScreen.particlePool[i];

            if (!p.active || p.type == 0) {
                continue;
            }

            if (p.layer == layer) {

                // Converts fixed point to pixels, removes the camera, then shifts by half the size
                // to centre: x 25600 is pixel 100, minus camX 40 gives 60, minus half of width 16
                // gives 52.
                if (p.worldRelative) {
                    x = (p.x >> 8) - camX;
                    y = (p.y >> 8) - camY;
                    x -= PARTICLE_WIDTH[p.type] >> 1;
                    y -= PARTICLE_HEIGHT[p.type] >> 1;
                } else {
                    x = (p.x >> 8);
                    y = (p.y >> 8);
                    x -= PARTICLE_WIDTH[p.type] >> 1;
                    y -= PARTICLE_HEIGHT[p.type] >> 1;
                }
                GameScreen.drawClipped(x, y, PARTICLE_WIDTH[p.type], PARTICLE_HEIGHT[p.type], image, g,
                        FRAME_X[p.frame], FRAME_Y[p.frame]);
            }
        }
    }

}
