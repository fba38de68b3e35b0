import java.util.Vector;


public class AppCanvas {

	static int dialogScroll;
	static int dialogHeight;
	static String inputText;
	static int auxState;
	static long storedTime;
	static int compareCount;
	static int previousDialog;
	static int dialogType;
	static int dialogOffset;
	static int dialogCursor;
	static int dialogTimer;
	static String dialogTitle;
	static int dialogWidth;
	static int dialogX;
	static int dialogY;
	static String infoAuthor;
	static int infoDownloads;
	static int infoHighscore;
	static String infoInstructions;
	static String infoRecorder;
	static Vector compareList;
	static String infoType;
	static String infoMapSize;
	static int infoMapId;
	static int dialogSelection;
	static int dialogFirstItem;
	public static final int KIND_TWO = 2;
	public static final int KEY_ONE = 1;
	static String[] buildMessages;
	static byte pendingMode;
	public static final int DIR_THREE = 3;
	public static final int DIR_FIVE = 5;
	public static final int DIR_TWO = 2;
	static Entry[] entries;
	static int[][][] gridData;
	static int auxIndex;
	static int inputCursor;
	static int inputHeight;
	static Vector pendingList;
	static int inputOffset;
	static int inputScroll;
	static int inputTimer;
	static int inputWidth;
	static int inputX;
	static int inputY;
	static int inputSelection;
	static int inputFirstItem;
	public static final int[] rotationAngles;
	public static final int[] baseVertices;
	public static final int[] drawOrder;
	public static final int[] vertices;
	public static final int COLOR_MASK_GREEN = 0xff00;
	public static final int COLOR_BLUE_MASK = 0xA000;
	static int helpPage;
	static String[] helpPages;
	static int returnState;
	static String[] optionLabels;
	public static final int[] optionPositions;
	public static final int COLOR_GREEN_BASE = 0x4000;
	static int menuSelection;
	static int menuDefault;
	public static final int GROUP_SIZE = 8;
	static String[] buyLabels;
	public static final int[] buyPositions;
	static String[] highsLabels;
	public static final int[] highsPositions;
	public static final int QUAD_SIZE = 4;
	static String[] gameMenuLabels;
	public static final int[] gameMenuPositions;
	static String[] registerLabels;
	public static final int[] registerPositions;
	static String[] settingsLabels;
	public static final int[] settingsPositions;
	public static final int ROW_HEIGHT = 36;
	static int selectedSection;
	static int submenu;
	static int menuItemCount;
	static int[] slotTable;
	static int[] menuPositions;
	static String[] menuLabels;
	static int auxCount;
	static int auxCounter;
	static int[] lookupTable;
	static byte[] byteBuffer;

	/**
	 * pendingMode must be set before applyMode and refreshMenu read it.
	 */
	static void setMode(byte mode) {
		pendingMode = mode;
		applyMode();
		refreshMenu();
	}

	static void showOptionsMenu() {
		setScroll(6, 4, 6);
		Game.resetCursor();
		menuItemCount = optionLabels.length;
		menuLabels = optionLabels;
		menuPositions = optionPositions;
		menuSelection = 5;
		menuDefault = 5;
	}

	static void showBuyInfo() {
		setHelpText(buildBuyInfo());
		resetStats();
		dialogTitle = "Buy Info";
		dialogType = 3;
	}

	static void showCompareList() {
		fetchList();

		compareCount = compareList.size();
		resetStats();
		dialogTitle = "Cmp. list";
		dialogType = 1;
	}

	static void resetPrompt(String s) {

		setHelpText(s);
		resetStats();
		dialogTitle = "Message";
		// remember the dialog to return to
		previousDialog = dialogType;
		dialogType = 5;
	}

	static void acceptText(String text) {
	}

	static void showBuyMenu() {
		setScroll(3, 4, 6);
		Game.resetCursor();
		menuItemCount = buyLabels.length;
		menuLabels = buyLabels;
		menuPositions = buyPositions;
		menuSelection = 1;
		menuDefault = 1;
	}

	static void turnHelpPage(int delta) {
		int page = helpPage + delta;
		// A page turn past either end is ignored.
		if (page >= 0 && page < helpPages.length) {
			helpPage = page;
			showPage(helpPages[helpPage]);
		}
	}

	static void showHighsMenu() {
		setScroll(4, 4, 6);
		Game.resetCursor();
		menuItemCount = highsLabels.length;
		menuLabels = highsLabels;
		menuPositions = highsPositions;
		menuSelection = 1;
		menuDefault = 1;
	}

	static void showRegHighs() {

		resetStats();
		dialogTitle = "Reg. Highs.";
		dialogType = 4;

	}

	static void showInfo() {
		fetchInfo(infoMapId);

		setHelpText("Type:" + "   " + infoType + "\n"
					+ "Mapsize:"
					+ "   " + infoMapSize + '\n'
					+ "Instructions:"
					+ "   " + infoInstructions + '\n'
					+ "Highscore:"
					+ "   " + infoHighscore + '\n'
					+ "Recorder:"
					+ "   " + infoRecorder + '\n'
					+ "Author:"
					+ "   " + infoAuthor + '\n'
					+ "Downloads:"
					+ "   " + infoDownloads);
		resetStats();
		dialogTitle = "Info";

		dialogType = 2;

	}

	static void showGameMenu() {
		Game.resetCursor();
		// Section 0 passes 2 as the last setScroll argument, and every other section passes 4.
		setScroll(1, 4, submenu == 0 ? 2 : 4);
		menuItemCount = gameMenuLabels.length;
		menuLabels = gameMenuLabels;
		menuPositions = gameMenuPositions;
		menuSelection = defaultSelection();
		// preselect the entry of the section that was open
		if (submenu == 4) {
			menuSelection = 2;
		} else if (submenu == 2) {
			menuSelection = 3;
		} else if (submenu == 3 || submenu == 6) {
			menuSelection = 4;
		}
		// Remembering the preselected entry as the default lets the selection be restored to it.
		menuDefault = menuSelection;
	}

	static void resetScreen() {
		Game.changeState(2);
		setScroll(0, 8, 0);
		Game.flushRepaint();
	}

	static void showRegisterMenu() {
		setScroll(5, 4, 6);
		Game.resetCursor();
		menuItemCount = registerLabels.length;
		menuLabels = registerLabels;
		menuPositions = registerPositions;
		menuSelection = 1;
		menuDefault = 1;
	}

	static void showSettingsMenu() {
		setScroll(2, 4, 6);
		Game.resetCursor();
		menuItemCount = settingsLabels.length;
		menuLabels = settingsLabels;
		menuPositions = settingsPositions;
		menuSelection = 1;
		menuDefault = 1;
	}

	static void showRegistration() {
		resetStats();
		dialogTitle = "Registration";
		dialogType = 0;
	}

	static void drawInputBox(String title, String subtitle, int x, int y, int w, int h, int color) {
		Game.drawString(x + 2, y + 2, title, 0);
		// The fill uses the color shifted right once. For example, 0x4000 gives 0x2000.
		Game.graphics.setColor(color >> 1);
		Game.graphics.fillRect(x, y + 18 + 2, w, h);
		Game.graphics.setColor(color);
		Game.graphics.drawRect(x, y + 18 + 2, w, h);
		Game.drawString(x + 2, y + 18 + 4, inputText, 0);
		// blinking text cursor
		if (System.currentTimeMillis() % 400L < 200L) {
			// The cursor position assumes 15 pixels per character, so 4 characters put it at x +
			// 63.
			Game.graphics.fillRect(x + inputText.length() * 15 + 3, y + 18 + 4, 4, 18);
		}
	}

	static void openSelectedSection() {
		// The help pages are restored before section 3 is opened.
		if (selectedSection == 3) {
			restorePages();
		}
		submenu = selectedSection;
		setScroll(selectedSection, 4, 9);
	}

	static void openSectionSix() {
		setScroll(1, 4, 5);
		submenu = 6;
	}

	static void startInput() {
		// States 2 and 11 both return to state 2. Any other state is returned to as it was.
		if (Game.currentState != 2 && Game.currentState != 11) {
			returnState = Game.currentState;
		} else {
			returnState = 2;
		}
		Game.frameBudget = 100L;
		Game.changeState(15);
		inputCursor = 0;
		inputScroll = 0;
		inputOffset = 0;
		inputSelection = 0;
		inputFirstItem = 0;
		inputX = 24;
		inputY = 53;
		inputWidth = 128;
		inputHeight = 112;
		setInputText(Game.savedName);
		inputTimer = 0;
	}

	static void resetStats() {
		Game.frameBudget = 100L;
		Game.changeState(16);

		dialogScroll = 0;
		dialogCursor = 0;
		dialogOffset = 0;
		dialogSelection = 0;
		dialogFirstItem = 0;

		dialogX = 24;
		dialogY = 53;
		dialogWidth = 128;
		dialogHeight = 112;
		dialogTimer = 0;
	}

	static void openHelp() {
		loadPages();
		setScroll(1, 4, 5);
		submenu = 3;
		helpPage = 0;
		showTextBox(24, 53, 128, 112, helpPages[helpPage], 16384);
	}

	static void openSectionFour() {
		setScroll(1, 4, 5);
		submenu = 4;
	}

	static void openSectionFive() {
		setScroll(1, 4, 5);
		submenu = 5;
	}

	static void openSectionTwo() {
		setScroll(1, 4, 5);
		submenu = 2;
	}

	static void updateAnimation() {

		// Restoring the 12 base coordinates (4 points times 3 axes) each frame stops rotation
		// errors from building up.
		for (int i = 0; i < 12; i++) vertices[i] = baseVertices[i];
		for (int i = 0; i < 3; i++) {
			int of = Game.getOffset(rotationAngles[i]);
			int sn = Game.sine(rotationAngles[i]);
			for (int j = 0; j < 4; j++) rotatePoint(vertices, j * 3, of, sn, i);
		}
		for (int j = 0; j < 4; j++) drawOrder[j] = j;
		// sort the points by depth
		for (int j = 0; j < 3; j++) for (int k = j + 1; k < 4; k++)
			if (vertices[drawOrder[j] * 3 + 2] > vertices[drawOrder[k] * 3 + 2]) {
				int l = drawOrder[j];
				drawOrder[j] = drawOrder[k];
				drawOrder[k] = l;
			}
		// Each axis turns at a different rate of 1, 2 and 3 steps per frame.
		rotationAngles[0]++; rotationAngles[1] += 2; rotationAngles[2] += 3;
	}

	/**
	 * Code 0 allows any target. Codes 1 and 2 allow only targets below 7, since larger values fall
	 * through to false, as does every other code.
	 */
	static boolean isAllowed(int c, int to) {
		switch (c) {
		case 0:
			return true;
		case 2:
		case 1:
			if (to < 7) return true;
		default:
			return false;
		}
	}

	static void updateUnit2(byte cr, byte player) {
		Game.cityData[player][7][cr] = (byte) Game.findSpawnSlot(cr, player, Game.unitStats[(byte) (1 - player)][0][Game.cityData[player][9][cr]], Game.unitStats[(byte) (1 - player)][1][Game.cityData[player][9][cr]], (short) Game.slotCounts[Game.cityData[player][0][cr]][player], (short) Game.slotCounts[Game.cityData[player][0][cr]][player], (short) (2 * Game.unitSizes[Game.altTileData[(byte) (1 - player)][0][Game.cityData[player][9][cr]]]));
		// A computed result of 2 counts as a hit. Damage applies only while the target's health is
		// still positive.
		if (Game.cityData[player][7][cr] == KIND_TWO && Game.unitStats[(byte) (1 - player)][2][Game.cityData[player][9][cr]] > 0) {
			if (player == 0) Game.trySpawnEvent();
			else Game.triggerTimedEvent();
			// Damage is the attacker's healthBars value divided by the target's manaBars value, so
			// that manaBars entry must be non-zero. For example, 12 / 4 removes 4.
			Game.unitStats[(byte) (1 - player)][2][Game.cityData[player][9][cr]] -= Game.healthBars[Game.cityData[player][0][cr]][player] / Game.manaBars[Game.altTileData[(byte) (1 - player)][0][Game.cityData[player][9][cr]]][(byte) (1 - player)];
			// State 13 marks a target as already dead. The check keeps a second hit from counting
			// the same kill twice.
			if (Game.unitStats[(byte) (1 - player)][2][Game.cityData[player][9][cr]] <= 0 && (Game.altTileData[(byte) (1 - player)][5][Game.cityData[player][9][cr]] != 13 && Game.altTileData[(byte) (1 - player)][4][Game.cityData[player][9][cr]] != 13)) {
				Game.handleSpecial(Game.cityData[player][9][cr], (byte) (1 - player));
				Game.altTileData[(byte) (1 - player)][5][Game.cityData[player][9][cr]] = 13;
				if (Game.altTileData[(byte) (1 - player)][3][Game.cityData[player][9][cr]] == 127) Game.shortGrid[(byte) (1 - player)][Game.altTileData[(byte) (1 - player)][0][Game.cityData[player][9][cr]]]--;
				Game.altTileData[(byte) (1 - player)][3][Game.cityData[player][9][cr]] = 0;
				Game.unitAnim[player]++;
				Game.unitMoveCounter[player][Game.altTileData[(byte) (1 - player)][0][Game.cityData[player][9][cr]]]++;
			}
			// clear the attack flag
			Game.unitData[player][3][cr] |= 2;
			// Setting the bit before toggling it always leaves it cleared, whatever its previous
			// value.
			Game.unitData[player][3][cr] ^= 2;
		}
	}

	static void stepUnit(byte cr, byte player) {
		switch (Game.cityData[player][4][cr]) {
		case 1:
			// The low byte holds per-unit bits and the high byte counts ticks, so each tick adds
			// 256. The cap of 127 * 256 stops counting once the high byte reaches 127.
			if (Game.unitStats[player][11][Game.cityData[player][9][cr]] < 127 * 256) {
				Game.unitStats[player][11][Game.cityData[player][9][cr]] += 256;
				// Masking with 0xff00 and shifting by 8 gives the tick count. For example, 0x0305
				// becomes 0x0405 after a tick, and with a tier limit of 4 the high byte 4 meets
				// the limit.
				if ((Game.unitStats[player][11][Game.cityData[player][9][cr]] & 65280) >> 8 >= Game.tierLimits[Game.altTileData[player][0][Game.cityData[player][9][cr]]]) {
					// This keeps only the low byte, so the tick count restarts at zero and the
					// flag bits survive. In the example above, 0x0405 becomes 5.
					Game.unitStats[player][11][Game.cityData[player][9][cr]] = (byte) (Game.unitStats[player][11][Game.cityData[player][9][cr]] % 256);
					Game.cityData[player][3][cr]++;
					// A progress value of 127 marks the item as finished. shortGrid counts only
					// finished items, which is why the kill paths decrement it only when progress
					// is exactly 127.
					if (Game.cityData[player][3][cr] >= 127) {
						Game.cityData[player][4][cr] = 0;
						Game.unitStats[player][11][Game.cityData[player][9][cr]] |= 1;
						Game.shortGrid[player][Game.altTileData[player][0][Game.cityData[player][9][cr]]]++;
						if (player == 0) {
							if (Game.needsRedraw && Game.altTileData[player][0][Game.cityData[player][9][cr]] != 0) tryPlaceCard(Game.cityData[player][9][cr]);
							switch (Game.altTileData[player][0][Game.cityData[player][9][cr]]) {
							case 0:
								// Positions shifted right by 5 are divided by 32, so 200 becomes
								// 6.
								Game.addMessage(buildMessages[7], packShort(Game.unitStats[player][1][Game.cityData[player][9][cr]] >> 5, Game.unitStats[player][0][Game.cityData[player][9][cr]] >> 5));
								// Field 5 is the number of units still to produce. Another one is
								// placed only while it stays above zero, and a placeUnit result of
								// -1 skips recording it.
								--Game.cityData[player][5][cr];
								if (Game.cityData[player][5][cr] > 0) {
									int fu = Game.placeUnit(0, 0, Game.unitData[0][0][Game.cityData[player][8][cr]], Game.unitData[0][1][Game.cityData[player][8][cr]], false);
									if (fu != -1) Game.setCityData(1, Game.cityData[player][8][cr], 0, fu, Game.cityData[player][5][cr]);
								}
								break;
							case 1:
								Game.addMessage(buildMessages[8], packShort(Game.unitStats[player][1][Game.cityData[player][9][cr]] >> 5, Game.unitStats[player][0][Game.cityData[player][9][cr]] >> 5));
								--Game.cityData[player][5][cr];
								if (Game.cityData[player][5][cr] > 0) {
									int fu = Game.placeUnit(1, 0, Game.unitData[0][0][Game.cityData[player][8][cr]], Game.unitData[0][1][Game.cityData[player][8][cr]], false);
									if (fu != -1) Game.setCityData(1, Game.cityData[player][8][cr], 0, fu, Game.cityData[player][5][cr]);
								}
								break;
							case 2:
								Game.addMessage(buildMessages[9], packShort(Game.unitStats[player][1][Game.cityData[player][9][cr]] >> 5, Game.unitStats[player][0][Game.cityData[player][9][cr]] >> 5));
								--Game.cityData[player][5][cr];
								if (Game.cityData[player][5][cr] > 0) {
									int fu = Game.placeUnit(2, 0, Game.unitData[0][0][Game.cityData[player][8][cr]], Game.unitData[0][1][Game.cityData[player][8][cr]], false);
									if (fu != -1) Game.setCityData(1, Game.cityData[player][8][cr], 0, fu, Game.cityData[player][5][cr]);
								}
								break;
							default:
								break;
							}
						}
					}
				}
			}
			break;
		case 2:
			if (Game.unitData[player][3][cr] < 127 * 256) {
				Game.unitData[player][3][cr] += 256;
				// This is the same tick counter as the case above, held in unitData field 3. Here
				// the limit comes from tileWidths.
				if ((Game.unitData[player][3][cr] & 65280) >> 8 >= Game.tileWidths[Game.cityData[player][9][cr]]) {
					Game.unitData[player][3][cr] = (byte) (Game.unitData[player][3][cr] % 256);
					Game.cityData[player][3][cr]++;
					if (Game.cityData[player][3][cr] >= 127) {
						Game.mapTiles[Game.cityData[player][9][cr]][player]++;
						Game.cityData[player][4][cr] = 0;
						// mapTiles was just incremented, so a value below 2 means this is its
						// first completion. Only then is the bit for that index toggled in
						// flagsMask.
						if (Game.mapTiles[Game.cityData[player][9][cr]][player] < 2) Game.flagsMask[player] ^= (1 << Game.cityData[player][9][cr]);
						if (player == 0) Game.addMessage(buildMessages[10], packShort(Game.unitData[player][1][cr] >> 5, Game.unitData[player][0][cr] >> 5));
						Game.applyUpgrade(Game.cityData[player][9][cr], player);
					}
				}
			}
			break;
		case 3:
			Game.cityData[player][3][cr]++;
			// State 3 is the dying state. Its progress counts 8 steps and then the unit is
			// removed.
			if (Game.cityData[player][3][cr] >= 8) Game.removeUnit(cr, player);
			break;
		default:
			break;
		}

		// Only kind 6 moves and attacks on its own.
		if (Game.cityData[player][0][cr] == 6) updateMovement(cr, player);
	}

	static void updateAllUnits() {
		for (byte player = 0; player < 2; player++) {
			// A slot is occupied when field 8 is above -1. Each player has 50 slots, and the first
			// player is updated before the second.
			for (byte cr = 0; cr < 50; cr++) {
				if (Game.cityData[player][8][cr] > -1) stepUnit(cr, player);
			}
			for (byte cr = 0; cr < 50; cr++) {
				if (Game.altTileData[player][8][cr] > -1) updateUnit(cr, player);
			}
		}
	}

	static void updateMovement(byte cr, byte player) {
		// Movement and targeting start only once progress has reached 127.
		if (Game.cityData[player][3][cr] < 127) return;
		if ((Game.unitData[player][3][cr] & 2) == 0 && Game.cityData[player][4][cr] != 3) {
			if (Game.cityData[player][7][cr] < 127) Game.cityData[player][7][cr]++;
			else Game.cityData[player][7][cr] = 0;
			if (Game.cityData[player][7][cr] == 128) Game.cityData[player][7][cr] = 0;
			// The counter runs from 0 to 127, and shifting by 4 yields an animation frame from 0
			// to 7. For example, 53 gives frame 3.
			Game.cityData[player][2][cr] = (byte) ((Game.cityData[player][7][cr] >> 4) % 8);
		}
		if ((Game.unitData[player][3][cr] & 2) != 0) {
			updateUnit2(cr, player);
			int cx = Game.unitData[player][1][cr] >> 5;
			int cy = Game.unitData[player][0][cr] >> 5;
			int tx = Game.unitStats[(byte) (1 - player)][1][Game.cityData[player][9][cr]] >> 5;
			int ty = Game.unitStats[(byte) (1 - player)][0][Game.cityData[player][9][cr]] >> 5;
			int dx = tx - cx;
			int dy = ty - cy;
			// face the target
			int dir = 0;
			// The direction follows the dominant axis: 1 for negative dy, 3 for positive dy, 0 for
			// positive dx, 2 otherwise. A tie between |dx| and |dy| goes to the horizontal
			// direction. For example, dx=3 and dy=-5 gives 1.
			if (dx <= 0 && dy < 0) { if (-dx < -dy) dir = 1; else dir = 2; }
			if (dx > 0 && dy < 0) { if (dx < -dy) dir = 1; else dir = 0; }
			if (dx <= 0 && dy >= 0) { if (-dx < dy) dir = 3; else dir = 2; }
			if (dx > 0 && dy >= 0) { if (dx < dy) dir = 3; else dir = 0; }
			Game.cityData[player][2][cr] = (byte) dir;
			return;
		}
		// Without an active target, the nearest opponent is taken. Its index goes in field 9 and
		// the start position in fields 4 and 5, and the attack flag is set before the first
		// strike.
		byte r = Game.findNearestOpponent(cr, player);
		if (r != -1) {
			Game.cityData[player][9][cr] = r;
			Game.unitData[player][3][cr] |= 2;
			Game.unitData[player][4][cr] = Game.unitData[player][0][cr];
			Game.unitData[player][5][cr] = Game.unitData[player][1][cr];
			updateUnit2(cr, player);
			return;
		}
	}

	static void updateAttack(byte cr, byte player) {
		if (Game.altTileData[player][5][cr] == 4) {
			Game.altTileData[player][9][cr] = (byte) Game.computeAttack(cr, player, Game.unitStats[(byte) (1 - player)][0][Game.altTileData[player][6][cr]], Game.unitStats[(byte) (1 - player)][1][Game.altTileData[player][6][cr]], (short) Game.slotCounts[Game.altTileData[player][0][cr]][player], (short) Game.slotCounts[Game.altTileData[player][0][cr]][player], (short) (2 * Game.unitSizes[Game.altTileData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]]]));
			if (Game.altTileData[player][9][cr] == 2) {
				if (player == 0) Game.trySpawnEvent();
				else Game.triggerTimedEvent();
				Game.unitStats[(byte) (1 - player)][2][Game.altTileData[player][6][cr]] -= Game.healthBars[Game.altTileData[player][0][cr]][player] / Game.manaBars[Game.altTileData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]]][(byte) (1 - player)];
				if (Game.unitStats[(byte) (1 - player)][2][Game.altTileData[player][6][cr]] <= 0) {
					if (Game.altTileData[(byte) (1 - player)][5][Game.altTileData[player][6][cr]] != 13) {
						Game.handleSpecial(Game.altTileData[player][6][cr], (byte) (1 - player));
						Game.altTileData[(byte) (1 - player)][5][Game.altTileData[player][6][cr]] = 13;
						if (Game.altTileData[(byte) (1 - player)][3][Game.altTileData[player][6][cr]] == 127) Game.shortGrid[(byte) (1 - player)][Game.altTileData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]]]--;
						Game.altTileData[(byte) (1 - player)][3][Game.altTileData[player][6][cr]] = 0;
						Game.unitAnim[player]++;
						Game.unitMoveCounter[player][Game.altTileData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]]]++;
					}
					// After a kill, the attacker returns to the state saved in field 4, except
					// that a saved 6 resumes as 3.
					switch (Game.altTileData[player][4][cr]) {
					case 6:
						Game.altTileData[player][5][cr] = 3;
						break;
					default:
						Game.altTileData[player][5][cr] = Game.altTileData[player][4][cr];
						break;
					}
				}
				// Setting bit 4 and then toggling it always clears it, whether or not the hit
				// killed the target.
				Game.unitStats[player][11][cr] |= 4;
				Game.unitStats[player][11][cr] ^= 4;
			}
		} else {
			Game.altTileData[player][9][cr] = (byte) Game.computeAttack(cr, player, Game.unitData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]], Game.unitData[(byte) (1 - player)][1][Game.altTileData[player][6][cr]], (short) Game.slotCounts[Game.altTileData[player][0][cr]][player], (short) Game.slotCounts[Game.altTileData[player][0][cr]][player], (short) (2 * Game.unitSizes[Game.cityData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]]]));
			if (Game.altTileData[player][9][cr] == 2) {
				if (player == 0) Game.trySpawnEvent();
				else Game.triggerTimedEvent();
				Game.unitData[(byte) (1 - player)][2][Game.altTileData[player][6][cr]] -= Game.healthBars[Game.altTileData[player][0][cr]][player] / Game.manaBars[Game.cityData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]]][(byte) (1 - player)];
				if (Game.unitData[(byte) (1 - player)][2][Game.altTileData[player][6][cr]] <= 0) {
					// A target already in dying state 3 is not counted again. Otherwise it enters
					// state 3, which stepUnit removes after 8 steps.
					if (Game.cityData[(byte) (1 - player)][4][Game.altTileData[player][6][cr]] != 3) {
						// A target killed while in state 1 first frees its cell through
						// releaseCell.
						if (Game.cityData[(byte) (1 - player)][4][Game.altTileData[player][6][cr]] == 1) Game.releaseCell(Game.cityData[(byte) (1 - player)][9][Game.altTileData[player][6][cr]], (byte) (1 - player));
						Game.cityData[(byte) (1 - player)][4][Game.altTileData[player][6][cr]] = 3;
						if (Game.cityData[(byte) (1 - player)][3][Game.altTileData[player][6][cr]] == 127) Game.shortGrid[(byte) (1 - player)][Game.cityData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]]]--;
						Game.cityData[(byte) (1 - player)][3][Game.altTileData[player][6][cr]] = 0;
						Game.levelIndex2[player]++;
						Game.unitMoveCounter[player][Game.cityData[(byte) (1 - player)][0][Game.altTileData[player][6][cr]]]++;
					}
					switch (Game.altTileData[player][4][cr]) {
					case 6:
						Game.altTileData[player][5][cr] = 3;
						break;
					default:
						Game.altTileData[player][5][cr] = Game.altTileData[player][4][cr];
						break;
					}
				}
				// This always clears bit 4, as in the branch above.
				Game.unitStats[player][11][cr] |= 4;
				Game.unitStats[player][11][cr] ^= 4;
			}
		}
	}
}
