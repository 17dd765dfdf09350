/*
 * Loads a level and builds it on top of the saved career state. loadLevel runs first: it applies
 * any level jump queued in CarController.nextLevel, saves, notes the jump in jumpLevel, and starts
 * the store preloading the level's keys. resetWorld runs once that data is in the store. It
 * recreates the entity pools, builds the tile layers, places enemies and zones from level data,
 * then sets the car type and race clock and releases assets. resetWorld reads jumpLevel, so it is
 * correct only after loadLevel for the same level.
 */
import javax.microedition.lcdui.Image;

public final class LevelScene extends CareerData implements GameConstants {
    /**
     * Level taken from a queued jump during the last loadLevel, or -1 when there was no jump;
     * resetWorld uses it to keep the running clock and to carry the first customer over.
     */
    private static int jumpLevel;
    /**
     * Keys of the current level plus the shared map assets, handed to the store to preload.
     */
    private static long[] levelKeys;

    static {
        int[] zeros = new int[]{0, 0, 0, 0};
    }

    public final int reset() {
        super.reset();
        return 0;
    }

    /**
     * A pending level jump set by Mole takes priority and is consumed here. Otherwise career mode
     * may restore the last saved level. Then the level's key list and map asset keys are gathered and
     * preloaded.
     */
    public final int loadLevel() {
        jumpLevel = -1;
        if(CarController.nextLevel > -1) {
            this.level = CarController.nextLevel;
            jumpLevel = CarController.nextLevel;
            CarController.nextLevel = -1;

            try {
                // The jump is saved at once, with save(0) in career mode and save(1) otherwise; a
                // failed save is printed and loading goes on.
                if(this.careerMode != 0) {
                    this.save(0);
                } else {
                    this.save(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if(this.careerMode != 0 && GameScreen2.resumingRace && this.hasCareer()) {
            (new StringBuffer()).append("restore last level:").append(this.level).toString();
            this.level = this.level;
        }

        if(this.careerMode != 0 && this.level > this.maxLevel) {
            this.maxLevel = this.level;
        }

        ObjectList keys = new ObjectList();
        keys.addLongs(GameScreen.levelKeyLists[level]);
        keys.addLongs(GameScreen.mapAssetKeys);
        if(keys.items.length != keys.size) {
            Object[] newArray = new Object[keys.size];
            System.arraycopy(keys.items, 0, newArray, 0, keys.size);
            keys.items = newArray;
        }

        levelKeys = new long[keys.size];

        for(int i = 0; i < keys.size; ++i) {
            levelKeys[i] = ((Long)keys.items[i]).longValue();
        }

        keys.clear();
        AppCore.store.start(levelKeys);
        return 0;
    }

    /**
     * Rebuilds all entity pools and map layers for level. Tilesets are released after
     * slicing, and gc is called twice to reclaim memory before the larger data loads.
     */
    public final void resetWorld() {
        TileMap.loadLevel(this.level);

        int i;
        ByteSlice slice;
        // Each slot is nulled before its replacement is built, so the old object can be reclaimed.
        // Every new Mole also resets the shared Mole.score to 0 and Mole.pendingLevel to -1.
        for(i = 0; i < GameScreen.customerPool.length; ++i) {
            GameScreen.customerPool[i] = null;
            GameScreen.customerPool[i] = new Mole();
        }

        for(i = 0; i < GameScreen.particlePool.length; ++i) {
            GameScreen.particlePool[i] = null;
            GameScreen.particlePool[i] = new Particle();
        }

        for(i = 0; i < GameScreen.enemies.length; ++i) {
            GameScreen.enemies[i] = null;
            GameScreen.enemies[i] = new Enemy();
        }

        for(i = 0; i < GameScreen.zonePool.length; ++i) {
            GameScreen.zonePool[i] = null;
            GameScreen.zonePool[i] = new Zone();
        }

        for(i = 0; i < GameScreen.vehiclePool.length; ++i) {
            GameScreen.vehiclePool[i] = null;
            GameScreen.vehiclePool[i] = new HudPanel();
        }

        // Layers are allocated before the tileset is sliced into them. Then all tileset keys are
        // evicted, and two gc calls free that memory before the lookup and layer data are read.
        TileMap.allocateLayers();
        Image tiles = AppCore.store.getImage(LEVEL_TILESET_KEYS[this.level]);
        TileMap.sliceTiles(tiles);
        AppCore.store.evictAll(LEVEL_TILESET_KEYS);
        System.gc();
        System.gc();
        slice = AppCore.store.getEntry(LEVEL_LOOKUP_KEYS[this.level]);
        TileMap.loadLookup(slice.data, slice.offset);
        slice = AppCore.store.getEntry(LEVEL_BASE_KEYS[this.level]);
        TileMap.decodeRle(slice.data, slice.offset, TileMap.baseLayer);
        slice = AppCore.store.getEntry(LEVEL_DECOR_KEYS[this.level]);
        TileMap.decodeRle(slice.data, slice.offset, TileMap.decorLayer);
        slice = AppCore.store.getEntry(LEVEL_OVERLAY_KEYS[this.level]);
        TileMap.decodeRle(slice.data, slice.offset, TileMap.overlayLayer);
        // Enemy data is one count byte followed by three bytes per enemy: x, y and kind. With a
        // count of 2, bytes 1-3 describe enemy 0 and bytes 4-6 describe enemy 1.
        Enemy firstEnemy = GameScreen.enemies[0];
        byte[] enemyData = LEVEL_ENEMY_DATA[this.level];
        int readPos = 0 + 1;
        firstEnemy.count = enemyData[0];

        for(int e = 0; e < Enemy.count; ++e) {
            Enemy enemy;
            (enemy = GameScreen.enemies[e]).x = Enemy.toPixel(enemyData[readPos++], 1);
            enemy.y = Enemy.toPixel(enemyData[readPos++], 0);
            enemy.kind = enemyData[readPos++];
        }

        // The first 25 passes null the point references of pool zones 0-24; at i = 25 the zone
        // data is loaded and the method returns.
        i = 0;

        Zone zone;
        while(true) {
            if(i >= 25) {
                slice = AppCore.store.getEntry(LEVEL_ZONE_KEYS[this.level]);
                int pos = slice.offset;
                byte[] zoneData = slice.data;
                byte first = zoneData[pos++];
                // Counts carry a bias of 127: a byte of -120 gives 7.
                byte zoneCount = (byte) (first + 127);

                try {
                    for(int z = 0; z < zoneCount; ++z) {
                        zone = GameScreen.zonePool[z];
                        Zone.groupCount = zoneCount;
                        zone.pointCount = zoneData[pos++];
                        zone.pointCount = (byte)(zone.pointCount + 127);
                        zone.points = new Point[zone.pointCount];

                        for(int pt = 0; pt < zone.pointCount; ++pt) {
                            zone.points[pt] = new Point();
                            // Each coordinate is unbiased and scaled by 8 into pixels. A byte of
                            // -100 becomes 27, then 216 pixels, and is stored as 55296 after the
                            // further shift of 8.
                            int px = zoneData[pos++];
                            int py = zoneData[pos++];
                            px = px + 127;
                            py = py + 127;
                            int cx = px << 3;
                            int cy = py << 3;
                            // The center sums pixel values from the fresh zone's zero center and
                            // is averaged once all points are read.
                            zone.center.x += cx;
                            zone.center.y += cy;
                            zone.points[pt].x = cx << 8;
                            zone.points[pt].y = cy << 8;
                        }

                        zone.center.x /= zone.pointCount;
                        zone.center.y /= zone.pointCount;
                    }
                } catch (Exception ex) {
                }

                GameScreen.carController.reset();
                if(this.careerMode == 0) {
                    CarController.carType = this.quickRaceCar;
                } else {
                    CarController.carType = this.careerCar;
                }

                // A quick race gets the clock for its time option unless the level was a jump,
                // which keeps the running clock. A resumed career race restores the saved car
                // state, again only when not jumping.
                if(this.careerMode == 0) {
                    if(jumpLevel == -1) {
                        CarController.raceTime = START_TIME[this.timeOption];
                    }
                } else if(GameScreen2.resumingRace && this.hasCareer() && jumpLevel == -1) {
                    CarController.restoreState();
                }

                if(jumpLevel > -1) {
                    CarController.carryFirstCustomer();
                }

                // The camera snaps to the car, any result overlay is cleared, and loading assets
                // are released before the last two gc passes.
                GameScreen.tileMap.updateCamera(true);
                GameScreen.resultShown = false;
                GameScreen.releaseAssets();
                System.gc();
                System.gc();
                return;
            }

            zone = GameScreen.zonePool[i];
            if(zone != null) {
                for(int p = 0; p < zone.pointCount; ++p) {
                    zone.points[p] = null;
                }
            }

            ++i;
        }
    }
}
