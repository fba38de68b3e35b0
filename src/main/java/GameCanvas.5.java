import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

/**
 * All game state is static and shared; the single canvas held in instance is the Runnable that
 * initScreen gives to the game thread.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
   static int score;
   static byte difficulty;
   static byte[] capacities;
   static Graphics graphics;
   public static final byte[] FONT_PALETTE;
   static short[][][] unitData;
   static int[] buildingCount;
   static int[] playerCounter;
   static long lastTick;
   public static final int MAX_UNITS = 18;
   public static final int GRID_SIZE = 10;
   static int levelIndex;
   static String messageText;
   static short[][] unitAttack;
   static int mode;
   static int cursorX;
   static int cursorY;
   public static final int MAX_UNITS2 = 64;
   static short[][] shortGrid;
   static int[][] slotCounts;
   static long elapsedMillis;
   public static final int MODE_IDLE = 0;
   public static final int MODE_NONE = 0;
   public static final int SCREEN_WIDTH = 176;
   static byte[][][] mapData;
   static long gameStartTime;
   static int[] flagsMask;
   static byte[][] mapTiles;
   public static final int FLAG_HIDDEN = 32768;
   static short[][] unitMoveCounter;
   static TiledLayer tileLayer;
   static int mapMode;
   static int mapSize;
   public static final int MAX_TICKS = 100;
   static int cursorIdx;
   /**
    * Bits 0-1 feed getTileType; bits 3-7 hold a level from 0 to 31, read by getTileHeightBits.
    */
   static byte[][] tileFlags;
   static int cameraX;
   static int viewY;
   static byte[] packedBits;
   static Vector effectList;
   static Vector messages;
   static int turnTimer;
   static int[] unitTargetX;
   public static final byte[] buffer;
   public static final int PANEL_HEIGHT = 130;
   static byte[] unitState;
   static String messageText2;
   public static final int FPS_TARGET = 60;
   static int[] budget;
   public static final int ROW_HEIGHT = 15;
   public static final int MODE_HARD = 0;
   public static final int MODE_NONE2 = 4;
   static int[] levelIndex2;
   static int selectedUnit2;
   static int selectedArmyIdx;
   static int frameCounter;
   static int pendingTargetIdx;
   static byte[] slots;
   static int pauseCounter;
   static byte[] tileMarks;
   static int[][] bannerIds;
   static int[][] healthBars;
   static int[][] manaBars;
   public static final byte[] unitSizes;
   static int[][] attackValues;
   static int[][] distanceTable;
   static short[][][] unitStats;
   static int[] armyCount;
   static int[] unitAnim;
   static byte[] packedTiles;
   static int moveCounter;
   static GameCanvas instance;
   static byte[][][] cityData;
   static boolean hasPlayer;
   static boolean autoPlay;
   static boolean fullscreenFlag;
   static boolean paused;
   static boolean fogOfWar;
   static byte[][][] altTileData;
   static int[] attackCounts;
   static int[] navyUnits;
   public static final int[] ANGLES;
   static byte[] encodedMap;
   static int focusIndex;
   static long elapsedMillis2;
   static int currentPlayer;
   static int aimTimer;
   static int hintTimer;
   static int scrollX;
   static int scrollY;
   static int splashFrame;
   static int hudY;
   static int introScene;
   static int frameCount2;
   static int screenOffsetX;
   static boolean isPaused;
   public static final String LANG_CODE = "en";
   static int lastEvent;
   static int scrollOffset;
   static Image background;
   static Image introImage;
   static Image logoBack;
   static int cursorCell;
   static byte[] navyUnitsBytes;
   static int entryCount;
   static int actionPoints;
   static byte[] landUnits;
   static byte fadeLevel;
   static byte runLength;
   static int runEnd;
   static byte chunkSizeByte;
   public static final String VERSION = "v600";
   static int phase;
   static int introTimer;
   static int currentFrame;
   static Random random = new Random(System.currentTimeMillis());
   static byte[][][] entryData;
   static byte[][] entryBounds;
   static byte chunkEnd;
   static byte chunkTail;
   static Thread gameThread;

   /**
    * Returns a TiledLayer cell index. 0 leaves the cell empty, both outside the map and where the
    * low two flag bits are 0.
    */
   static int getTileType(int x, int y) {
      if (!inBounds(x, y)) {
         return 0;
      } else {
         int t = tileFlags[x][y] & 3;
         if (t == 0) {
            return 0;
         } else if (getTileClass(x, y) == 0) {
            return 5;
         } else if (getTileClass(x, y) == 1) {
            return t == 2 ? 6 : (t == 3 ? 5 : (t == 0 ? 0 : 4));
         } else {
            return t == 2 ? 3 : (t == 3 ? 2 : 1);
         }
      }
   }

   /**
    * 48 to 57 are the MIDP number-key codes, and 35 and 42 are the pound and star keys. 48, 35 and
    * 42 pass through unchanged; any key not listed goes to GameMidlet.minisoyoGameAction.
    */
   static int mapKeyCode(int keyCode) {
      return keyCode == 48 ? 48 : (keyCode == 49 ? 3 : (keyCode == 51 ? 4 : (keyCode == 55 ? 7 : (keyCode == 57 ? 13 : (keyCode == 35 ? 35 : (keyCode == 42 ? 42 : (keyCode == 53 ? 8 : (keyCode == 50 ? 1 : (keyCode == 52 ? 2 : (keyCode == 54 ? 5 : (keyCode == 56 ? 6 : (keyCode == -22 ? 14 : (keyCode == -21 ? 15 : GameMidlet.minisoyoGameAction(keyCode))))))))))))));
   }

   // Finds the next run of at least three equal bytes from the given offset;
   // returns (start << 8) + run length, or -1 when none is left.
   static int findRunLength(byte[] data, int from) {
      int length = data.length;

      for (int start = from; start < length - 3; start++) {
         if (data[start] == data[start + 1] && data[start + 1] == data[start + 2]) {
            int packed = start << 8;
            byte runValue = data[start];
            int end = start + 3;

            // Runs stop at 127 bytes so the length fits in a signed byte. A run of 200 equal bytes
            // is reported as 127, and the next call finds the rest.
            while (end < Math.min(length, start + 127) && data[end] == runValue) {
               end++;
            }

            // Example: a 5-byte run starting at offset 10 returns (10 << 8) + 5 = 2565.
            packed += end - start;
            // The cached fields describe the next run: runEnd is its start offset, fadeLevel its
            // byte value and runLength its length.
            runEnd = start;
            fadeLevel = runValue;
            runLength = (byte)(end - start);
            return packed;
         }
      }

      // With no run left, runEnd points past the data, so every remaining byte counts as literal.
      runEnd = length;
      fadeLevel = 0;
      runLength = 0;
      return -1;
   }

   /**
    * With atRun set, this gives the run at pos (chunkTail = length, chunkEnd = value), or zeros
    * when pos is not at a run. Otherwise chunkSizeByte gets the number of literal bytes before the
    * next run, at most 127. The cached run is reused and the data is rescanned only once pos has
    * passed it.
    */
   static void computeRunParams(byte[] data, int pos, boolean atRun) {
      if (atRun) {
         if (pos == runEnd) {
            chunkTail = runLength;
            chunkEnd = fadeLevel;
            return;
         }

         if (pos < runEnd) {
            chunkTail = 0;
            chunkEnd = 0;
            return;
         }
      } else {
         if (pos == runEnd) {
            chunkSizeByte = 0;
            return;
         }

         if (pos < runEnd) {
            if (runEnd > pos + 127) {
               chunkSizeByte = 127;
               return;
            } else {
               chunkSizeByte = (byte)(runEnd - pos);
               return;
            }
         }
      }

      // findRunLength leaves runEnd at or beyond pos if pos is no more than data.length, so the
      // repeated call returns without recursing again.
      findRunLength(data, pos);
      computeRunParams(data, pos, atRun);
   }

   static int getLayerValue(int x, int y) {
      int layer = findLayerAt(x, y);
      return layer == -1 ? 0 : entryData[layer][x - entryBounds[layer][1]][y - entryBounds[layer][0]];
   }

   /**
    * Scans from the last entry down, so a later entry wins where entries overlap. Bounds are {top
    * y, left x, height, width}, and getLayerValue indexes entryData[layer][x - left][y - top].
    */
   static int findLayerAt(int x, int y) {
      for (int i = entryCount - 1; i >= 0; i--) {
         if (y >= entryBounds[i][0] && y < entryBounds[i][0] + entryBounds[i][2]
               && x >= entryBounds[i][1] && x < entryBounds[i][1] + entryBounds[i][3]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the lowest occupied slot of owner that has bit 0 set in unitStats row 11 and whose
    * centre is within half its unitSizes entry on both axes, bounds included. For example, size 32
    * accepts up to 16 pixels off. Returns -1 if none.
    */
   static int findSpriteAt(int x, int y, int owner) {
      for (int i = 0; i < 50; i++) {
         if (altTileData[owner][8][i] != -1 && (unitStats[owner][11][i] & 1) != 0
                 && Math.abs(unitStats[owner][0][i] - x) <= unitSizes[altTileData[owner][0][i]] >> 1
                 && Math.abs(unitStats[owner][1][i] - y) <= unitSizes[altTileData[owner][0][i]] >> 1) {
            return i;
         }
      }

      return -1;
   }

   static int getTileHeightBits(int x, int y) {
      // The byte is sign-extended, so flags with bit 7 set give -16..-1. Adding 32 recovers the
      // unsigned field: 0xF8 gives -1, then 31.
      byte h = (byte)(tileFlags[x][y] >> 3);
      if (h < 0) {
         h = (byte)(h + 32);
      }

      return h;
   }

   // Two bits per cell, packed four cells to a byte.
   static int getTileBits(int x, int y) {
      // Example: with mapSize 64, cell (1, 3) is bit 134, which is byte 16, shift 6. The & 3 drops
      // any sign bits.
      int bitOffset = (x * mapSize + y) * 2;
      int byteIdx = bitOffset / 8;
      int bitShift = bitOffset % 8;
      return packedTiles[byteIdx] >> bitShift & 3;
   }

   static int getTileClass(int x, int y) {
      // Cells outside the map read as class 2, the same as under fog of war.
      if (!inBounds(x, y)) {
         return 2;
      } else {
         return fogOfWar ? 2 : getTileBits(x, y);
      }
   }

   static boolean hasPendingAttack() {
      if (actionPoints == 0) {
         return false;
      } else {
         // Only the 12 entries of slots are checked. -1 marks an empty entry; any other value
         // indexes player 0's columns in altTileData.
         for (int i = 0; i < 12; i++) {
            if (slots[i] != -1 && altTileData[0][0][slots[i]] == 0) {
               return true;
            }
         }

         return false;
      }
   }

   static boolean hasPendingEvents() {
      // The indices below use -1 for none.
      if (actionPoints > 0) {
         return true;
      } else if (selectedUnit2 != -1) {
         return true;
      } else if (selectedArmyIdx != -1) {
         return true;
      } else if (frameCounter != -1) {
         return true;
      } else if (pendingTargetIdx != -1) {
         return true;
      } else {
         return false;
      }
   }

   public void hideNotify() {
      GameMidlet.started = true;
      isPaused = true;
   }

   /**
    * Fields are read in exactly the order saveState2 writes them. A field added to one method must
    * go at the same place in the other, or every later value is misread. The size arguments must
    * match those in saveState2.
    */
   static void loadState(DataInputStream stream) throws Exception {
      hasPlayer = stream.readBoolean();
      cursorCell = stream.readInt();
      AppCanvas.readArray(stream, AppCanvas.counters, 0, 4);
      AppCanvas.readArray(stream, landUnits, 0, 2);
      AppCanvas.readArray(stream, navyUnitsBytes, 0, 2);
      AppCanvas.readArray(stream, unitState, 0, 2);
      AppCanvas.readArray(stream, capacities, 0, 2);
      AppCanvas.readArray(stream, budget, 0, 2);
      AppCanvas.readArray(stream, unitMoveCounter, 2, 8);
      AppCanvas.readArray(stream, unitAttack, 2, 8);
      AppCanvas.readArray(stream, shortGrid, 2, 8);
      cameraX = stream.readInt();
      viewY = stream.readInt();
      cursorX = stream.readInt();
      cursorY = stream.readInt();
      mapSize = stream.readInt();
      difficulty = stream.readByte();
      score = stream.readInt();
      AppCanvas.readArray(stream, levelIndex2, 0, 2);
      AppCanvas.readArray(stream, unitTargetX, 0, 2);
      elapsedMillis = stream.readLong();
      lastTick = stream.readLong();
      gameStartTime = stream.readLong();
      AppCanvas.readArray(stream, mapData, 2, 7, 12);
      AppCanvas.readArray(stream, unitData, 2, 6, 50);
      AppCanvas.readArray(stream, cityData, 2, 10, 50);
      mode = stream.readInt();
      mapMode = stream.readInt();
      AppCanvas.readArray(stream, armyCount, 0, 2);
      AppCanvas.readArray(stream, unitAnim, 0, 2);
      AppCanvas.readArray(stream, buildingCount, 0, 2);
      AppCanvas.readArray(stream, playerCounter, 0, 2);
      AppCanvas.readArray(stream, mapTiles, 8, 2);
      AppCanvas.readArray(stream, attackCounts, 0, 5);
      AppCanvas.readArray(stream, healthBars, 8, 2);
      AppCanvas.readArray(stream, manaBars, 8, 2);
      AppCanvas.readArray(stream, attackValues, 8, 2);
      AppCanvas.readArray(stream, slotCounts, 8, 2);
      AppCanvas.readArray(stream, distanceTable, 8, 2);
      AppCanvas.readArray(stream, bannerIds, 8, 2);
      AppCanvas.readArray(stream, flagsMask, 0, 2);
      pendingTargetIdx = stream.readInt();
      // The saved level also becomes focusIndex, which startLevel uses to reload the campaign.
      focusIndex = levelIndex = stream.readInt();
      AppCanvas.readArray(stream, tileMarks, 0, 10);
      encodedMap = AppCanvas.readBytes(stream, encodedMap);
      System.gc();
      AppCanvas.readArray(stream, slots, 0, 12);
      actionPoints = stream.readInt();
      selectedUnit2 = stream.readInt();
      selectedArmyIdx = stream.readInt();
      frameCounter = stream.readInt();
      AppCanvas.readArray(stream, unitStats, 2, 12, 50);
      AppCanvas.readArray(stream, altTileData, 2, 11, 50);
      readExtraState(stream);
      readHeader(stream, false);
      startLevel();
   }

   static void saveState2(DataOutputStream stream) throws Exception {
      // Packs the current map into encodedMap before it is written.
      encodeMap();
      stream.writeBoolean(hasPlayer);
      stream.writeInt(cursorCell);
      AppCanvas.writeArray(stream, AppCanvas.counters, 0, 4);
      AppCanvas.writeArray(stream, landUnits, 0, 2);
      AppCanvas.writeArray(stream, navyUnitsBytes, 0, 2);
      AppCanvas.writeArray(stream, unitState, 0, 2);
      AppCanvas.writeArray(stream, capacities, 0, 2);
      AppCanvas.writeArray(stream, budget, 0, 2);
      AppCanvas.writeArray(stream, unitMoveCounter, 2, 8);
      AppCanvas.writeArray(stream, unitAttack, 2, 8);
      AppCanvas.writeArray(stream, shortGrid, 2, 8);
      stream.writeInt(cameraX);
      stream.writeInt(viewY);
      stream.writeInt(cursorX);
      stream.writeInt(cursorY);
      stream.writeInt(mapSize);
      stream.writeByte(difficulty);
      stream.writeInt(score);
      AppCanvas.writeArray(stream, levelIndex2, 0, 2);
      AppCanvas.writeArray(stream, unitTargetX, 0, 2);
      stream.writeLong(elapsedMillis);
      stream.writeLong(lastTick);
      stream.writeLong(gameStartTime);
      AppCanvas.writeArray(stream, mapData, 2, 7, 12);
      AppCanvas.writeArray(stream, unitData, 2, 6, 50);
      AppCanvas.writeArray(stream, cityData, 2, 10, 50);
      stream.writeInt(mode);
      stream.writeInt(mapMode);
      AppCanvas.writeArray(stream, armyCount, 0, 2);
      AppCanvas.writeArray(stream, unitAnim, 0, 2);
      AppCanvas.writeArray(stream, buildingCount, 0, 2);
      AppCanvas.writeArray(stream, playerCounter, 0, 2);
      AppCanvas.writeArray(stream, mapTiles, 8, 2);
      AppCanvas.writeArray(stream, attackCounts, 0, 5);
      AppCanvas.writeArray(stream, healthBars, 8, 2);
      AppCanvas.writeArray(stream, manaBars, 8, 2);
      AppCanvas.writeArray(stream, attackValues, 8, 2);
      AppCanvas.writeArray(stream, slotCounts, 8, 2);
      AppCanvas.writeArray(stream, distanceTable, 8, 2);
      AppCanvas.writeArray(stream, bannerIds, 8, 2);
      AppCanvas.writeArray(stream, flagsMask, 0, 2);
      stream.writeInt(pendingTargetIdx);
      stream.writeInt(levelIndex);
      AppCanvas.writeArray(stream, tileMarks, 0, 10);
      AppCanvas.writeBytes(stream, encodedMap);
      AppCanvas.writeArray(stream, slots, 0, 12);
      stream.writeInt(actionPoints);
      stream.writeInt(selectedUnit2);
      stream.writeInt(selectedArmyIdx);
      stream.writeInt(frameCounter);
      AppCanvas.writeArray(stream, unitStats, 2, 12, 50);
      AppCanvas.writeArray(stream, altTileData, 2, 11, 50);
      writeHeader(stream);
      saveState(stream);
   }

   /**
    * Each frame paints, yields and sleeps 10 ms. An interruption only ends the sleep early.
    */
   static void tickFrame() {
      try {
         flushRepaint();
         Thread.yield();
         Thread.sleep(10L);
      } catch (Exception ignore) {
      }
   }

   static void incrementTileLevel(int x, int y) {
      byte h = (byte)getTileHeightBits(x, y);
      // ~-8 is 7, so this clears the level bits 3-7 and keeps bits 0-2.
      tileFlags[x][y] = (byte)(tileFlags[x][y] & ~-8);
      // The level saturates at 31, the largest value five bits hold.
      if (h < 31) {
         h++;
      }

      tileFlags[x][y] = (byte)(tileFlags[x][y] | h << 3);
   }

   static void initScreen() {
      ((Canvas)GameMidlet.game).setFullScreenMode(true);
      fullscreenFlag = true;
      currentFrame = 0;
      introTimer = 55;
      phase = 0;
      if (introImage == null) {
         introImage = AppCanvas.loadImage("/res/logo1.png");
      }

      if (logoBack == null) {
         logoBack = AppCanvas.loadImage("/res/logo2.png");
      }

      if (background == null) {
         background = AppCanvas.loadImage("/res/logo.png");
      }

      // The thread starts only once. instance must be set before the first call.
      if (gameThread == null) {
         gameThread = new Thread(instance);
         gameThread.start();
      }
   }

   static void resetState2() {
      lastTick = -1L;

      for (int player = 0; player < 2; player++) {
         capacities[player] = 5;
         unitState[player] = 0;
         landUnits[player] = 0;
         navyUnitsBytes[player] = 0;

         for (int kind = 0; kind < 8; kind++) {
            unitAttack[player][kind] = 0;
            shortGrid[player][kind] = 0;
            unitMoveCounter[player][kind] = 0;
         }

         levelIndex2[player] = 0;
         armyCount[player] = 0;
         unitAnim[player] = 0;
         buildingCount[player] = 0;
         playerCounter[player] = 0;
         unitTargetX[player] = 0;
         healthBars[0][player] = 4;
         healthBars[1][player] = 32;
         healthBars[2][player] = 64;
         healthBars[6][player] = 96;
         manaBars[0][player] = 1;
         manaBars[1][player] = 2;
         manaBars[2][player] = 8;
         manaBars[3][player] = 2;
         manaBars[4][player] = 2;
         manaBars[5][player] = 2;
         manaBars[6][player] = 4;
         manaBars[7][player] = 2;
         attackValues[0][player] = 16;
         attackValues[1][player] = 16;
         attackValues[2][player] = 10;
         slotCounts[0][player] = 16;
         slotCounts[1][player] = 16;
         slotCounts[2][player] = 12;
         slotCounts[6][player] = 16;
         distanceTable[0][player] = 128;
         distanceTable[1][player] = 160;
         distanceTable[2][player] = 144;
         distanceTable[3][player] = 144;
         distanceTable[4][player] = 144;
         distanceTable[5][player] = 144;
         distanceTable[6][player] = 160;
         distanceTable[7][player] = 100;
         bannerIds[0][player] = 16;
         bannerIds[1][player] = 128;
         bannerIds[2][player] = 150;
         bannerIds[6][player] = 144;

         for (int kind = 0; kind < 8; kind++) {
            mapTiles[kind][player] = 0;
         }

         flagsMask[player] = 0;
         budget[player] = 0;
      }

      actionPoints = 0;
      selectedUnit2 = -1;
      selectedArmyIdx = -1;
      frameCounter = -1;
      clearArmyIds();
      clearCityIds();
      clearQueues();
      clearAllOwners();
      messages = new Vector();
      effectList = new Vector();
      currentPlayer = -1;
      lastEvent = -1;
      turnTimer = 35;
      messageText = "";
      messageText2 = null;
   }

   static void buildTileLayer() {
      if (mapSize != 0) {
         adjustCount(true);
         // Tiles are 32 pixels, the same unit as the << 5 conversions in spawnStartUnits.
         tileLayer = new TiledLayer(mapSize, mapSize, getImage(15), 32, 32);
         tileLayer.fillCells(0, 0, mapSize, mapSize, 0);

         for (int row = 0; row < mapSize; row++) {
            for (int col = 0; col < mapSize; col++) {
               // tileFlags is indexed [row][col], while setCell takes the column first, hence the
               // swapped arguments.
               tileLayer.setCell(col, row, getTileType(row, col));
            }
         }

         adjustCount(false);
      }
   }

   static void allocTileBuffer() {
      // Two bits per cell, four cells per byte; a 64-cell side needs 1024 bytes.
      packedBits = new byte[mapSize * mapSize >> 2];
   }

   static void spawnStartUnits() {
      budget[0] = 2200;
      budget[1] = 2200;
      int[] corners = new int[2];
      // Start spots are the eight outer cells of a 3 by 3 split of the map, numbered clockwise
      // from the top-left. The second player is 2 to 5 steps round the ring from the first, so the
      // two never share a spot or take the next one.
      corners[0] = Math.abs(random.nextInt()) % 8;
      corners[1] = (corners[0] + Math.abs(random.nextInt()) % 4 + 2) % 8;
      int[] baseRow = new int[]{0, 0};
      int[] baseCol = new int[]{0, 0};
      // mapSize must be at least 3, or the modulo divides by zero. Each offset lies in 0 to
      // mapSize/3 - 1 within its band.
      int[] offsetRow = new int[]{Math.abs(random.nextInt()) % (mapSize / 3), Math.abs(random.nextInt()) % (mapSize / 3)};
      int[] offsetCol = new int[]{Math.abs(random.nextInt()) % (mapSize / 3), Math.abs(random.nextInt()) % (mapSize / 3)};
      int[] startRow = new int[]{0, 0};
      int[] startCol = new int[]{0, 0};
      // Row band for each ring position. The column band is the row band of the position two steps
      // on; for example, position 4 gives row band 2 and column band 2, the bottom-right cell.
      int[] sectorOf = new int[]{0, 0, 0, 1, 2, 2, 2, 1};

      for (int player = 0; player < 2; player++) {
         baseRow[player] = sectorOf[corners[player]] * (mapSize / 3);
         baseCol[player] = sectorOf[(corners[player] + 2) % 8] * (mapSize / 3);
         startRow[player] = baseRow[player] + offsetRow[player];
         startCol[player] = baseCol[player] + offsetCol[player];
      }

      // Coordinates are pixels, 32 per tile, with the column as x. Only player 0's unit is
      // selected and centred on.
      int unit = placeUnit(0, 0, startCol[0] << 5, startRow[0] << 5, true);
      shortGrid[0][0]++;
      altTileData[0][3][unit] = 127;
      // findSpriteAt requires bit 0 before a unit can be picked.
      unitStats[0][11][unit] |= 1;
      setSelection(unit, 0);
      setViewCenter(startCol[0] << 5, startRow[0] << 5);
      int enemyUnit = placeUnit(0, 1, startCol[1] << 5, startRow[1] << 5, true);
      altTileData[1][3][enemyUnit] = 127;
      unitStats[1][11][enemyUnit] |= 1;
      shortGrid[1][0]++;
   }

   static void newGame() {
      AppCanvas.reset();
      resetState2();
      initLevel();
      AppCanvas.resetMap(1);
      startThread();
      spawnStartUnits();
      hasPlayer = false;
      AppCanvas.blocks = null;
   }

   static void startLevel() {
      AppCanvas.gridSize = (byte)(mapSize / 8);
      AppCanvas.damageIndex = difficulty;
      AppCanvas.resetMap(AppCanvas.damageIndex);
      startThread();
      messages = new Vector();
      effectList = new Vector();
      turnTimer = 35;
      // The map is decoded from encodedMap only if autoPlay was already true; the first call only
      // sets it. With hasPlayer set and focusIndex -1, the method returns before autoPlay is set.
      if (autoPlay) {
         if (hasPlayer) {
            if (focusIndex == -1) {
               return;
            }

            AppCanvas.loadCampaign(focusIndex, true);
         } else {
            startMusic();
         }

         loadLevel(encodedMap);
         redrawUnits();
      }

      autoPlay = true;
   }

   static void buildTileFlags() {
      packedTiles = new byte[mapSize * mapSize >> 2];

      for (int row = 0; row < mapSize; row++) {
         for (int col = 0; col < mapSize; col++) {
            setCellState(row, col, 0);
         }
      }
   }

   static void resetCounters() {
      moveCounter = 0;
      pauseCounter = 0;
   }

   /**
    * Each call adds to the current values. Upgrade numbers without a case change nothing.
    */
   static void applyUpgrade(int upgrade, int player) {
      switch (upgrade) {
         case 0:
            attackValues[0][player] += 2;
            break;
         case 3:
            refreshSlot(0, player);
            refreshSlot(1, player);
            refreshSlot(2, player);
            refreshSlot(6, player);
            break;
         case 4:
            bannerIds[1][player] += 16;
            bannerIds[2][player] += 16;
            bannerIds[6][player] += 16;
            break;
         case 5:
            healthBars[1][player] += 4;
            healthBars[2][player] += 4;
            healthBars[6][player] += 4;
            break;
         case 6:
            manaBars[0][player] += 2;
            manaBars[1][player] += 2;
            manaBars[2][player] += 2;
            manaBars[3][player] += 2;
            manaBars[4][player] += 2;
            manaBars[5][player] += 2;
            manaBars[6][player] += 2;
            manaBars[7][player] += 2;
            break;
         case 7:
            attackValues[1][player] += 0;
            attackValues[2][player] += 0;
            break;
      }
   }

   static void renderFrame() {
      drawBackground();
      if (introScene == 0) {
         drawStatusBar();
      } else if (introScene == 1) {
         drawCountdown();
      } else if (introScene == 2) {
         drawIntro();
      }

      // drawBackground leaves the clip on the backdrop band, so the full 176 by 204 screen is
      // restored before the overlay.
      graphics.setClip(0, 0, 176, 204);
      AppCanvas.paintOverlay();
      frameCount2++;
   }

   static void drawFlyingObject() {
      // scrollX and scrollY are 16.16 fixed point. hintTimer grows by 2048 each frame, so the
      // vertical speed rises by 1/32 pixel per frame.
      int objX = scrollX >> 16;
      int objY = scrollY >> 16;
      // splashFrame stays 0 until the object's lower edge first passes y 80, then keeps that frame
      // number.
      if (objY + 20 > 80 && splashFrame == 0) {
         splashFrame = frameCount2;
      }

      // Shifted down 40 to the backdrop band, which starts at y 40.
      objY += 40;
      if (frameCount2 % 4 == 0) {
         addBubble(objX + 10, objY + 10);
      }

      drawClippedImage(graphics, getImage(38), screenOffsetX + objX, objY, 0, 0, 40, 40);
      scrollX += aimTimer;
      scrollY += hintTimer;
      hintTimer += 2048;
   }

   static void drawAnimFrame() {
      // One step every 4 frames, through a 32-step cycle.
      int step = frameCount2 / 4 & 0x1F;
      boolean secondHalf = (step & 16) != 0;
      step = step & 15;
      if (step >= 8) {
         // Steps 0-3 rise, hold at 3, fall from step 8, and go negative from step 12. For example,
         // step 9 becomes 2 and step 14 becomes -3.
         step = 11 - step;
      }

      boolean blink = false;
      if (step > 3) {
         step = 3;
      }

      // Negative steps show frame 0. In the second half of the cycle, the even ones (-2, -4)
      // blink.
      if (step < 0) {
         if ((step & 1) == 0 && secondHalf) {
            blink = true;
         }

         step = 0;
      }

      drawCharacter(step, blink);
   }

   static void drawCharacter(int frame, boolean blink) {
      if (blink) {
         frame = 0;
      } else {
         // Steps 0-3 show sheet frames 1-4. Column 0 appears only while blinking, along with the
         // 22 by 11 piece at x 230.
         frame++;
      }

      drawClippedImage(graphics, getImage(22), screenOffsetX + 120, 86, frame * 46, 0, 46, 42);
      if (blink) {
         drawClippedImage(graphics, getImage(22), screenOffsetX + 80, 84, 230, 0, 22, 11);
      }
   }

   static void drawBackground() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 204);
      Image tile = getImage(12);
      int width = tile.getWidth();
      int height = tile.getHeight();
      // Rounded up so a partly covered last column and row are still filled; a 50-pixel tile needs
      // 4 columns for 176 pixels.
      int columns = (176 + width - 1) / width;
      int rows = (124 + height - 1) / height;
      graphics.setClip(screenOffsetX, 40, 176, 124);

      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < columns; col++) {
            graphics.drawImage(tile, screenOffsetX + col * width, 40 + row * height, 4 | 16);
         }
      }
   }

   static void drawSpotlight() {
      // The radius grows 20 pixels per frame since splashFrame, reaching 80 three frames after it.
      // It only has meaning once splashFrame is set.
      int radiusX = 1 + frameCount2 - splashFrame;
      radiusX *= 20;
      int radiusY = radiusX;
      graphics.setColor(15790080);
      // Upper half-disc (0 to 180 degrees) centred at x 88, y 140, with an inner half-disc of half
      // the radius.
      graphics.fillArc(screenOffsetX + 88 - radiusX, 140 - radiusY, radiusX * 2, radiusY * 2, 0, 180);
      graphics.setColor(15790320);
      graphics.fillArc(screenOffsetX + 88 - radiusX / 2, 140 - radiusY / 2, radiusX, radiusY, 0, 180);
   }
}
