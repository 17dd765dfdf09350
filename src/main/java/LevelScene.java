import javax.microedition.lcdui.Image;

public final class LevelScene extends CareerData implements GameConstants {
    private static int lastLoadedLevel;
    private static long[] savedState;

    static {
        int[] zeros = new int[]{0, 0, 0, 0};
    }

    public final int startLevel() {
        super.startLevel();
        return 0;
    }

    /**
     * A pending level jump set by Mole takes priority and is consumed here. Otherwise career mode
     * may restore the last saved level. Then the level's digit and map asset keys are gathered and
     * preloaded.
     */
    public final int loadLevel() {
        lastLoadedLevel = -1;
        if(CarController.resumeLevel > -1) {
            this.currentLevel = CarController.resumeLevel;
            lastLoadedLevel = CarController.resumeLevel;
            CarController.resumeLevel = -1;

            try {
                if(this.careerMode != 0) {
                    this.begin(0);
                } else {
                    this.begin(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if(this.careerMode != 0 && GameScreen2.raceActive && this.hasProgress()) {
            (new StringBuffer()).append("restore last level:").append(this.lastLevel).toString();
            this.currentLevel = this.lastLevel;
        }

        if(this.careerMode != 0 && this.currentLevel > this.maxLevel) {
            this.maxLevel = this.currentLevel;
        }

        KeyList keys = new KeyList();
        keys.addAll(GameScreen.digitSets[currentLevel]);
        keys.addAll(GameScreen.mapAssetKeys);
        KeyList list = keys;
        // Trims the backing array to count so the conversion below reads no empty slots.
        if(keys.items.length != list.count) {
            Object[] newArray = new Object[list.count];
            System.arraycopy(list.items, 0, newArray, 0, list.count);
            list.items = newArray;
        }

        list = keys;
        savedState = new long[list.count];

        for(int i = 0; i < list.count; ++i) {
            savedState[i] = ((Long)keys.items[i]).longValue();
        }

        keys.clear();
        AppCanvas.instance.preload(savedState);
        return 0;
    }

    /**
     * Rebuilds all entity pools and map layers for currentLevel. Tilesets are released after
     * slicing, and gc is called twice to reclaim memory before the larger data loads.
     */
    public final void resetWorld() {
        TileMap.loadLevel(this.currentLevel);

        int i;
        int offset;
        ByteSlice slice;
        for(i = 0; i < GameScreen.effectPool.length; ++i) {
            GameScreen.effectPool[i] = null;
            GameScreen.effectPool[i] = new Mole();
        }

        for(i = 0; i < GameScreen.sprites.length; ++i) {
            GameScreen.sprites[i] = null;
            GameScreen.sprites[i] = new Particle();
        }

        for(i = 0; i < GameScreen.enemies.length; ++i) {
            GameScreen.enemies[i] = null;
            GameScreen.enemies[i] = new Enemy();
        }

        for(i = 0; i < GameScreen.projectiles.length; ++i) {
            GameScreen.projectiles[i] = null;
            GameScreen.projectiles[i] = new Zone();
        }

        for(i = 0; i < GameScreen.hudItems.length; ++i) {
            GameScreen.hudItems[i] = null;
            GameScreen.hudItems[i] = new HudPanel();
        }

        TileMap.allocateLayers();
        Image tiles = AppCanvas.instance.loadImage(LEVEL_TILESET_KEYS[this.currentLevel]);
        TileMap.sliceTiles(tiles);
        AppCanvas.instance.releaseImages(LEVEL_TILESET_KEYS);
        System.gc();
        System.gc();
        slice = AppCanvas.instance.loadData(LEVEL_LOOKUP_KEYS[this.currentLevel]);
        offset = slice.offset;
        TileMap.loadLookup(slice.data, offset);
        slice = AppCanvas.instance.loadData(LEVEL_BASE_KEYS[this.currentLevel]);
        offset = slice.offset;
        TileMap.decodeRle(slice.data, offset, TileMap.baseLayer);
        slice = AppCanvas.instance.loadData(LEVEL_DECOR_KEYS[this.currentLevel]);
        offset = slice.offset;
        TileMap.decodeRle(slice.data, offset, TileMap.decorLayer);
        slice = AppCanvas.instance.loadData(LEVEL_OVERLAY_KEYS[this.currentLevel]);
        offset = slice.offset;
        TileMap.decodeRle(slice.data, offset, TileMap.overlayLayer);
        Enemy firstEnemy = GameScreen.enemies[0];
        byte[] enemyData = LEVEL_ENEMY_DATA[this.currentLevel];
        int readPos = 0 + 1;
        firstEnemy.count = enemyData[0];

        // Each enemy takes three bytes after the count byte: x, y and kind.
        for(int e = 0; e < Enemy.count; ++e) {
            Enemy enemy;
            (enemy = GameScreen.enemies[e]).x = Enemy.toPixel(enemyData[readPos++], 1);
            enemy.y = Enemy.toPixel(enemyData[readPos++], 0);
            enemy.kind = enemyData[readPos++];
        }

        i = 0;

        Zone zone;
        while(true) {
            // Only after the first 25 zone slots have had their old points cleared are the new
            // zones read.
            if(i >= 25) {
                slice = AppCanvas.instance.loadData(LEVEL_ZONE_KEYS[this.currentLevel]);
                int pos = slice.offset;
                byte[] zoneData = slice.data;
                byte first = zoneData[pos++];
                // Counts use the same +127 bias as coordinates, so a stored -127 means zero zones.
                byte zoneCount = (byte) (first + 127);

                try {
                    for(int z = 0; z < zoneCount; ++z) {
                        zone = GameScreen.projectiles[z];
                        Zone.groupCount = zoneCount;
                        zone.pointCount = zoneData[pos++];
                        zone.pointCount = (byte)(zone.pointCount + 127);
                        zone.points = new Point[zone.pointCount];

                        for(int pt = 0; pt < zone.pointCount; ++pt) {
                            zone.points[pt] = new Point();
                            int px = zoneData[pos++];
                            int py = zoneData[pos++];
                            px = px + 127;
                            py = py + 127;
                            int cx = px << 3;
                            int cy = py << 3;
                            // The center accumulates pixel sums and is divided afterwards. Points
                            // are stored in 8.8 fixed point, for example byte 1 becomes 128 * 8 =
                            // 1024 pixels, stored as 262144.
                            zone.center.x += cx;
                            zone.center.y += cy;
                            zone.points[pt].x = cx << 8;
                            zone.points[pt].y = cy << 8;
                        }

                        // A zone with zero points throws here, which ends zone loading at that
                        // zone.
                        zone.center.x /= zone.pointCount;
                        zone.center.y /= zone.pointCount;
                    }
                } catch (Exception ex) {
                }

                GameScreen.levelLogic.reset();
                if(this.careerMode == 0) {
                    CarController.carType = this.quickRaceCar;
                } else {
                    CarController.carType = this.careerCar;
                }

                if(this.careerMode == 0) {
                    // Quick race resets the clock only on a fresh load, not on a level jump.
                    if(lastLoadedLevel == -1) {
                        CarController.totalTime = START_TIME[this.trackIndex];
                    }
                } else if(GameScreen2.raceActive && this.hasProgress() && lastLoadedLevel == -1) {
                    CarController.restoreProgress();
                }

                // After a level jump the carried car state is reapplied instead of being reset.
                if(lastLoadedLevel > -1) {
                    CarController.applyLevelJump();
                }

                GameScreen.playerCamera.updateCamera(true);
                GameScreen.levelComplete = false;
                GameScreen.releaseAssets();
                System.gc();
                System.gc();
                return;
            }

            zone = GameScreen.projectiles[i];
            Zone current = zone;
            if(zone != null) {
                for(int p = 0; p < current.pointCount; ++p) {
                    current.points[p] = null;
                }
            }

            ++i;
        }
    }
}
