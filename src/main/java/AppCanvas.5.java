import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppCanvas {
	static char[][] factorTable;
	static int boxHeight;
	static Image panelImage;
	static int listStart;
	static Vector messageLines;
	static int cursorX;
	static int panelScroll;
	static int boxWidth;
	static String statusText;
	static Vector pendingList;
	static int offsetX;
	static Vector cacheList;
	public static final int BORDER_SIZE = 3;
	public static final int SCREEN_WIDTH = 176;
	static byte damageIndex;
	static Vector achievements;
	public static final int LINE_GAP = 7;
	public static final int ICON_SIZE = 9;
	static Block[] blocks;
	static byte gridSize = 0;
	static int[][][] cellData;
	static boolean busy;
	static Graphics graphics;
	static int animTarget;
	static Vector messages;
	static int contentSize;
	static int menuOffset;
	static int panelWidth;
	public static final int[] COLORS;
	static HttpConnection connection;
	static int currentTown;
	static int avgX;
	static int avgY;
	public static final int PANEL_TOP = 112;
	static Image iconImage;
	static InputStream inputStream;
	static String[] menuItems;
	static int buttonIndex;
	static int menuAction;
	public static final int MARGIN = 5;
	public static final int PANEL_WIDTH_SMALL = 80;
	public static final int FONT_HEIGHT = 18;
	public static final int PANEL_HEIGHT = 132;
	static String[] names;
	static String[] texts;
	public static final int MAX_CELL = 31;
	static int menuState;
	static int tick;
	static int animFrame;
	static int menuKind;
	static int activeTab;
	static String[] labels;
	static int mode;
	static int panelHeight;
	static int cameraX;
	static int cameraY;
	static int clipWidth;
	static byte blockCount;
	static int heightValue;
	static String requestUrl;

	static void refreshSlots() {
		// There are 12 slots, and -1 marks an empty one.
		for (int i = 0; i < 12; i++) {
			if (GameCanvas.slots[i] != -1) 
        			GameCanvas.addQueueEntry(GameCanvas.slots[i], 0, currentTown);
		}
	}

	static void refreshCity() {
		GameCanvas.drawUnits(currentTown);
		setCurrentTown(currentTown);
	}

	static void redrawCity() {
		GameCanvas.checkBarracks(currentTown);
	}

	// Otevre HTTP spojeni a vstupni proud
	static boolean openConnection(String url) {
		// Any earlier connection is closed first, because connection and inputStream are shared
		// statics.
		closeConnection();
		try {
			// Mode 3 is READ_WRITE, and false requests no timeout exceptions.
			connection = (HttpConnection) Connector.open(url, 3, false);
		} catch (Exception e) {
			showMessage("Unable to open url[1]: " + url + e);
			return false;
		}
		if (connection == null) {
			showMessage("Unable to open url[2]: " + url);
			return false;
		}
		int responseCode;
		try {
			responseCode = connection.getResponseCode();
		} catch (Exception e) {
			closeConnection();
			try {
				showMessage("Unable to open url[3]: " + url + connection.getResponseMessage());
			} catch (Exception e2) {
				showMessage("Unable to open url[3]: " + url + "no response message");
			}
			return false;
		}
		if (responseCode != 200) {
			closeConnection();
			showMessage("Unable to open url (bad response code): " + url);
			return false;
		}
		try {
			inputStream = connection.openInputStream();
		} catch (Exception e) {}
		if (inputStream == null) {
			showMessage("Unable to open stream!");
		}
		return true;
	}
  
	// Ulozi bloky
	static void saveBuildings(DataOutputStream output) throws Exception {
		// Without a player nothing is written, not even the count, so the reader must make the
		// same check. blockCount goes out as a single byte.
		if (GameCanvas.hasPlayer == false) return;
		output.writeByte(blockCount);
		for (int i = 0; i < blockCount; i++) blocks[i].save(output);
	}

	// Serializuje pole retezcu
	static void writeStringRange(DataOutputStream output, String[] array, int offset, int length) throws Exception {
		// The range, row and grid writers emit no length header, so the reader must already know
		// the counts.
		for (int i = 0; i < length; i++) writeString(output, array[offset + i]);
	}

	// Serializuje pole bytu
	static void writeByteRange(DataOutputStream output, byte[] array, int offset, int length) throws Exception {
		output.write(array, offset, length);
	}

	// Serializuje pole shortu
	static void writeShortRange(DataOutputStream output, short[] array, int offset, int length) throws Exception {
		for (int i = 0; i < length; i++) output.writeShort(array[offset + i]);
	}

	// Serializuje pole intu
	static void writeIntRange(DataOutputStream output, int[] array, int offset, int length) throws Exception {
		for (int i = 0; i < length; i++) output.writeInt(array[offset + i]);
	}

	// Serializuje matici retezcu
	static void writeStringRows(DataOutputStream output, String[][] matrix, int x, int y) throws Exception {
		for (int i = 0; i < x; i++) writeStringRange(output, matrix[i], 0, y);
	}

	// Serializuje matici bytu
	static void writeByteRows(DataOutputStream output, byte[][] matrix, int x, int y) throws Exception {
		for (int i = 0; i < x; i++) output.write(matrix[i], 0, y);
	}

	// Serializuje matici shortu
	static void writeShortRows(DataOutputStream output, short[][] matrix, int x, int y) throws Exception {
		for (int i = 0; i < x; i++) writeShortRange(output, matrix[i], 0, y);
	}

	// Serializuje matici intu
	static void writeIntRows(DataOutputStream output, int[][] matrix, int x, int y) throws Exception {
		for (int i = 0; i < x; i++) writeIntRange(output, matrix[i], 0, y);
	}
  
	// Serializuje pole matic retezcu
	static void writeStringGrid(DataOutputStream output, String[][][] cube, int x, int y, int z) throws Exception {
		for (int i = 0; i < x; i++) writeStringRows(output, cube[i], y, z);
	}

	// Serializuje pole matic bytu
	static void writeByteGrid(DataOutputStream output, byte[][][] cube, int x, int y, int z) throws Exception {
		for (int i = 0; i < x; i++) writeByteRows(output, cube[i], y, z);
	}

	// Serializuje pole matic shortu
	static void writeShortGrid(DataOutputStream output, short[][][] cube, int x, int y, int z) throws Exception {
		for (int i = 0; i < x; i++) writeShortRows(output, cube[i], y, z);
	}

	// Serializuje pole matic intu
	static void writeIntGrid(DataOutputStream output, int[][][] cube, int x, int y, int z) throws Exception {
		for (int i = 0; i < x; i++) writeIntRows(output, cube[i], y, z);
	}
  
	// Serializuje pole retezcu
	static void writeStringArray(DataOutputStream output, String[] array) throws Exception {
		int length = array.length;
		output.writeInt(length);
		writeStringRange(output, array, 0, length);
	}

	// Serializuje pole bytu
	static void writeByteArray(DataOutputStream output, byte[] array) throws Exception {
		int length = array.length;
		output.writeInt(length);
		writeByteRange(output, array, 0, length);
	}

	// Serializuje pole shortu
	static void writeShortArray(DataOutputStream output, short[] array) throws Exception {
		int length = array.length;
		output.writeInt(length);
		writeShortRange(output, array, 0, length);
	}

	// Serializuje pole intu
	static void writeIntArray(DataOutputStream output, int[] array) throws Exception {
		int length = array.length;
		output.writeInt(length);
		writeIntRange(output, array, 0, length);
	}

	// Serializuje matici retezcu
	static void writeStringMatrix(DataOutputStream output, String[][] matrix) throws Exception {
		// Here and in the other matrix writers, the column count comes from the first row alone.
		// Every row must be at least that long, and an empty matrix throws here.
		int x = matrix.length;
		int y = matrix[0].length;
		output.writeInt(x);
		output.writeInt(y);
		writeStringRows(output, matrix, x, y);
	}

	// Serializuje matici bytu
	static void writeByteMatrix(DataOutputStream output, byte[][] matrix) throws Exception {
		int x = matrix.length;
		int y = matrix[0].length;
		output.writeInt(x);
		output.writeInt(y);
		writeByteRows(output, matrix, x, y);
	}

	// Serializuje matici shortu
	static void writeShortMatrix(DataOutputStream output, short[][] matrix) throws Exception {
		int x = matrix.length;
		int y = matrix[0].length;
		output.writeInt(x);
		output.writeInt(y);
		writeShortRows(output, matrix, x, y);
	}

	// Serializuje matici intu
	static void writeIntMatrix(DataOutputStream output, int[][] matrix) throws Exception {
		int x = matrix.length;
		int y = matrix[0].length;
		output.writeInt(x);
		output.writeInt(y);
		writeIntRows(output, matrix, x, y);
	}

	// Serializuje pole matic retezcu
	static void writeStringCube(DataOutputStream output, String[][][] cube) throws Exception {
		int x = cube.length;
		int y = cube[0].length;
		int z = cube[0][0].length;
		output.writeInt(x);
		output.writeInt(y);
		output.writeInt(z);
		writeStringGrid(output, cube, x, y, z);
	}

	// Serializuje pole matic bytu
	static void writeByteCube(DataOutputStream output, byte[][][] cube) throws Exception {
		// Unlike the string and short cubes, each layer carries its own dimensions, so layers may
		// differ in size. The reader has to follow the same layout.
		int length = cube.length;
		output.writeInt(length);
		for (int i = 0; i < length; i++)
			writeByteMatrix(output, cube[i]);

	}

	// Serializuje pole matic shortu
	static void writeShortCube(DataOutputStream output, short[][][] cube) throws Exception {
		int x = cube.length;
		int y = cube[0].length;
		int z = cube[0][0].length;
		output.writeInt(x);
		output.writeInt(y);
		output.writeInt(z);
		writeShortGrid(output, cube, x, y, z);
	}

	// Serializuje pole matic intu
	static void writeIntCube(DataOutputStream output, int[][][] cube) throws Exception {
		int length = cube.length;
		output.writeInt(length);
		for (int i = 0; i < length; i++)
			writeIntMatrix(output, cube[i]);

	}
  
	// Serializuje retezec
	static void writeString(DataOutputStream output, String text) throws Exception {
		// null and the empty string both write length 0, so a reader gets the same result for
		// either. Only the low 16 bits of the byte length are written.
		if (text == null) {
			output.writeShort(0);
			return;
		}
		byte[] data = text.getBytes();
		output.writeShort((short)data.length);
		output.write(data, 0, data.length);
	}

	// Hodnota bunky mrizky podle obtiznosti
	static int getCellValue(int row, int col) {
		// base grows with the level in GameCanvas.score, and higher levels also divide by smaller
		// numbers below. Every level from 3 up shares the last divisor.
		int base = (GameCanvas.score + 1) * factorTable[4][damageIndex];
		// Checks run in order: slot 6 over slot 1 with slot 2 positive, then slot 4, slot 3 and
		// slot 2. A random value is returned when none applies.
		if (cellData[row][col][6] > cellData[row][col][1] && cellData[row][col][2] > 0) {
			if (GameCanvas.score == 0) return heightValue * base * cellData[row][col][6] * cellData[row][col][2] / 10000000;
			if (GameCanvas.score == 1) return heightValue * base * cellData[row][col][6] * cellData[row][col][2] / 5000000;
			if (GameCanvas.score == 2) return heightValue * base * cellData[row][col][6] * cellData[row][col][2] / 1000000;
			return heightValue * base * cellData[row][col][6] * cellData[row][col][2] / 200000;
		}
		if (cellData[row][col][4] > 0) {
			if (GameCanvas.score == 0) return base * cellData[row][col][4] / 10000;
			if (GameCanvas.score == 1) return base * cellData[row][col][4] / 5000;
			if (GameCanvas.score == 2) return base * cellData[row][col][4] / 1000;
			// 5 * base / 2000 equals base / 400 apart from rounding.
			return 5 * base * cellData[row][col][4] / 2000;
		}
		if (cellData[row][col][3] > 0) {
			if (GameCanvas.score == 0) return base * cellData[row][col][3] / 10000;
			if (GameCanvas.score == 1) return base * cellData[row][col][3] / 5000;
			if (GameCanvas.score == 2) return base * cellData[row][col][3] / 1000;
			return base * cellData[row][col][3] / 2000;
		}
		if (cellData[row][col][2] > 0) return heightValue * base * cellData[row][col][2] / 1000000;
		return GameCanvas.randomIndex(5);
	}

	static int getRecruitPriority() {
		if (GameCanvas.playerStatus[1] == 50) return 0;
		// The priority falls as the action count rises: 0 gives 100, 2 gives 100*28/90 = 31, and
		// above 30 it turns negative.
		if (GameCanvas.buildingCounts[1][0] > 0) 
			return 100 * (30 - GameCanvas.actionCounts[1][6]) / ((GameCanvas.actionCounts[1][6] + 1) * 30);
		return 0;
	}

	static int getTrainPriority() {
		if (GameCanvas.playerStatus[1] == 50) return 0;
		if (GameCanvas.buildingCounts[1][3] > 0 && GameCanvas.buildingCounts[1][0] > 0) 
			return 60 * (30 - GameCanvas.actionCounts[1][6]) / ((GameCanvas.actionCounts[1][6] + 1) * 30);
		return 0;
	}

	static int getResearchPriority() {
		if (GameCanvas.playerStatus[1] == 50) return 0;
		if (GameCanvas.buildingCounts[1][3] == 0) return 0;
		// This has the same shape on a base of 4: count 0 gives 100 and count 1 gives 37.
		if (GameCanvas.buildingCounts[1][0] > 0) 
			return 100 * (4 - GameCanvas.actionCounts[1][4]) / ((GameCanvas.actionCounts[1][4] + 1) * 4);
		return 0;
	}

	static int getUpgradePriority() {
		if (GameCanvas.playerStatus[1] == 50) return 0;
		if (GameCanvas.buildingCounts[1][3] == 0) return 0;
		// With bonusValue 0, count 0 gives 300 and count 1 gives 3*100*9/20 = 135.
		if (GameCanvas.buildingCounts[1][0] > 0) 
			return 3 * (GameCanvas.bonusValue + 100) * (10 - GameCanvas.actionCounts[1][5]) / ((GameCanvas.actionCounts[1][5] + 1) * 10);
		return 0;
	}

	static int getExpandPriority() {
		if (GameCanvas.unitCounts[1] >= 50) return 0;
		if (GameCanvas.playerStatus[1] == 50) return 0;
		if (GameCanvas.buildingCounts[1][3] > 0 && GameCanvas.buildingCounts[1][0] > 0) 
			return limitValue(-1, 0, (GameCanvas.actionCounts[1][7] * 3 - GameCanvas.reservedCounts[1]) * 256 / (GameCanvas.reservedCounts[1] + 1));
		return 0;
	}

	static int getConstructionPriority(int index) {
		if (GameCanvas.cityData[1][8][index] == -1) return 0;
		// The result grows as the value nears 127: 0 gives 1 and 126 gives 127. The check keeps
		// the divisor at least 1.
		if (GameCanvas.cityData[1][3][index] < 127 && GameCanvas.cityData[1][4][index] == 0) 
			return 127 / (127 - GameCanvas.cityData[1][3][index]);
		return 0;
	}

	static int getDefensePriority() {
		if (GameCanvas.buildingCounts[1][3] == 0) return 0;
		// The priority runs from 100 at count 0 down to 0 at count 15, and turns negative after.
		if (GameCanvas.buildingCounts[1][5] > 0) return 100 * (15 - GameCanvas.actionCounts[1][2]) / 15;
		return 0;
	}

	static int getAttackPriority() {
		if (GameCanvas.fundsTotal[1] < GameCanvas.fundsRequired[1]) return 0;
		if (GameCanvas.unitCounts[1] - GameCanvas.reservedCounts[1] < GameCanvas.unitLimits[1]) return 0;
		if (GameCanvas.buildingCounts[1][3] == 0) return 0;
		if (GameCanvas.buildingCounts[1][5] > 0) return 100 * (20 - GameCanvas.actionCounts[1][1]) / 20;
		return 0;
	}

	static int getScoutPriority() {
		if (GameCanvas.unitCounts[1] - GameCanvas.reservedCounts[1] < GameCanvas.unitLimits[0]) return 0;
		if (GameCanvas.buildingCounts[1][3] == 0) return 0;
		// Count 0 gives 350 and count 15 gives 10.
		if (GameCanvas.buildingCounts[1][3] > 0) return 350 - GameCanvas.actionCounts[1][0] * 340 / 15;
		return 0;
	}

	static int getIdlePriority() {
		return 0;
	}

	static int getTargetPriority(int index) {
		if (GameCanvas.targetStates[index][1] >= 2) return 0;
		// Each target has one bit in targetMasks[1], so index must stay below 32.
		if ((GameCanvas.targetMasks[1] & 1 << index) != 0) return 0;
		if (GameCanvas.buildingCounts[1][3] == 0) return 0;
		if (findSlotForRank(index) == -1) return 0;
		return limitValue(1, 0, 127 * GameCanvas.buildingCounts[1][0] / ((GameCanvas.targetStates[index][1] + 1) * 15)) / 6;
	}

	static int getBuildingRepairPriority(int index) {
		if (GameCanvas.cityData[1][8][index] == -1) return 0;
		// This is the reverse of the construction condition, so a building never scores for both.
		if (GameCanvas.cityData[1][3][index] < 127 && GameCanvas.cityData[1][4][index] == 0) return 0;
		return GameCanvas.attackRanges[GameCanvas.cityData[1][0][index]] - GameCanvas.unitData[1][2][index] > 0 ? 10 : 0;
	}

	static int getUnitRepairPriority(int index) {
		if (GameCanvas.altTileData[1][8][index] != -1 && (GameCanvas.unitStats[1][11][index] & 1) != 0) 
			return GameCanvas.attackRanges[GameCanvas.altTileData[1][0][index]] - GameCanvas.unitStats[1][2][index] > 0 ? 10 : 5;
		return 0;
	}

	// Vysle jednotku na bunku zakodovanou jako (radek << 8) | sloupec
	static void placeBuilding(int cell, int type) {
		if (cell != -1) {
			byte row = (byte) (cell >> 8);
			// Cells are packed as (row << 8) | col, and the shift pair clears the row bits, so
			// 0x0305 gives row 3 and col 5. The byte casts turn values above 127 negative.
			byte col = (byte) (cell ^ cell >> 8 << 8);
			int target = findNearestUnit(row, col);
			if (target > -1) {
				// col << 5 puts the cell on the scale that other code divides back with >> 5, and
				// tileOffsets[type] << 4 adds half of one such step.
				GameCanvas.updateArmy(8, target, 1, type, (short) ((col << 5) + (GameCanvas.tileOffsets[type] << 4)), 
					(short) ((row << 5) + (GameCanvas.tileOffsets[type] << 4)), -1, -1);
			}
		}
	}

	// Zpracuje naplanovane ukoly
	static void processTasks() {
		// busy stays true for the whole pass. Every exit has to reach the reset at the end, or the
		// next call spins here forever.
		while (busy) {}
		busy = true;
    
		updateStats();

		for (int offset = 0; offset < achievements.size(); offset++) {
			StageScript group = (StageScript) achievements.elementAt(offset);
			if (group.items.size() != 0) {
				switch (group.posX) {
					case 0: {
						int line = findUnitByType(3);
						if (line != -1) {
							int bestLength = GameCanvas.placeUnit(0, 1, GameCanvas.unitData[1][0][line], 
								GameCanvas.unitData[1][1][line], false);
							if (bestLength > -1) GameCanvas.setCityData(1, line, 1, bestLength, 1);
						}
						break;
					}
					case 1: {
						int line = findUnitByType(5);
						if (line != -1) {
							int bestLength = GameCanvas.placeUnit(1, 1, GameCanvas.unitData[1][0][line], 
								GameCanvas.unitData[1][1][line], false);
							if (bestLength > -1) GameCanvas.setCityData(1, line, 1, bestLength, 1);
						}
						break;
					}
					case 2: {
						int line = findUnitByType(5);
						if (line != -1) {
							int bestLength = GameCanvas.placeUnit(2, 1, GameCanvas.unitData[1][0][line], 
								GameCanvas.unitData[1][1][line], false);
							if (bestLength > -1) GameCanvas.setCityData(1, line, 1, bestLength, 1);
						}
						break;
					}
					case 3: 
            					placeBuilding(findBestCell(), 3);
            					break;
					case 4:
            					placeBuilding(findCellByArea(), 4);
            					break;
					case 5: 
            					placeBuilding(findCellByScore(), 5);
            					break;
					case 6: 
            					placeBuilding(findCellByRatio(), 7);
            					break;
					case 7: 
            					placeBuilding(findCellByCount(), 6);
            					break;
					case 8: {
						// This picks a random tile inside the 8x8 tile block given by kind and
						// posY. The << 5 below turns the tile into a position.
						int index = group.kind * 8 + GameCanvas.randomIndex(8);
						int height = group.posY * 8 + GameCanvas.randomIndex(8);
						int width = 0; 
						Vector line2 = new Vector();
						for (int i = 0; i < 50; i++) {
							if ((GameCanvas.altTileData[1][8][i] != -1) && (GameCanvas.altTileData[1][0][i] != 0) && 
                      ((GameCanvas.unitStats[1][11][i] & 1) != 0) && (GameCanvas.altTileData[1][5][i] != 3)) {
								line2.addElement(new Integer(i));
								// A unit's strength is its health times healthBars[type][1],
								// divided by attackRanges[type].
								width += (GameCanvas.unitStats[1][2][i] * GameCanvas.healthBars[GameCanvas.altTileData[1][0][i]][1] / 
                          				GameCanvas.attackRanges[GameCanvas.altTileData[1][0][i]]);
                
								// Setting i to 50 ends the scan once the summed strength passes
								// the limit in items[0]. The unit that crossed the limit is still
								// sent.
								if (width > ((Integer) group.items.elementAt(0)).intValue()) i = 50;
							}
						}
            
						for (int i = 0; i < line2.size(); i++) {
							GameCanvas.updateArmy(3, ((Integer) line2.elementAt(i)).intValue(), 1, -1, height << 5, index << 5, -1, -1);
						}
            					break;
					}
					case 9: {
            					int line = findSlotForRank(group.width);
						if (line != -1) 
              	      					GameCanvas.setCityData(2, line, 1, (byte) group.width, 0);
						break;
					}
					// Cases 10, 11 and 12 queue task types 11, 10 and 9, in that reversed order.
					case 10: 
            					queueTask(11, group.width);
            					break;
					case 11:
            					queueTask(10, group.width);
            					break;
					case 12:
            					queueTask(9, group.width);
            					break;
					default: 
            					break;
				}
			}
		}

		busy = false;
	}

	// Prida ukol
	static void queueTask(int type, int index) {
		int height = 0;
		int line = 0;
        
		switch (type) {
			case 11: 
            				// Type 11 reads its position from unitStats, and types 10 and 9 read
            				// from unitData. Any other type searches from tile 0, 0.
            				height = GameCanvas.unitStats[1][1][index] >> 5;
				line = GameCanvas.unitStats[1][0][index] >> 5;
            				break;
			case 10: 
			case 9: 
            				height = GameCanvas.unitData[1][1][index] >> 5;
				line = GameCanvas.unitData[1][0][index] >> 5;
            				break;
			default: 
            				break;
		}
		
		height = findNearestUnit(height, line);
		if (height > -1) {
			GameCanvas.updateArmy((byte) type, height, 1, index, -1, -1, -1, -1);
		}
	}

	// Obnovi statistiky mrizky
	static void updateStats2() {
		// Any exception ends the update silently and leaves the stats partly rebuilt.
		try {
			if (cellData == null) return;

			// Only slots 2 to 6 are rebuilt here; slots 0 and 1 keep their values.
			clearCellStats();

			for (int row = 0; row < GameCanvas.mapSize; row++) {
				for (int col = 0; col < GameCanvas.mapSize; col++) {
					if ((GameCanvas.tileFlags[row][col] & 3) > 1) {
						addHeat(col >> 3, row >> 3, GameCanvas.getLayerValue(row, col), 0);
					}
				}
			}

			for (int key = 0; key < 2; key++) {
				for (int idx = 0; idx < 50; idx++) {
					if (GameCanvas.altTileData[key][8][idx] == -1) continue;
					// >> 5 turns a position into a tile and >> 3 turns a tile into an 8x8 grid
					// cell, matching the row >> 3 used for tiles above.
					applyBonus(idx, key, GameCanvas.unitStats[key][0][idx] >> 5 >> 3, GameCanvas.unitStats[key][1][idx] >> 5 >> 3);
				}
				for (int idx = 0; idx < 50; idx++) {
					if (GameCanvas.cityData[key][8][idx] == -1) continue;
					applyDamage(idx, key, GameCanvas.unitData[key][0][idx] >> 5 >> 3, GameCanvas.unitData[key][1][idx] >> 5 >> 3, 1);
				}
			}
        
			heightValue = 100 * (GameCanvas.unitTargetX[0] + 1) / (GameCanvas.unitTargetX[1] + 1);
			// The ratio of the two sides is scaled to 100, then squared and kept at 100 scale. For
			// example, 99 and 49 give 200, then 400, and equal sides give 100.
			heightValue = heightValue * heightValue / 100;
		} catch (Exception e) {
		}
	}

	// Zaregistruje prezdivku hrace na serveru
	static boolean registerPlayer(String name) {
		requestUrl = "http://game-server.example/game/get.php?lang=en&phone=v600&nick=" + encodeQueryValue(name) + "&cmd=reg";
		try {
			if (!openConnection(requestUrl)) return false;
			// The server signals success with a reply starting with '1'. An empty reply makes
			// charAt throw, and the catch turns that into false.
			if (readInputLine().charAt(0) != '1') {
				showMessage("Unable to register!");
				return false;
			}
			// The nick is kept only after the server accepts it.
			GameCanvas.playerNick = name;
			return true;
		} catch (Exception e) {
        			return false;
		}
	}

	// Zakoduje hodnotu parametru URL
	static String encodeQueryValue(String value) {
		// Every byte outside letters, digits and "-_.~" is percent-encoded, so a space becomes
		// "%20".
		String hex = "0123456789ABCDEF";
		// String.valueOf turns a null name into the text "null". getBytes uses the platform
		// default encoding, so a non-ASCII name can encode differently per device.
		byte[] data = String.valueOf(value).getBytes();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// The mask undoes Java's signed bytes. Without it byte 0xC3 would be negative and
			// hex.charAt(c >> 4) would throw; with it 0xC3 becomes "%C3".
			int c = data[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
				buffer.append((char) c);
			} else {
				buffer.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
			}
		}
		return buffer.toString();
	}

	// Pripravi mrizku pro novou mapu
	static void resetMap(int movement) {
		achievements.removeAllElements();
		cacheList.removeAllElements();
        
		damageIndex = (byte) movement;
		gridSize = (byte) (GameCanvas.mapSize / 8);
		cellData = null;
		// The old grid is dropped and collected before the new one is allocated, so both don't
		// occupy the heap together. gridSize is a byte, so it holds a mapSize of up to 1023.
		System.gc();
		cellData = new int[gridSize][gridSize][7];
	}

	static void clearCellStats() {
		for (byte y = 0; y < gridSize; y++) {
			for (byte x = 0; x < gridSize; x++) {
				cellData[y][x][5] = 0;
				cellData[y][x][6] = 0;
				cellData[y][x][2] = 0;
				cellData[y][x][3] = 0;
				cellData[y][x][4] = 0;
			}
		}
	}
   
	// Rotace bodu okolo osy (fixed point 16.16)
	static void rotatePoint(int[] points, int pointIndex, int c, int s, int axis) {
		// c and s are cosine and sine scaled by 65536, and axis picks the other two components:
		// axis 2 rotates points[pointIndex] and points[pointIndex + 1]. With c = 0 and s = 65536,
		// a point (x, y) becomes (-y, x).
		int a1 = pointIndex + (axis + 1) % 3;
		int a2 = pointIndex + (axis + 2) % 3;

		// The products are taken in long before the >> 16, so 16.16 values don't overflow int.
		// Both results are computed from the old coordinates before either is written back.
		int x = (int)((((long) points[a1] * c) - ((long) points[a2] * s)) >> 16);
		int y = (int)((((long) points[a1] * s) + ((long) points[a2] * c)) >> 16);
    
		points[a1] = x;
		points[a2] = y;
	}

	// Vystredi kameru na jednotky mesta
	static void setCurrentTown(int town) {
		currentTown = town;
		int count = countCards(town); 
		// The sum is divided by countCards, so that count must match the non -1 entries below.
		// With no cards the camera stays put, but currentTown still changes.
		if (count > 0) {
			avgX = 0;
			avgY = 0;
        
        		for (int x = 0; x < 12; x++) {
        			if (GameCanvas.mapData[0][town][x] != -1) {
					avgX += GameCanvas.unitStats[0][0][GameCanvas.mapData[0][town][x]];
					avgY += GameCanvas.unitStats[0][1][GameCanvas.mapData[0][town][x]];
				}
			}
        
			avgX /= count; 
			avgY /= count;
        
			// >> 5 gives the tile and * 2 the pixels per tile, and the camera shifts so that point
			// sits mid-view. For example, avgX 3200 gives 200 pixels, and with clipWidth 176
			// cameraX becomes -112.
			cameraX = -((avgX >> 5) * 2) + clipWidth / 2;
			cameraY = -((avgY >> 5) * 2) + panelHeight / 2;
		}
	}

	static void setLevel(int level) {
		GameCanvas.score = level;
	}

	// Prevede text na formatovane radky
	static void setMessage(String text) {
		messages = wrapText(text, (panelWidth - 11) * 15 / 15);
		// Each line takes 20 pixels. contentSize is how far the text overruns animTarget, and it
		// is negative when the text fits.
		contentSize = messages.size() * 20 - animTarget;
	}

	// Prevede text na formatovane radky
	static void setHelpText(String text) {
		messageLines = wrapText(text, (boxWidth - 11) * 15 / 15);
		cursorX = messageLines.size() * 20 - boxHeight;
	}
  
	static void selectItem(int index) {
		int limit = getSideIndex();
		if (limit >= activeTab) return;
    
		// Indexes wrap within limit to activeTab - 1. With limit 2 and activeTab 5, 1 becomes 4
		// and 5 becomes 2.
		if (index < limit) index = activeTab - 1;
		else 
      			if (index >= activeTab) index = limit;
    
		menuAction = buttonIndex;
		buttonIndex = index;
		// menuAction keeps the previous index, and the animation starts only when the selection
		// changes.
		if (buttonIndex != menuAction) {
			menuKind = 1;
			animFrame = 4;
		}
	}
  
	static void setScroll(int offset, int limit, int target) {
		menuState = offset;
		animFrame = limit;
		menuKind = target;
	}
	
	// Nastavi pohled a vystredi mapu mensi nez obrazovka
	static void clampView(int x, int y) {
		GameCanvas.viewX = x;
		GameCanvas.viewHeight = y;
		
		// The map is mapSize * 2 pixels wide, and a map narrower than 176 or shorter than 204 is
		// centred. For example, mapSize 64 adds 24 to viewX.
		if (176 > GameCanvas.mapSize * 2) GameCanvas.viewX += (176 - GameCanvas.mapSize * 2) / 2;
		if (204 > GameCanvas.mapSize * 2) GameCanvas.viewHeight += (204 - GameCanvas.mapSize * 2) / 2;
        
		// Past the right edge, the overflow goes into keyState and viewX is pinned at 160. The
		// vertical case uses loadingStep and 188.
		if (GameCanvas.viewX > 176) {
			GameCanvas.keyState = 176 - GameCanvas.viewX - 16;
			GameCanvas.viewX = 160;
		}
        
		if (GameCanvas.viewHeight > 204) {
			GameCanvas.loadingStep = 204 - GameCanvas.viewHeight - 16;
			GameCanvas.viewHeight = 188;
		}
	}

}
