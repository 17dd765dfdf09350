/*
 * Runs the 40 pickup entries in GameScreen.customerPool as a state machine fed by level data, 12
 * bytes per entry. update runs every frame. A waiting entry sits at one of three path cells and is
 * picked up when the car stops or coasts near it. Pickup starts a countdown and moves the entry to
 * its destination. Stopping there delivers it and scores the fare, while running out of time
 * abandons it. Static fields hold what all entries share: the score, the last cell read and a
 * pending level jump. The paint methods draw rings, boxes, icons and labels, and paintOverlay
 * shows and dismisses the result panel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mole extends Entity implements GameConstants {
    /**
     * 0 waits at a path cell, 1 is being carried to its destination, 2 is delivered, 4 has queued
     * a level jump, and 5 is held back until the score reaches 250000.
     */
    public int state;
    private int screenX;
    private int screenY;
    /**
     * Pixel coordinates of the last cell decoded by readCell, shared by every entry.
     */
    private static int cellX;
    private static int cellY;
    /**
     * Frame time after which a waiting entry may move to its next path cell.
     */
    private long nextSpawnTime;
    /**
     * Which of the three path cells, 0 to 2, the entry currently uses.
     */
    private int pathIndex;
    /**
     * Set by paintIcons and read by paintLabels, so icons must be painted first each frame.
     */
    private boolean visible;
    private int type;
    private int tier;
    private static int pickupTier;
    /**
     * Pixel destination of the current trip, kept after the pickup.
     */
    public static int lastCellX;
    public static int lastCellY;
    /**
     * Byte 10 of the picked entry, added to text id 83 for the overlay's destination line.
     */
    private static int destinationOffset;
    /**
     * Delivery grade 0 to 3 from the time left; it selects result text 150 to 153 and the
     * TIME_BONUS entry.
     */
    private static int resultTier;
    public static int pendingLevel;
    /**
     * Shared fare total that unlocks tier-1 entries and level jumps at 250000; every new Mole sets
     * it back to 0.
     */
    public static int score;
    /**
     * Pickups are refused until this frame time, which gives a 500 ms grace after each overlay
     * closes.
     */
    private static long nextPickupTime;
    /**
     * Extra 4-pixel strips in the bonus panel; paintBackground variant 2 sets it to 5.
     */
    private static int bonusOffset = 0;

    /**
     * The first path move waits 25000 ms plus an amount from nextRandom(2000). The shared score
     * and pendingLevel are reset, so rebuilding the pool restarts them.
     */
    public Mole() {
        state = 0;
        nextSpawnTime = GameScreen.getFrameTime() + 50 * 500L; // 50 * 0.5s
        nextSpawnTime += GameGlobals.gameScreen.nextRandom(4 * 500);
        pathIndex = 0;
        pendingLevel = -1;
        score = 0;
        delayNextPickup();
    }

    private static void delayNextPickup() {
        nextPickupTime = GameScreen.getFrameTime() + 500L; // 0.5s
    }

    /**
     * Writes the static cellX and cellY; a byte of -117 gives (-117 + 127) << 3 = 80 pixels.
     */
    private static void readCell(byte[] cells, int xIdx, int yIdx) {
        // values are stored with a bias of 127, cells are 8 pixels wide
        cellX = cells[xIdx];
        cellX = (cellX + 127) << 3;
        cellY = cells[yIdx];
        cellY = (cellY + 127) << 3;
    }

    /**
     * Steps every entry once per frame. cameraX and cameraY turn cell pixels into screen
     * positions, and cells is the level's entry table.
     */
    public static void update(int cameraX, int cameraY, byte[] cells) {
        final int MAX_MOLES = 40;
        for (int i = 0; i < MAX_MOLES; ++i) {
            // While an overlay is shown the remaining entries are skipped. Together with the
            // returns below, this allows at most one pickup, delivery or timeout per frame.
            if (GameScreen.resultShown) {
                break;
            }
            Mole m = GameScreen.customerPool[i];
            // 12 bytes of level data per mole
            int offset = i * 12;
            // Of the 12 bytes, 1-6 are three path cells as x,y pairs, 7-8 the destination cell, 9
            // the type, 10 the destination text offset and 11 the tier.
            m.type = cells[offset + 9];
            m.tier = cells[offset + 11];
            try {
                switch (m.state) {
                    case 0: {
                        // Tier-1 entries wait in state 5 until the score reaches 250000.
                        if (m.tier == 1 && score < 250000) {
                            m.state = 5;
                            continue;
                        }
                        readCell(cells, offset + 1 + 2 * m.pathIndex, offset + 2 + 2 * m.pathIndex);
                        m.screenX = cellX - cameraX;
                        m.screenY = cellY - cameraY;
                        boolean hit = false;
                        // A pickup needs the tutorial off or in phase 1, no overlay, and the car
                        // still or coasting in gear 0. The grace period must also be over, with no
                        // passenger already carried.
                        if ((CarController.tutorialMode != 1 || CarController.phase == 1)
                                && !GameScreen.resultShown
                                && (isStill() || isCoasting())
                                && GameScreen.getFrameTime() > nextPickupTime
                                && CarController.targetIndex == -1) {
                            // The car position is 8.8 fixed point, so >> 8 gives pixels; the
                            // pickup box is 49 by 29 pixels around the cell.
                            int dx = (CarController.x >> 8) - cellX;
                            int dy = (CarController.y >> 8) - cellY;
                            if (GameScreen.absValue(dx) < 25 && GameScreen.absValue(dy) < 15) {
                                GameScreen.carController.stopTipsLeft = 5;
                                GameScreen.carController.hopTipsLeft = 5;
                                hit = true;
                            }
                        }
                        if (hit == true) {
                            CarController.speed = 0;
                            GameScreen.keepMusic = true;
                            GameScreen.playSfx(3);
                            m.state = 1;
                            // lastTarget outlives the trip, so the overlay can still pick this
                            // entry's portrait after targetIndex is cleared.
                            CarController.lastTarget = i;
                            CarController.targetIndex = i;
                            pickupTier = m.tier;
                            CarController.tipsValue = MOLE_REWARD[m.type];
                            // Timer in seconds is DRIVER_TIME_FACTOR for the car scaled by the mole's
                            // MOLE_TIMER, done in 8.8 fixed point and then turned into
                            // milliseconds; it is capped at 99 seconds to fit the display.
                            int timerVal = MOLE_TIMER[m.type] << 8;
                            CarController.timeLeft = (GameScreen.fixedMul(DRIVER_TIME_FACTOR[CarController.carType], timerVal) >> 8) * 1000;
                            // For a computed 120 s, timeLeft is 120000 and is cut to 99000.
                            if (CarController.timeLeft > 99 * 1000) {
                                CarController.timeLeft = 99 * 1000;
                            }
                            // The entry moves to its destination at once, so paint's dashed box
                            // appears there.
                            readCell(cells, offset + 7, offset + 8);
                            m.screenX = cellX - cameraX;
                            m.screenY = cellY - cameraY;
                            lastCellX = cellX;
                            lastCellY = cellY;
                            // Career mode also adds MOLE_BONUS time to the race clock, scaled by
                            // the same driver factor.
                            if (GameGlobals.careerData.careerMode != 0) {
                                int bonusTime = MOLE_BONUS[m.type] << 8;
                                int bonusVal = GameScreen.fixedMul(DRIVER_TIME_FACTOR[CarController.carType], bonusTime) >> 8;
                                CarController.raceTime += bonusVal * 1000;
                            }
                            GameScreen.resultShown = true;
                            GameScreen.resultTime = GameScreen.getFrameTime() + 200; // 0.2s
                            // A pickup of tier 1 or above with 250000 or more spends the score on
                            // a jump to the next level, wrapping after 2: from level 2,
                            // pendingLevel becomes 3 and then 0.
                            if (m.tier > 0 && pendingLevel <= -1 && score >= 250000) {
                                score = 0;
                                pendingLevel = TileMap.levelIndex + 1;
                                if (pendingLevel >= 3) {
                                    pendingLevel = 0;
                                }
                            }
                            // With a jump queued the entry goes to state 4 rather than 1, so it is
                            // never delivered; the jump fires once the overlay closes.
                            if (pendingLevel > -1) {
                                destinationOffset = cells[offset + 10];
                                m.state = 4;
                            } else {
                                destinationOffset = cells[offset + 10];
                            }
                            // Car state is saved and this frame's update ends here, leaving later
                            // entries untouched.
                            CarController.saveState();
                            return;
                        }
                        // Once the move time has passed and the entry is out of view, it tries the
                        // next path cell, wrapping 2 to 0. It moves there, and waits another 25000
                        // ms, only if that cell is also out of view, so it never appears or
                        // vanishes on screen.
                        if (GameScreen.getFrameTime() > m.nextSpawnTime && GameScreen.isOffscreen(m.screenX, m.screenY)) {
                            int idx = m.pathIndex;
                            if (++idx > 2) {
                                idx = 0;
                            }
                            readCell(cells, offset + 1 + idx * 2, offset + 2 + idx * 2);
                            m.screenX = cellX - cameraX;
                            m.screenY = cellY - cameraY;
                            if (GameScreen.isOffscreen(m.screenX, m.screenY)) {
                                m.pathIndex = idx;
                                m.nextSpawnTime = GameScreen.getFrameTime() + 50 * 500L; // 50 * 0.5s
                                continue;
                            }
                            // Otherwise the screen position goes back to the current cell.
                            readCell(cells, offset + 1 + 2 * m.pathIndex, offset + 2 + 2 * m.pathIndex);
                            m.screenX = cellX - cameraX;
                            m.screenY = cellY - cameraY;
                        }
                        break;
                    }
                    // Carried: the entry sits at its destination, and the car must stop or coast
                    // inside a 43 by 35 pixel box there.
                    case 1: {
                        readCell(cells, offset + 7, offset + 8);
                        m.screenX = cellX - cameraX;
                        m.screenY = cellY - cameraY;
                        lastCellX = cellX;
                        lastCellY = cellY;
                        boolean hit = false;
                        if (isStill() || isCoasting()) {
                            int dx = (CarController.x >> 8) - cellX;
                            int dy = (CarController.y >> 8) - cellY;
                            if (GameScreen.absValue(dx) < 22 && GameScreen.absValue(dy) < 18) {
                                hit = true;
                            }
                        }
                        if (hit == true) {
                            GameScreen.keepMusic = false;
                            CarController.speed = 0;
                            GameScreen.stopAudio(0);
                            GameScreen.playSfx(2);
                            m.state = 2;
                            score += CarController.tipsValue;
                            CarController.savedCustomers += 1;
                            CarController.targetIndex = -1;
                            GameScreen.resultShown = true;
                            GameScreen.resultTime = GameScreen.getFrameTime() + 200; // 0.2s
                            // Whole seconds left pick the grade. 7900 ms gives 7 s and grade 2;
                            // above 10 s gives 3, 1 to 4 s gives 1, and 0 gives 0.
                            int timeSec = (int) CarController.timeLeft / 1000;
                            int timeTier = 0;
                            if (timeSec > 10) {
                                timeTier = 3;
                            } else if (timeSec > 4) {
                                timeTier = 2;
                            } else if (timeSec > 0) {
                                timeTier = 1;
                            }
                            resultTier = timeTier;
                            if (GameGlobals.careerData.careerMode != 0) {
                                CarController.raceTime += TIME_BONUS[resultTier];
                            }
                            CarController.addScore(CarController.tipsValue);
                            CarController.tipsValue = 0;
                            CarController.saveState();
                            // Only careerMode 1 saves after each delivery; a failed save is
                            // printed and ignored.
                            if (GameGlobals.careerData.careerMode == 1) {
                                try {
                                    GameGlobals.careerData.save(0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            return;
                        }
                        // Timeout: the entry returns to waiting and may move at once, the car is
                        // stopped if driving, and the overlay shows grade 0.
                        if (CarController.timeLeft <= 0) {
                            m.nextSpawnTime = GameScreen.getFrameTime();
                            m.state = 0;
                            GameScreen.keepMusic = false;
                            GameScreen.stopAudio(0);
                            if (CarController.state == CarController.STATE_DRIVING) {
                                CarController.speed = 0;
                                CarController.gear = 0;
                                CarController.velX = 0;
                                CarController.velY = 0;
                            }
                            CarController.targetIndex = -1;
                            GameScreen.resultShown = true;
                            resultTier = 0;
                            GameScreen.resultTime = GameScreen.getFrameTime() + 200; // 0.2s
                            // If its path cell is in view, the entry skips to the next one and
                            // parks screenX at -100 until a later update reads a cell again.
                            readCell(cells, offset + 1 + 2 * m.pathIndex, offset + 2 + 2 * m.pathIndex);
                            m.screenX = cellX - cameraX;
                            m.screenY = cellY - cameraY;
                            if (!GameScreen.isOffscreen(m.screenX, m.screenY)) {
                                ++m.pathIndex;
                                if (m.pathIndex > 2) {
                                    m.pathIndex = 0;
                                }
                                m.screenX = -100;
                            }
                            return;
                        }
                        break;
                    }
                    // Delivered: the entry stays at the destination until that spot leaves view,
                    // then waits again with no move delay.
                    case 2: {
                        readCell(cells, offset + 7, offset + 8);
                        m.screenX = cellX - cameraX;
                        m.screenY = cellY - cameraY;
                        if (GameScreen.isOffscreen(m.screenX, m.screenY)) {
                            m.nextSpawnTime = GameScreen.getFrameTime();
                            m.state = 0;
                        }
                        break;
                    }
                    // The queued level is handed to CarController only after the overlay closes;
                    // LevelScene.loadLevel then consumes it.
                    case 4: {
                        if (!GameScreen.resultShown) {
                            CarController.nextLevel = pendingLevel;
                        }
                        break;
                    }
                    // Uses the static cellX and cellY left by the most recent readCell call.
                    case 5: {
                        if (score >= 250000) {
                            m.screenX = cellX - cameraX;
                            m.screenY = cellY - cameraY;
                            if (GameScreen.isOffscreen(m.screenX, m.screenY)) {
                                m.state = 0;
                                m.nextSpawnTime = GameScreen.getFrameTime();
                            }
                        }
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True in gear 0 with nonzero speed in either direction.
     */
    private static boolean isCoasting() {
        if (CarController.gear == 0) {
            if (CarController.speed < 0 || CarController.speed > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws rings for waiting entries and a flashing dashed box at a carried entry's destination.
     * Nothing is drawn in tutorial mode outside phases 1 and 2.
     */
    public static void paint(Graphics g) {
        if (CarController.tutorialMode == 1 && CarController.phase != 1 && CarController.phase != 2) {
            return;
        }
        int flashPeriod = 16;
        // The color cycles every 16 frames through red values 128 to 248 in steps of 8, with no
        // green or blue; step 5 gives 40 << 16 plus 0x800000, which is 0xA80000.
        int flashCycle = GameScreen.frameIndex & (flashPeriod - 1);
        int flashPhase = flashCycle * 8;
        int flashColor = (flashPhase << 16) + 128 * 65536;

        for (int i = 0; i < 40; ++i) {
            Mole m = GameScreen.customerPool[i];
            switch (m.state) {
                case 0: {
                    if (!GameScreen.isOffscreen(m.screenX, m.screenY)) {
                        boolean blink = true;
                        GameScreen.clipToScreen(g);
                        g.setColor(MOLE_ICON_COLOR[m.type]);
                        // Entries of tier 1 and above are white and blink: they are drawn only
                        // when bit 1 of frameIndex is set, so two frames on and two off.
                        if (m.tier > 0) {
                            g.setColor(0xFFFFFF);
                            blink = ((GameScreen.frameIndex >> 1) & 1) != 0;
                        }
                        if (blink == true) {
                            // Three 45 by 25 ellipses, each offset by one pixel, make a ring about
                            // two pixels thick.
                            g.drawArc(m.screenX - 22, m.screenY - 12, 45, 25, 0, 359);
                            g.drawArc(m.screenX - 21, m.screenY - 12, 45, 25, 0, 359);
                            g.drawArc(m.screenX - 22, m.screenY - 11, 45, 25, 0, 359);
                        }
                    }
                    break;
                }
                case 1: {
                    if (!GameScreen.isOffscreen(m.screenX, m.screenY)) {
                        GameScreen.clipToScreen(g);
                        g.setColor(flashColor);
                        // A 40 by 32 box around the destination. The top and bottom edges get four
                        // 5-pixel dashes every 10 pixels and the sides three 6-pixel dashes every
                        // 12, while j doubles each line to two pixels.
                        int left = m.screenX - 20;
                        int right = m.screenX + 20;
                        int top = m.screenY - 16;
                        int bottom = m.screenY + 16;
                        for (int j = 0; j < 2; ++j) {
                            int k = 0;
                            while (true) {
                                if (k >= 4) {
                                    break;
                                }
                                g.drawLine(left + k * 2 * 5, top + j, left + (k * 2 + 1) * 5, top + j);
                                g.drawLine(left + k * 2 * 5, bottom + j, left + (k * 2 + 1) * 5, bottom + j);
                                ++k;
                            }
                            for (k = 0; k < 3; ++k) {
                                g.drawLine(left + j, top + k * 2 * 6, left + j, top + (k * 2 + 1) * 6);
                                g.drawLine(right + j, top + k * 2 * 6, right + j, top + (k * 2 + 1) * 6);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws the 8 by 12 icon with its bottom center on the entry's point for waiting and delivered
     * entries, and records which entries are in view.
     */
    public static void paintIcons(Graphics g) {
        if (CarController.tutorialMode == 1 && CarController.phase != 1 && CarController.phase != 2) {
            return;
        }
        Image img = AppCore.store.getImage(48545900236678L);
        for (int i = 0; i < 40; ++i) {
            // Even and odd entries use the two 12-pixel rows of the icon strip.
            int frame = i & 1;
            Mole m = GameScreen.customerPool[i];
            m.visible = false;
            if (!GameScreen.isOffscreen(m.screenX, m.screenY)) {
                m.visible = true;
                int left = m.screenX - 4;
                int top = m.screenY - 12;
                switch (m.state) {
                    case 0:
                        GameScreen.drawClipped(left, top, 8, 12, img, g, 0, frame * 12);
                        break;
                    case 2:
                        GameScreen.drawClipped(left, top, 8, 12, img, g, 0, frame * 12);
                        break;
                }
            }
        }
    }

    /**
     * Draws a 7 by 8 label above the icon of each visible waiting entry, taken from column 7 *
     * type of the strip and bobbing up and down.
     */
    public static void paintLabels(Graphics g) {
        if (CarController.tutorialMode == 1 && CarController.phase != 1 && CarController.phase != 2) {
            return;
        }
        Image img = AppCore.store.getImage(37383409724054L);
        // The offset steps through eight POPUP_BOB values, changing every two frames.
        byte bobOffset = POPUP_BOB[(GameScreen.frameIndex >> 1) & 7];
        for (int i = 0; i < 40; ++i) {
            Mole m = GameScreen.customerPool[i];
            if (m.visible) {
                int left = m.screenX - 4;
                int top = m.screenY - 22;
                int bob = top + bobOffset;
                switch (m.state) {
                    case 0:
                        GameScreen.drawClipped(left, bob, 7, 8, img, g, 7 * m.type, 12);
                        break;
                }
            }
        }
    }

    /**
     * True when speed is 0 and both velocity components are below 256 in magnitude.
     */
    private static boolean isStill() {
        if (CarController.speed == 0 && GameScreen.absValue(CarController.velX) < 256 && GameScreen.absValue(CarController.velY) < 256) {
            return true;
        }
        return false;
    }

    /**
     * Draws the pickup or result overlay. Pausing clears resultShown so play can resume. When
     * the overlay has timed out and been dismissed, it starts the grace period before the next
     * pickup.
     */
    public static void paintOverlay(Graphics g) {
        Image driverImage;
        int width;
        // In tutorial mode no overlay is drawn and any result is cleared at once.
        if (CarController.tutorialMode == 1) {
            GameScreen.resultShown = false;
            return;
        }
        // Fire closes the overlay only after the 200 ms set at pickup, delivery or timeout has
        // passed.
        if (GameScreen.getFrameTime() > GameScreen.resultTime && CarController.firePressed == true) {
            GameScreen.resultTime = 0;
            GameScreen.resultShown = false;
            delayNextPickup();
        } else if (GameScreen.timeUpPending == true) {
            GameScreen.clipToScreen(g);
            width = AppCore.getScreenWidth() - 4;
            BitmapFont font = BaseCanvas.fonts[0];
            int height = font.height;
            int x = 2;
            int y = AppCore.getScreenHeight() / 4;
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, width, height + 4);
            g.setColor(0);
            g.drawRect(x, y, width, height + 4);
            GameGlobals.gameCanvas.drawScrollText(g, 206, 0, y + 2, width - 4, height << 1, 0);
            CarController.drawPanel(g);
        } else {
            driverImage = AppCore.store.getImage(64055997332514L);
            Image customerImage = AppCore.store.getImage(20303503916566L);
            // The customer portrait frame is lastTarget modulo 15, or frame 0 for tier 1. For
            // lastTarget 17 the frame is 2, so the strip is drawn at x 42 and the 24 by 25 clip at
            // x 90 shows its third frame.
            int hitIndex = CarController.lastTarget;
            if (pickupTier == 1) {
                hitIndex = 0;
            }
            int frame = hitIndex % 15;
            if (frame < 0) {
                frame = 0;
            }
            int clipW = 24;
            int clipH = 25;
            int srcX = frame * clipW;
            int destX = 90;
            int destY = 71;
            g.setClip(destX, destY, clipW, clipH);
            g.drawImage(customerImage, destX - srcX, destY, Graphics.TOP | Graphics.LEFT);
            int carType = CarController.carType;
            int cellWidth = GameGlobals.portraitWidth;
            int cellHeight = GameGlobals.portraitHeight;
            g.setClip(10, 71, cellWidth, cellHeight);
            // The driver portrait strip is shifted by carType times the portrait width, so the
            // clip shows only the current driver.
            g.drawImage(driverImage, 10 - cellWidth * carType, 71, Graphics.TOP | Graphics.LEFT);
            // With no passenger this is a result panel: text 150 plus the grade, and the bonus
            // panel too once the score reaches 250000.
            if (CarController.targetIndex == -1) {
                paintBackground(g, 1);
                int topText = 150 + resultTier;
                GameGlobals.gameCanvas.drawScrollText(g, topText, 42, 102, 77, 25, 1);
                if (score >= 250000) {
                    paintBackground(g, 2);
                    // paintBackground has just set bonusOffset to 5, widening the text area by 20
                    // pixels to 99.
                    GameGlobals.gameCanvas.drawScrollText(g, 226, 13, 24, 79 + (bonusOffset << 2), 29, 1);
                }
            } else {
                // During a trip the panel shows text 149 and destination text 83 plus
                // destinationOffset.
                paintBackground(g, 0);
                paintBackground(g, 1);
                int topText = 149;
                boolean topImages = false;
                GameGlobals.gameCanvas.drawScrollText(g, topText, 16, 24, 79, 22, 1);
                int destinationText = 83 + destinationOffset;
                (new StringBuffer()).append("overlayDestinationOffset=").append(destinationOffset).toString();
                GameGlobals.gameCanvas.drawScrollText(g, destinationText, 41, 102, 78, 25, 1);
            }
            CarController.drawPanel(g);
            GameScreen.clipToScreen(g);
        }
    }

    /**
     * Builds a panel from one image. Each 4-pixel strip shows source columns 68 to 71 and the caps
     * show columns 64 and 72, while variants 0 and 1 add a 9 by 5 tail.
     */
    private static void paintBackground(Graphics g, int variant) {
        Image img = AppCore.store.getImage(37383409724054L);
        int clipH = 32;

        // Top panel at y 22: strips cover x 18 to 93 between caps at 14 and 94, with a tail at
        // (34, 53) taken from source (37, 18).
        if (variant == 0) {
            int topY = 22;
            int bottomY = 53;

            int stripW = 4;
            int stripCount = 19;
            for (int i = 0; i < stripCount; ++i) {
                int gx = (i << 2) + 18;
                g.setClip(gx, topY, stripW, clipH);
                g.drawImage(img, gx - 68, topY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(14, topY, 4, clipH);
            g.drawImage(img, -50, topY, Graphics.TOP | Graphics.LEFT);
            g.setClip(94, topY, 4, clipH);
            g.drawImage(img, 22, topY, Graphics.TOP | Graphics.LEFT);
            g.setClip(34, bottomY, 9, 5);
            g.drawImage(img, -3, 35, Graphics.TOP | Graphics.LEFT);

        } else if (variant == 1) {
            int topY = 100;
            int bottomY = 96;

            int stripW = 4;
            int stripCount = 19;
            for (int i = 0; i < stripCount; ++i) {
                int gx = (i << 2) + 44;
                g.setClip(gx, topY, stripW, clipH);
                g.drawImage(img, gx - 68, topY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(40, topY, 4, clipH);
            g.drawImage(img, -24, topY, Graphics.TOP | Graphics.LEFT);
            g.setClip(120, topY, 4, clipH);
            g.drawImage(img, 48, topY, Graphics.TOP | Graphics.LEFT);
            g.setClip(60, bottomY, 9, 5);
            g.drawImage(img, 14, 78, Graphics.TOP | Graphics.LEFT);

        } else if (variant == 2) {
            int topY = 22;

            int stripW = 4;
            int stripCount = 19;
            bonusOffset = 5;
            for (int i = 0; i < stripCount + bonusOffset; ++i) {
                int gx = (i << 2) + 18;
                g.setClip(gx, topY, stripW, clipH);
                g.drawImage(img, gx - 68, topY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(14, topY, 4, clipH);
            g.drawImage(img, -50, topY, Graphics.TOP | Graphics.LEFT);
            g.setClip(94 + (bonusOffset << 2), topY, 4, clipH);
            g.drawImage(img, 22 + (bonusOffset << 2), topY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
