/*
 * Holds three byte tile layers for the current level and draws them around a camera that follows
 * the car. loadLevel sets the map size and clears scrolling, while allocateLayers, decodeRle and
 * loadLookup fill the layers and lookup table. updateCamera then sets scrollX and scrollY each
 * frame, in pixels shifted left by 8. scrollTiles repaints only the base and decor tiles that
 * enter the wrapping back buffer, and renderTiles repaints the whole buffer. drawLayer copies that
 * buffer to the screen and draws the remaining decor and overlay tiles directly. Every stored tile
 * byte becomes an image index by adding 127, so -127 means empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Entity implements GameConstants {
   /**
    * Screen size captured by loadLevel; it sizes the visible tile range and is used to centre and
    * clamp the camera.
    */
   private static int viewWidth;
   public static int viewHeight;
   /**
    * Map size in tiles, taken from per-level tables; every layer is indexed row-major as y *
    * mapWidth + x.
    */
   private static short mapWidth;
   private static short mapHeight;
   /**
    * Top-left of the view in map pixels with 8 fractional bits; set by updateCamera, clamped to
    * the map, and read by scrollTiles and drawLayer.
    */
   private static int scrollX;
   private static int scrollY;
   /**
    * Camera position in whole pixels before centring and clamping; only updateCamera writes it.
    */
   private static int cameraX;
   private static int cameraY;
   /**
    * Car speed smoothed across frames so the look-ahead offset grows and shrinks gradually.
    */
   private static int easedSpeed;
   public static int levelIndex;
   public static byte[] baseLayer;
   public static byte[] overlayLayer;
   public static byte[] decorLayer;
   /**
    * Has 256 entries addressed by tile byte + 127 and is allocated by the constructor, so a
    * TileMap must exist before loadLookup or lookupByte run.
    */
   private static byte[] lookupTable = null;
   /**
    * Byte that starts a run in decodeRle, so 127 can never be stored as a literal tile through it.
    */
   private static byte rleMarker = Byte.MAX_VALUE;

   public TileMap() {
      lookupTable = new byte[256];
   }

   /**
    * Must run before drawing or decoding, since every layer index and clamp uses the map size set
    * here; scroll restarts at the top-left corner.
    */
   public static void loadLevel(int level) {
      viewWidth = GameGlobals.gameScreen.getWidth();
      viewHeight = GameGlobals.gameScreen.getHeight();
      scrollX = 0;
      scrollY = 0;
      levelIndex = level;
      mapWidth = GameConstants.levelWidths[levelIndex];
      mapHeight = GameConstants.levelHeights[levelIndex];
   }

   /**
    * Redraws the whole back buffer for the current view. It first clamps viewTileX and viewTileY
    * so the buffer-sized window stays on the map, then paints each tile at its position modulo the
    * buffer size, the same slots scrollTiles later overwrites.
    */
   public static void renderTiles() {
      if (GameScreen.viewTileX < 0) {
         GameScreen.viewTileX = 0;
      }

      if (GameScreen.viewTileY < 0) {
         GameScreen.viewTileY = 0;
      }

      if (GameScreen.viewTileX > mapWidth - GameScreen.bufferWidth / GameScreen.tileW) {
         GameScreen.viewTileX = mapWidth - GameScreen.bufferWidth / GameScreen.tileW;
      }

      if (GameScreen.viewTileY > mapHeight - GameScreen.bufferHeight / GameScreen.tileH) {
         GameScreen.viewTileY = mapHeight - GameScreen.bufferHeight / GameScreen.tileH;
      }

      for(int tileX = GameScreen.viewTileX; tileX < GameScreen.viewTileX + GameScreen.bufferWidth / GameScreen.tileW; ++tileX) {
         for(int tileY = GameScreen.viewTileY; tileY < GameScreen.viewTileY + GameScreen.bufferHeight / GameScreen.tileH; ++tileY) {
            int drawX = tileX * GameScreen.tileW % GameScreen.bufferWidth;
            int drawY = tileY * GameScreen.tileH % GameScreen.bufferHeight;
            byte tile = baseLayer[tileY * mapWidth + tileX];
            int index;
            // Base index 0 (byte -127) is left undrawn; every other base tile comes from
            // glyphImages.
            if ((index = tile + 127) > 0) {
               GameScreen.bufferGraphics.drawImage(GameScreen.glyphImages[index], drawX, drawY, 0);
            }

            tile = decorLayer[tileY * mapWidth + tileX];
            // Only decor indices 28 to 68 are baked into the buffer; drawLayer type 1 draws the
            // rest live each frame.
            if ((index = tile + 127) >= 28 && index <= 68) {
               GameScreen.bufferGraphics.drawImage(GameScreen.tileImages[index], drawX, drawY, 0);
            }

            tile = overlayLayer[tileY * mapWidth + tileX];
            // Overlay tiles go into the buffer only above this level's glyphLimits value;
            // drawLayer type 2 also draws the overlay over the blitted buffer.
            if ((index = tile + 127) > 0 && index > GameConstants.glyphLimits[levelIndex]) {
               GameScreen.bufferGraphics.drawImage(GameScreen.glyphImages[index], drawX, drawY, 0);
            }
         }
      }

   }

   // Draws only the columns and rows that scrolled into the wrapping back buffer.
   public static void scrollTiles() {
      Graphics graphics = GameScreen.bufferGraphics;
      int tileX = GameScreen.viewTileX;
      int tileY = GameScreen.viewTileY;
      // Target tile is the scroll pixel divided by tile size, clamped the same way as in
      // renderTiles.
      int targetX = (scrollX >> 8) / GameScreen.tileW;
      int targetY = (scrollY >> 8) / GameScreen.tileH;
      if (targetX < 0) {
         targetX = 0;
      }

      if (targetY < 0) {
         targetY = 0;
      }

      if (targetX > mapWidth - GameScreen.bufferWidth / GameScreen.tileW) {
         targetX = mapWidth - GameScreen.bufferWidth / GameScreen.tileW;
      }

      if (targetY > mapHeight - GameScreen.bufferHeight / GameScreen.tileH) {
         targetY = mapHeight - GameScreen.bufferHeight / GameScreen.tileH;
      }

      try {
         // Moving right paints the column entering at the far edge into the slot of the column
         // that left: with a 128-pixel buffer of 8-pixel tiles (16 columns), going from tileX 3 to
         // 4 paints column 19 at x 19*8 % 128 = 24, where column 3 was.
         for(; tileX < targetX; ++tileX) {
            int column = tileX + GameScreen.bufferWidth / GameScreen.tileW;
            int drawX = column * GameScreen.tileW % GameScreen.bufferWidth;

            for(int row = tileY; row < GameScreen.bufferHeight / GameScreen.tileH + tileY; ++row) {
               int drawY = row * GameScreen.tileH % GameScreen.bufferHeight;
               int index;
               if ((index = baseLayer[column + row * mapWidth] + 127) > 0) {
                  graphics.drawImage(GameScreen.glyphImages[index], drawX, drawY, 0);
               }

               if ((index = decorLayer[column + row * mapWidth] + 127) >= 28 && index <= 68) {
                  graphics.drawImage(GameScreen.tileImages[index], drawX, drawY, 0);
               }
            }
         }

         // Moving left, the entering column is tileX itself after the decrement, drawn at its own
         // wrapped x.
         while(tileX > targetX) {
            --tileX;
            int drawX = tileX * GameScreen.tileW % GameScreen.bufferWidth;

            for(int row = tileY; row < GameScreen.bufferHeight / GameScreen.tileH + tileY; ++row) {
               int drawY = row * GameScreen.tileH % GameScreen.bufferHeight;
               int index;
               if ((index = baseLayer[tileX + row * mapWidth] + 127) > 0) {
                  graphics.drawImage(GameScreen.glyphImages[index], drawX, drawY, 0);
               }

               if ((index = decorLayer[tileX + row * mapWidth] + 127) >= 28 && index <= 68) {
                  graphics.drawImage(GameScreen.tileImages[index], drawX, drawY, 0);
               }
            }
         }

         // Vertical steps run after the horizontal ones, so each new row spans the already updated
         // tileX range.
         while(tileY > targetY) {
            --tileY;
            int drawY = tileY * GameScreen.tileH % GameScreen.bufferHeight;

            for(int col = tileX; col < GameScreen.bufferWidth / GameScreen.tileW + tileX; ++col) {
               int drawX = col * GameScreen.tileW % GameScreen.bufferWidth;
               int index;
               if ((index = baseLayer[col + tileY * mapWidth] + 127) > 0) {
                  graphics.drawImage(GameScreen.glyphImages[index], drawX, drawY, 0);
               }

               if ((index = decorLayer[col + tileY * mapWidth] + 127) >= 28 && index <= 68) {
                  graphics.drawImage(GameScreen.tileImages[index], drawX, drawY, 0);
               }
            }
         }

         // Moving down paints row tileY plus the buffer height in tiles, which wraps onto the row
         // just vacated.
         for(; tileY < targetY; ++tileY) {
            int row = tileY + GameScreen.bufferHeight / GameScreen.tileH;
            int drawY = row * GameScreen.tileH % GameScreen.bufferHeight;

            for(int col = tileX; col < GameScreen.bufferWidth / GameScreen.tileW + tileX; ++col) {
               int drawX = col * GameScreen.tileW % GameScreen.bufferWidth;
               int index;
               if ((index = baseLayer[col + row * mapWidth] + 127) > 0) {
                  graphics.drawImage(GameScreen.glyphImages[index], drawX, drawY, 0);
               }

               if ((index = decorLayer[col + row * mapWidth] + 127) >= 28 && index <= 68) {
                  graphics.drawImage(GameScreen.tileImages[index], drawX, drawY, 0);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameScreen.viewTileY = targetY;
      GameScreen.viewTileX = targetX;
   }

   /**
    * layerType 0 blits the wrapped back buffer, 1 draws decor tiles outside 28..68, and 2 draws
    * overlay tiles; any other value falls through to the decor-style loop over baseLayer.
    */
   public final void drawLayer(Graphics graphics, int layerType) {
      byte[] layer = baseLayer;
      if (layerType == 2) {
         layer = overlayLayer;
      } else if (layerType == 1) {
         layer = decorLayer;
      }

      int pixelX = scrollX >> 8;
      int pixelY = scrollY >> 8;
      // Visible tile range with one tile of margin on each side, assuming 8-pixel tiles; for
      // example, pixelX 100 and viewWidth 176 give columns 11 to 34 before clamping to the map.
      int firstCol = pixelX / 8 - 1;
      int firstRow = pixelY / 8 - 1;
      int lastCol = (GameScreen.absValue(pixelX) + viewWidth) / 8 + 1;
      int lastRow = (GameScreen.absValue(pixelY) + viewHeight) / 8 + 1;
      if (lastCol > mapWidth) {
         lastCol = mapWidth;
      }

      if (lastRow > mapHeight) {
         lastRow = mapHeight;
      }

      if (firstCol < 0) {
         firstCol = 0;
      }

      if (firstRow < 0) {
         firstRow = 0;
      }

      int offsetX = scrollX >> 8;
      int offsetY = scrollY >> 8;

      try {
         if (layerType == 2) {
            Image tileImage1;
            Image tileImage2;
            Image tileImage3;
            Image tileImage4;
            Image tileImage5;
            Image tileImage6;
            Image tileImage7;
            // Overlay indices 1 to 7 map to per-level images fetched from AppCore.store on every
            // call; level 0 reuses the first image for 6 and 7, and levels past 1 reuse it for 7.
            switch(levelIndex) {
            case 0:
               tileImage1 = AppCore.store.getImage(51928929438534L);
               tileImage2 = AppCore.store.getImage(53002362747318L);
               tileImage3 = AppCore.store.getImage(54046159771334L);
               tileImage4 = AppCore.store.getImage(54669524270358L);
               tileImage5 = AppCore.store.getImage(55758127729574L);
               tileImage6 = tileImage1;
               tileImage7 = tileImage1;
               break;
            case 1:
               tileImage1 = AppCore.store.getImage(57178818198678L);
               tileImage2 = AppCore.store.getImage(58033516492102L);
               tileImage3 = AppCore.store.getImage(58820381541766L);
               tileImage4 = AppCore.store.getImage(59474195486998L);
               tileImage5 = AppCore.store.getImage(60070664254934L);
               tileImage6 = AppCore.store.getImage(61316660285510L);
               tileImage7 = AppCore.store.getImage(65156931967558L);
               break;
            default:
               tileImage1 = AppCore.store.getImage(62144808609606L);
               tileImage2 = AppCore.store.getImage(63131326784054L);
               tileImage3 = AppCore.store.getImage(64086168623558L);
               tileImage4 = AppCore.store.getImage(64621344354118L);
               tileImage5 = AppCore.store.getImage(66234559929798L);
               tileImage6 = AppCore.store.getImage(67285483725862L);
               tileImage7 = tileImage1;
            }

            for(int row = firstRow; row < lastRow; ++row) {
               for(int col = firstCol; col < lastCol; ++col) {
                  int tile = layer[row * mapWidth + col];
                  if ((tile += 127) > 0) {
                     // Indices above glyphLimits come from the shared glyph images; lower ones use
                     // the seven per-level images, and values from 8 up to the limit match no case
                     // and are skipped.
                     if (tile > GameConstants.glyphLimits[levelIndex]) {
                        graphics.drawImage(GameScreen.glyphImages[tile], (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                     } else {
                        switch(tile) {
                        case 1:
                           graphics.drawImage(tileImage1, (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 2:
                           graphics.drawImage(tileImage2, (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 3:
                           graphics.drawImage(tileImage3, (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 4:
                           graphics.drawImage(tileImage4, (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 5:
                           graphics.drawImage(tileImage5, (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 6:
                           graphics.drawImage(tileImage6, (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 7:
                           graphics.drawImage(tileImage7, (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                  }
               }
            }

            return;
         }

         if (layerType == 0) {
            // The back buffer wraps around, so the visible area may be split into up to four regions.
            int bufferPixelX = scrollX >> 8;
            int bufferPixelY = scrollY >> 8;
            int srcX = bufferPixelX % GameScreen.bufferWidth;
            int srcY = bufferPixelY % GameScreen.bufferHeight;
            // Width uses AppCore.screenWidth while height uses viewHeight; an end smaller than the
            // start means the view crosses the buffer edge on that axis. Example: bufferWidth 192,
            // pixel x 300 and width 176 give srcX 108 and endX 92, so 84 pixels come from x 108
            // and the other 92 from x 0, placed at screen x 84.
            int endX = srcX + AppCore.screenWidth;
            endX %= GameScreen.bufferWidth;
            int endY = srcY + viewHeight;
            endY %= GameScreen.bufferHeight;
            if (srcX < endX && srcY < endY) {
               graphics.drawRegion(GameScreen.bufferImage, srcX, srcY, AppCore.screenWidth, viewHeight, 0, 0, 0, 0);
            }

            if (srcX < endX && srcY > endY) {
               graphics.drawRegion(GameScreen.bufferImage, srcX, srcY, AppCore.screenWidth, GameScreen.bufferHeight - srcY, 0, 0, 0, 0);
               graphics.drawRegion(GameScreen.bufferImage, srcX, 0, AppCore.screenWidth, endY, 0, 0, GameScreen.bufferHeight - srcY, 0);
            }

            if (srcX > endX && srcY < endY) {
               graphics.drawRegion(GameScreen.bufferImage, srcX, srcY, GameScreen.bufferWidth - srcX, viewHeight, 0, 0, 0, 0);
               graphics.drawRegion(GameScreen.bufferImage, 0, srcY, endX, viewHeight, 0, GameScreen.bufferWidth - srcX, 0, 0);
            }

            if (srcX > endX && srcY > endY) {
               graphics.drawRegion(GameScreen.bufferImage, srcX, srcY, GameScreen.bufferWidth - srcX, GameScreen.bufferHeight - srcY, 0, 0, 0, 0);
               graphics.drawRegion(GameScreen.bufferImage, srcX, 0, GameScreen.bufferWidth - srcX, endY, 0, 0, GameScreen.bufferHeight - srcY, 0);
               graphics.drawRegion(GameScreen.bufferImage, 0, 0, endX, endY, 0, GameScreen.bufferWidth - srcX, GameScreen.bufferHeight - srcY, 0);
               graphics.drawRegion(GameScreen.bufferImage, 0, srcY, endX, GameScreen.bufferHeight - srcY, 0, GameScreen.bufferWidth - srcX, 0, 0);
            }

            return;
         }

         // Decor tiles outside 28..68 and above 0 are drawn live here, because renderTiles and
         // scrollTiles bake only that range into the buffer.
         Image[] tileImages = GameScreen.tileImages;

         for(int row = firstRow; row < lastRow; ++row) {
            for(int col = firstCol; col < lastCol; ++col) {
               int tile = layer[row * mapWidth + col];
               if ((tile += 127) < 28 || tile > 68) {
                  if (tile > 0) {
                     graphics.drawImage(tileImages[tile], (col << 3) - offsetX, (row << 3) - offsetY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }

         return;
      } catch (Exception e) {
      }
   }

   /**
    * Places the view so the car sits at screen centre, shifted by a look-ahead along its heading,
    * then clamps the view to the map's pixel size. Passing reset snaps easedSpeed to the current
    * speed instead of easing toward it.
    */
   public final void updateCamera(boolean reset) {
      if (reset) {
         easedSpeed = CarController.speed;
      }

      int heading = CarController.faceAngle >> 8;
      int carX = CarController.x >> 8;
      int carY = CarController.y >> 8;
      // Drops the fractional bits of the car position before the offset is added.
      int fixedX = carX << 8;
      int fixedY = carY << 8;
      easedSpeed = CarController.approachValue(easedSpeed, CarController.speed, 128);
      // Look-ahead starts at a sixth of the screen width in fixed point (176 / 6 = 29 pixels),
      // flips sign when reversing, and is scaled by the eased speed relative to 1024.
      int lead = -(viewWidth / 6) << 8;
      if (easedSpeed < 0) {
         lead = -lead;
      }

      lead = GameScreen.fixedMul(lead, GameScreen.fixedDiv(GameScreen.absValue(easedSpeed), 1024));
      // Rotates the vector (0, lead) by the heading; the zero terms leave -lead*sin for x and
      // lead*cos for y.
      int offsetX = GameScreen.fixedMul(0, GameScreen.cosFixed(heading)) - GameScreen.fixedMul(lead, GameScreen.sinFixed(heading));
      int offsetY = GameScreen.fixedMul(lead, GameScreen.cosFixed(heading)) + GameScreen.fixedMul(0, GameScreen.sinFixed(heading));
      cameraX = fixedX + offsetX >> 8;
      cameraY = fixedY + offsetY >> 8;
      cameraX -= viewWidth / 2;
      cameraY -= viewHeight / 2;
      scrollX = cameraX << 8;
      scrollY = cameraY << 8;
      // Map width in pixels is 8 * mapWidth, so the left edge stays between 0 and that width minus
      // the screen width; the top edge is bounded the same way.
      if (scrollX < 0) {
         scrollX = 0;
      } else if (scrollX > (8 * mapWidth - viewWidth) << 8) {
         scrollX = (8 * mapWidth - viewWidth) << 8;
      }

      if (scrollY < 0) {
         scrollY = 0;
      } else {
         if (scrollY > (8 * mapHeight - viewHeight) << 8) {
            scrollY = (8 * mapHeight - viewHeight) << 8;
         }
      }

   }

   /**
    * Scroll position in whole pixels, with the 8 fractional bits dropped.
    */
   public static int getScrollX() {
      return scrollX >> 8;
   }

   public static int getScrollY() {
      return scrollY >> 8;
   }

   /**
    * Returns the raw stored byte with no bounds check; add 127 to get the image index.
    */
   public static byte getBaseTile(int tileX, int tileY) {
      return baseLayer[tileY * mapWidth + tileX];
   }

   public static byte getOverlayTile(int tileX, int tileY) {
      return overlayLayer[tileY * mapWidth + tileX];
   }

   public static byte getDecorTile(int tileX, int tileY) {
      return decorLayer[tileY * mapWidth + tileX];
   }

   /**
    * A decor value inside 28..68 shows only after that cell is repainted into the back buffer;
    * other values appear on the next drawLayer type 1 call.
    */
   public static void setDecorTile(byte tile, int tileX, int tileY) {
      decorLayer[tileY * mapWidth + tileX] = tile;
   }

   /**
    * Uses the same +127 offset as the layers, so byte -127 reads entry 0 and byte 127 reads entry
    * 254.
    */
   public static byte lookupByte(int value) {
      value += 127;
      return lookupTable[value];
   }

   /**
    * Only tile 121 on level 0 counts: it sets the base tile to -60, clears the two overlay cells
    * above to empty (-127), spawns effects and returns true. tileY must be at least 2 for the
    * overlay writes to stay in range.
    */
   public static boolean hitLamppost(int tileId, int tileX, int tileY) {
      if (tileId == 121 && levelIndex == 0) {
         (new StringBuffer()).append("hitlamppost at x=").append(tileX).append("y=").append(tileY).toString();
         baseLayer[tileY * mapWidth + tileX] = -60;
         overlayLayer[(tileY - 1) * mapWidth + tileX] = -127;
         overlayLayer[(tileY - 2) * mapWidth + tileX] = -127;
         // Effects start 4 pixels right of and 2 pixels below the tile corner, two of them 16
         // pixels higher, all passed in 8-bit fixed point.
         int pixelX = tileX << 3;
         pixelX += 4;
         int pixelY = tileY << 3;
         pixelY += 2;
         Particle.spawnEffect(5, pixelX << 8, pixelY - 16 << 8, 0, 0, 0);
         Particle.spawnEffect(6, pixelX << 8, pixelY - 16 << 8, 0, 0, 0);
         Particle.spawnEffect(3, pixelX << 8, pixelY << 8, 0, 0, 0);
         Particle.spawnEffect(2, pixelX << 8, pixelY << 8, 0, 0, 0);
         Particle.spawnEffect(3, pixelX << 8, pixelY << 8, 0, 0, 0);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Each layer gets a fixed capacity whatever the level; decodeRle checks output.length against
    * it as well as the map area.
    */
   public static void allocateLayers() {
      baseLayer = null;
      baseLayer = new byte[50176];
      overlayLayer = null;
      overlayLayer = new byte[50176];
      decorLayer = null;
      decorLayer = new byte[50176];
   }

   /**
    * Copies 256 bytes starting at offset; it needs the table from the constructor and at least 256
    * bytes of data after offset.
    */
   static void loadLookup(byte[] data, int offset) {
      for(int i = 0; i < lookupTable.length; ++i) {
         lookupTable[i] = data[offset++];
      }

   }

   /**
    * Expands run-length data until the -128 terminator; rleMarker is followed by a count and a
    * value. Returns 0 if more tiles follow once the map size or output length is reached, otherwise
    * the number of tiles written.
    */
   static int decodeRle(byte[] data, int offset, byte[] output) {
      // The effective limit is the smaller of the map area and output.length.
      int maxCount = mapWidth * mapHeight;
      int count = 0;
      int position = offset;
      byte value = 0;
      int outIndex = 0;

      try {
         while(value != -128) {
            if ((count >= output.length || count >= maxCount) && data[position] != -128) {
               return 0;
            }

            value = data[position];
            ++position;
            // Example with marker 127: bytes 5, 127, 3, 9, -128 write 5, 9, 9, 9 and return 4.
            if (value != rleMarker) {
               if (value != -128) {
                  output[outIndex++] = value;
                  ++count;
               }
            } else {
               byte runLength = data[position];
               ++position;
               value = data[position];
               ++position;

               // A run is written without checking capacity; if it passes the end of output, the
               // exception is caught and the count written so far is returned.
               for(int i = 0; i < runLength; ++i) {
                  output[outIndex++] = value;
                  ++count;
               }
            }
         }

         return count;
      } catch (Exception e) {
         return count;
      }
   }

   /**
    * Cuts the image into 8x8 cells, row by row, up to 8 rows of 32, drawing the whole image at a
    * negative offset into the next glyphImages entry. Those images must already exist and be
    * mutable for getGraphics to work. The method returns at the first cell that would cross the
    * image edge.
    */
   public static void sliceTiles(Image image) {
      int index = 0;

      try {
         for(int row = 0; row < 8; ++row) {
            for(int col = 0; col < 32; ++col) {
               if ((col << 3) + 8 > image.getWidth() || (row << 3) + 8 > image.getHeight()) {
                  return;
               }

               GameScreen.glyphImages[index].getGraphics().drawImage(image, -(col << 3), -(row << 3), Graphics.TOP | Graphics.LEFT);
               ++index;
            }
         }
      } catch (Exception e) {
      }
   }
}
