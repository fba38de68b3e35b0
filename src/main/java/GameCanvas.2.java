import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas
	extends Canvas
	implements Runnable, PlayerListener {
	static byte[] capacities;
	static Graphics graphics;
	public static final byte[] buffer;
	static short[][][] unitData;
	static int[] buildingCount;
	public static int[] maxAmounts;
	public static int menuCursor;
	public static int[] amounts;
	public static final int NAVY_COUNT = 18;
	static String messageText;
	static short[][] unitAttack;
	public static final int NO_SELECTION = -2;
	public static final int MAX_TURNS = 13;
	static short[][] freeBuilds;
	public static final int BUFFER_SIZE = 1024;
	public static final int MODE_IDLE = 0;
	static byte[][][] mapData;
	static int[] flagsMask;
	static int mapSize;
	public static final int TILE_BITS = 3;
	public static final int LEVEL_MAX = 16;
	public static final int PANEL_Y = 132;
	public static final int ROW_HEIGHT2 = 22;
	static int generalCounter;
	static byte[][] tileFlags;
	public static final short[] attackRanges;
	static Vector eventQueue;
	static Vector messages;
	static int queueCursor;
	public static final byte[] unitSupply;
	public static final int PANEL_HEIGHT = 130;
	public static final int ROW_HEIGHT = 23;
	public static final int PANEL_BOTTOM = 156;
	static byte[] unitCount;
	public static final short[] prices;
	static int[] money;
	public static final int CELL_SIZE = 8;
	public static final int MOVE_NONE = 0;
	public static final int CAP_LEVEL = 3;
	public static final int MODE_HARD = 4;
	public static int[] playerStats;
	static int[] attackValues;
	static int currentUnit;
	static int currentArmy;
	static int frameCounter;
	static int pendingTargetIdx;
	static byte[] slots;
	public static final int STUCK_TURNS = 2;
	static int[][] cellValues;
	static int[][] positions;
	static int[][] viewRanges;
	static short[][][] unitStats;
	static int[] armyCount;
	static int cursorIndex;
	static Thread gameThread2;
	static boolean audioActive;
	static byte[][][] cityData;
	static boolean scenarioMode;
	static boolean scenarioLocked;
	static boolean fullRedraw;
	static boolean overlayActive;
	static boolean optionFlag;
	static byte[][][] altTileData;
	static int bitOffset;
	static byte[] bitBuffer;
	static int byteIndex;
	static int currentState;
	static int[] offsets;
	public static final int[] valueTable;
	static byte[] encodedMap;
	static long lastTick;
	static int currentFrame;
	static int stepCount;
	static int stepLimit;
	static String[] texts;
	static int gameStatus;
	public static int[] moveQueue;
	public static int actionCount;
	static long frameBudget;
	public static final String DEFAULT_LANGUAGE = "en";
	static int levelId;
	static int keyAction;
	static int keyState;
	static GameLoop gameLoop;
	static byte[] navyUnits;
	static int actionPoints;
	static byte[] landUnits;
	static byte chunkFlag;
	static byte chunkSize;
	public static final int MAX_LEVEL = 16;
	static int layoutMode;
	public static final int SCREEN_BOTTOM = 186;
	static byte chunkEnd;
	static byte chunkTail;
	static int timerValue;
	static Vector messages2;

	// True when the player has neither buildings nor armies left.
	static boolean isCellEmpty(int pos) {
		if (scenarioMode && scenarioLocked)
			return false;
		if ((navyUnits[pos] | landUnits[pos]) == 0)
			return true;
		return false;
	}

	static void enterScreenThree() {
		changeScreen(3);
		prepareScreen();
		fullRedraw = true;
		frameBudget = 10L;
	}

	static void drawTile(int imageId, int x, int y, boolean tiled) {
		drawTiledOn(graphics, getImage(imageId), x, y, tiled);
	}

	static void drawTileOn(Graphics g, int imageId, int x, int y, boolean tiled) {
		drawTiledOn(g, getImage(imageId), x, y, tiled);
	}

	static void drawTiledOn(Graphics g, Image img, int x, int y, boolean t) {
		if (img == null) {
			return;
		} else if (t) {
			int startX;
			int startY;
			int endX;
			int endY;
			int sw;
			int sh;
			startX = g.getClipX();
			startY = g.getClipY();
			endX = startX + g.getClipWidth();
			endY = startY + g.getClipHeight();
			sw = img.getWidth();
			sh = img.getHeight();
			// Java's % keeps the sign of the left operand, so the remainder alone could leave the
			// start past the clip edge. Adding one tile width keeps the start at or before the
			// clip edge and on the grid of x. For example, with clip x 0, x 5 and width 16, the
			// remainder is -5, so the start is -11.
			startX -= (startX - x) % sw + sw; // shift start one tile less than the clip region
			startY -= (startY - y) % sh + sh;
			for (int iy = startY; iy < endY; iy += sh) {
				for (int ix = startX; ix < endX; ix += sw) {
					g.drawImage(img, ix, iy, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void setCellBits(int x, int y, int bits) {
		int bit = ((x * mapSize + y) << 1);
		int byteNo = bit / 8;
		int bitNo = bit % 8;
		writeBits2(x, y, getCellLevel(x, y) + bits);

	}

	private static void addQueueEntry(int value, int playerIdx, int queueIdx) {
		for (int i = 0; i < 12; ++i) {
			// Each queue holds 12 entries, and -1 marks a free one. A value added to a full queue
			// is dropped.
			if (mapData[playerIdx][queueIdx][i] == -1) {
				mapData[playerIdx][queueIdx][i] = (byte) value;
				break;
			}
		}
	}

	static int reserveSlot(int id) {
		// Returns -1 when all 12 slots are taken. Otherwise it marks the army with flag bit 2,
		// which deselectUnit clears.
		int i = findFreeSlot();
		if (i == -1)
			return i;
		slots[i] = (byte) id;
		actionPoints++;
		unitStats[0][11][id] |= 2;
		return i;
	}

	private static void pushQueue(int value) {
		// At most 10 moves are kept, and later ones are dropped.
		if (actionCount < 10) {
			moveQueue[actionCount++] = value;
		}
	}

	private static void buildMessageText() {
		int i;
		messageText = "";
		if (messages.size() > 0) {
			for (i = 0; i < messages.size(); ++i) {
				if (i == 0)
					messageText += "........";
				// Entries are numbered from 1, so ["A","B"] gives "........ 1.A 2.B". An empty
				// list leaves the text empty.
				messageText += " " + (i + 1) + "." + (String)messages.elementAt(i);
			}
		} else {
			return;
		}
	}

	static int createUnit(byte type, byte owner, short x, short y, short data1, short data2, short data3) {
		return createUnitWithFlag(type, owner, x, y, data1, data2, data3, false);
	}

	// 0 when the unit can be built, otherwise -1 (money), -2 (unit limit) or -3 (capacity).
	static int checkBuildCost(int type, int playerIdx) {
		// Money is checked first, so -1 wins even when a limit is also reached. Types 3 and up
		// skip the capacity check.
		if (prices[type] > money[playerIdx]) {
			return -1;
		}
		if (type < 3) {
			if (landUnits[playerIdx] >= 50) {
				return -2;
			}
			if (unitCount[playerIdx] + unitSupply[type] > capacities[playerIdx]) {
				return -3;
			}
		} else if (navyUnits[playerIdx] >= 50) {
			return -2;
		}
		return 0;
	}

	private static boolean hasSpace(int x, int y) {
		if (getCellLevel(x, y) >= CAP_LEVEL)
			return false;
		return true;
	}

	private static void clearQueues() {
		clearAllSlots(0);
		clearAllSlots(1);
	}

	static void refreshCity(int armyId, int playerIdx) {
		if (playerIdx != 0) // not host
			return;
		// Only player 0's view is painted. The disc is centred on the cell (y, x) with the view
		// range of the building's type.
		paintDisc(
			unitData[playerIdx][1][armyId] >> 5,
			unitData[playerIdx][0][armyId] >> 5,
			viewRanges[cityData[playerIdx][0][armyId]][playerIdx] >> 5,
			1);

	}

	private static void clearSlots(int queueIdx, int playerIdx) {
		if (queueIdx >= 0 && queueIdx < 7) {
			for (int i = 0; i < 12; ++i) {
				mapData[playerIdx][queueIdx][i] = -1;
			}
			return;
		}
	}

	private static void clearAllSlots(int playerIdx) {
		for (int i = 0; i < 7; i++) {
			clearSlots(i, playerIdx);
		}
	}

	private static void refreshTileFlags() {
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				tileFlags[x][y] &= ~3;
				tileFlags[x][y] |= 0;
				updateCellTile(x, y);
			}
		}
	}

	static void doNothing() {
	}

	static void refreshArmy(int id, int thisTeam) {
		if (thisTeam != 0)
			return;
		paintDisc(
			unitStats[thisTeam][1][id] >> 5,
			unitStats[thisTeam][0][id] >> 5,
			viewRanges[altTileData[thisTeam][0][id]][thisTeam] >> 5,
			1);

	}

	// Marks every tile within a radius of 4 around the given tile.
	static void markArea(byte centerX, byte centerY) {
		// Offsets run from -5 to +5, but a squared distance of at most 16 admits only offsets of
		// up to 4 along each axis.
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 11; j++) {
				if ((i - 5) * (i - 5) + (j - 5) * (j - 5) <= 16) {
					setTileState(centerX - 5 + i, centerY - 5 + j, 1);
				}
			}
		}
	}

	static void redrawAllTiles() {
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				setTileLayer(x, y, 0);
			}
		}
	}

	static void resetScreen() {
		// Level 16 (MAX_LEVEL) continues at level 2.
		if (levelId == 16)
			levelId = 2;
		currentState = levelId;
		messages2 = null;
		System.gc();
	}

	static void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 204);
	}

	static void setBuildingTask(int task, int cityId, int playerIdx, int target, int value) {
		cityData[playerIdx][4][cityId] = (byte) task;
		cityData[playerIdx][9][cityId] = (byte) target;
		cityData[playerIdx][5][cityId] = (byte) value;
		cityData[playerIdx][3][cityId] = 0;
		if (task == 2) {
			flagsMask[0] |= 1 << target;
		}
	}

	static void applyToSlots(int action, int targetId,
		int targetX, int targetY, int destX, int destY) {
		for (int i = 0; i < 12; ++i) {
			if (slots[i] != -1) {
				updateArmy(action, slots[i], 0, targetId, targetX, targetY, destX, destY);
			}
		}
	}

	private static void updateArmy(int action, int armyId, int playerIdx,
		int targetId,
		int targetX,
		int targetY,
		int destX,
		int destY) {
		// Units in state 13 ignore all orders.
		if (altTileData[playerIdx][5][armyId] == 13)
			return;
		if (!World.isAllowed(altTileData[playerIdx][0][armyId], action)) {
			return;
		}
		if (playerIdx == 0)
			triggerShortEvent();
		// A value of -1 in row 8 marks a free slot (see clearArmies), and orders to such a slot
		// are dropped.
		if (altTileData[playerIdx][8][armyId] != -1) {
			if (altTileData[playerIdx][5][armyId] == 7) {
				releaseCell(unitStats[playerIdx][4][armyId] >> 5, unitStats[playerIdx][3][armyId] >> 5);
			}
			if (action == 6) {
				altTileData[playerIdx][5][armyId] = 3;
				altTileData[playerIdx][4][armyId] = 6;
				// OR followed by XOR always clears the bit, whatever it was before. Here it clears
				// bit value 4.
				unitStats[playerIdx][11][armyId] |= 4;
				unitStats[playerIdx][11][armyId] ^= 4;
				altTileData[playerIdx][6][armyId] = (byte) targetId;
				unitStats[playerIdx][3][armyId] = (short) targetX;
				unitStats[playerIdx][4][armyId] = (short) targetY;
				// Action 6 keeps the unit's current position as its destination.
				unitStats[playerIdx][5][armyId] = unitStats[playerIdx][0][armyId];
				unitStats[playerIdx][6][armyId] = unitStats[playerIdx][1][armyId];
			} else {
				altTileData[playerIdx][5][armyId] = (byte) action;
				altTileData[playerIdx][4][armyId] = (byte) action;
				if (altTileData[playerIdx][6][armyId] != targetId) {
					unitStats[playerIdx][11][armyId] |= 4;
					unitStats[playerIdx][11][armyId] ^= 4;
					altTileData[playerIdx][6][armyId] = (byte) targetId;
				}
				unitStats[playerIdx][3][armyId] = (short) targetX;
				unitStats[playerIdx][4][armyId] = (short) targetY;
				unitStats[playerIdx][5][armyId] = (short) destX;
				unitStats[playerIdx][6][armyId] = (short) destY;
				// Action 7 claims the target cell and raises its level. If the cell is already at
				// CAP_LEVEL, the order falls back to state 0.
				if (action == 7) {
					int row = targetY >> 5;
					int col = targetX >> 5;
					if (hasSpace(row, col)) {
						raiseCellLevel(row, col);
					} else {
						altTileData[playerIdx][5][armyId] = 0;
						altTileData[playerIdx][4][armyId] = 0;
					}
				}
			}
		}
	}

	// Serializes tile bits, cell levels and, in scenario mode, the block states.
	private static byte[] encodeMap() {
		byteIndex = 0;
		bitOffset = 0;
		bitBuffer = new byte[(mapSize * mapSize / 4 + (World.blockCount + 7) / 8)];
		for (int i = 0; i < mapSize; ++i) {
			for (int j = 0; j < mapSize; ++j) {
				if (getTileBits(i, j) != 0) {
					writeBits((byte) 1, 1);
				} else {
					writeBits((byte) 0, 1);
				}
			}
		}
		// Only cells with a layer value above 0 get a 2-bit level, so a reader must rebuild the
		// layers before it can parse this section. Levels therefore range from 0 to 3.
		for (int i = 0; i < mapSize; ++i) {
			for (int j = 0; j < mapSize; ++j) {
				if (getLayerValue(i, j) > 0) {
					writeBits((byte) getCellLevel(i, j), 2);
				}
			}
		}
		if (scenarioMode) {
			writeBits(World.blockCount, 8);
			for (int i = 0; i < World.blockCount; ++i) {
				if (World.blocks[i].done) {
					writeBits((byte) 1, 1);
				} else {
					writeBits((byte) 0, 1);
				}
			}
		}
		flushBits();
		// A partly filled last byte counts as one more byte, so 17 bits give a length of 3.
		int length = byteIndex + (bitOffset > 0 ? 1 : 0);
		encodedMap = new byte[length];
		System.arraycopy(bitBuffer, 0, encodedMap, 0, length);
		bitBuffer = null;
		System.gc();
		return encodedMap;
	}

	// Writes the length as a 4-byte header followed by the chunked data.
	private static byte[] packChunks(byte[] in) {
		int inputLength = in.length;
		int outputIndex = 0;
		int inputIndex = 0;
		byte[] outputChunks = new byte[inputLength + 4];
		// The length is stored big-endian, so a length of 300 becomes 00 00 01 2C.
		outputChunks[outputIndex++] = (byte) ((inputLength & 0xFF000000) >> 24);
		outputChunks[outputIndex++] = (byte) ((inputLength & 0xFF0000) >> 16);
		outputChunks[outputIndex++] = (byte) ((inputLength & 0xFF00) >> 8);
		outputChunks[outputIndex++] = (byte) ((inputLength & 0xFF) >> 0);
		findRunLength(in, 0);
		// Each chunk is a size byte, that many copied bytes, then a tail byte and an end byte. The
		// input then moves past the copied bytes plus the chunkTail bytes that the pair stands
		// for.
		while (inputIndex < inputLength) {

			computeRunParams(in, inputIndex, false);
			outputChunks[outputIndex++] = chunkSize;
			System.arraycopy(in, inputIndex, outputChunks, outputIndex, chunkSize);
			outputIndex += chunkSize;
			int nextRunPos = inputIndex + chunkSize;
			computeRunParams(in, nextRunPos, true);
			outputChunks[outputIndex++] = chunkTail;
			outputChunks[outputIndex++] = chunkEnd;
			inputIndex = nextRunPos + chunkTail;
		}
		byte[] out = new byte[outputIndex];
		System.arraycopy(outputChunks, 0, out, 0, outputIndex);
		return out;
	}

	// Appends the low bits of value to the bit stream, most significant bit first.
	static void writeBits(byte value, int bits) {
		if (8 - bitOffset >= bits) {
			bitBuffer[byteIndex] <<= bits;
			// The mask keeps only the low "bits" bits of value. With bits 2 the mask is 0b11, so a
			// value of 6 writes 0b10. Earlier bits in the current byte were shifted up just before
			// this, to make room.
			bitBuffer[byteIndex] |= value & (byte) ~(byte) (-1 << bits);
			bitOffset += bits;
			if (bitOffset == 8) {
				bitOffset = 0;
				byteIndex++;
			}
		} else {
			// When the field crosses a byte boundary, the high part fills the current byte and the
			// rest starts the next one. At bitOffset 7 with bits 2, one bit (value >> 1) goes into
			// the current byte and one bit into the next.
			int room = 8 - bitOffset;
			writeBits((byte) (value >> bits - room), room);
			writeBits(value, bits - room);
		}
	}

	public static int getOffset(int angle) {
		return sine(64 + angle);
	}

	private static void startThread() {
		adjustCount(true);
		// The old loop thread is stopped first so that only one runs.
		stopThread();
		gameThread2 = new Thread(gameLoop);
		System.gc();
		audioActive = true;
		gameThread2.start();
		adjustCount(false);
	}

	private static void rebuildAll() {
		System.gc();
		buildTileFlags();
		allocTileBuffer();
		redrawAllTiles();
	}

	static void createMinimap() {
		adjustCount(true);
		releaseMinimap();
		World.minimapImage = Image.createImage(mapSize * 2, mapSize * 2);
		World.minimapGraphics = World.minimapImage.getGraphics();
		World.minimapGraphics.setColor(0, 0, 0);
		World.minimapGraphics.fillRect(0, 0, mapSize * 2, mapSize * 2);
		drawMinimap();
		adjustCount(false);
	}

	// Creates a unit at the given position; free units skip the cost checks.
	static int placeUnit(int type, int playerIdx, int x, int y, boolean free) {
		int count = 0;
		int slot;
		if (!free) {
			slot = buyUnit(type, playerIdx);
		} else {
			slot = addUnit(type, playerIdx);
		}
		if (slot == -1) {
			return slot;
		}
		if (free) {
			freeBuilds[playerIdx][type]++;
		}
		if (type < 3) {
			unitStats[playerIdx][0][slot] = (short) x;
			unitStats[playerIdx][1][slot] = (short) y;
			initArmy(slot, playerIdx);
			// >>5 gives the cell and the extra >>3 the 8-cell block (CELL_SIZE).
			World.placeUnitMarker(slot, playerIdx, x >> 5 >> 3, y >> 5 >> 3);
			registerArmy(slot, playerIdx);
			return slot;
		}
		unitData[playerIdx][0][slot] = (short) x;
		unitData[playerIdx][1][slot] = (short) y;
		initBuilding(slot, playerIdx);
		// Only free type-7 buildings add capacity here, capped at 50. removeUnit subtracts 3 for
		// every type-7 building, with a floor of 0.
		if (type == 7 && free) {
			capacities[playerIdx] = (byte) Math.min(capacities[playerIdx] + 3, 50);
		}
		byte size = buffer[type];
		// buffer[type] is the footprint in cells, and a cell spans 32 position units, so
		// subtracting size*16 moves from the centre to the top-left cell. Size 2 at x 320 gives
		// (320-32)>>5 = 9, which covers cells 9 and 10.
		int row = y - (size << 4) >> 5;
		int col = x - (size << 4) >> 5;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				if (inBounds(row + i, col + j)) {
					tileFlags[row + i][col + j] |= 4;
				}
			}
		}
		World.applyDamage(slot, playerIdx, x - (size << 4) >> 5 >> 3, y - (size << 4) >> 5 >> 3, 1);
		return slot;
	}

	static int buyUnit(int type, int playerIdx) {
		int result = checkBuildCost(type, playerIdx);
		// Only player 0 is told why a purchase failed.
		if (playerIdx == 0) {
			if (result == -1) {
				showMessage(24);
				return -1;
			}
			if (result == -2) {
				if (type < 3) {
					showMessage(25);
				} else {
					showMessage(26);
				}
				return -1;
			}
			if (result == -3) {
				if (capacities[playerIdx] == 50) {
					showMessage(27);
				} else {
					showMessage(28);
				}
				return -1;
			}
		}
		money[playerIdx] -= prices[type];
		return addUnit(type, playerIdx);
	}

	private static int addUnit(int allowed, int owner) {
		attackValues[owner] += attackRanges[allowed];
		int i;
		if (allowed < 3) {
			++landUnits[owner];
			i = findFreeLand(owner);
			// The unit counters above are already raised when no slot is found.
			if (i == -1)
				return i;
			altTileData[owner][0][i] = (byte) allowed;
			unitStats[owner][0][i] = 0;
			unitStats[owner][1][i] = 0;
			altTileData[owner][2][i] = 0;
			unitStats[owner][2][i] = attackRanges[allowed];
			altTileData[owner][3][i] = -1;
			altTileData[owner][10][i] = 0;
			if (allowed == 0) {
				altTileData[owner][4][i] = 0;
				altTileData[owner][5][i] = 0;
			} else {
				altTileData[owner][4][i] = 1;
				altTileData[owner][5][i] = 1;
			}
			altTileData[owner][6][i] = -1;
			unitStats[owner][3][i] = -1;
			unitStats[owner][4][i] = -1;
			unitStats[owner][5][i] = -1;
			unitStats[owner][6][i] = -1;
			altTileData[owner][7][i] = (byte) owner;
			altTileData[owner][8][i] = (byte) i;
			unitStats[owner][11][i] = 0;
			unitStats[owner][7][i] = -1;
			unitStats[owner][8][i] = -1;
			unitCount[owner] += unitSupply[allowed];
			unitAttack[owner][allowed]++;
			armyCount[owner]++;
		} else {
			++navyUnits[owner];
			i = findFreeNavy(owner);
			if (i == -1)
				return i;
			cityData[owner][0][i] = (byte) allowed;
			unitData[owner][0][i] = 0;
			unitData[owner][1][i] = 0;
			cityData[owner][2][i] = 0;
			unitData[owner][2][i] = attackRanges[allowed];
			cityData[owner][3][i] = -1;
			unitData[owner][3][i] = 0;
			cityData[owner][4][i] = 0;
			cityData[owner][5][i] = -1;
			cityData[owner][6][i] = (byte) owner;
			cityData[owner][8][i] = (byte) i;
			unitData[owner][3][i] = (short) (byte)
				(0 + unitData[owner][3][i] % 256);
			unitAttack[owner][allowed]++;
			buildingCount[owner]++;
		}
		return i;

	}

	// Counts the timer stored in bits 3 and up of the tile flags down by one step.
	static void updateTileTimer(int x, int y) {
		// -8 is ~7, so the next line keeps the low 3 flag bits and clears the 5-bit timer. A timer
		// at 31, the largest 5-bit value, reloads from its reset value. Any other timer counts
		// down and stays at 0.
		int mask = -8;
		byte timer = (byte) getTileTimer(x, y);
		tileFlags[x][y] &= ~mask;
		if (timer == 31) {
			timer = (byte) getTileTimerReset(x, y);
		} else if (timer > 0) {
			timer--;
		}
		tileFlags[x][y] |= timer << 3;
	}

	static void clearCities() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 50; j++) {
				cityData[i][8][j] = -1;
			}
		}
	}

	static void removeQueued(int armyId, int playerIdx) {
		for (int i = 0; i < 7; ++i) {
			for (int j = 0; j < 12; ++j) {
				if (mapData[playerIdx][i][j] == armyId) {
					mapData[playerIdx][i][j] = -1;

				}
			}
		}
	}

	static void clearArmies() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 50; j++) {
				altTileData[i][8][j] = -1;
			}
		}
	}

	static void clearAllOwners() {
		// Clears the selection of every slot and of the current picks of both players, and resets
		// the action points to 0.
		for (byte i = 0; i < 12; ++i)
			if (slots[i] != -1) {
				unitStats[0][11][slots[i]] |= 2;
				unitStats[0][11][slots[i]] ^= 2;

				slots[i] = -1;
			}
		actionPoints = 0;
		if (currentUnit != -1) {
			unitData[0][3][currentUnit] |= 1;
			unitData[0][3][currentUnit] ^= 1;
			currentUnit = -1;
		}
		if (currentArmy != -1) {
			unitData[1][3][currentArmy] |= 1;
			unitData[1][3][currentArmy] ^= 1;
			currentArmy = -1;
		}
		if (frameCounter != -1) {
			unitStats[1][11][frameCounter] |= 2;
			unitStats[1][11][frameCounter] ^= 2;
			frameCounter = -1;
		}
		if (pendingTargetIdx != -1)
			pendingTargetIdx = -1;
	}

	static void deselectUnit(int id) {
		unitStats[0][11][id] |= 2;
		unitStats[0][11][id] ^= 2;
		for (byte i = 0; i < 12; i++) {
			if (slots[i] == id) {
				actionPoints--;
				slots[i] = -1;
			}
		}
	}

	static void hideOverlay() {
		overlayActive = false;
	}

	static void removeUnit(int check, int owner) {
		clearTargets(check, owner);
		if (owner == 0) {
			if (currentUnit == check)
				currentUnit = -1;
		} else if (currentArmy == check) {
			currentArmy = -1;
		}
		refreshCity(check, owner);
		byte cx = cityData[owner][0][check];
		if (cx == 7)
			capacities[owner] = (byte) Math.max(capacities[owner] - 3, 0);
		// A building with task 1 takes the unit stored in its row 9 down with it.
		if (cityData[owner][4][check] == 1)
			dropUnit(cityData[owner][9][check], owner);

		short x = unitData[owner][0][check];
		short y = unitData[owner][1][check];
		byte ci = buffer[cx];
		// As in placeUnit, the row comes from y and the column from x, so the footprint cleared
		// here matches the one marked there.
		int px = y - (ci << 4) >> 5;
		int py = x - (ci << 4) >> 5;
		for (int cn1 = 0; cn1 < ci; cn1++) {
			for (int cn2 = 0; cn2 < ci; cn2++) {
				tileFlags[px + cn1][py + cn2] &= ~4;
			}
		}
		World.applyDamage(check, owner, x - (ci << 4) >> 5 >> 3,
			y - (ci << 4) >> 5 >> 3, -11);
		cityData[owner][8][check] = -1;
		navyUnits[owner]--;
		unitAttack[owner][cx]--;
		if (cityData[owner][4][check] == 2)
			flagsMask[owner] ^= 1 << cityData[owner][9][check];
	}

	static void releaseMinimap() {
		World.minimapGraphics = null;
		World.minimapImage = null;
		System.gc();
	}

	static void dropUnit(int id, int owner) {
		clearArmyTargets(id, owner);
		removeQueued(id, owner);
		refreshArmy(id, owner);
		if (owner == 0) {
			deselectUnit(id);
		} else if (frameCounter == id) {
			frameCounter = -1;
		}
		altTileData[owner][8][id] = -1;
		landUnits[owner]--;
		byte type = altTileData[owner][0][id];
		short x = unitStats[owner][0][id];
		short y = unitStats[owner][1][id];
		unitCount[owner] -= unitSupply[type];
		World.removeUnitMarker(id, owner, x >> 5 >> 3, y >> 5 >> 3);
		unitAttack[owner][type]--;
	}

	// Moves the cursor over the four menu entries and adjusts the selected amount.
	static void handleOrderMenuInput() {
		if (keyState == 32768) {
			switch (keyAction) {
				case 2:
					// Adding 4 before the modulo lets the cursor wrap from 0 to 3 without a
					// negative remainder.
					menuCursor = (menuCursor + 4 - 1) % 4;
					break;
				case 5:
					menuCursor = (menuCursor + 1) % 4;
					break;
				case 8:
					// Entry 0 orders units, and entries 1 to 3 map to items 0 to 2.
					if (menuCursor == 0) {
						orderUnits(0, amounts[0]);
						break;
					}
					orderItem(menuCursor - 1);
					break;
				case 15:
					changeScreen(3);
					break;
				default:
					break;
			}
		}
		// Amounts change on key state 32768 or 8192, while cursor moves and confirms need 32768.
		// Each amount stays between 1 and its maximum.
		if (keyState == 32768 || keyState == 8192) {
			if (keyAction == 1) {
				amounts[menuCursor] = Math.min(amounts[menuCursor] + 1, maxAmounts[menuCursor]);
			} else if (keyAction == 6) {
				amounts[menuCursor] = Math.max(amounts[menuCursor] - 1, 1);
			}
		}
	}

}
