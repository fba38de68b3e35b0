/*
 * Runs a two-side real-time strategy game on a 176-pixel-wide MIDP full-screen canvas, with nearly
 * all game state in static arrays indexed by side, field row and slot (50 slots per side for units
 * and 50 for buildings). The game thread in run() drains the key events queued by keyPressed,
 * keyReleased and keyRepeated, calls updateState for the current state number and repaints through
 * drawFrame, which picks the screen by the same number; changeState is the way between states and
 * swaps the image packs each state needs. A second loop, gameLoop, moves units and runs the
 * computer side only while a play state is shown, and startThread and stopThread start it and wait
 * for it to end. Fog of war, cell levels and terrain classes live in 2-bit packed arrays and in
 * tileFlags, and saveState and loadState write and read all of it in one fixed order, with the map
 * bits packed by encodeMap. The splash logos, the three intro scenes, sound effects and music are
 * driven from the same state machine.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Manager;
import java.io.ByteArrayInputStream;
import javax.microedition.media.MediaException;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	static int activeSide;
	static byte sideMarker;
	public static int worldWidth;
	public static int worldHeight;
	static byte[] sideStatus;
	/**画笔*/
	static Graphics graphics;
	public static final int[] LEVEL_TOWER_ATTACK_MAX_SUM;
	static short[][][] unitInfo;
	static int[] sideCounters;
	static int[] sideTotals;
	public static int[] resourceAmounts;
	public static int selectedResource;
	public static int[] resourceRates;
	static long lastEventTime;
	public static final int VIEW_COLUMNS = 15;
	public static final int VIEW_ROWS = 18;
	public static final int MAP_ROWS = 18;
	public static final int MAP_MARGIN = 10;
	static String inputText;
	static int inputLength;
	static int[] slotIndices;
	static String nameText;
	static int listOffset;
	static String[] missionBriefings;
	static byte[][] scoreTable;
	static String[] messageLines;
	static String messageText;
	static int messageCount;
	static String statusText;
	static short[][] unitLimits;
	static int unitCursor;
	/**
	 * Cursor position in screen pixels inside the 176 by 136 map view; the world position under it
	 * is cursor plus view, as handleTap and handleSelection compute it.
	 */
	static int cursorX;
	static int cursorY;
	public static final int NO_TARGET = -2;
	public static final int MAX_UNIT_TYPE = 7;
	public static final int SELECTED_FLAG = 128;
	public static final int ACTIVE_FLAG = 64;
	public static final int HUD_HEIGHT = 13;
	public static final int STATE_BUILDING = 8192;
	static int buildProgress;
	public static final int MAX_UNITS = 50;
	public static final int RESOURCE_TYPES = 4;
	public static final int SIDE_COUNT = 2;
	public static final int STATE_MOVING = 256;
	static short[][] unitQueues;
	static int[][] towerTargets;
	static int buildCount;
	public static final int STATE_ATTACKING = 512;
	public static final int STATE_DAMAGED = 1024;
	public static final int STATE_GUARDING = 2048;
	public static final int STATE_DYING = 4096;
	static long lastTickTime;
	public static final int MENU_WIDTH = 136;
	public static final int VIEW_LEFT = 0;
	public static final int VIEW_TOP = 0;
	public static final int SCREEN_WIDTH = 176;
	static byte[][][] buildingSlots;
	static long bestQuickScore;
	static int elapsedSeconds;
	public static final int INFO_PANEL_X = 94;
	public static final int INFO_PANEL_Y = 100;
	public static final int DEFAULT_CAPACITY = 2048;
	public static final int BAR_MARGIN = 40;
	public static final int MIN_SPEED_FIXED = -3145728;
	public static final int MIN_OFFSET_FIXED = -1179648;
	public static final int FIXED_TWO = 131072;
	public static final int FIXED_HALF = 32768;
	public static final int SCROLL_STEP = 40;
	public static final int SCROLL_SPEED = 2;
	public static final int DIALOG_WIDTH = 140;
	public static final int DIALOG_X = 20;
	public static final int DIALOG_LINE_HEIGHT = 11;
	public static final int DIALOG_Y = 22;
	public static final int DIALOG_HEIGHT = 80;
	public static final int ICON_X = 44;
	public static final int ICON_Y = 42;
	public static final int ICON_GAP = 4;
	public static final int ICON_WIDTH = 46;
	public static final int LIST_WIDTH = 120;
	public static final int LIST_Y = 46;
	public static final int LIST_HEIGHT = 80;
	public static final int PERCENT = 100;
	public static final int TEXT_X = 40;
	public static final int TEXT_WIDTH = 124;
	public static final int TEXT_TOP = 0;
	public static final int TEXT_PADDING = 2;
	public static final int OFFSCREEN = -300;
	public static final int CURSOR_STEP = 4;
	public static final int CURSOR_MIN = 1;
	public static final int VIEW_HEIGHT = 176;
	public static final int SPLASH_TIME = 2000;
	public static final int SPLASH_STEP = 1;
	static int[] sideScores;
	static byte[][] towerStates;
	public static final int COLOR_BORDER = 61440;
	public static final int COLOR_NAVY = 8192;
	public static final int COLOR_DEEP_BLUE = 4096;
	public static final int COLOR_DARK_GREEN = 32768;
	public static final int COLOR_MID_BLUE = 16384;
	static short[][] unitCounts;
	public static final int CORNER_RADIUS = 4;
	static TiledLayer mapLayer;
	static int mapOffsetX;
	static int mapOffsetY;
	public static final int EMPTY_TILE = 127;
	public static final int TILE_SHIFT = 3;
	public static final int TILE_SIZE = 16;
	public static final int FIRST_ROAD_TILE = 65;
	public static final int MENU_ITEMS = 3;
	public static final int DIRECTION_UP = 1;
	public static final int DIRECTION_DOWN = 2;
	public static final int HALF_TILE_OFFSET = -8;
	public static final int MAX_HEALTH = 100;
	public static final int STATUS_BAR_Y = 132;
	public static final int STATUS_BAR_HEIGHT = 22;
	static int tileTypeCount;
	public static final int MESSAGE_X = 20;
	public static final int MESSAGE_WIDTH = 117;
	static byte[][] pathGrid;
	static int pathStartX;
	static int pathStartY;
	static byte[] pathBuffer;
	static Vector effects;
	static Vector projectiles;
	static int maxEnergy;
	static int timeLimit;
	static int hitPoints;
	static int[] sideUnitTotals;
	/**
	 * Top-left corner of the map view in world pixels; every map drawing subtracts it to get
	 * screen coordinates, and setViewCenter and scrollBy move it.
	 */
	static int viewX;
	static int viewY;
	static int targetX;
	static int targetY;
	public static final int TAB_WIDTH = 33;
	public static final int TAB_COUNT = 6;
	public static final int TAB_HEIGHT = 15;
	public static final int TAB_Y = 130;
	public static final int ROW_HEIGHT = 23;
	public static final int ROW_GAP = 5;
	public static final int ROW_WIDTH = 156;
	public static final int ROW_X = 33;
	public static final int ROW_Y = 10;
	public static final int BUTTON_X = 78;
	public static final int BUTTON_WIDTH = 58;
	public static final int BUTTON_Y = 132;
	public static final int BUTTON_HEIGHT = 22;
	public static final int BUTTON_GAP = 18;
	public static final int BUTTON_RIGHT = 126;
	static byte[] sideLevels;
	public static final int FRAME_RATE = 30;
	static String versionText;
	static int textScroll;
	public static final int FONT_GAP = 32;
	public static final int TIMER_SECONDS = 60;
	static int timerTicks;
	static int[] sideEnergy;
	public static final int CELL_COLUMNS = 15;
	public static final int CELL_ROWS = 18;
	public static final int SPEED_LEVELS = 6;
	public static final int MAX_DAMAGE = 5;
	public static final int GAME_ACTION_NULL = -2;
	public static final int TOWER_COUNT = 8;
	public static final int DIRECTION_COUNT = 4;
	public static final int SPRITE_SIZE = 32;
	public static final int BORDER_WIDTH = 2;
	public static final int FONT_HEIGHT = 14;
	public static final int FLAG_HIDDEN = 16384;
	public static final int LOW_NIBBLE = 15;
	public static final int FLAG_SIGN = 32768;
	public static final int STATE_IDLE = 0;
	public static final int STATE_WALK = 2;
	public static final int STATE_FIGHT = 3;
	public static final int STATE_DEAD = 5;
	public static final int STATE_HIT = 4;
	public static final int STATE_READY = 1;
	public static int[] lives;
	static int bonusCount;
	public static int[] difficultyLevels;
	static int[] sideKills;
	static int selectedBuildType;
	static int selectedBuilding;
	static int selectedTower;
	static int hoverIndex;
	static byte[] upgradeLevels;
	static int menuIndex;
	static byte[] techLevels;
	public static final int MAX_TECH = 3;
	public static final int MAX_UPGRADE = 8;
	public static final int UNIT_TIERS = 2;
	public static final int TECH_COUNT = 4;
	public static final int SOUND_COUNT = 16;
	static int[][] towerCooldowns;
	static int[][] towerPositions;
	static int[][] towerHealth;
	static int[][] towerDamage;
	static int[][] towerRange;
	static short[][][] troopInfo;
	static int[] sideBaseX;
	static int[] sideBaseY;
	static String inputBuffer;
	static byte[] saveData;
	static int recordId;
	static int recordIndex;
	static int loadStep;
	static byte[] fileBuffer;
	static GameCanvas pstGameCanvas;
	/**游戏主线程*/
	static Thread gameThread;
	static int soundIndex;
	static boolean soundOn;
	static boolean paused;
	static boolean gameOver;
	static boolean keyLocked;
	static boolean loaded;
	static boolean running;
	static byte[][][] unitFlags;
	static boolean firstRun;
	static boolean showHelp;
	static boolean needsRepaint;
	static boolean vibrateOn;
	static boolean cheatMode;
	static boolean dragging;
	static boolean fastForward;
	static boolean victory;
	static boolean defeat;
	static boolean pauseRequested;
	static boolean musicLoaded;
	static boolean musicOn;
	static byte[][][] troopFlags;
	static long pauseStartTime;
	static int troopCount;
	static byte[] mapData;
	static int unitCount;
	static int pendingSound;
	static int[] keyStates;
	static int[] resourceIcons;
	public static final String CHARSET_FULL = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/";
	public static final String CHARSET_UPPER = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:?!#*[]/-+";
	static int[] tutorialSteps;
	public static final int[][] HINT_SEQUENCES;
	public static final int[] SPECIAL_TILES;
	static byte[] paletteData;
	static Vector loadQueue;
	static int loadProgress;
	int animFrame;
	static int lastKey;
	static long frameStart;
	static long lastFrameTime;
	static long accumTime;
	static long keyPressTime;
	static long keyRepeatTime;
	static int fps;
	static int frameCount;
	public static final int KEY_REPEAT_DELAY = 3;
	static byte[] tileBuffer;
	static int focusedItem;
	public static final int[] BLOCKING_TILES;
	static int tickCount;
	static int[] pathResult;
	static int pathLength;
	static int pathTargetX;
	static int pathTargetY;
	static int pathCost;
	static int pathNode;
	public static final int[] WATER_TILES;
	public static final int[] BRIDGE_TILES;
	static int[][] techRequirements;
	static int introPage;
	static int introLine;
	static int[][] unitTemplates;
	static String[] introTexts;
	static int scrollOffset;
	static int textPage;
	static boolean resourceOpen;
	static InputStream resourceStream;
	public static int[] highScores;
	public static int highScoreCount;
	public static int lastScore;
	public static int scoreRank;
	/**线程睡眠时间*/
	static long frameSleep;
	public static final String LANG_CODE = "en";
	static int languageIndex;
	public long lastPaintTime;
	public long lastUpdateTime;
	static int bonusTimer;
	static int pendingState;
	static int menuScroll;
	static int menuSelection;
	static int menuTop;
	public static final int MENU_ITEM_WIDTH = 80;
	static int softKeyState;
	static boolean softKeyPressed;
	static Image logoImage;
	static Image menuImage;
	static Image backgroundImage;
	public static final int SOFTKEY_HEIGHT = 20;
	int frameIndex = 0;
	static GameMidlet midlet;
	static int gameState;
	public static final int SOFTKEY_WIDTH = 20;
	static long stateStartTime;
	public static final int[] WALKABLE_TILES;
	static int attackDelay;
	static long lastAttackTime;
	static byte[] sideAttackTypes;
	static byte selectedRow;
	static byte selectedColumn;
	static int buildQueueLength;
	static int upgradeIndex;
	static byte[] sideFormations;
	static byte cursorRow;
	static byte cursorColumn;
	static int cursorIndex;
	public static final String versionName = "v600";
	static Player musicPlayer;
	static int musicIndex;
	public static final int PLAYER_CACHE_SIZE = 16;
	static int loopCount;
	static int loadingPercent;
	public static final int LOADING_BAR_Y = 186;
	/**随机数*/
	static Random random = new Random(System.currentTimeMillis());
	static byte[][] animSequences;
	static byte effectType;
	static byte effectFrame;
	static int fontHeight;
	static int fontWidth;
	static int[] explosionTimers;
	static int[] explosionX;
	static int[] explosionY;
	static int explosionIndex;
	static String soundExtension;
	static int soundFormat;
	static Player effectPlayer;
	static Player[] soundPlayers;
	static int currentSound;
	public static final int VOLUME_STEP = 10;
	public static final int SOUND_MAX = 8;
	static Vector eventQueue;
	static Thread loaderThread;
	static int loaderState;
	static int loaderProgress;

	static {
		inputBuffer = "";
		loaded = false;
		keyLocked = false;
		softKeyState = 0;
		softKeyPressed = false;
		fontHeight = 16;
		fastForward = false;
		loadProgress = 0;
		// Research prices: one row per research item (8 rows), one column per level. buyResearch
		// charges costTable[item][level + 1] and allows levels 0 and 1 only, so only columns 1 and
		// 2 are ever charged; an item at level 1 costs its column 2.
		costTable = new int[][]{{1000, 1500, 2000}, {1000, 1500, 2000}, {1500, 2000, 2500}, {1500, 2000, 2500},
				{2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}};
		buildStepTicks = new int[]{10, 10, 10, 15, 15, 18, 20, 20};
		// Footprint side in 32-pixel cells per type. The unit types 0 to 2 have size 0; buildings
		// of size 2 cover a 2 by 2 block that placeUnit marks as taken and removeBuilding frees.
		footprintSizes = new byte[]{0, 0, 0, 2, 2, 2, 1, 1};
		LEVEL_TOWER_ATTACK_MAX_SUM = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
		// Sprite and hit-box size in pixels per type. findUnitAt, findBuildingAt and isOnScreen
		// use half of it as the reach from the centre, so a type-3 entry of 48 answers taps up to
		// 24 pixels away on each axis.
		unitSizes = new byte[]{24, 32, 40, 48, 64, 64, 32, 32};
		// Price per type, compared with budget in checkBuildCost and subtracted in buyUnit. Types
		// 0 to 2 are units and live in the unit tables; types 3 to 7 are buildings and live in the
		// building tables.
		prices = new short[]{100, 500, 1000, 2000, 1000, 1500, 200, 200};
		// Population each type takes; only the three unit types take any. addUnit adds it to
		// popUsed, dropUnit takes it back, and checkBuildCost refuses a unit whose supply would
		// pass the side's capacity.
		unitSupply = new byte[]{1, 1, 2, 0, 0, 0, 0, 0};
		// Full health per type: addUnit gives it to every new entry, every health bar divides by
		// it, and addUnit also adds it to builtValue, which recordStats turns into the score.
		maxHealth = new short[]{512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
		defeat = false;
		HINT_SEQUENCES = new int[][]{{8, 3, 7, 6, 4, 6, 2, 8, 6, 7}, {7, 3, 8, 3, 2, 5, 6, 2, 7},
				{7, 4, 6, 9, 6, 3, 8, 4, 3, 6, 6, 6, 3, 9}};
		tutorialSteps = new int[HINT_SEQUENCES.length];
		menuTop = 0;
		menuSelection = 0;
		menuScroll = 0;
		textPage = 0;
		// One caption per intro scene 0 to 2; setScreen hands storyTexts[scene] to the typewriter,
		// which prints it in the 40-pixel strip under the scene.
		storyTexts = new String[]{"\u5728\u897f\u51432319\u5e74\n1\u670823\u53f7,\u5b87\u5b99\n\u8054\u5408\u6743\u529b\u540c\u76df\u6210\u7acb\n\u8054\u6743\u540c\u76df\u662f\u6240\u8c13\u7684\n\u76ee\u524d\u5df2\u7ecf\u762b\u75ea\u7684\u5168\n\u5b87\u5b99\u5171\u6cbb\u4f53\u7cfb\u7684\u7ee7\n\u627f\u8005,\u5b83\u5c06\u8d1f\u8d23\u7ef4\n\u62a4\u540c\u76df\u95f4\u7684\u548c\u5e73\u548c\n\u7a33\u5b9a.\n",
				"\u7136\u800c,\u968f\u8457\u8054\u90a6\u7684\n\u6267\u6cd5\u8005\u7684\u8150\u8d25\u548c\u4e0d\n\u65ad\u6ee5\u7528\u6743\u529b,\u6d77\u76d7\n\u548c\u5404\u5730\u81ea\u7ec4\u7684\u6c11\u5175\n\u62b5\u6297\u7ec4\u7ec7\u5f00\u59cb\u5982\u96e8\n\u5f8c\u6625\u7b0b\u822c\u7684\u51fa\u73b0.",
				"\u8fd9\u5176\u4e2d\u6700\u91cd\u8981\u7684\u4e00\n\u80a1\u529b\u91cf\u5c31\u662f\u6765\u81ea\u975e\n\u8054\u6743\u540c\u76df\u7684\u4f9d\u5c14\u65af\n\u661f\u7403(YERS)\n\u4f60\u5c06\u626e\u6f14\u975e\u8054\u6743\u540c\n\u76df\u7684\u6307\u6325\u5b98,\u7387\u9886\n\u8d77\u4e49\u90e8\u961f\u5bf9\u8054\u90a6\u52bf\n\u529b\u53d1\u8d77\u6311\u6218.\n\u63095\u952e\u7ee7\u7eed"};
		// A 7 by 7 picture for intro scene 2: drawWorld draws a 32-pixel tile wherever a row holds
		// 1, so the picture is 224 pixels wide and tall before it is clipped to the scene band.
		introTiles = new int[][]{{1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1},
				{1, 1, 1, 1, 1, 1, 1}, {1, 0, 1, 1, 1, 0, 0}, {0, 0, 0, 1, 1, 0, 0}};
		// Intro scene 2 sprites, one row each, read by drawWorld as image id, x and y in 16-pixel
		// units, then source x, source y, width and height inside that image.
		sprites = new int[][]{{34, 0, 2, 0, 0, 32, 32}, {28, 2, 4, 0, 0, 24, 24}, {29, 1, 8, 96, 32, 32, 32},
				{42, 8, 2, 32, 0, 32, 32}, {36, 9, 4, 48, 0, 24, 24}, {38, 7, 8, 0, 40, 40, 40}};
		explosionX = new int[8];
		explosionY = new int[8];
		explosionTimers = new int[8];
		tileBuffer = new byte[384];
		highScores = new int[10];
		scoreRank = 0;
		highScoreCount = 0;
		worldHeight = 400;
		worldWidth = 800;
		lastFrameTime = 0L;
		accumTime = 0L;
		frameStart = 0L;
		currentSound = 0;
		tickCount = 0;
		frameBudget = 100L;
		needsRepaint = true;
		recordId = 0;
		recordIndex = -1;
		selectedResource = 0;
		resourceRates = new int[]{1, 1, 1, 1};
		resourceAmounts = new int[]{5, 0, 0, 0};
		resourceIcons = new int[]{13, 14, 15, 16};
		buildProgress = 0;
		bonusCount = 0;
		difficultyLevels = new int[]{1, 1};
		lives = new int[]{5, 5};
		musicLoaded = false;
		musicOn = true;
		soundPlayers = new Player[16];
		effectPlayer = null;
		// loadSound takes the MIME type of every sound from this one extension, through
		// findSoundType, so all sounds in the cache must be of the same format.
		soundExtension = ".wav";
		// Pairs of file extension and MIME type. findSoundType returns the pair number k, and the
		// MIME type of pair k is at index 2k + 1.
		soundTypes = new String[]{".amr", "audio/amr", ".wav", "audio/x-wav", ".mid", "audio/midi", ".mmf",
				"application/x-smaf", ".ton", "audio/x-tone-seq", ".ott", "audio/nokia-ota"};
		explosionIndex = 0;
		loaderState = 0;
		soundIndex = 0;
		loaderProgress = 0;
		loadStep = 0;
		menuIndex = 0;
		tileTypeCount = 52;
		timeLimit = 1200;
		statusText = "";
		cheatMode = false;
		slotIndices = new int[]{-1, -1, -1, -1, -1};
		soundOn = true;
		paused = false;
		gameOver = false;
		targetX = 0;
		targetY = 0;
		viewX = 0;
		viewY = 0;
		hitPoints = 35;
		maxEnergy = 100;
		elapsedSeconds = 0;
		bonusTimer = 0;
		attackDelay = 200;
		buildCount = 0;
		timerTicks = 0;
		messageText = "";
		nameText = "";
		inputLength = 0;
		messageCount = 0;
		inputText = "";
		scoreTable = new byte[15][5];
		selectedRow = 0;
		messageLines = new String[10];
		selectedColumn = 0;
		vibrateOn = true;
		showHelp = true;
		missionBriefings = new String[]{"\u4f9d\u5c14\u65af\u661f\u7403\u57fa\n\u5730\u5df2\u88ab\u8054\u6743\u540c\n\u76df\u6467\u6bc1\u8fd8\u5269\u4e00\n\u4e9b\u77ff\u5de5\u548c\u519b\u961f\n\u4f60\u8981\u5229\u7528\u4ed6\u4eec\n\u91cd\u65b0\u5efa\u9020\u57fa\u5730\n\u5efa\u9020\u4efb\u52a1\uff1a\n1.1\u4e2a\u57fa\u5730\n2.3\u4e2a\u7535\u7ad9\n3.1\u4e2a\u7814\u7a76\u6240\n4.2\u4e2a\u519b\u5de5\u5382\n",
				"\u8054\u6743\u540c\u76df\u5728\u661f\n\u7403\u7684\u4e1c\u5357\u89d2\u5efa\n\u9020\u4e86\u4e00\u4e2a\u57fa\u5730\n\u4f60\u7684\u4efb\u52a1\u662f\n\u627e\u5230\u5e76\u6467\u6bc1\u5b83\n\u6467\u6bc1\u4efb\u52a1\uff1a\n1.\u516b\u4e2a\u7535\u7ad9\n2.\u654c\u519b\u57fa\u5730\n",
				"\u6211\u4eec\u7684\u57fa\u5730\u6b63\n\u906d\u5230\u8054\u6743\u540c\u76df\n\u7684\u88ad\u51fb!\u4f60\u53ea\n\u6709\u4e00\u4e9b\u90e8\u961f\u548c\n\u4e00\u540d\u5de5\u4eba!\u5229\n\u7528\u6709\u9650\u8d44\u6e90\u5b88\n\u62a4\u597d\u57fa\u5730\n\u4efb\u52a1\uff1a\n1.\u62b5\u5fa1\u8fdb\u653b.\n2.\u91cd\u5efa\u57fa\u5730\n3.\u6d88\u706d\u654c\u519b",
				"\u6211\u4eec\u7684\u57fa\u5730\u88ab\n\u654c\u519b\u5360\u9886!\u4f60\n\u5fc5\u987b\u575a\u6301\u4e94\u5206\n\u949f,\u7b49\u5f85\u63f4\u5175\n\u5230\u8fbe.\u795d\u597d\u8fd0\n",
				"\u662f\u65f6\u5019\u5c55\u5f00\u53cd\n\u51fb\u4e86\u4f60\u7684\u4efb\u52a1\n\u662f\u6d88\u706d\u654c\u519b\u6700\n\u540e\u7684\u57fa\u5730\n"};
		focusedItem = -1;
		pendingState = -1;
		firstRun = true;
		sideFormations = new byte[2];
		sideAttackTypes = new byte[2];
		sideLevels = new byte[2];
		sideStatus = new byte[2];
		sideEnergy = new int[2];
		unitCounts = new short[2][8];
		unitLimits = new short[2][8];
		unitQueues = new short[2][8];
		pathStartX = 0;
		pathStartY = 0;
		cursorX = 0;
		cursorY = 0;
		mapOffsetY = 0;
		sideMarker = 1;
		activeSide = 1;
		sideKills = new int[2];
		sideUnitTotals = new int[2];
		lastTickTime = 0L;
		lastEventTime = -1L;
		bestQuickScore = 0L;
		buildingSlots = new byte[2][7][12];
		unitInfo = new short[2][6][MAX_UNITS];
		unitFlags = new byte[2][10][MAX_UNITS];
		unitCursor = 0;
		mapOffsetX = 0;
		sideBaseX = new int[2];
		sideBaseY = new int[2];
		sideCounters = new int[2];
		sideTotals = new int[2];
		towerStates = new byte[8][2];
		keyStates = new int[5];
		towerPositions = new int[8][2];
		towerHealth = new int[8][2];
		towerDamage = new int[8][2];
		towerTargets = new int[8][2];
		towerRange = new int[8][2];
		towerCooldowns = new int[8][2];
		sideScores = new int[2];
		hoverIndex = -1;
		lastKey = -1;
		techLevels = new byte[10];
		upgradeLevels = new byte[12];
		upgradeIndex = 0;
		selectedBuildType = -1;
		ownSelectedBuilding = -1;
		selectedTower = -1;
		troopInfo = new short[2][12][MAX_UNITS];
		troopFlags = new byte[2][11][MAX_UNITS];
		unitCount = 0;
		troopCount = 0;
		pendingSound = -1;
		SPECIAL_TILES = new int[]{10, 11, 12, 14, 24};
		WALKABLE_TILES = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 13, 19, 20, 22, 49, 50, 51, 52, 53};
		BLOCKING_TILES = new int[]{9, 16, 21, 23, 26, 30, 32, 33, 35, 37, 39, 40, 41, 43, 44};
		BRIDGE_TILES = new int[]{45, 46, 47, 48, 22};
		WATER_TILES = new int[]{15, 27, 28, 29, 31, 34, 36, 38, 42};
		pathResult = null;
		buildQueueLength = 0;
		cursorIndex = 0;
		cursorRow = 0;
		cursorColumn = 0;
		effectType = 0;
		effectFrame = 0;
		cursorMode = 0;
		loadQueue = null;
	}

	public GameCanvas(GameMidlet gameMidlet) {
		lastPaintTime = 0L;
		lastUpdateTime = 0L;
		this.setFullScreenMode(true);
		midlet = gameMidlet;
		// The static helpers reach this canvas only through instance: flushRepaint repaints it,
		// openResource and loadDataFile load resources through its class, and initScreen runs it
		// as the game thread.
		instance = this;
		this.setFullScreenMode(true);
	}

	static void startGame() {
		// Enters play (state 3) with a 10 ms frame budget for the game thread, and restarts the
		// played-time counter that run() advances while state 3 is shown.
		changeState(3);
		frameBudget = 10L;
		resetClock();
	}

	/**画进度条，并在右侧显示当前数值*/
	static void drawProgressBar(int x, int y, int width, int height, int min, int max, int value, int color) {
		graphics.setColor(32768);
		graphics.fillRoundRect(x, y, width - 40, height, 4, 4);
		graphics.setColor(61440);
		graphics.drawRoundRect(x, y, width - 40, height, 4, 4);
		int fillWidth;
		// The inner bar is width - 42 wide: the frame is width - 40 and the fill starts one pixel
		// inside it. Example: width 140, min 0, max 100, value 50 gives 50 * 98 / 100 = 49 pixels.
		// An empty or reversed range draws no fill rather than dividing by zero.
		if (max > min) {
			fillWidth = (value - min) * (width - 42) / (max - min);
		} else {
			fillWidth = 0;
		}
		graphics.setColor(color);
		graphics.fillRoundRect(x + 1, y + 1, fillWidth, height - 2, 4, 4);
		// The number goes into the 40 pixels left free to the right of the frame, raised 4 pixels
		// above the bar top.
		drawText(x + width - 37, y - 4, "" + value, 1);
	}

	/**向目标点移动一步；返回2表示已到达，1表示在范围内，0表示在范围外*/
	static int moveToward(int index, int side, int destX, int destY, int step, int arriveRadius, int range, boolean isTroop) {
		// -1 means the straight-line branches have not decided the in-range answer; the diagonal
		// branches leave it at -1 so the test on the full distance at the end decides.
		int result = -1;
		short posX;
		short posY;
		if (isTroop) {
			// Troops keep their position in rows 7 and 8 of unitStats, buildings in rows 4 and 5
			// of buildingStats. The last index is the slot, below MAX_UNITS (50).
			posX = unitStats[side][7][index];
			posY = unitStats[side][8][index];
		} else {
			posX = buildingStats[side][4][index];
			posY = buildingStats[side][5][index];
		}
		int dx = destX - posX;
		int dy = destY - posY;
		// Already inside arriveRadius: report arrival without moving. Squared values are compared,
		// so no square root is needed.
		if (dx * dx + dy * dy < arriveRadius * arriveRadius) {
			return 2;
		}
		// On a straight line the in-range answer uses only the moving axis, with the distance
		// measured before this step.
		if (dx == 0) {
			posY += dy > 0 ? step : -step;
			if (dy * dy < range * range) {
				result = 1;
			} else {
				result = 0;
			}
		} else if (dy == 0) {
			posX += dx > 0 ? step : -step;
			if (dx * dx < range * range) {
				result = 1;
			} else {
				result = 0;
			}
		} else if (Math.abs(dx) < Math.abs(dy)) {
			posY += dy > 0 ? step : -step;
			posX += (dx >= 0 ? 1 : -1) * Math.abs(dx * step / dy);
		} else {
			posX += dx > 0 ? step : -step;
			posY += (dy >= 0 ? 1 : -1) * Math.abs(dy * step / dx);
		}
		// The moved position goes back into the same table it was read from, as shorts, the width
		// of those tables.
		if (isTroop) {
			unitStats[side][7][index] = posX;
			unitStats[side][8][index] = posY;
		} else {
			buildingStats[side][4][index] = posX;
			buildingStats[side][5][index] = posY;
		}
		// 越过目标点也算到达
		if (dx * (destX - posX) < 0 || dy * (destY - posY) < 0) {
			result = 2;
		}
		if (result != -1) {
			return result;
		}
		// The range test here still uses dx and dy from before the step, so a unit that steps into
		// range reports 1 only on the next call.
		if (dx * dx + dy * dy < range * range) {
			return 1;
		}
		return 0;
	}
	static byte[] capacities;
	public static final byte[] footprintSizes;
	static int[] buildingCount;
	public static int[] maxAmounts;
	public static int menuCursor;
	public static int[] amounts;
	public static final int NAVY_COUNT = 18;
	static short[][] placedCounts;
	public static final int NO_SELECTION = -2;
	public static final int MAX_TURNS = 13;
	static short[][] freeBuilds;
	public static final int BUFFER_SIZE = 1024;
	public static final int MODE_IDLE = 0;
	static int[] researchMask;
	static int mapSize;
    public static final int TILE_BITS = 16;
	public static final int LEVEL_MAX = 16;
	public static final int PANEL_Y = 132;
	public static final int ROW_HEIGHT2 = 22;
	static int generalCounter;
	static byte[][] tileFlags;
	public static final short[] maxHealth;
	static Vector messages;
	static int queueCursor;
	public static final byte[] unitSupply;
	public static final int PANEL_HEIGHT = 130;
	public static final int PANEL_BOTTOM = 156;
	public static final short[] prices;
	static int[] money;
	public static final int CELL_SIZE = 8;
	public static final int MOVE_NONE = 0;
	public static final int CAP_LEVEL = 3;
	public static final int MODE_HARD = 4;
	public static int[] playerStats;
	static int currentUnit;
	static int currentArmy;
	static int pendingTargetIdx;
	static byte[] selectedUnits;
	public static final int STUCK_TURNS = 2;
	static int[][] cellValues;
	static int[][] positions;
	static int[][] viewRanges;
	static short[][][] unitStats;
	static int[] unitsBuilt;
	static Thread logicThread;
	static boolean audioActive;
	static byte[][][] buildingAttrs;
	static boolean scenarioMode;
	static boolean scenarioLocked;
	static boolean fullRedraw;
	static boolean overlayActive;
	static boolean optionFlag;
	static byte[][][] unitAttrs;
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
	static int minimapScrollX;
	static byte[] liveBuildings;
	static int selectedUnitCount;
	static byte[] liveUnits;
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
	static boolean isDefeated(int side) {
		// While campaignMode and scenarioLocked are both set, neither side counts as defeated,
		// whatever is left on the map.
		if (campaignMode && scenarioLocked)
			return false;
		// The bitwise OR of the two live counts is zero only when both counts are zero.
		if ((liveBuildings[side] | liveUnits[side]) == 0)
			return true;
		return false;
	}

	static void enterScreenThree() {
		// Back to play with the queued key events dropped, so keys pressed on the previous screen
		// do not act on the map, a full redraw requested and the 10 ms frame budget.
		changeState(3);
		clearCommands();
		fullRedraw = true;
		frameBudget = 10L;
	}

	static void drawTile(int imageId, int x, int y, boolean tiled) {
		// With tiled set the image repeats over the whole clip area, aligned to (x, y); otherwise
		// it is drawn once with its top-left at (x, y).
		drawTiledOn(graphics, getImage(imageId), x, y, tiled);
	}

	static void drawTileOn(Graphics g, int imageId, int x, int y, boolean tiled) {
		drawTiledOn(g, getImage(imageId), x, y, tiled);
	}

	static void drawTiledOn(Graphics g, Image img, int x, int y, boolean tiled) {
		if (img == null) {
			return;
		} else if (tiled) {
			int startX;
			int startY;
			int endX;
			int endY;
			int sw;
			int sh;
			// The loops cover only the clip rectangle, so the number of copies depends on the
			// clip, not on the image or screen size.
			startX = g.getClipX();
			startY = g.getClipY();
			endX = startX + g.getClipWidth();
			endY = startY + g.getClipHeight();
			sw = img.getWidth();
			sh = img.getHeight();
			startX -= (startX - x) % sw + sw; // shift start one tile less than the clip region
			startY -= (startY - y) % sh + sh;
			// Example: clip x 10, x 0, image width 32: startX becomes 10 - (10 + 32) = -32, and
			// copies land at -32, 0 and 32 until the clip end. When the clip starts left of x the
			// remainder is negative and the start still lands on the grid at or before the clip
			// edge.
			for (int iy = startY; iy < endY; iy += sh) {
				for (int ix = startX; ix < endX; ix += sw) {
					g.drawImage(img, ix, iy, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void addCellLevel(int x, int y, int delta) {
		// Read-modify-write of the 2-bit cell level. setMarkBits keeps only two bits, so callers
		// test the range first: hasSpace or tryPlace before adding 1, and decreaseCount only
		// subtracts from a positive level.
		setMarkBits(x, y, getCellLevel(x, y) + delta);

	}

	static void addToGroup(int unit, int playerIdx, int group) {
		for (int i = 0; i < 12; ++i) {
			// Each queue holds 12 entries, and -1 marks a free one. A unit added to a full queue
			// is dropped.
			if (groups[playerIdx][group][i] == -1) {
				groups[playerIdx][group][i] = (byte) unit;
				break;
			}
		}
	}

	static int reserveSlot(int id) {
		// Takes the first empty one of the 12 selection entries; when all 12 are taken nothing
		// changes and -1 is returned, which ends the loops of selectUnitsOfType, selectMarkedUnits
		// and selectGroup.
		int i = findFreeSlot();
		if (i == -1)
			return i;
		selectedUnits[i] = (byte) id;
		selectedUnitCount++;
		// Bit value 2 in row 11 marks the unit as selected: drawUnit shows its health bar while it
		// is set, and handleSelection treats a tap on such a unit as a second tap.
		unitStats[0][11][id] |= 2;
		return i;
	}

	private static void pushQueue(int value) {
		// At most 10 key events wait for flushCommands; further ones are dropped until the game
		// thread empties the queue at its next frame.
		if (commandCount < 10) {
			commandQueue[commandCount++] = value;
		}
	}

	private static void buildMessageText() {
		int i;
		messageText = "";
		// Messages are numbered from 1 after a dotted lead-in. Example: messages A and B give
		// "........ 1.A 2.B". With no messages the text stays empty.
		if (messages.size() > 0) {
			for (i = 0; i < messages.size(); ++i) {
				if (i == 0)
					messageText += "........";
				messageText += " " + (i + 1) + "." + messages.elementAt(i);
			}
		} else {
			return;
		}
	}

	static int createUnit(byte type, byte owner, short x, short y, short data1, short data2, short data3) {
		// A bought entry (free is false), so placeUnit goes through buyUnit and its price, slot
		// and population checks; only type, owner and position reach placeUnit.
		return createUnitWithFlag(type, owner, x, y, data1, data2, data3, false);
	}

	// 0 when the unit can be built, otherwise -1 (money), -2 (unit limit) or -3 (capacity).
	static int checkBuildCost(int type, int playerIdx) {
		// Money is tested first, so a side that is both short of money and full gets -1 and the
		// money message.
		if (prices[type] > budget[playerIdx]) {
			return -1;
		}
		// Types 0 to 2 are units, limited by 50 slots and by population, where popUsed plus the
		// type's supply must not pass capacities. Other types are buildings, limited by their 50
		// slots only.
		if (type < 3) {
			if (liveUnits[playerIdx] >= MAX_UNITS) {
				return -2;
			}
			if (popUsed[playerIdx] + unitSupply[type] > capacities[playerIdx]) {
				return -3;
			}
		} else if (liveBuildings[playerIdx] >= MAX_UNITS) {
			return -2;
		}
		return 0;
	}

	private static boolean hasSpace(int x, int y) {
		// A cell holds a level of at most CAP_LEVEL (3); the level is the 2-bit count in
		// packedBits that mining orders raise.
		if (getCellLevel(x, y) >= CAP_LEVEL)
			return false;
		return true;
	}

	private static void clearAllGroups() {
		clearGroups(0);
		clearGroups(1);
	}

	static void withdrawBuildingSight(int building, int playerIdx) {
		// Fog is tracked only for side 0, so the other side's sight changes nothing.
		if (playerIdx != 0) // not host
			return;
		// The row is y >> 5 and the column x >> 5 (32-pixel cells); the radius is the type's
		// vision range in cells. Value 1 lowers each cell's watcher count and leaves the cell
		// visible while another of the player's entries still sees it.
		setVisibilityCircle(
			buildingStats[playerIdx][1][building] >> 5,
			buildingStats[playerIdx][0][building] >> 5,
			visionRanges[buildingAttrs[playerIdx][0][building]][playerIdx] >> 5,
			1);

	}

	private static void clearGroup(int group, int playerIdx) {
		// Groups 0 to 6 exist and other numbers are ignored; -1 marks an empty entry, as in
		// addToGroup.
		if (group >= 0 && group < 7) {
			for (int i = 0; i < 12; ++i) {
				groups[playerIdx][group][i] = -1;
			}
			return;
		}
	}

	private static void clearGroups(int playerIdx) {
		for (int i = 0; i < 7; i++) {
			clearGroup(i, playerIdx);
		}
	}

	private static void refreshTileFlags() {
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				// Clears the terrain class (low two bits) to class 0 while the taken bit and the
				// timer bits above stay; updateMapCell then refreshes the tile layer cell only if
				// mapLayer exists.
				tileFlags[x][y] &= ~3;
				tileFlags[x][y] |= 0;
				updateMapCell(x, y);
			}
		}
	}

	static void doNothing() {
	}

	static void withdrawUnitSight(int id, int thisTeam) {
		if (thisTeam != 0)
			return;
		setVisibilityCircle(
			unitStats[thisTeam][1][id] >> 5,
			unitStats[thisTeam][0][id] >> 5,
			visionRanges[unitAttrs[thisTeam][0][id]][thisTeam] >> 5,
			1);

	}

	// Marks every tile within a radius of 4 around the given tile.
	static void markArea(byte centerX, byte centerY) {
		// Scans the 11 by 11 square around the centre, and (i - 5)^2 + (j - 5)^2 <= 16 keeps the
		// disc. Value 1 lowers each cell's watcher count rather than hiding the cell.
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 11; j++) {
				if ((i - 5) * (i - 5) + (j - 5) * (j - 5) <= 16) {
					setVisibility(centerX - 5 + i, centerY - 5 + j, 1);
				}
			}
		}
	}

	static void hideAllTiles() {
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				// Value 0 marks every cell unseen and also paints the cell black on the minimap if
				// the minimap image exists.
				setVisibility(x, y, 0);
			}
		}
	}

	static void resetScreen() {
		// State 16 is folded into state 2 here as in changeState and drawFrame, and messages2 is
		// released before the collection runs.
		if (levelId == 16)
			levelId = 2;
		currentState = levelId;
		messages2 = null;
		System.gc();
	}

	static void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, SCREEN_WIDTH, 204);
	}

	static void setBuildingTask(int task, int cityId, int playerIdx, int target, int value) {
		// Row 4 holds the task kind, row 9 its target, row 5 its count or value, and row 3
		// restarts at 0.
		buildingAttrs[playerIdx][4][cityId] = (byte) task;
		buildingAttrs[playerIdx][9][cityId] = (byte) target;
		buildingAttrs[playerIdx][5][cityId] = (byte) value;
		buildingAttrs[playerIdx][3][cityId] = 0;
		// A research task (2) sets bit target in researchMask, so buyResearch refuses the same
		// item while it runs; removeBuilding flips the bit back with XOR when the building goes.
		if (task == 2) {
			researchMask[playerIdx] |= 1 << target;
		}
	}

	static void applyToSlots(int action, int targetId,
		int targetX, int targetY, int destX, int destY) {
		// Every filled selection entry gets the same order; the entries are indexes into side 0's
		// unit tables.
		for (int i = 0; i < 12; ++i) {
			if (selectedUnits[i] != -1) {
				updateArmy(action, selectedUnits[i], 0, targetId, targetX, targetY, destX, destY);
			}
		}
	}

	static void updateArmy(int action, int armyId, int playerIdx,
		int targetId,
		int targetX,
		int targetY,
		int destX,
		int destY) {
		// Exploding units (mode 13) take no orders, and AppCanvas.isAllowed may refuse the action
		// for the unit's type; both cases return before anything changes.
		if (unitAttrs[playerIdx][5][armyId] == STATE_EXPLODING)
			return;
		if (!AppCanvas.isAllowed(unitAttrs[playerIdx][0][armyId], action)) {
			return;
		}
		// Only the player's orders play a voice, and playRandomVoice itself limits how often.
		if (playerIdx == 0)
			playRandomVoice();
		// Row 8 is -1 for a free slot, so an order to a unit that no longer exists does nothing.
		if (unitAttrs[playerIdx][8][armyId] != -1) {
			// A unit leaving mode 7 (mining) gives back the cell level it reserved, at the cell in
			// rows 3 and 4, before taking the new order.
			if (unitAttrs[playerIdx][5][armyId] == 7) {
				decreaseCount(unitStats[playerIdx][4][armyId] >> 5, unitStats[playerIdx][3][armyId] >> 5);
			}
			// Action 6 starts in mode 3 with 6 as the stored action; rows 3 and 4 get the target
			// point and rows 5 and 6 the unit's present position.
			if (action == 6) {
				unitAttrs[playerIdx][5][armyId] = 3;
				unitAttrs[playerIdx][4][armyId] = 6;
				// OR then XOR clears bit value 4 whatever its state. Bit 4 makes drawGame draw the
				// unit's shot line, so a new order hides the old line.
				unitStats[playerIdx][11][armyId] |= 4;
				unitStats[playerIdx][11][armyId] ^= 4;
				unitAttrs[playerIdx][6][armyId] = (byte) targetId;
				unitStats[playerIdx][3][armyId] = (short) targetX;
				unitStats[playerIdx][4][armyId] = (short) targetY;
				unitStats[playerIdx][5][armyId] = unitStats[playerIdx][0][armyId];
				unitStats[playerIdx][6][armyId] = unitStats[playerIdx][1][armyId];
			} else {
				unitAttrs[playerIdx][5][armyId] = (byte) action;
				unitAttrs[playerIdx][4][armyId] = (byte) action;
				// The shot line is cleared only when the target changes, so repeating an attack on
				// the same target keeps it.
				if (unitAttrs[playerIdx][6][armyId] != targetId) {
					unitStats[playerIdx][11][armyId] |= 4;
					unitStats[playerIdx][11][armyId] ^= 4;
					unitAttrs[playerIdx][6][armyId] = (byte) targetId;
				}
				unitStats[playerIdx][3][armyId] = (short) targetX;
				unitStats[playerIdx][4][armyId] = (short) targetY;
				unitStats[playerIdx][5][armyId] = (short) destX;
				unitStats[playerIdx][6][armyId] = (short) destY;
				// Action 7 is a mining order: rows 3 and 4 give the cell, which must have space. A
				// full cell (level 3) turns the order into idle mode 0 instead of overfilling it;
				// otherwise the level is raised at once.
				if (action == 7) {
					int row = targetY >> 5;
					int col = targetX >> 5;
					if (hasSpace(row, col)) {
						addCellLevel(row, col, 1);
					} else {
						unitAttrs[playerIdx][5][armyId] = 0;
						unitAttrs[playerIdx][4][armyId] = 0;
					}
				}
			}
		}
	}

	// Serializes tile bits, cell levels and, in scenario mode, the block states.
	private static byte[] encodeMap() {
		// The bit cursor (byteIndex, bitOffset) is shared by writeBits, flushBits and readBits, so
		// it is reset before writing.
		byteIndex = 0;
		bitOffset = 0;
		bitBuffer = new byte[(mapSize * mapSize / 4 + (AppCanvas.blockCount + 7) / 8)];
		for (int i = 0; i < mapSize; ++i) {
			for (int j = 0; j < mapSize; ++j) {
				// Pass 1: one bit per cell, set when the cell's fog state is not 0, that is, when
				// the player has seen it.
				if (getTileBits(i, j) != 0) {
					writeBits((byte) 1, 1);
				} else {
					writeBits((byte) 0, 1);
				}
			}
		}
		// Pass 2: two bits of cell level, but only for cells covered by a terrain patch with a
		// positive value, so loadLevel must have the same patches loaded to read the same number
		// of bits.
		for (int i = 0; i < mapSize; ++i) {
			for (int j = 0; j < mapSize; ++j) {
				if (getLayerValue(i, j) > 0) {
					writeBits((byte) getCellLevel(i, j), 2);
				}
			}
		}
		// Pass 3, campaign only: the block count in 8 bits, then one done bit per mission block.
		if (campaignMode) {
			writeBits(AppCanvas.blockCount, 8);
			for (int i = 0; i < AppCanvas.blockCount; ++i) {
				if (AppCanvas.blocks[i].done) {
					writeBits((byte) 1, 1);
				} else {
					writeBits((byte) 0, 1);
				}
			}
		}
		flushBits();
		// The length counts the last partial byte, which flushBits has just moved to the top bits.
		int length = byteIndex + (bitOffset > 0 ? 1 : 0);
		encodedMap = new byte[length];
		System.arraycopy(bitBuffer, 0, encodedMap, 0, length);
		bitBuffer = null;
		System.gc();
		return encodedMap;
	}

	// Writes the length as a 4-byte header followed by the chunked data.
	static byte[] packChunks(byte[] in) {
		int inputLength = in.length;
		int outputIndex = 0;
		int inputIndex = 0;
		// Room for the 4-byte length header plus, for every 127 input bytes (the most one chunk
		// carries as literals), a count byte and a 2-byte run pair.
		byte[] outputChunks = new byte[inputLength + 4 + 3 * (inputLength / 127 + 1)];
		outputChunks[outputIndex++] = (byte) ((inputLength & 0xFF000000) >> 24);
		outputChunks[outputIndex++] = (byte) ((inputLength & 0xFF0000) >> 16);
		outputChunks[outputIndex++] = (byte) ((inputLength & 0xFF00) >> 8);
		outputChunks[outputIndex++] = (byte) ((inputLength & 0xFF) >> 0);
		// Primes the cached run (runStart, runByte, runLength) that computeRunParams consults and
		// refreshes.
		findRunLength(in, 0);
		// Each pass writes a literal count, the literals, a run length and the run value. Example:
		// {5, 5, 5, 5, 1} gives header 0 0 0 5, then 0 | 4 5 (no literals, four 5s), then 1 1 | 0
		// 0 (one literal 1, empty run).
		while (inputIndex < inputLength) {

			computeRunParams(in, inputIndex, false);
			outputChunks[outputIndex++] = chunkSize;
			System.arraycopy(in, inputIndex, outputChunks, outputIndex, chunkSize);
			outputIndex += chunkSize;
			int nextRunPos = inputIndex + chunkSize;
			computeRunParams(in, nextRunPos, true);
			outputChunks[outputIndex++] = chunkTail;
			outputChunks[outputIndex++] = chunkEnd;
			// A chunk with no run (tail 0) ends right after its literals, and the next chunk
			// starts there.
			inputIndex = nextRunPos + chunkTail;
		}
		byte[] out = new byte[outputIndex];
		System.arraycopy(outputChunks, 0, out, 0, outputIndex);
		return out;
	}

	// Appends the low bits of value to the bit stream, most significant bit first.
	static void writeBits(byte value, int bits) {
		// The bits fit in the current byte: shift it left and OR in the low bits; ~(-1 << bits) is
		// the mask of those low bits.
		if (8 - bitOffset >= bits) {
			bitBuffer[byteIndex] <<= bits;
			bitBuffer[byteIndex] |= value & (byte) ~(byte) (-1 << bits);
			bitOffset += bits;
			// A full byte moves the cursor on to the next byte.
			if (bitOffset == 8) {
				bitOffset = 0;
				byteIndex++;
			}
		} else {
			// Otherwise the high bits fill the rest of this byte and the low bits start the next
			// one. Example: bitOffset 7, value 2 (binary 10), bits 2 writes 1 into this byte and 0
			// into the next.
			int room = 8 - bitOffset;
			writeBits((byte) (value >> bits - room), room);
			writeBits(value, bits - room);
		}
	}

	public static int cosine(int angle) {
		// 64 of the 256 steps are a quarter turn, so cosine is sine shifted by 64.
		return sine(64 + angle);
	}

	static void startThread() {
		// adjustCount raises the busy count that makes drawFrame show the wait banner, until the
		// matching adjustCount(false).
		adjustCount(true);
		// Waits for a running logic loop to end before a new one starts, so the old and the new
		// loop do not tick together.
		stopThread();
		logicThread = new Thread(midlet);
		System.gc();
		// logicActive is set before start, so the new loop does not find it false and exit at
		// once.
		logicActive = true;
		logicThread.start();
		adjustCount(false);
	}

	static void rebuildAll() {
		System.gc();
		// buildTileFlags allocates fogStates and watchers and allocTileBuffer the cell levels;
		// hideAllTiles writes fogStates, so it comes last.
		buildTileFlags();
		allocTileBuffer();
		hideAllTiles();
	}

	static void createMinimap() {
		adjustCount(true);
		// Two pixels per cell, painted once here; setVisibility then keeps the image current while
		// it exists.
		releaseMinimap();
		AppCanvas.minimapImage = Image.createImage(mapSize * 2, mapSize * 2);
		AppCanvas.smallGraphics = AppCanvas.minimapImage.getGraphics();
		AppCanvas.smallGraphics.setColor(0, 0, 0);
		AppCanvas.smallGraphics.fillRect(0, 0, mapSize * 2, mapSize * 2);
		drawMinimap();
		adjustCount(false);
	}

	// Creates a unit at the given position; free units skip the cost checks.
	static int placeUnit(int type, int playerIdx, int x, int y, boolean free) {
		int slot;
		// A bought entry goes through buyUnit, which checks and charges; a free one is added
		// directly, without the price, slot message or population checks.
		if (!free) {
			slot = buyUnit(type, playerIdx);
		} else {
			slot = addUnit(type, playerIdx);
		}
		if (slot == -1) {
			return slot;
		}
		// Free entries are counted per type in freeBuilds and bought units in unitsBuilt; bought
		// buildings are counted in neither here.
		if (free) {
			freeBuilds[playerIdx][type]++;
		} else if (type < 3) {
			unitsBuilt[playerIdx]++;
		}
		if (type < 3) {
			// Units take the position as given, reveal their sight, add their influence to their
			// 8-cell sector and push apart from units already there.
			unitStats[playerIdx][0][slot] = (short) x;
			unitStats[playerIdx][1][slot] = (short) y;
			revealUnitSight(slot, playerIdx);
			AppCanvas.applyBonus(slot, playerIdx, x >> 5 >> 3, y >> 5 >> 3);
			separateUnits(slot, playerIdx);
			return slot;
		}
		buildingStats[playerIdx][0][slot] = (short) x;
		buildingStats[playerIdx][1][slot] = (short) y;
		revealBuildingSight(slot, playerIdx);
		// Only free type-7 buildings add capacity here, capped at 50. removeBuilding subtracts 3 for
		// every type-7 building, with a floor of 0.
		if (type == 7 && free) {
			capacities[playerIdx] = (byte) Math.min(capacities[playerIdx] + 3, 50);
		}
		byte size = footprintSizes[type];
		// footprintSizes[type] is the footprint in cells, and a cell spans 32 position units, so
		// subtracting size*16 moves from the centre to the top-left cell. Size 2 at x 320 gives
		// (320-32)>>5 = 9, which covers cells 9 and 10.
		int row = y - (size << 4) >> 5;
		int col = x - (size << 4) >> 5;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				// Bit value 4 marks each footprint cell as taken; isWalkable refuses such cells
				// and removeBuilding clears the bit again.
				if (inBounds(row + i, col + j)) {
					tileFlags[row + i][col + j] |= 4;
				}
			}
		}
		AppCanvas.addBuildingInfluence(slot, playerIdx, x - (size << 4) >> 5 >> 3, y - (size << 4) >> 5 >> 3, 1);
		return slot;
	}

	static int buyUnit(int type, int playerIdx) {
		int result = checkBuildCost(type, playerIdx);
		// Only the player gets a message for a refusal: text 24 when money is short, 25 or 26 for
		// the unit or building slot limit, and 27 or 28 for population, 27 when capacities is at
		// its cap of 50.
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
		if (result != 0) {
			return -1;
		}
		// checkBuildCost has already found a free slot of the right kind, so addUnit finds it
		// after the money is taken.
		budget[playerIdx] -= prices[type];
		return addUnit(type, playerIdx);
	}

	private static int addUnit(int type, int owner) {
		int i;
		// Unit rows: attrs 0 type, 2 facing, 3 progress, 4 stored action, 5 current mode, 6
		// target, 7 owner, 8 own index or -1 when free, 10 a marker count; stats 0 and 1 position,
		// 2 health, 3 and 4 target point, 5 and 6 destination, 7 and 8 shot point, 9 and 10 push
		// sums, 11 flag bits.
		if (type < 3) {
			i = findFreeUnitSlot(owner);
			if (i == -1)
				return i;
			++liveUnits[owner];
			unitAttrs[owner][0][i] = (byte) type;
			unitStats[owner][0][i] = 0;
			unitStats[owner][1][i] = 0;
			unitAttrs[owner][2][i] = 0;
			unitStats[owner][2][i] = maxHealth[type];
			unitAttrs[owner][3][i] = -1;
			unitAttrs[owner][10][i] = 0;
			// Type 0 starts idle in mode 0 with stored action 0, other unit types in mode 1.
			if (type == 0) {
				unitAttrs[owner][4][i] = 0;
				unitAttrs[owner][5][i] = 0;
			} else {
				unitAttrs[owner][4][i] = 1;
				unitAttrs[owner][5][i] = 1;
			}
			unitAttrs[owner][6][i] = -1;
			unitStats[owner][3][i] = -1;
			unitStats[owner][4][i] = -1;
			unitStats[owner][5][i] = -1;
			unitStats[owner][6][i] = -1;
			unitAttrs[owner][7][i] = (byte) owner;
			unitAttrs[owner][8][i] = (byte) i;
			unitStats[owner][11][i] = 0;
			unitStats[owner][7][i] = -1;
			unitStats[owner][8][i] = -1;
			popUsed[owner] += unitSupply[type];
			placedCounts[owner][type]++;
		} else {
			// Building rows: attrs 0 type, 2 frame, 3 construction progress (127 means done), 4
			// task, 5 task value, 6 owner, 8 own index or -1, 9 task target; stats 0 and 1
			// position, 2 health, 3 flag bits, 4 and 5 shot point.
			i = findFreeBuildingSlot(owner);
			if (i == -1)
				return i;
			++liveBuildings[owner];
			buildingAttrs[owner][0][i] = (byte) type;
			buildingStats[owner][0][i] = 0;
			buildingStats[owner][1][i] = 0;
			buildingAttrs[owner][2][i] = 0;
			buildingStats[owner][2][i] = maxHealth[type];
			buildingAttrs[owner][3][i] = -1;
			buildingStats[owner][3][i] = 0;
			buildingAttrs[owner][4][i] = 0;
			buildingAttrs[owner][5][i] = -1;
			buildingAttrs[owner][6][i] = (byte) owner;
			buildingAttrs[owner][8][i] = (byte) i;
			buildingStats[owner][3][i] = (byte)
				(0 + buildingStats[owner][3][i] % 256);
			placedCounts[owner][type]++;
			buildingCount[owner]++;
		}
		// Every new entry, unit or building, adds its full health to builtValue, which recordStats
		// later takes as the score.
		builtValue[owner] += maxHealth[type];
		return i;

	}

	// Counts the timer stored in bits 3 and up of the tile flags down by one step.
	static void updateTileTimer(int x, int y) {
		// -8 has every bit from 3 up set, so &= ~mask keeps only the low three bits (class and
		// taken bit) while the timer is rewritten.
		int mask = -8;
		byte timer = (byte) getTileHeightBits(x, y);
		tileFlags[x][y] &= ~mask;
		// 31 is the reload mark: the count restarts from getTileTimerReset. A timer at 0 stays at
		// 0.
		if (timer == 31) {
			timer = (byte) getTileTimerReset(x, y);
		} else if (timer > 0) {
			timer--;
		}
		tileFlags[x][y] |= timer << 3;
	}

	static void clearCities() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < MAX_UNITS; j++) {
				// -1 in row 8 marks the slot free for findFreeBuildingSlot and makes every loop
				// over the tables skip it.
				buildingAttrs[i][8][j] = -1;
			}
		}
	}

	static void removeFromGroups(int armyId, int playerIdx) {
		for (int i = 0; i < 7; ++i) {
			for (int j = 0; j < 12; ++j) {
				// A unit may sit in several groups, and every copy is cleared.
				if (groups[playerIdx][i][j] == armyId) {
					groups[playerIdx][i][j] = -1;

				}
			}
		}
	}

	static void clearArmies() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < MAX_UNITS; j++) {
				// Row 8 at -1 frees every unit slot of both sides for findFreeUnitSlot.
				unitAttrs[i][8][j] = -1;
			}
		}
	}

	static void clearAllOwners() {
		// Drops the whole selection: the player's units lose selection bit 2, the selected
		// buildings lose bit 1, the selected enemy unit its bit 2, and the chosen tile is
		// forgotten.
		for (byte i = 0; i < 12; ++i)
			if (selectedUnits[i] != -1) {
				unitStats[0][11][selectedUnits[i]] |= 2;
				unitStats[0][11][selectedUnits[i]] ^= 2;

				selectedUnits[i] = -1;
			}
		selectedUnitCount = 0;
		if (ownSelectedBuilding != -1) {
			buildingStats[0][3][ownSelectedBuilding] |= 1;
			buildingStats[0][3][ownSelectedBuilding] ^= 1;
			ownSelectedBuilding = -1;
		}
		if (enemySelectedBuilding != -1) {
			buildingStats[1][3][enemySelectedBuilding] |= 1;
			buildingStats[1][3][enemySelectedBuilding] ^= 1;
			enemySelectedBuilding = -1;
		}
		if (enemySelectedUnit != -1) {
			unitStats[1][11][enemySelectedUnit] |= 2;
			unitStats[1][11][enemySelectedUnit] ^= 2;
			enemySelectedUnit = -1;
		}
		if (pendingTargetIdx != -1)
			pendingTargetIdx = -1;
	}

	static void deselectUnit(int id) {
		unitStats[0][11][id] |= 2;
		unitStats[0][11][id] ^= 2;
		// All 12 entries are scanned, so a unit listed twice is removed, and counted off, twice.
		for (byte i = 0; i < 12; i++) {
			if (selectedUnits[i] == id) {
				selectedUnitCount--;
				selectedUnits[i] = -1;
			}
		}
	}

	static void hideOverlay() {
		overlayActive = false;
	}

	static void removeBuilding(int building, int owner) {
		// Units aiming at this building go back to their stored orders first, while its index
		// still names it.
		clearTargets(building, owner);
		if (owner == 0) {
			if (ownSelectedBuilding == building)
				ownSelectedBuilding = -1;
		} else if (enemySelectedBuilding == building) {
			enemySelectedBuilding = -1;
		}
		withdrawBuildingSight(building, owner);
		byte type = buildingAttrs[owner][0][building];
		// Each free type-7 building added 3 population; removing any type-7 building takes 3 back,
		// but not below 0.
		if (type == 7)
			capacities[owner] = (byte) Math.max(capacities[owner] - 3, 0);
		// A building training a unit (task 1) also removes that unit, whose index is the task
		// target in row 9.
		if (buildingAttrs[owner][4][building] == 1)
			dropUnit(buildingAttrs[owner][9][building], owner);

		short x = buildingStats[owner][0][building];
		short y = buildingStats[owner][1][building];
		byte size = footprintSizes[type];
		int row = y - (size << 4) >> 5;
		int col = x - (size << 4) >> 5;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				if (inBounds(row + i, col + j))
					tileFlags[row + i][col + j] &= ~4;
			}
		}
		AppCanvas.addBuildingInfluence(building, owner, x - (size << 4) >> 5 >> 3,
			y - (size << 4) >> 5 >> 3, -11);
		// The slot is freed only after every step that reads its rows.
		buildingAttrs[owner][8][building] = -1;
		liveBuildings[owner]--;
		placedCounts[owner][type]--;
		// XOR clears the research bit that setBuildingTask set for task 2.
		if (buildingAttrs[owner][4][building] == 2)
			researchMask[owner] ^= 1 << buildingAttrs[owner][9][building];
	}

	static void releaseMinimap() {
		AppCanvas.smallGraphics = null;
		AppCanvas.minimapImage = null;
		System.gc();
	}

	static void dropUnit(int id, int owner) {
		// Links to the unit (repairers, attackers, shooting buildings) are cut, and it leaves
		// every group, its sight and the selection before its slot is freed.
		resetLinks(id, owner);
		removeFromGroups(id, owner);
		withdrawUnitSight(id, owner);
		if (owner == 0) {
			deselectUnit(id);
		} else if (enemySelectedUnit == id) {
			enemySelectedUnit = -1;
		}
		unitAttrs[owner][8][id] = -1;
		liveUnits[owner]--;
		byte type = unitAttrs[owner][0][id];
		short x = unitStats[owner][0][id];
		short y = unitStats[owner][1][id];
		// Population and the sector influence are given back at the unit's last position.
		popUsed[owner] -= unitSupply[type];
		AppCanvas.applyPenalty(id, owner, x >> 5 >> 3, y >> 5 >> 3);
		placedCounts[owner][type]--;
	}

	// Moves the cursor over the four menu entries and adjusts the selected amount.
	static void handleOrderMenuInput() {
		// 32768 is the press flag 0x8000 from keyPressed. LEFT (2) and RIGHT (5) move between the
		// four rows and wrap. Example: row 0 with LEFT gives (0 + 3) % 4 = 3.
		if (keyEvent == 32768) {
			switch (gameAction) {
				case 2:
					menuCursor = (menuCursor + 4 - 1) % 4;
					break;
				case 5:
					menuCursor = (menuCursor + 1) % 4;
					break;
				// FIRE (8) carries out the current row's order through orderMenuRow; 15, the right
				// soft key, returns to the map.
				case 8:
					if (menuCursor == 0) {
						orderMenuRow(0);
						break;
					}
					orderMenuRow(menuCursor);
					break;
				case 15:
					changeState(3);
					break;
				default:
					break;
			}
		}
		// UP (1) and DOWN (6) change the row's amount on a press or a quick second press (0x2000),
		// kept between 1 and maxAmounts: up to 9 on row 0 and 1 on the others.
		if (keyEvent == 32768 || keyEvent == 8192) {
			if (gameAction == 1) {
				amounts[menuCursor] = Math.min(amounts[menuCursor] + 1, maxAmounts[menuCursor]);
			} else if (gameAction == 6) {
				amounts[menuCursor] = Math.max(amounts[menuCursor] - 1, 1);
			}
		}
	}
        static short[][][] buildingStats;
        static int[] scores;
        static long timeLeft;
        public static final int DEFAULT_COUNT = 10;
        static int cursorMode;
        public static final int STATE_EXPLODING = 13;
        static int listIndex;
        public static final int MENU_ANIM_FRAMES = 100;
        public static final int BORDER = 2;
        static TiledLayer tileLayer;
        static int dialogY;
        static byte[][] worldMapCache;
        static Vector menuItems;
        static int menuAnimFrame;
        public static final int LAST_TITLE_TEXT = 23;
        public static final int GROUP_SIZE = 5;
        static byte[] popUsed;
        static int[] budget;
        public static final int GRID_COLUMNS = 6;
        public static final int STEP_COUNT = 5;
        public static final int NO_VALUE = 0;
        public static int[] barTotal;
        static int buildChoice;
        public static int[] barFilled;
        static int auxValue;
        public static final byte[] unitSizes;
        static int buildType;
        static int[] slotValues;
        public static final int[] intTable;
        static long averageMillis;
        static long frameCounter;
        static long totalMillis;
        static long frameStartMillis;
        static long frameMillis;
        static int hideTimer;
        static int stateFlag;
        static int[][] intGrid;
        static int statusValue;
        static Image logoImage3;
        static Image logoImage1;
        static Image logoImage2;
        static long maxFrameMillis;
        static int loadTotal;
        static int loadStart;
        static byte loadedRegionCount;
        static int titleOffset;
        static Vector dialogLines;

        // Shows the splash images one after another, releasing the previous one.
        static void drawSplash(int step) {
                if (step == 1) {
                        if (logoImage1 == null) {
                                return;
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, SCREEN_WIDTH, 208);
                        graphics.drawImage(logoImage1, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
                } else if (step == 2) {
                        // Reaching the second logo releases the first, and the third releases the
                        // second, so only one logo stays referenced.
                        logoImage1 = null;
                        if (logoImage2 == null) {
                                return;
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, SCREEN_WIDTH, 208);
                        graphics.drawImage(logoImage2, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                } else if (step == 3) {
                        logoImage2 = null;
                        if (logoImage3 == null) {
                                return;
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, SCREEN_WIDTH, 208);
                        graphics.drawImage(logoImage3, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                }
        }

        static void drawNoticeScreen() {
                drawBackground(0, 0);
                drawAlignedText(88, 10, GameLogic.texts[53], 1, 0);
                drawSoftKeys();
        }

        static void drawGame() {
                // The map area is 176 by 136 pixels; cells firstRow to lastRow and firstCol to
                // lastCol (32 pixels each) cover it.
                int left = 0 + viewX;
                int top = 0 + viewY;
                int firstRow = top >> 5;
                int lastRow = top + 136 >> 5;
                int firstCol = left >> 5;
                int lastCol = left + SCREEN_WIDTH >> 5;
                // Until the map exists and hideTimer has run out, the frame is only cleared to
                // black.
                if (tileFlags != null && hideTimer <= 0) {
                        graphics.setClip(0, 0, SCREEN_WIDTH, 136);
                        // The background scrolls at one eighth of the map's speed.
                        drawBackground(-(viewX >> 3), -(viewY >> 3));
                        // The tile layer is built lazily on the first frame after startLevel or
                        // newGame set it to null.
                        if (tileLayer == null) {
                                buildTileLayer();
                        }
                        graphics.setClip(0, 0, SCREEN_WIDTH, 136);
                        tileLayer.setPosition(0 - viewX, 0 - viewY);
                        tileLayer.paint(graphics);
                        for (byte slot = 0; slot < MAX_UNITS; slot++) {
                                for (byte team = 0; team < 2; team++) {
                                        short x = buildingStats[team][0][slot];
                                        short y = buildingStats[team][1][slot];
                                        // A building is drawn when it is live, near the view and,
                                        // per isAreaBlocked, at least one of its cells is
                                        // currently visible (class 2).
                                        if (buildingAttrs[team][8][slot] > -1 && isOnScreen(x, y, unitSizes[buildingAttrs[team][0][slot]] >> 1) && isAreaBlocked(slot, team)) {
                                                drawBuilding(slot, team, (short) (x - viewX), (short) (y - viewY), false);
                                        }
                                        // Task 3 draws the 40-pixel explosion strip at frame
                                        // attrs[3]; otherwise a live building with shot bit 2
                                        // draws its shot line when the shot point is set and on
                                        // screen.
                                        if (buildingAttrs[team][4][slot] == 3) {
                                                drawClippedImage(graphics, getImage(27), x - viewX - 20, y - viewY - 20, buildingAttrs[team][3][slot] * 40, 0, 40, 40);
                                        } else if (buildingAttrs[team][8][slot] > -1 && (buildingStats[team][3][slot] & 2) != 0 && isValidTarget(buildingStats[team][4][slot], buildingStats[team][5][slot])
                                                        && isVisible(buildingStats[team][4][slot], buildingStats[team][5][slot])) {
                                                drawBuildingTarget(slot, team);
                                        }
                                }
                        }
                        for (byte slot = 0; slot < MAX_UNITS; slot++) {
                                for (byte team = 0; team < 2; team++) {
                                        // Units need bit 1 of row 11, and are drawn only when near
                                        // the view and the cell under them is visible.
                                        if (unitAttrs[team][8][slot] > -1 && (unitStats[team][11][slot] & 1) != 0) {
                                                if (isOnScreen(unitStats[team][0][slot], unitStats[team][1][slot], unitSizes[unitAttrs[team][0][slot]] >> 1) && isBlockedUnit(slot, team)) {
                                                        drawUnit(slot, team, (short) (unitStats[team][0][slot] - viewX), (short) (unitStats[team][1][slot] - viewY));
                                                }
                                                // An exploding unit uses the same 40-pixel
                                                // explosion strip as buildings.
                                                if (unitAttrs[team][5][slot] == STATE_EXPLODING) {
                                                        drawClippedImage(graphics, getImage(27), unitStats[team][0][slot] - viewX - 20, unitStats[team][1][slot] - viewY - 20, unitAttrs[team][3][slot] * 40, 0,
                                                                        40, 40);
                                                } else if ((unitStats[team][11][slot] & 4) != 0 && isValidTarget(unitStats[team][7][slot], unitStats[team][8][slot])
                                                                && isVisible(unitStats[team][7][slot], unitStats[team][8][slot])) {
                                                        drawUnitTarget(slot, team);
                                                }
                                        }
                                }
                        }
                        // Cover the tiles that are not visible yet.
                        int tileY = (firstRow << 5) - viewY;
                        for (int row = firstRow; row <= lastRow; row++) {
                                int tileX = (firstCol << 5) - viewX;
                                for (int col = firstCol; col <= lastCol; col++) {
                                        // Class 0 here means never seen, painted black; seen but
                                        // not visible cells keep the darker tiles that getTileType
                                        // chose.
                                        if (getTileClass(row, col) == 0) {
                                                drawFogTile(tileX, tileY);
                                        }
                                        tileX += 32;
                                }
                                tileY += 32;
                        }
                        drawCityStats(3, 3, 0);
                        // The mission clock shows only while time is left: on black above 60
                        // seconds, on red in the last minute.
                        if (timeLeftMillis / 1000L > 0L) {
                                if (timeLeftMillis / 1000L > 60L) {
                                        graphics.setColor(0);
                                } else {
                                        graphics.setColor(16711680);
                                }
                                graphics.fillRect(141, 2, 35, 9);
                                drawText(146, 3, GameLogic.formatTime(timeLeftMillis / 1000L), 1);
                        }
                        // Mode 0 shows the crosshair; mode 5 (placing a building) replaces it with
                        // the footprint frame.
                        switch (cursorMode) {
                                case 0:
                                        drawCursor(cursorX, cursorY);
                                        break;
                                case 5:
                                        {
                                                // Placement frame: green when the building fits, red otherwise.
                                                int row = cursorY + viewY >> 5;
                                                int col = cursorX + viewX >> 5;
                                                int boxX = (cursorX + viewX >> 5 << 5) - viewX;
                                                int boxY = (cursorY + viewY >> 5 << 5) - viewY;
                                                byte size = footprintSizes[selectedBuildType];
                                                int color;
                                                if (canPlaceBlock(row, col, size, size)) {
                                                        color = 57088;
                                                } else {
                                                        color = 14614528;
                                                }
                                                graphics.setColor(0);
                                                graphics.drawRect(boxX, boxY, size * 32, size * 32);
                                                graphics.setColor(color);
                                                graphics.drawRect(boxX + 1, boxY + 1, size * 32 - 2, size * 32 - 2);
                                                // The inner ring uses the colour shifted left one
                                                // bit.
                                                graphics.setColor(color << 1);
                                                graphics.drawRect(boxX + 2, boxY + 2, size * 32 - 4, size * 32 - 4);
                                                break;
                                        }
                                default:
                                        break;
                        }
                        drawExtras();
                        drawHud();
                        return;
                }
                clearScreen();
        }

        // Draws the game screen and keeps frame time statistics.
        static void drawGameTimed() {
                // The time covers drawGame only; the paint of the frame as a whole is not
                // included.
                frameStartMillis = System.currentTimeMillis();
                drawGame();
                frameMillis = System.currentTimeMillis() - frameStartMillis;
                frameCounter += 1L;
                totalMillis += frameMillis;
                averageMillis = totalMillis / frameCounter;
                // Frames of a second or more are left out of the maximum; the running average
                // includes every frame.
                if (frameMillis > maxFrameMillis && frameMillis < 1000L) {
                        maxFrameMillis = frameMillis;
                }
        }

        static void drawTileOverlay(int col, int row, int x, int y) {
                int frame = getTileType(col, row);
                // Layer type 0 has no overlay; type t uses frame t - 1 of sheet 15, and types 3
                // and 4 also get GameLogic's tile effect.
                frame--;
                Image image = getImage(15);
                if (frame >= 0) {
                        drawClippedImage(graphics, image, x, y, frame * 32, 0, 32, 32);
                }
                if (frame == 2 || frame == 3) {
                        GameLogic.drawTileEffect(x, y, col, row);
                }
        }

        static void drawExtras() {}

        static void drawDialog() {
                // The panel is 18 pixels per line plus 10 tall, matching the 18-pixel line step of
                // drawScrollingLines.
                GameLogic.drawPanel(dialogY, 18 * dialogLines.size() + 10, 61440);
                drawScrollingLines(dialogY + 8, dialogLines, 1);
                graphics.setClip(0, 0, SCREEN_WIDTH, 204);
                Image image = getImage(10);
                // The decoration image sits 8 pixels above the panel top at x 24.
                int imageY = dialogY - 8;
                graphics.drawImage(image, 24, imageY, Graphics.TOP | Graphics.LEFT);
        }

        static void drawMenuItem(int index, int x, int y) {
                graphics.setColor(80, 80, 80);
                // Each item is 117 by 18 pixels; the item at listIndex is drawn by
                // drawSelectedMenuItem instead.
                graphics.fillRoundRect(x, y, 117, 18, 3, 3);
                graphics.setColor(0, 200, 0);
                graphics.drawRoundRect(x, y, 117, 18, 3, 3);
                drawText(x + 2, y + 2, (String) menuItems.elementAt(index), 1);
        }

        static void drawMenu() {
                int x = 2;
                int y = 45;
                clearScreen();
                drawBackground(0, 0);
                graphics.setColor(16384);
                graphics.fillRect(2, 2, 172, y - 4);
                graphics.setColor(32768);
                graphics.drawRect(2, 2, 172, y - 4);
                drawAlignedText(88, 20, GameLogic.texts[45], 1, 0);
                // Items slide in during the first half of the animation.
                if (menuAnimFrame >= 0 && menuAnimFrame < 50) {
                        // Frames 0 to 49: item k's x is 2 - 117 + min(117, 4f * 176 / 150 - 11k),
                        // so lower items start later. Example: frame 20, item 1: 14080 / 150 = 93,
                        // less 11 is 82, giving x = -33.
                        for (int item = 0; item < menuItems.size(); item++) {
                                if (listIndex == item) {
                                        y += drawSelectedMenuItem(item, x - 117 + Math.min(117, 4 * menuAnimFrame * 176 / 150 - item * 2 * 58 / 10), y);
                                } else {
                                        drawMenuItem(item, x - 117 + Math.min(117, 4 * menuAnimFrame * 176 / 150 - item * 2 * 58 / 10), y);
                                        y += 12;
                                }
                        }
                }
                // Items slide out during the second half.
                if (menuAnimFrame >= 50 && menuAnimFrame < 100) {
                        // Frames 50 to 99 move the items left off the screen by up to 119 pixels,
                        // in the same staggered order.
                        for (int item = 0; item < menuItems.size(); item++) {
                                if (listIndex == item) {
                                        y += drawSelectedMenuItem(item, x - Math.max(Math.min(117 + x, 4 * (menuAnimFrame - 50) * 176 / 150 - item * 2 * 58 / 10), 0), y);
                                } else {
                                        drawMenuItem(item, x - Math.max(Math.min(117 + x, 4 * (menuAnimFrame - 50) * 176 / 150 - item * 2 * 58 / 10), 0), y);
                                        y += 12;
                                }
                        }
                }
                // At frame 100 the items rest at x 2; the selected one takes 24 + 2 pixels of
                // height and the others 12, so the 18-pixel items overlap.
                if (menuAnimFrame == 100) {
                        for (int item = 0; item < menuItems.size(); item++) {
                                if (listIndex == item) {
                                        y += drawSelectedMenuItem(item, x, y) + 2;
                                } else {
                                        drawMenuItem(item, x, y);
                                        y += 12;
                                }
                        }
                        return;
                }
        }

        static void drawHud() {
                graphics.setClip(0, 0, SCREEN_WIDTH, 204);
                graphics.setColor(0);
                // The panel covers y 136 to 204; image 9 starts 10 pixels higher at y 126, and the
                // selection panel is drawn on top.
                graphics.fillRect(0, 136, SCREEN_WIDTH, 68);
                Image image = getImage(9);
                graphics.drawImage(image, 0, 126, Graphics.TOP | Graphics.LEFT);
                drawSelectionPanel();
        }

        static void drawPopulationText(int x, int y, int value, int align) {
                drawAlignedText(x, y + 8, new StringBuffer().append("\u4eba\u53e3").append(value).toString(), align, 0);
        }

        static void drawLoadingBar() {
                Image image = getImage(2);
                if (image == null) {
                        return;
                }
                // The width grows from 0 to 176 in steps of 11: 16 * done / total, times 11.
                // Example: start 0, total 10, progress 5 gives 16 * 5 / 10 = 8, times 11 = 88.
                int width = 16 * (loadProgress - loadStart) / (loadTotal - loadStart) * 11;
                // The image's first 16-pixel row is the empty bar and its second row the filled
                // part, drawn over it.
                drawClippedImage(graphics, image, 0, 186 + titleOffset, 0, 0, SCREEN_WIDTH, 16);
                drawClippedImage(graphics, image, 0, 186 + titleOffset, 0, 16, width, 16);
        }

        static void drawMoneyText(int x, int y, int value, int align) {
                drawAlignedText(x, y + 8, new StringBuffer().append("\u91d1\u94b1").append(value).toString(), align, 0);
        }

        static void drawCityStats(int x, int y, int team) {
                // Two labelled numbers: the side's budget, then popUsed over capacities.
                drawText(x, y,
                                new StringBuffer().append("\u91d1\u94b1").append(budget[team]).append(" \u4eba\u53e3").append(popUsed[team])
                                .append("/").append(capacities[team]).toString(), 0);
        }

        static void drawBuildInfo() {
                clearScreen();
                drawBackground(0, 0);
                int textId = 0;
                int kind = 0;
                Image image = null;
                // Choices 0 and 1 show unit types 1 and 2 with texts 22 and 23.
                switch (buildChoice) {
                        case 0:
                                image = getImage(29);
                                textId = 22;
                                kind = 1;
                                break;
                        case 1:
                                image = getImage(30);
                                textId = 23;
                                kind = 2;
                                break;
                        default:
                                break;
                }
                drawLevelBar(barFilled[buildChoice], barTotal[buildChoice]);
                // The frame is a square of half the image height, centred at x 88 from y 61.
                int half = image.getHeight() / 2;
                int boxSize = half;
                short price = prices[kind];
                // 1 when the price is within the player's budget, which picks the frame colour and
                // the cross.
                int affordable = price <= budget[0] ? 1 : 0;
                drawMoneyText(88, 61 + half + 5, price, 1);
                drawPopulationText(88, 79 + half + 5, unitSupply[kind], 1);
                drawCityStats(3, 3, 0);
                drawTextById(88, 42, textId, 1, 0);
                drawUnitSprite(0, 88, 61 + half / 2, kind, 0);
                if (affordable != 0) {
                        graphics.setColor(0, 100, 0);
                } else {
                        graphics.setColor(200, 0, 0);
                }
                graphics.drawRect(SCREEN_WIDTH - boxSize >> 1, 61, boxSize, half);
                // Cross out what the player cannot afford.
                if (affordable == 0) {
                        graphics.drawLine(SCREEN_WIDTH - boxSize >> 1, 61, (SCREEN_WIDTH - boxSize >> 1) + boxSize, 61 + half);
                        graphics.drawLine((SCREEN_WIDTH - boxSize >> 1) + boxSize, 61, SCREEN_WIDTH - boxSize >> 1, 61 + half);
                }
        }

        static void drawScrollingLinesStyled(int y, Vector lines, int align) {
                for (int index = 0; index < lines.size(); index++) {
                        String line = (String) lines.elementAt(index);
                        // Lines wholly above the top are skipped but still advance y by 18, so the
                        // text keeps its place while scrolled.
                        if (y < -18) {
                                y += 18;
                        } else {
                                int x = 5;
                                // 15 pixels per character is the width estimate all the alignment
                                // helpers share.
                                int width = line.length() * 15;
                                if (align == 1) {
                                        x = (SCREEN_WIDTH - width) / 2;
                                } else if (align == 2) {
                                        x = SCREEN_WIDTH - x - width;
                                }
                                drawText(x, y, line, 1);
                                y += 18;
                                // Stops once the next line would start below the 204-pixel screen.
                                if (y > 204) {
                                        return;
                                }
                        }
                }
        }

        static void drawTitle() {
                // Draws nothing until all five title images (0 to 4) are loaded.
                if (AppCanvas.iconImages[0] != null && AppCanvas.iconImages[1] != null && AppCanvas.iconImages[2] != null && AppCanvas.iconImages[3] != null && AppCanvas.iconImages[4] != null) {
                        clearScreen();
                        drawTitleParts();
                        drawLoadingBar();
                        return;
                }
        }

        static void drawCenterImage() {
                if (getImage(54) != null) {
                        Image image = getImage(54);
                        graphics.drawImage(image, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                }
        }

        static void drawTitleParts() {
                // Parts 0 and 3 hang above and below the line y = 80 - titleOffset, and parts 4
                // and 1 above and below y = 124 + titleOffset, so raising titleOffset splits the
                // picture apart.
                if (getImage(0) != null) {
                        Image image = getImage(0);
                        int y = 80 - titleOffset;
                        graphics.drawImage(image, 0, y, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (getImage(1) != null) {
                        Image image = getImage(1);
                        int y = 124 + titleOffset;
                        graphics.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
                }
                if (getImage(3) != null) {
                        Image image = getImage(3);
                        int y = 80 - titleOffset;
                        graphics.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
                }
                if (getImage(4) != null) {
                        Image image = getImage(4);
                        int y = 124 + titleOffset;
                        graphics.drawImage(image, 0, y, Graphics.BOTTOM | Graphics.LEFT);
                }
        }

        static void drawRegion(int x, int y, Image image, int width, int height, int srcX, int srcY, int anchorX, int anchorY) {
                drawRegion(x, y, image, width, height, srcX, srcY, anchorX, anchorY, 0);
        }

        static void drawRegion(int x, int y, Image image, int width, int height, int srcX, int srcY, int anchorX, int anchorY, int rotation) {
                if (image == null) {
                        return;
                }
                // The clip is saved here and restored after the draw.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // (anchorX, anchorY) is the point of the frame placed at (x, y), so callers pass
                // half the frame size to centre it.
                int left = x - anchorX;
                int top = y - anchorY;
                // Rotation in degrees, mapped to the MIDP sprite transforms.
                switch (rotation) {
                        case 0:
                                // With the TOP | LEFT anchor, left and top are where the frame
                                // lands after subtracting the anchor offset.
                                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
                                break;
                        case 90:
                                // Angles here turn the other way from the sprite transforms: 90
                                // uses TRANS_ROT270 and 270 uses TRANS_ROT90; any other angle
                                // draws nothing.
                                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT270, left, top, Graphics.TOP | Graphics.LEFT);
                                break;
                        case 180:
                                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
                                break;
                        case 270:
                                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT90, left, top, Graphics.TOP | Graphics.LEFT);
                                break;
                        default:
                                break;
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        static void drawDefaultBackground() {
                drawBackground(0, 0);
        }

        static void drawBackground(int x, int y) {
                // Image 12 repeats over the clip, aligned to (x, y); drawGame passes a scaled view
                // offset for a slow scroll.
                drawTile(12, x, y, true);
        }

        static void drawAlignedText(int x, int y, String text, int align, int font) {
                // Alignment 0 is left, 1 centred, 2 right, on an estimate of 15 pixels per
                // character. Example: 4 characters centred at 88 start at 88 - 30 = 58.
                int charWidth = 15;
                int width = text.length() * charWidth;
                if (align == 1) {
                        x -= width / 2;
                } else if (align == 2) {
                        x -= width;
                }
                drawText(x, y, text, font);
        }

        static void drawTextById(int x, int y, int textId, int align, int font) {
                String text = GameLogic.texts[textId];
                // Texts 22 and 23, the two texts drawBuildInfo shows, are raised 8 pixels.
                if (textId == 22 || textId == 23) {
                        y -= 8;
                }
                drawAlignedText(x, y, text, align, font);
        }

        static void drawText(int x, int y, String text, int font) {
                // Every call draws in one colour with the current device font; the font argument
                // does not change the output.
                graphics.setColor(255, 200, 0);
                graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }

        static void drawCharString(Graphics g, int x, int y, String text, int font) {
                // A fixed 15-pixel advance per character; font 0 uses drawChar, any other the
                // lower-case form 2 pixels lower.
                int charWidth = 15;
                for (int index = 0; index < text.length(); index++) {
                        if (font == 0) {
                                drawChar(g, x, y, text.charAt(index));
                        } else {
                                drawSmallChar(g, x, y, text.charAt(index));
                        }
                        x += charWidth;
                }
        }

        // Vertical bar of segments; the first "filled" ones are highlighted.
        static void drawLevelBar(int filled, int total) {
                // Segment i sits at y 100 - 11i, so segments stack upward, 9 pixels tall with
                // 2-pixel gaps.
                for (int index = 0; index < total; index++) {
                        int color;
                        if (index < filled) {
                                color = 240;
                        } else {
                                color = 32768;
                        }
                        // The fill uses the colour shifted right one bit, under an outline in the
                        // full colour.
                        graphics.setColor(color >> 1);
                        graphics.fillRect(20, 100 - index * 11, 16, 9);
                        graphics.setColor(color);
                        graphics.drawRect(20, 100 - index * 11, 16, 9);
                }
        }

        static void drawLines(int x, int y, Vector lines, int align) {
                for (int index = 0; index < lines.size(); index++) {
                        String line = (String) lines.elementAt(index);
                        int lineX = x + 5;
                        int width = line.length() * 15;
                        if (align == 1) {
                                lineX = x + (SCREEN_WIDTH - width) / 2;
                        } else if (align == 2) {
                                // For right alignment x cancels out, so the line ends at the
                                // screen's right edge whatever x is.
                                lineX = x + SCREEN_WIDTH - x - width;
                        }
                        drawText(lineX, y, line, 0);
                        y += 18;
                }
        }

        static void drawScrollingLines(int y, Vector lines, int align) {
                for (int index = 0; index < lines.size(); index++) {
                        String line = (String) lines.elementAt(index);
                        // The same layout as drawScrollingLinesStyled, with font 0.
                        if (y < -18) {
                                y += 18;
                        } else {
                                int x = 5;
                                int width = line.length() * 15;
                                if (align == 1) {
                                        x = (SCREEN_WIDTH - width) / 2;
                                } else if (align == 2) {
                                        x = SCREEN_WIDTH - x - width;
                                }
                                drawText(x, y, line, 0);
                                y += 18;
                                if (y > 204) {
                                        return;
                                }
                        }
                }
        }

        static void drawUnit(int slot, int team, int x, int y) {
                byte type = unitAttrs[team][0][slot];
                byte anim = unitAttrs[team][2][slot];
                // Type 0 units building or repairing a building (modes 9 and 10) or repairing a
                // unit (mode 11) draw a link to the target while it is close: d^2 >> 10 < 1 means
                // a distance below 32 pixels.
                if (type == 0) {
                        byte state = unitAttrs[team][5][slot];
                        if (state == 9 || state == 10) {
                                byte target = unitAttrs[team][6][slot];
                                int targetX = buildingStats[team][0][target] - viewX;
                                int targetY = buildingStats[team][1][target] - viewY;
                                if ((targetX - x) * (targetX - x) + (targetY - y) * (targetY - y) >> 10 < 1) {
                                        GameLogic.drawLink(x, y, targetX, targetY, 2);
                                }
                        }
                        if (state == 11) {
                                byte target = unitAttrs[team][6][slot];
                                int targetX = unitStats[team][0][target] - viewX;
                                int targetY = unitStats[team][1][target] - viewY;
                                if ((targetX - x) * (targetX - x) + (targetY - y) * (targetY - y) >> 10 < 1) {
                                        GameLogic.drawLink(x, y, targetX, targetY, 2);
                                }
                        }
                }
                drawUnitSprite(team, x, y, type, anim);
                // A type-0 unit with a positive row 10 gets a 5-pixel marker that alternates
                // between two frames.
                if (type == 0 && unitAttrs[team][10][slot] > 0) {
                        int blink = frameCount >> 1 & 1;
                        drawClippedImage(graphics, getImage(21), x - 2, y - 2, blink * 5, 0, 5, 5);
                }
                // The health bar below shows only while selection bit 2 is set, under the sprite;
                // its fill is the sprite size times health over full health. Example: size 24 at
                // half health fills 12 pixels.
                int half = unitSizes[unitAttrs[team][0][slot]] >> 1;
                // Health bar
                if ((unitStats[team][11][slot] & 2) != 0) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawRect(x - half, y + half, half << 1, 5);
                        graphics.setColor(0, 255, 0);
                        graphics.fillRect(x - half + 1, y + half + 1, (half << 1) * unitStats[team][2][slot] / maxHealth[unitAttrs[team][0][slot]], 4);
                }
        }

        static void drawUnitSprite(int team, int x, int y, int type, int direction) {
                Image image;
                // Sheets 28 to 30 hold side 0's unit types 0 to 2 and sheets 36 to 38 side 1's;
                // any other type draws nothing here.
                switch (type) {
                        case 0:
                                image = getImage(28 + 8 * team);
                                break;
                        case 1:
                                image = getImage(29 + 8 * team);
                                break;
                        case 2:
                                image = getImage(30 + 8 * team);
                                break;
                        default:
                                return;
                }
                if (image == null) {
                        return;
                }
                // Each sheet has two frames side by side, a straight one and a diagonal one.
                int frameWidth = image.getWidth() / 2;
                int height = image.getHeight();
                // The eight facings come from two frames and four turns: facing d uses frame d % 2
                // turned by 90 * ((4 - d / 2) % 4) degrees. Example: facing 1 draws frame 1
                // unturned, facing 5 draws it turned 180, facing 3 turned 270.
                int rotation = 90 * ((4 - direction / 2) % 4);
                int frame = direction % 2;
                drawRegion(x, y, image, frameWidth, height, frameWidth * (frame % 4), height * (frame / 4), frameWidth / 2, height / 2, rotation);
        }

	public static int itemY[];

	public static final int GRID_SIZE = 10 ;

	public static final int CONST_13 = 13;

	public static final int MODE_NONE = 0;

	static int hitCount;

	static byte packedBits[];

	static Vector messageTiles;

	public static final int BAR_LEFT = 23;

	public static final int BUTTON_SMALL = 5;

	public static final int MAP_PX = 156;

	static 	int animTimer;

	public static final int GRID_SIZE2 = 8;

	static int visionRanges[][];

	static int menuSelect;

	static boolean enabled;
	static boolean changed;

	static int hudY;

	public static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/";

	static int params[];

	static public final int COMMON_IMAGES[];

	int previousStatus;

	static int highlightFrame;
	static int countdown;

	static int loadedGroup[];

	static int grid[][];

	static String textLines[];

	static int mapSeed;

	static int entryCount;

	public static final String VERSION = "v600" ;

	public static final int TILE_HALF = 16;

	static byte entryData[][][];
	static byte entryBounds[][];

	static int bubbleHead;

	static int animFrames[];
	static int bubbleX[];
	static int bubbleY[];

	public static final int MAX_ANIM = 10;

	static void drawBuildPanel(){
		clearScreen();
		// Shows the building picked by menuSelect (0 to 4 for types 3 to 7) and sets
		// selectedBuildType, which handleBuildPanel and the placement frame read.
		setCameraOffset(0,0);
		graphics.setColor(0,100,0);
		Image image = getImage(31+menuSelect);
		int iconSpriteId = 3 + menuSelect;
		int labelIndex = 7 + menuSelect;
		selectedBuildType = 3+ menuSelect;
		drawCityStats(3,3,0);
		int imgSize = image.getHeight();
		int iconFrameX = imgSize;
		short cost = prices[selectedBuildType];
		// 1 when the price is within the player's budget; otherwise the frame is red and crossed.
		int canAfford = cost <= budget[0] ? 1 : 0;
		drawTextById(88, 42, labelIndex, 1, 0);
		drawObject(0,88,61 + imgSize/2,iconSpriteId,0);
		if (canAfford != 0) 
			graphics.setColor(0,100,0);
		else 
			graphics.setColor(200,0,0);
		graphics.drawRect(SCREEN_WIDTH - iconFrameX >> 1, 61, iconFrameX, imgSize);
		if (canAfford == 0)
		{
			graphics.drawLine(SCREEN_WIDTH - iconFrameX >> 1, 61, (SCREEN_WIDTH - iconFrameX >> 1) + iconFrameX, 61 + imgSize);
			graphics.drawLine((SCREEN_WIDTH - iconFrameX >> 1) + iconFrameX, 61, SCREEN_WIDTH - iconFrameX >> 1, 61 + imgSize);
		}
		drawMoneyText(88,61 + imgSize + 5,cost,1);
		drawPopulationText(88,79 + imgSize + 5,unitSupply[selectedBuildType],1);
	}
	
    static void drawHeader(){
		setCameraOffset(0,0);
		drawAlignedText(88,10,GameLogic.texts[52],1,0);
		drawSoftKeys();
     }
	 static void flushBits(){
		 // Shifts a partly filled last byte so its bits sit at the top, where readBits looks for
		 // the first bit.
		 if (bitOffset != 0) 
		 {
		 	bitBuffer[byteIndex] <<=  (8 - bitOffset);
		 }
	 }
	/**
	 * Spawns a new bubble at a random angle around the point (88, 102).
	 * The distance is 50, or a random value below 50 when bubbleHead is odd.
	 */
	 static void spawnAtRandom(){
		  int spawnRange = 50;
		  // Odd head positions spawn inside the circle and even ones on its rim at distance 50, so
		  // the bursts alternate.
		  if((bubbleHead & 0x1) != 0)
		     spawnRange = randomIndex(50);
		  int angle = randomIndex(256);
		  // sine and cosine are 16.16 fixed point, so the product is shifted right 16 to get
		  // pixels.
		  int x = 88 + ((spawnRange) * cosine(angle) >> 16);
		  int y = 102 + ((spawnRange) * sine(angle) >> 16);
	  	 addBubble(x, y);
	 }
	
	 /** @param val 0 or 1 */
	 static void animateParity(int val){
		// drawCountdown calls this with parity 0 before the central image and parity 1 after it,
		// so half the bursts show behind it and half in front.
		for(int i=0; i<8; ++i){
			if((i&0x1)==val&&animFrames[i]>=0){
				// Each burst shows frames 0 to 3, two ticks each, and its slot is freed (-1) after
				// the eighth tick.
				drawAnimFrame(bubbleX[i],bubbleY[i],animFrames[i]/2);
				animFrames[i]++;
				if(animFrames[i]>=8)
	      		   animFrames[i]=-1;				 
			}
		}
	 }
	 /**
	 * Draws a highlight disc with a lighter inner disc.
	 * @param centerX  screen x of the highlight center
	 * @param centerY  screen y of the highlight center
	 * @param frame    animation frame (0-based), larger = bigger
	 */
	static void drawHighlight(int centerX, int centerY, int frame){
		int highlightSize = (1+frame)*4;
		graphics.setColor(0xF0F000);
		graphics.fillArc(centerX-highlightSize, centerY-highlightSize, highlightSize*2, highlightSize*2, 0, 360);
		graphics.setColor(0xF0F0F0);
		graphics.fillArc(centerX-highlightSize/2, centerY-highlightSize/2, highlightSize, highlightSize, 0, 360);
	}
	
     static void drawAnimFrame(int x, int y, int frame){
		// Frames 0 to 7 of the 40-pixel strip in image 27, centred on (x, y); drawGame uses the
		// same strip for explosions.
		if( frame > 7) return ;
		drawClippedImage(graphics, getImage(27),x-20,  y-20,frame*40,0,40 , 40);
	}
     static void resetSlots(){
		for(int i=0; i < 8; ++i){
			 animFrames[i]=-1;
		}
		// countdown is the spawn interval in frames, which drawCountdown shortens toward 0.
		highlightFrame =  0;
		countdown = 8;
	 }
	 /**
	 * Finds the type-3 entry of the given side nearest to the given unit,
	 * counting only entries whose value 4 is set or whose value 3 is at least 127.
	 * @param partnerIdx  index of the unit to measure from
	 * @param side     side (0 or 1)
	 * @return index of the nearest entry, or -1 if none found
	 */
	static int findNearestUnit(int partnerIdx, int side){
		byte result=-1;
		long minDist = Long.MAX_VALUE;
		// Squared pixel distances are compared, so no root is taken; equal distances keep the
		// lower index.
		for(byte i=0; i < MAX_UNITS; ++i){
			if(buildingAttrs[side][8][i]!=-1&&
			buildingAttrs[side][0][i]==3&&
			(buildingAttrs[side][4][i]!=0||buildingAttrs[side][3][i]>=127)){
				long dist = (buildingStats[side][0][i]-unitStats[side][0][partnerIdx])*(buildingStats[side][0][i]-unitStats[side][0][partnerIdx])
					+(buildingStats[side][1][i]-unitStats[side][1][partnerIdx])*(buildingStats[side][1][i]-unitStats[side][1][partnerIdx]);
				if(dist<minDist){
					result=i;
					minDist=dist;
				}
			}
		}
		return result;
	}
	 
	 /**
	 * Finds the tile with terrain value above 1 closest to the nearest type-3 entry,
	 * the distance weighted by the cell cost for the side.
	 * Returns -1 if there is no such entry, and the unit's own tile if no tile qualifies.
	 */    
	static short findBestTile(byte npcIdx, byte side){
		 // Starts at the unit's own cell, which is what comes back if no cell qualifies.
		 char y = (char) (unitStats[side][1][npcIdx]>>5), x = (char) (unitStats[side][0][npcIdx]>>5);
		 long min = Long.MAX_VALUE;
		 int nearestBase = findNearestUnit(npcIdx, side);
		 if(nearestBase==-1){return -1;}
		 for(char yt = 0; yt < mapSize; ++yt){
		 	for(char xt =0; xt < mapSize; ++xt){
				if(hasSpace(yt,xt)){
					long dist = ((xt<<5)-(buildingStats[side][0][nearestBase]))*((xt<<5)-(buildingStats[side][0][nearestBase]))+((yt<<5)-(buildingStats[side][1][nearestBase]))*((yt<<5)-(buildingStats[side][1][nearestBase]));
					// The distance is scaled by 1 plus the sector's cell data, field 1 for side 0
					// and field 6 for side 1, sectors being 8 by 8 cells.
					dist = side==0?dist*(1+AppCanvas.cellData[xt/8][yt/8][1]):dist*(1+AppCanvas.cellData[xt/8][yt/8][6]);
					// Only classes 2 and 3 qualify, the cells inside carvePatch's ellipses.
					int safety = tileFlags[yt][xt]&0x3;
					if(safety>1 && dist<min){
						y = yt;
						x = xt;
						min = dist;
					}
				}
			}
		}
		// packShort packs row and column into one value for the caller.
		return AppCanvas.packShort(y,x);
	 }
	 
	 static byte findNearestEnemy(byte npcIdx, byte side){
		  int nearest = -1;
	 	  short min = Short.MAX_VALUE;
	 	  for(byte i =0; i < MAX_UNITS; ++i){
			// The range test compares squared distance with the squared visionRanges entry. Among
			// enemies in range, the one with the lowest value 2 is picked, not the closest one.
			if(buildingAttrs[1 - side][8][i]>-1&&(buildingStats[1 - side][0][i] - (unitStats[side][0][npcIdx]))*(buildingStats[1 - side][0][i] - (unitStats[side][0][npcIdx])) +
			(buildingStats[1 - side][1][i] - (unitStats[side][1][npcIdx]))*(buildingStats[1 - side][1][i]-(unitStats[side][1][npcIdx])) <
 			visionRanges[unitAttrs[side][0][npcIdx]][side]*visionRanges[unitAttrs[side][0][npcIdx]][side]&&
 			buildingStats[1 - side][2][i] < min){
				nearest = i;
				min = buildingStats[1 - side][2][i];
			}
		  }
		  return (byte)nearest;
	 }
	 static byte findNearestKind(byte npcIdx, byte side){
	 	int nearest = -1;
		short min = Short.MAX_VALUE;
		// Like findNearestEnemy, but only type-6 buildings of the other side count; the one with
		// the lowest health in range wins.
		for(byte i =0; i < MAX_UNITS; ++i){
			if(buildingAttrs[1 - side][8][i]>-1&&(buildingStats[1 - side][0][i]-(unitStats[side][0][npcIdx]))*(buildingStats[1 - side][0][i]-(unitStats[side][0][npcIdx])) +
			  (buildingStats[1 - side][1][i]-(unitStats[side][1][npcIdx]))*( buildingStats[1 - side][1][i]-(unitStats[side][1][npcIdx]) ) <
			  visionRanges[unitAttrs[side][0][npcIdx]][side]*visionRanges[unitAttrs[side][0][npcIdx]][side]&&
			  (buildingAttrs[1 - side][0][i]==6&&buildingStats[1 - side][2][i]<min)){
			 	nearest = i;
				min = buildingStats[1 - side][2][i];
			}
		}
		return (byte)nearest;
	 }
	 /** Picks the weakest enemy in range, preferring units whose type is not 0. */
	 static byte findTargetUnit(byte npcIdx, byte side){
	 	byte nearCiv=-1,nearest=-1;
		short minHealth=Short.MAX_VALUE,minCivHealth=Short.MAX_VALUE;
		for(byte i =0; i < MAX_UNITS; ++i){
			// Enemy units need bit 1 of row 11 and must be inside the searcher's vision range,
			// compared squared.
			if(unitAttrs[1 - side][8][i]>-1&&((unitStats[1 - side][11][i]&(0x1))!=0) &&
			((unitStats[1 - side][0][i]-(unitStats[side][0][npcIdx]))*(unitStats[1 - side][0][i]-(unitStats[side][0][npcIdx]))+
			(unitStats[1 - side][1][i]-(unitStats[side][1][npcIdx]))*(unitStats[1 - side][1][i]-unitStats[side][1][npcIdx])<
			visionRanges[unitAttrs[side][0][npcIdx]][side]*visionRanges[unitAttrs[side][0][npcIdx]][side])){
				if(unitAttrs[1 - side][0][i]!=0){
					if(unitStats[1 - side][2][i] < minHealth){
						nearest = i;
						minHealth = unitStats[1 - side][2][i];
					}
				}
				else{
				 if(unitStats[1 - side][2][i] < minCivHealth){
					nearCiv = i;
					minCivHealth = unitStats[1 - side][2][i];
				 }	
				}
			}
		}
		// Type 0 units are the fallback, chosen only when no other type is in range.
		if(nearest!=-1)
			return nearest;
		return nearCiv;
	 }
	 static byte findNearestOpponent(byte npcIdx, byte side){
	 	int nearest = -1;
		short min = Short.MAX_VALUE;
		for(byte i =0; i < MAX_UNITS; ++i){
			// Seen from a building: the enemy unit with the lowest health inside the building
			// type's vision range.
			if(unitAttrs[1 - side][8][i]>-1&&((unitStats[1 - side][11][i]&(0x1))!=0)){
			 	if((unitStats[1 - side][0][i]-(buildingStats[side][0][npcIdx]))*(unitStats[1 - side][0][i]-(buildingStats[side][0][npcIdx]))+
				(unitStats[1 - side][1][i]-(buildingStats[side][1][npcIdx]))*(unitStats[1 - side][1][i]-(buildingStats[side][1][npcIdx]))<
				visionRanges[buildingAttrs[side][0][npcIdx]][side]*visionRanges[buildingAttrs[side][0][npcIdx]][side]&&
				unitStats[1 - side][2][i] < min){
			 		nearest = i;
					min = unitStats[1 - side][2][i];
				}
			}
		}
		return (byte)nearest;
	 }
	 
	/**
	 * Handles a tap on an own unit or building under the cursor,
	 * on an enemy unit, or on empty ground.
	 */
    static void handleTap(){
		// Checked in order: own unit, own building, enemy unit, then ground. The first hit
		// returns.
		short worldX = (short) (cursorX+viewX), worldY = (short) (cursorY+viewY);
		int i = findUnitAt(worldX,worldY,0);
		System.out.println("i ="+i);
		if(i>-1){			
			// A type-0 unit opens the build panel (state 5); any other unit selects every
			// on-screen unit of its type.
			if(unitAttrs[0][0][i]==0)
			changeState(5);
			else
			selectUnitsOfType(unitAttrs[0][0][i]);
			return;		
		}
		i = findBuildingAt(worldX,worldY,0);
		if(i>-1){
			// Buildings below 127 in value 3, or with value 4 set, ignore the tap.
			if(buildingAttrs[0][3][i]<127){
				return;
			}
			else{
				// A finished building without a task opens its menu, state 6 + type - 3, so types
				// 3 to 7 map to states 6 to 10, with the row cursor and amounts reset.
				if(buildingAttrs[0][4][i]!=0)return;
				 resetMenuCursor();
				 resetOrderAmounts();
				changeState(6+buildingAttrs[0][0][i]-3);
				return;
			}
		}
		i = findUnitAt(worldX,worldY,1);
		if (i!=-1) {
			 // An enemy unit gets attack order 4 from the whole selection; empty ground gets order
			 // 3 toward that point.
			 applyToSlots(4,(byte)i,worldX,worldY,-1,-1);
		} 
		else
		 applyToSlots(3,-1,worldX,worldY,-1,-1);
	 }
    static void handleSelection(){
		short worldX = (short) (cursorX+viewX), worldY =(short)( cursorY+viewY);
			// In placement mode (5) the tap orders the first selected entry to build (action 8)
			// the chosen type, centred on the footprint: (world >> 5 << 5) + size * 16. Example:
			// worldX 100, size 2 gives 96 + 32 = 128. The mode ends even when the place is
			// refused.
			if(cursorMode ==  5 ){
				byte unitType = (byte)selectedBuildType;
				int row = (cursorY+viewY)>>5;
				int col = (cursorX+viewX)>>5;
				byte size = footprintSizes[unitType];
				if(canPlaceBlock(row,col,size,size))
					updateArmy(8,selectedUnits[0],0,unitType,(short)((((worldX)>>5)<<5)+(size<<4)),(short)((((worldY)>>5)<<5)+(size<<4)),-1,-1);
				cursorMode =  MODE_NONE;
				return;
			}
		// Side 0 is checked before side 1, and units before buildings, so an own entry under the
		// cursor takes priority.
		for(int i = 0 ;i < 2; ++i){	
			int u = findUnitAt(worldX,worldY,i); 
			if( u > -1 ){
				if(i==0){
					// Tapping a unit that is already selected counts as a second tap and goes to
					// handleTap.
					if((unitStats[i][11][u]&2)!=0){						
						handleTap();
						return;
					}
					// A damaged own unit gets repair order 11 when a type-0 unit is in the
					// selection; otherwise the tap selects it alone.
					if(unitStats[i][2][u] < maxHealth[unitAttrs[i][0][u]] && hasWorkerSelected()){
						applyToSlots(11,u,-1,-1,-1,-1);
					}
					else{
 						selectUnit(u,i);
					}
				} 
				else{
					// With a selection, an enemy unit is attacked (order 4); without one it is
					// shown in the panel.
					if(selectedUnitCount>0){						
						applyToSlots(4,u,-1,-1,-1,-1);
					}
					else{
						clearAllOwners();
						selectUnit(u,1);
					}
				}
				return;
			}
			u=findBuildingAt(worldX,worldY,i);
			if(u>-1){
				if(i==0){		
					if((buildingStats[i][3][u]&1)!=0){		
						handleTap();
						return;
					}
					// An own building still under construction (progress below 127, no task) gets
					// help order 9, and a damaged finished one repair order 10 when a type-0 unit
					// is selected.
					if(buildingAttrs[i][3][u]<127 && buildingAttrs[i][4][u]==0){
						applyToSlots(9,u,-1,-1,-1,-1);
					}
					else if(buildingStats[i][2][u] < maxHealth[buildingAttrs[i][0][u]] && hasWorkerSelected()){
						applyToSlots(10,u,-1,-1,-1,-1);
					}
					else
						selectBuilding(u,i);					
				}
				else{
					if(selectedUnitCount>0){						
						// With a selection, an enemy building is attacked with order 5; without
						// one it is shown in the panel.
						applyToSlots(5,u,-1,-1,-1,-1);
					}
					else{
						clearAllOwners();
						selectBuilding(u,1);
					}
				}
				return;
			}
		}
		// Empty ground: a cell under a positive terrain patch makes the selection mine there
		// (order 7), any other cell is a move (order 2), and with nothing selected the cell is
		// packed into pendingTargetIdx for the tile panel.
		int row = worldY>>5;
		int col = worldX>>5;
		if(inBounds(row,col)){
			 if(getLayerValue(row,col)>0&&selectedUnitCount>0)
				applyToSlots(7,-1,worldX,worldY,-1,-1);		
			 else{
			 	if(selectedUnitCount>0)
				applyToSlots(2,-1,worldX,worldY,-1,-1);
				else{
					clearAllOwners();
					pendingTargetIdx = AppCanvas.packShort(row,col);
				}
			 }
		}
	}
		
	static int computeAttack(int unit, int side, int toX, int toY, int step, int arriveRadius, int range){
		// The unit-table form of moveToward, with the same return codes.
		return moveToward(unit,side,toX,toY,step,arriveRadius,range,true); 
		
	}
	
	static void clearTargets(int targetHandle, int side){
		for(int i=0;i<2;++i){
			for(int j=0;j<MAX_UNITS;++j){
				// Every live unit of both sides whose target index equals the handle is checked;
				// the index alone decides, so the caller passes the removed building's slot.
				if(unitAttrs[i][8][j]!=-1){
					if(unitAttrs[i][6][j]==targetHandle){
						switch(unitAttrs[i][5][j]){
							// Mode 5 on the other side attacks the building: the shot line is
							// cleared and the unit resumes its stored action; a plain attack (5)
							// stops where it stands, and action 6 resumes mode 3.
							case 5:
								if(i!=side){							
									unitStats[i][11][j] |= 4; 
									unitStats[i][11][j] ^=4;
									switch(unitAttrs[i][4][j]){
										case 5:
											unitAttrs[i][5][j] = 3;
											unitStats[i][3][j]=unitStats[i][0][j];
											unitStats[i][4][j]=unitStats[i][1][j];
											break;
										case 6:
											unitAttrs[i][5][j] = 3;
											break;
										default:
											unitAttrs[i][5][j] = unitAttrs[i][4][j];
									}
									unitStats[i][7][j] = -1; 
									unitStats[i][8][j] = -1;

								}
								break;
								
							// Type-0 units of the same side building or repairing it (modes 9 and
							// 10) go idle.
							case 9:				
							case 10:
								if(i!=side)break;
								unitAttrs[i][5][j] = 0;
								unitAttrs[i][6][j] = -1;
								break;
						}					
					}
				}
			}
		}
	 }
	 static void releaseImages(int[] indices){
		for( int i = 0 ; i < indices.length; ++i){
			AppCanvas.iconImages[indices[i]] = null;
		}
		// loadedGroup is cleared so the next loadGroup does not release these ids a second time.
		loadedGroup = null;
		System.gc();
	}


	static void resetLinks(int targetHandle, int side){
		for(int i=0;i<2;++i){
			for(int j=0;j<MAX_UNITS;++j){
				if(unitAttrs[i][8][j]!=-1){
					if(unitAttrs[i][6][j]==targetHandle){
						switch(unitAttrs[i][5][j]){
							// Same-side units repairing the unit (mode 11) go idle.
							case 11:
								if(i!=side)break;
								unitAttrs[i][5][j] = 0;
								unitAttrs[i][6][j] = -1;
								break;							
							// Other-side units attacking it (mode 4) return to their stored order;
							// a plain attack (4) stops in place, and action 6 resumes mode 3.
							case 4:
								if(i!=side){
									unitStats[i][11][j] |= 4; 
									unitStats[i][11][j] ^=4;
									switch(unitAttrs[i][4][j]){
										case 4:
											unitAttrs[i][5][j] = 3;
											unitStats[i][3][j]=unitStats[i][0][j];
											unitStats[i][4][j]=unitStats[i][1][j];
											break;
										case 6:
											unitAttrs[i][5][j] = 3;
											break;
										default:
											unitAttrs[i][5][j] = unitAttrs[i][4][j];
									}
									unitStats[i][7][j] = -1;
									unitStats[i][8][j] = -1;
								}								
								break;
								
						}					
					}
				}
			}
			// Buildings of either side whose task target in row 9 matches lose shot bit 2.
			for(int j=0; j<MAX_UNITS; ++j)
			{
				if(buildingAttrs[i][8][j]!=-1){
					if(buildingAttrs[i][9][j]==targetHandle){ 
						buildingStats[i][3][j] |=2;
						buildingStats[i][3][j] ^=2;
					}
				}
			}
		}
	}

	static void releaseMiningCell(int npcIdx, int side){
		 // Only type-0 units hold cell levels. One in mode 7 frees the cell in rows 3 and 4; one
		 // still walking (mode 2) toward a mining order frees its destination in rows 5 and 6.
		 if(unitAttrs[side][0][npcIdx]!=0)return;
		 if(unitAttrs[side][5][npcIdx]==7) 
				decreaseCount((byte)(unitStats[side][4][npcIdx]>>5), (byte)(unitStats[side][3][npcIdx]>>5));
		 if(unitAttrs[side][5][npcIdx]==2 && unitAttrs[side][4][npcIdx]==7) 
				decreaseCount((byte)(unitStats[side][6][npcIdx]>>5), (byte)(unitStats[side][5][npcIdx]>>5));	
	}
	 static void initLevel(){
		adjustCount(true);	
		// The seed is kept in mapSeed, which saveState stores, so reloadLevel can rebuild the same
		// clearings after a load.
		mapSeed = (int) System.currentTimeMillis() ;
		generateMap(mapSeed);
		placePatches();	
		rebuildAll();
		adjustCount(false);
	}
    static void generateMap(int seed){
		// Seeding first makes the clearings, and the patches drawn next, depend only on the seed
		// and the size setting.
		random.setSeed(seed);
		// counters[0] picks the size: 0 gives 40 cells per side, and each step adds 8.
		mapSize = 32+ (AppCanvas.counters[0]+1)*8;
		int places = 28;	 	
		tileFlags=null;
		System.gc();
		// A fresh array starts every cell at class 0; 28 random circles of radius 5 to 9 then
		// become class 1.
		tileFlags = new byte[mapSize][mapSize];
	 	refreshTileFlags();
		 for( int i=0; i < places;++i){
			 int x = (Math.abs(random.nextInt()))%mapSize;
			 int y = (Math.abs(random.nextInt()))%mapSize;			
			carveCircle( x,y, 5+(Math.abs(random.nextInt()))%5);
		}	 	 
	}	
	static void placePatches(){
		// Old patches are dropped; 20 elliptical patches with radii of 1 or 2 follow from the same
		// random sequence.
		resetTerrain();
		entryCount = 20;
		entryData = new byte[entryCount][][];
		entryBounds = new byte[entryCount][4];
		for(int i=0; i < entryCount; ++i){	
			int x = (Math.abs(random.nextInt()))%mapSize;
			int y = (Math.abs(random.nextInt()))%mapSize;
			int xr = 1+(Math.abs(random.nextInt()))%2;
			int yr = 1+(Math.abs(random.nextInt()))%2;
			// Each patch keeps one value per cell of its box, and its bounds hold two corner
			// coordinates and two box sizes, the layout readEntries and saveRegions also use.
			entryData[i] = new byte[xr*2+1][yr*2+1];
			entryBounds[i][0] = (byte)(y-yr);
			entryBounds[i][1] = (byte)(x-xr);
			entryBounds[i][2] = (byte)(yr*2+1);
			entryBounds[i][3] = (byte)(xr*2+1);
			carvePatch(entryData[i],yr,xr,entryBounds[i][0],entryBounds[i][1]);
		}
	}
	static void carvePatch( byte[][]patch, int yr, int xr, int x, int y){
		int xc = xr;
		int yc = yr;
		for(int i = xc-xr;i<=xc+xr;++i){
			for(int j = yc-yr;j<=yc+yr;++j){
				// Ellipse test in integers: (i - xc)^2 yr^2 + (j - yc)^2 xr^2 <= xr^2 yr^2.
				if((i-xc)*(i-xc)*yr*yr+(j-yc)*(j-yc)*xr*xr<=yr*yr*xr*xr){
					// Cells inside get a random value 3 to 126: below 65 makes class 2, 65 and up
					// class 3, the split refreshTerrainFlags applies again when rebuilding.
					byte cell = (byte) (3+(Math.abs(random.nextInt()))%124);
					if(cell<65){
						if(inBounds(x+j,y+i)){
							tileFlags[y+i][x+j]&=~3;
							tileFlags[y+i][x+j]|=2;
							updateMapCell(y+i,x+j); 
						}
					}
					else{
						if(inBounds(x+j,y+i)){
				 			tileFlags[y+i][x+j]&=~3;
							tileFlags[y+i][x+j]|=3;
							updateMapCell(y+i,x+j);
						} 
					} 
					patch[i][j] = cell;
				}
				else{
					// Box cells outside the ellipse become class 1 and keep value 0.
					if(inBounds(x+j,y+i)){
						tileFlags[y+i][x+j]&=~3;
						tileFlags[y+i][x+j]|=1;
						updateMapCell(y+i,x+j);
					}
				}
			}
		}
	}
	static void carveCircle( int x, int y, int r){
	 for(int i=x-r; i <=x+r; ++i){
		 for(int j = y-r; j <=y+r; ++j ){
			  // The radius test includes the rim, and inBounds clips the circle to the map.
			  if(inBounds(i,j)&&(x-i)*(x-i)+(y-j)*(y-j)<=r*r){
				tileFlags[i][j]&=~3;
				tileFlags[i][j]|= 0x1;				
				updateMapCell( i,j);
				
			}
		 }
	 }
	}
	static int findBuildingAt(int x, int y, int side){
		for(int i=0; i < MAX_UNITS; ++i){
			// The hit box is half the type's size on each axis; the lowest slot under the point
			// wins.
			if(buildingAttrs[side][8][i]!=-1&&(Math.abs((buildingStats[side][0][i]-x))
			<=((unitSizes[buildingAttrs[side][0][i]])>>1) && 
			Math.abs((buildingStats[side][1][i]-y))<=((unitSizes[buildingAttrs[side][0][i]])>>1) )){
				return i;
			}
		}
		return -1;
	}
     static Image getImage(int iconId){
 		 return AppCanvas.iconImages[iconId];
 		 
 	 } 
 	 
 	 static int findFreeBuildingSlot(int side){
 		 for(int i = 0; i<MAX_UNITS; ++i){
 			 if(buildingAttrs[side][8][i]==-1) return i;
 		 }
 		 return -1;
 	 }
 	 
	 static int findFreeUnitSlot(int side)
	 {
		 for(int i = 0 ; i<MAX_UNITS; ++i){
			 if(unitAttrs[side][8][i]==-1)
				return i;
		 }
		 return -1;
	 }
 	 /** Returns the index of the first free slot, or -1 if all 12 are taken. */
	static int findFreeSlot()
	{	
		for (byte i = 0; i < 12; i++) 
		{
			if (selectedUnits[i] == -1)
			return i;
		}

		return -1;
	}
	/**
	 * Reads the 2-bit terrain type at logical grid cell (row, col).
	 *
	 * The bitmap packs two bits per cell, four cells per byte.
	 * Cell linear index = row * mapSize + col
	 *   bitIdx  = index * 2
	 *   byteIdx = bitIdx / 8
	 *   bitPos  = bitIdx % 8
	 *   result  = (packedBits[byteIdx] >> bitPos) & 3
	 */
	static int getCellLevel(int row, int col)
	{
	    /* Bounds check */
	    if (!inBounds(row, col)) return 0;

	    int bitIdx   = ((row * mapSize + col) << 1);
	    int byteIdx  = bitIdx / 8;
	    int bitPos   = bitIdx % 8;

	    return (packedBits[byteIdx] >> bitPos) & 3;
	}
   static int aiLevel;
   public static final byte[] FONT_PALETTE;
   static int[] builtValue;
   static int levelIndex;
   static int mode;
   public static final int MAX_UNITS2 = 64;
   static short[][] finishedCounts;
   static int[][] shotSpeeds;
   static long timeLeftMillis;
   static byte[][] researchLevels;
   static short[][] killCounts;
   static int mapMode;
   public static final int MAX_TICKS = 100;
   static int cursorIdx;
   static int cameraX;
   static int turnTimer;
   static int[] harvestTotal;
   static byte[] unitState;
   static String messageText2;
   public static final int FPS_TARGET = 60;
   public static final int MODE_NONE2 = 4;
   static int[] buildingsDestroyed;
   static int ownSelectedBuilding;
   static int selectedArmyIdx;
   static int pauseCounter;
   static byte[] scriptVars;
   static int[][] fireRanges;
   static int[][] attackDamage;
   static int[][] armorValues;
   static int[][] moveSpeeds;
   static int[] unitsDestroyed;
   static byte[] fogStates;
   static int displayedScore;
   static GameCanvas instance;
   static boolean campaignMode;
   static boolean gameInProgress;
   static boolean fullscreenFlag;
   static boolean fogOfWar;
   static int[] missionsWon;
   static int missionIndex;
   static long playedMillis;
   static int currentPlayer;
   static int flyerVelX;
   static int flyerVelY;
   static int flyerX;
   static int flyerY;
   static int splashFrame;
   static int introScene;
   static int sceneFrame;
   static int screenOffsetX;
   static boolean isPaused;
   static int lastEvent;
   static Image background;
   static Image introImage;
   static Image logoBack;
   static byte[] navyUnitsBytes;
   static byte runByte;
   static byte runLength;
   static int runStart;
   static byte chunkSizeByte;
   static int impactFrame;
   static int introTimer;

   static int getTileType(int x, int y) {
      if (!inBounds(x, y)) {
         return 0;
      } else {
         int t = tileFlags[x][y] & 3;
         if (t == 0) {
            return 0;
         } else if (getTileClass(x, y) == 0) {
            // Unseen cells (fog 0) show tile 5 whatever their class; class 0 is tile 0 whatever
            // the fog.
            return 5;
         } else if (getTileClass(x, y) == 1) {
            // Seen but not visible (fog 1): class 2 gives 6, class 3 gives 5, class 1 gives 4.
            return t == 2 ? 6 : (t == 3 ? 5 : (t == 0 ? 0 : 4));
         } else {
            // Visible: class 2 gives 3, class 3 gives 2, class 1 gives 1.
            return t == 2 ? 3 : (t == 3 ? 2 : 1);
         }
      }
   }

   static int getKeyAction(int keyCode) {
      // Keypad codes become the MIDP game actions: 2 to UP (1), 4 to LEFT (2), 6 to RIGHT (5), 8
      // to DOWN (6), 5 to FIRE (8); 1, 3, 7 and 9 give 3, 4, 7 and 13; 0, # and * keep their
      // character codes; soft keys -22 and -21 become 14 and 15. Other codes go through the
      // MIDlet's own mapping.
      return keyCode == 48 ? 48 : (keyCode == 49 ? 3 : (keyCode == 51 ? 4 : (keyCode == 55 ? 7 : (keyCode == 57 ? 13 : (keyCode == 35 ? 35 : (keyCode == 42 ? 42 : (keyCode == 53 ? 8 : (keyCode == 50 ? 1 : (keyCode == 52 ? 2 : (keyCode == 54 ? 5 : (keyCode == 56 ? 6 : (keyCode == -22 ? 14 : (keyCode == -21 ? 15 : GameMidlet.minisoyoGameAction(keyCode))))))))))))));
   }

   // Finds the next run of at least three equal bytes from the given offset;
   // returns (start << 8) + run length, or -1 when none is left.
   static int findRunLength(byte[] data, int from) {
      int length = data.length;

      for (int start = from; start <= length - 3; start++) {
         if (data[start] == data[start + 1] && data[start + 1] == data[start + 2]) {
            int packed = start << 8;
            byte runValue = data[start];
            int end = start + 3;

            // Runs stop at 127 bytes so the length fits a signed byte. Example: {7, 7, 7, 7, 2}
            // from 0 gives start 0, length 4, packed (0 << 8) + 4 = 4.
            while (end < Math.min(length, start + 127) && data[end] == runValue) {
               end++;
            }

            packed += end - start;
            // The cached fields describe the next run: runStart is its start offset, runByte its
            // byte value and runLength its length.
            runStart = start;
            runByte = runValue;
            runLength = (byte)(end - start);
            return packed;
         }
      }

      // With no run left, runStart points past the data, so every remaining byte counts as literal.
      runStart = length;
      runByte = 0;
      runLength = 0;
      return -1;
   }

   /**
    * With atRun set, this gives the run at pos (chunkTail = length, chunkEnd = value), or zeros
    * when pos is not at a run. Otherwise chunkSize gets the number of literal bytes before the
    * next run, at most 127. The cached run is reused and the data is rescanned only once pos has
    * passed it.
    */
   static void computeRunParams(byte[] data, int pos, boolean atRun) {
      if (atRun) {
         if (pos == runStart) {
            chunkTail = runLength;
            chunkEnd = runByte;
            return;
         }

         if (pos < runStart) {
            chunkTail = 0;
            chunkEnd = 0;
            return;
         }
      } else {
         if (pos == runStart) {
            chunkSize = 0;
            return;
         }

         if (pos < runStart) {
            if (runStart > pos + 127) {
               chunkSize = 127;
               return;
            } else {
               chunkSize = (byte)(runStart - pos);
               return;
            }
         }
      }

      // findRunLength leaves runStart at or beyond pos if pos is no more than data.length, so the
      // repeated call returns without recursing again.
      findRunLength(data, pos);
      computeRunParams(data, pos, atRun);
   }

   static int getLayerValue(int x, int y) {
      int layer = findLayerAt(x, y);
      // 0 when no patch covers the cell; otherwise the value stored in the topmost covering patch.
      return layer == -1 ? 0 : entryData[layer][x - entryBounds[layer][1]][y - entryBounds[layer][0]];
   }

   static int findLayerAt(int x, int y) {
      // Searching from the last entry down makes later patches cover earlier ones where they
      // overlap.
      for (int i = entryCount - 1; i >= 0; i--) {
         if (y >= entryBounds[i][0] && y < entryBounds[i][0] + entryBounds[i][2]
               && x >= entryBounds[i][1] && x < entryBounds[i][1] + entryBounds[i][3]) {
            return i;
         }
      }

      return -1;
   }

   static int findUnitAt(int x, int y, int owner) {
      for (int i = 0; i < MAX_UNITS; i++) {
         // A unit needs a live slot and bit 1 of row 11 to be picked, so a freshly added unit
         // cannot be tapped until that bit is set.
         if (unitAttrs[owner][8][i] != -1 && (unitStats[owner][11][i] & 1) != 0
                 && Math.abs(unitStats[owner][0][i] - x) <= unitSizes[unitAttrs[owner][0][i]] >> 1
                 && Math.abs(unitStats[owner][1][i] - y) <= unitSizes[unitAttrs[owner][0][i]] >> 1) {
            return i;
         }
      }

      return -1;
   }

   static int getTileHeightBits(int x, int y) {
      byte h = (byte)(tileFlags[x][y] >> 3);
      // The shift keeps the byte's sign, so a set top bit gives a negative value; adding 32
      // restores 0 to 31. Example: flags 0xF8 (-8) >> 3 = -1, plus 32 = 31.
      if (h < 0) {
         h = (byte)(h + 32);
      }

      return h;
   }

   // Two bits per cell, packed four cells to a byte.
   static int getTileBits(int x, int y) {
      int bitOffset = (x * mapSize + y) * 2;
      int byteIdx = bitOffset / 8;
      int bitShift = bitOffset % 8;
      return fogStates[byteIdx] >> bitShift & 3;
   }

   static int getTileClass(int x, int y) {
      // Cells outside the map read as visible (2), and so does every cell while fogOfWar is set;
      // otherwise the fog state is 0 unseen, 1 seen or 2 visible.
      if (!inBounds(x, y)) {
         return 2;
      } else {
         return fogOfWar ? 2 : getTileBits(x, y);
      }
   }

   static boolean hasWorkerSelected() {
      if (selectedUnitCount == 0) {
         return false;
      } else {
         // Only the 12 entries of slots are checked. -1 marks an empty entry; any other value
         // indexes player 0's columns in unitAttrs.
         for (int i = 0; i < 12; i++) {
            if (selectedUnits[i] != -1 && unitAttrs[0][0][selectedUnits[i]] == 0) {
               return true;
            }
         }

         return false;
      }
   }

   static boolean hasPendingEvents() {
      // True while anything is selected: own units, an own or enemy building, an enemy unit or a
      // tile.
      if (selectedUnitCount > 0) {
         return true;
      } else if (ownSelectedBuilding != -1) {
         return true;
      } else if (enemySelectedBuilding != -1) {
         return true;
      } else if (enemySelectedUnit != -1) {
         return true;
      } else if (pendingTargetIdx != -1) {
         return true;
      } else {
         return false;
      }
   }

   public void hideNotify() {
      // Going off screen pauses play; showNotify and resumeGame lift the pause only outside state
      // 3, where the pause overlay's key does it.
      GameMidlet.started = true;
      isPaused = true;
   }

   /**
    * Fields are read in exactly the order saveState writes them. A field added to one method must
    * go at the same place in the other, or every later value is misread. The size arguments must
    * match those in saveState.
    */
   static void loadState(DataInputStream stream) throws Exception {
      campaignMode = stream.readBoolean();
      mapSeed = stream.readInt();
      AppCanvas.readArray(stream, AppCanvas.counters, 0, 4);
      // counters[3] nonzero turns sound off, and music stops at once.
      musicOn = AppCanvas.counters[3] == 0;
      if (!musicOn) stopMusic();
      AppCanvas.readArray(stream, liveUnits, 0, 2);
      AppCanvas.readArray(stream, liveBuildings, 0, 2);
      AppCanvas.readArray(stream, popUsed, 0, 2);
      AppCanvas.readArray(stream, capacities, 0, 2);
      AppCanvas.readArray(stream, budget, 0, 2);
      AppCanvas.readArray(stream, killCounts, 2, 8);
      AppCanvas.readArray(stream, placedCounts, 2, 8);
      AppCanvas.readArray(stream, finishedCounts, 2, 8);
      viewX = stream.readInt();
      viewY = stream.readInt();
      cursorX = stream.readInt();
      cursorY = stream.readInt();
      mapSize = stream.readInt();
      AppCanvas.damageIndex = stream.readByte();
      aiLevel = stream.readInt();
      AppCanvas.readArray(stream, buildingsDestroyed, 0, 2);
      AppCanvas.readArray(stream, harvestTotal, 0, 2);
      timeLeftMillis = stream.readLong();
      lastTick = stream.readLong();
      bestQuickScore = stream.readLong();
      AppCanvas.readArray(stream, groups, 2, 7, 12);
      AppCanvas.readArray(stream, buildingStats, 2, 6, MAX_UNITS);
      AppCanvas.readArray(stream, buildingAttrs, 2, 10, MAX_UNITS);
      cursorMode = stream.readInt();
      mapMode = stream.readInt();
      AppCanvas.readArray(stream, unitsBuilt, 0, 2);
      AppCanvas.readArray(stream, unitsDestroyed, 0, 2);
      AppCanvas.readArray(stream, buildingCount, 0, 2);
      AppCanvas.readArray(stream, builtValue, 0, 2);
      AppCanvas.readArray(stream, researchLevels, 8, 2);
      AppCanvas.readArray(stream, missionsWon, 0, 5);
      AppCanvas.readArray(stream, attackDamage, 8, 2);
      AppCanvas.readArray(stream, armorValues, 8, 2);
      AppCanvas.readArray(stream, moveSpeeds, 8, 2);
      AppCanvas.readArray(stream, shotSpeeds, 8, 2);
      AppCanvas.readArray(stream, visionRanges, 8, 2);
      AppCanvas.readArray(stream, fireRanges, 8, 2);
      AppCanvas.readArray(stream, researchMask, 0, 2);
      pendingTargetIdx = stream.readInt();
      // The saved level also becomes missionIndex, which startLevel uses to reload the campaign.
      missionIndex = levelIndex = stream.readInt();
      AppCanvas.readArray(stream, scriptVars, 0, 10);
      encodedMap = AppCanvas.readBytes(stream, encodedMap);
      System.gc();
      AppCanvas.readArray(stream, selectedUnits, 0, 12);
      selectedUnitCount = stream.readInt();
      ownSelectedBuilding = stream.readInt();
      enemySelectedBuilding = stream.readInt();
      enemySelectedUnit = stream.readInt();
      AppCanvas.readArray(stream, unitStats, 2, 12, MAX_UNITS);
      AppCanvas.readArray(stream, unitAttrs, 2, 11, MAX_UNITS);
      // The patches are read with allocation, and startLevel then decodes encodedMap against them.
      readEntries(stream, false);
      readExtraState(stream);
      startLevel();
   }

   static void saveState(DataOutputStream stream) throws Exception {
      // encodeMap runs first because encodedMap is written in the middle of the stream.
      encodeMap();
      stream.writeBoolean(campaignMode);
      stream.writeInt(mapSeed);
      AppCanvas.writeArray(stream, AppCanvas.counters, 0, 4);
      AppCanvas.writeArray(stream, liveUnits, 0, 2);
      AppCanvas.writeArray(stream, liveBuildings, 0, 2);
      AppCanvas.writeArray(stream, popUsed, 0, 2);
      AppCanvas.writeArray(stream, capacities, 0, 2);
      AppCanvas.writeArray(stream, budget, 0, 2);
      AppCanvas.writeArray(stream, killCounts, 2, 8);
      AppCanvas.writeArray(stream, placedCounts, 2, 8);
      AppCanvas.writeArray(stream, finishedCounts, 2, 8);
      stream.writeInt(viewX);
      stream.writeInt(viewY);
      stream.writeInt(cursorX);
      stream.writeInt(cursorY);
      stream.writeInt(mapSize);
      stream.writeByte(AppCanvas.damageIndex);
      stream.writeInt(aiLevel);
      AppCanvas.writeArray(stream, buildingsDestroyed, 0, 2);
      AppCanvas.writeArray(stream, harvestTotal, 0, 2);
      stream.writeLong(timeLeftMillis);
      stream.writeLong(lastTick);
      stream.writeLong(bestQuickScore);
      AppCanvas.writeArray(stream, groups, 2, 7, 12);
      AppCanvas.writeArray(stream, buildingStats, 2, 6, MAX_UNITS);
      AppCanvas.writeArray(stream, buildingAttrs, 2, 10, MAX_UNITS);
      stream.writeInt(cursorMode);
      stream.writeInt(mapMode);
      AppCanvas.writeArray(stream, unitsBuilt, 0, 2);
      AppCanvas.writeArray(stream, unitsDestroyed, 0, 2);
      AppCanvas.writeArray(stream, buildingCount, 0, 2);
      AppCanvas.writeArray(stream, builtValue, 0, 2);
      AppCanvas.writeArray(stream, researchLevels, 8, 2);
      AppCanvas.writeArray(stream, missionsWon, 0, 5);
      AppCanvas.writeArray(stream, attackDamage, 8, 2);
      AppCanvas.writeArray(stream, armorValues, 8, 2);
      AppCanvas.writeArray(stream, moveSpeeds, 8, 2);
      AppCanvas.writeArray(stream, shotSpeeds, 8, 2);
      AppCanvas.writeArray(stream, visionRanges, 8, 2);
      AppCanvas.writeArray(stream, fireRanges, 8, 2);
      AppCanvas.writeArray(stream, researchMask, 0, 2);
      stream.writeInt(pendingTargetIdx);
      stream.writeInt(levelIndex);
      AppCanvas.writeArray(stream, scriptVars, 0, 10);
      AppCanvas.writeBytes(stream, encodedMap);
      AppCanvas.writeArray(stream, selectedUnits, 0, 12);
      stream.writeInt(selectedUnitCount);
      stream.writeInt(ownSelectedBuilding);
      stream.writeInt(enemySelectedBuilding);
      stream.writeInt(enemySelectedUnit);
      AppCanvas.writeArray(stream, unitStats, 2, 12, MAX_UNITS);
      AppCanvas.writeArray(stream, unitAttrs, 2, 11, MAX_UNITS);
      saveRegions(stream);
      saveExtraData(stream);
   }

   static void waitFrame() {
      try {
         // Used by the splash loops: repaint, let other threads run and sleep 10 ms, ignoring
         // interruptions.
         flushRepaint();
         Thread.yield();
         Thread.sleep(10L);
      } catch (Exception ignore) {
      }
   }

   static void incrementTileLevel(int x, int y) {
      byte h = (byte)getTileHeightBits(x, y);
      // Clears bits 3 and up, then writes back the count raised by one, stopping at 31.
      tileFlags[x][y] = (byte)(tileFlags[x][y] & ~-8);
      if (h < 31) {
         h++;
      }

      tileFlags[x][y] = (byte)(tileFlags[x][y] | h << 3);
   }

   static void initScreen() {
      GameMidlet.game.setFullScreenMode(true);
      fullscreenFlag = true;
      currentFrame = 0;
      introTimer = 55;
      impactFrame = 0;
      // Each logo loads only when not already held; the game thread starts only once, since
      // gameThread stays set.
      if (logoImage1 == null) {
         logoImage1 = AppCanvas.loadImage("/res/logo1.png");
      }

      if (logoImage2 == null) {
         logoImage2 = AppCanvas.loadImage("/res/logo2.png");
      }

      if (logoImage3 == null) {
         logoImage3 = AppCanvas.loadImage("/res/logo.png");
      }

      if (gameThread == null) {
         gameThread = new Thread(instance);
         gameThread.start();
      }
   }

   static void resetState() {
      lastTick = -1L;

      for (int player = 0; player < 2; player++) {
         // Both sides start with 5 population, no entries, no money and the base tables below,
         // indexed [type][side].
         capacities[player] = 5;
         popUsed[player] = 0;
         liveUnits[player] = 0;
         liveBuildings[player] = 0;

         for (int kind = 0; kind < 8; kind++) {
            placedCounts[player][kind] = 0;
            finishedCounts[player][kind] = 0;
            killCounts[player][kind] = 0;
         }

         buildingsDestroyed[player] = 0;
         unitsBuilt[player] = 0;
         unitsDestroyed[player] = 0;
         buildingCount[player] = 0;
         builtValue[player] = 0;
         harvestTotal[player] = 0;
         // Vision and fire ranges are in pixels: a vision of 128 is 4 cells once shifted right by
         // 5.
         attackDamage[0][player] = 4;
         attackDamage[1][player] = 32;
         attackDamage[2][player] = 64;
         attackDamage[6][player] = 96;
         armorValues[0][player] = 1;
         armorValues[1][player] = 2;
         armorValues[2][player] = 8;
         armorValues[3][player] = 2;
         armorValues[4][player] = 2;
         armorValues[5][player] = 2;
         armorValues[6][player] = 4;
         armorValues[7][player] = 2;
         moveSpeeds[0][player] = 16;
         moveSpeeds[1][player] = 16;
         moveSpeeds[2][player] = 10;
         shotSpeeds[0][player] = 16;
         shotSpeeds[1][player] = 16;
         shotSpeeds[2][player] = 12;
         shotSpeeds[6][player] = 16;
         visionRanges[0][player] = 128;
         visionRanges[1][player] = 160;
         visionRanges[2][player] = 144;
         visionRanges[3][player] = 144;
         visionRanges[4][player] = 144;
         visionRanges[5][player] = 144;
         visionRanges[6][player] = 160;
         visionRanges[7][player] = 100;
         fireRanges[0][player] = 16;
         fireRanges[1][player] = 128;
         fireRanges[2][player] = 150;
         fireRanges[6][player] = 144;

         for (int kind = 0; kind < 8; kind++) {
            researchLevels[kind][player] = 0;
         }

         researchMask[player] = 0;
         budget[player] = 0;
      }

      // Every slot is freed and every selection and group emptied before any new entry is placed.
      selectedUnitCount = 0;
      ownSelectedBuilding = -1;
      enemySelectedBuilding = -1;
      enemySelectedUnit = -1;
      clearArmies();
      clearCities();
      clearAllGroups();
      clearAllOwners();
      messages = new Vector();
      messageTiles = new Vector();
      currentPlayer = -1;
      lastEvent = -1;
      turnTimer = 35;
      messageText = "";
      messageText2 = null;
   }

   static void buildTileLayer() {
      if (mapSize != 0) {
         adjustCount(true);
         // One 32-pixel cell of sheet 15 per map cell; TiledLayer.setCell takes (column, row), the
         // reverse of getTileType's (row, column).
         tileLayer = new TiledLayer(mapSize, mapSize, getImage(15), 32, 32);
         tileLayer.fillCells(0, 0, mapSize, mapSize, 0);

         for (int row = 0; row < mapSize; row++) {
            for (int col = 0; col < mapSize; col++) {
               tileLayer.setCell(col, row, getTileType(row, col));
            }
         }

         adjustCount(false);
      }
   }

   static void allocTileBuffer() {
      // Two bits per cell: a 40-cell map needs 1600 * 2 / 8 = 400 bytes.
      packedBits = new byte[mapSize * mapSize >> 2];
   }

   static void spawnStartUnits() {
      budget[0] = 2200;
      budget[1] = 2200;
      int[] corners = new int[2];
      // The eight outer sectors of a 3 by 3 split form a ring numbered 0 to 7. The other side's
      // ring position is 2 to 5 steps on from the player's, so the two never share a sector.
      corners[0] = Math.abs(random.nextInt()) % 8;
      corners[1] = (corners[0] + Math.abs(random.nextInt()) % 4 + 2) % 8;
      int[] baseRow = new int[]{0, 0};
      int[] baseCol = new int[]{0, 0};
      int[] offsetRow = new int[]{Math.abs(random.nextInt()) % (mapSize / 3), Math.abs(random.nextInt()) % (mapSize / 3)};
      int[] offsetCol = new int[]{Math.abs(random.nextInt()) % (mapSize / 3), Math.abs(random.nextInt()) % (mapSize / 3)};
      int[] startRow = new int[]{0, 0};
      int[] startCol = new int[]{0, 0};
      // sectorOf gives the sector row of a ring position, and the position two further on gives
      // the column. Example: 0 is row 0, column sectorOf[2] = 0 (top left); 3 is row 1, column
      // sectorOf[5] = 2 (middle right).
      int[] sectorOf = new int[]{0, 0, 0, 1, 2, 2, 2, 1};

      for (int player = 0; player < 2; player++) {
         baseRow[player] = sectorOf[corners[player]] * (mapSize / 3);
         baseCol[player] = sectorOf[(corners[player] + 2) % 8] * (mapSize / 3);
         startRow[player] = baseRow[player] + offsetRow[player];
         startCol[player] = baseCol[player] + offsetCol[player];
      }

      // Each side gets one free type-0 unit at a random cell inside its sector, placed in pixels
      // (cell << 5) and marked complete (127).
      int unit = placeUnit(0, 0, startCol[0] << 5, startRow[0] << 5, true);
      finishedCounts[0][0]++;
      unitAttrs[0][3][unit] = 127;
      // findUnitAt requires bit 0 before a unit can be picked.
      unitStats[0][11][unit] |= 1;
      selectUnit(unit, 0);
      // The view centres on the player's first unit.
      setViewCenter(startCol[0] << 5, startRow[0] << 5);
      int enemyUnit = placeUnit(0, 1, startCol[1] << 5, startRow[1] << 5, true);
      unitAttrs[1][3][enemyUnit] = 127;
      unitStats[1][11][enemyUnit] |= 1;
      finishedCounts[1][0]++;
   }

   static void newGame() {
      // Order: clear the AI and the side tables, build the map, reset the AI grid, start the logic
      // loop, then place the first units.
      AppCanvas.reset();
      resetState();
      initLevel();
      AppCanvas.resetMap(1);
      AppCanvas.setLevel(AppCanvas.counters[1]);
      startThread();
      spawnStartUnits();
      campaignMode = false;
      AppCanvas.blocks = null;
      // A quick game in play is saved with the progress and can be continued.
      gameInProgress = true;
      missionIndex = 0;
      tileLayer = null;
   }

   static void startLevel() {
      // Sectors are 8 cells, so the AI grid has mapSize / 8 per side.
      AppCanvas.gridSize = (byte)(mapSize / 8);
      AppCanvas.resetMap(AppCanvas.damageIndex);
      startThread();
      messages = new Vector();
      messageTiles = new Vector();
      turnTimer = 35;
      tileLayer = null;
      // The map is decoded from encodedMap only if gameInProgress was already true; the first call only
      // sets it. With campaignMode set and missionIndex -1, the method returns before gameInProgress is set.
      if (gameInProgress) {
         if (campaignMode) {
            if (missionIndex == -1) {
               return;
            }

            AppCanvas.loadCampaign(missionIndex, true);
         } else {
            startMusic();
            reloadLevel();
         }

         loadLevel(encodedMap);
         revealOwnSight();
      }

      gameInProgress = true;
   }

   static void buildTileFlags() {
      fogStates = new byte[mapSize * mapSize >> 2];
      // watchers counts the player's sight sources per cell, so setVisibility keeps a cell visible
      // while any source still sees it.
      watchers = new byte[mapSize][mapSize];

      for (int row = 0; row < mapSize; row++) {
         for (int col = 0; col < mapSize; col++) {
            setFogState(row, col, 0);
         }
      }
   }

   static void resetCounters() {
      displayedScore = 0;
      pauseCounter = 0;
   }

   static void applyUpgrade(int upgrade, int player) {
      // Item 0 adds 2 to type 0's speed, item 3 widens the sight of types 0, 1, 2 and 6 by one
      // cell, item 4 adds 16 to the fire range of types 1, 2 and 6, item 5 adds 4 to their damage,
      // item 6 adds 2 armour to every type. Items 1, 2 and 7 change none of these tables here.
      switch (upgrade) {
         case 0:
            moveSpeeds[0][player] += 2;
            break;
         case 3:
            refreshSlot(0, player);
            refreshSlot(1, player);
            refreshSlot(2, player);
            refreshSlot(6, player);
            break;
         case 4:
            fireRanges[1][player] += 16;
            fireRanges[2][player] += 16;
            fireRanges[6][player] += 16;
            break;
         case 5:
            attackDamage[1][player] += 4;
            attackDamage[2][player] += 4;
            attackDamage[6][player] += 4;
            break;
         case 6:
            armorValues[0][player] += 2;
            armorValues[1][player] += 2;
            armorValues[2][player] += 2;
            armorValues[3][player] += 2;
            armorValues[4][player] += 2;
            armorValues[5][player] += 2;
            armorValues[6][player] += 2;
            armorValues[7][player] += 2;
            break;
         case 7:
            moveSpeeds[1][player] += 0;
            moveSpeeds[2][player] += 0;
            break;
      }
   }

   static void renderFrame() {
      drawBackground();
      // Scene 0 is drawStatusBar's animation, 1 the burst countdown, 2 the map reveal; the
      // typewriter caption is drawn under each.
      if (introScene == 0) {
         drawStatusBar();
      } else if (introScene == 1) {
         drawCountdown();
      } else if (introScene == 2) {
         drawIntro();
      }

      graphics.setClip(0, 0, SCREEN_WIDTH, 204);
      AppCanvas.typewriterStep();
      sceneFrame++;
   }

   static void drawFlyingObject() {
      // flyerX and flyerY are 16.16 fixed point. flyerVelY grows by 2048 each frame, so the
      // vertical speed rises by 1/32 pixel per frame.
      int objX = flyerX >> 16;
      int objY = flyerY >> 16;
      // impactFrame stays 0 until the object's lower edge first passes y 80, then keeps that frame
      // number.
      if (objY + 20 > 80 && impactFrame == 0) {
         impactFrame = sceneFrame;
      }

      objY += 40;
      if (sceneFrame % 4 == 0) {
         addBubble(objX + 10, objY + 10);
      }

      drawClippedImage(graphics, getImage(38), screenOffsetX + objX, objY, 0, 0, 40, 40);
      // setScreen(0) starts it 48 pixels left and 18 pixels above the scene, moving 2 pixels right
      // and half a pixel down per frame.
      flyerX += flyerVelX;
      flyerY += flyerVelY;
      flyerVelY += 2048;
   }

   static void animateCharacter() {
      // A 32-step cycle, one step per 4 frames: steps 0 to 7 climb to frame 3 and hold there, and
      // steps 8 to 15 fold to 11 - step (3 down to -4).
      int step = sceneFrame / 4 & 0x1F;
      boolean secondHalf = (step & 16) != 0;
      step = step & 15;
      if (step >= 8) {
         step = 11 - step;
      }

      boolean blink = false;
      if (step > 3) {
         step = 3;
      }

      // Negative steps rest on frame 0, and in the second half of the cycle the even ones blink.
      // Example: sceneFrame 116 gives step 29, second half, 13 folds to -2, so a blink.
      if (step < 0) {
         if ((step & 1) == 0 && secondHalf) {
            blink = true;
         }

         step = 0;
      }

      drawCharacter(step, blink);
   }

   static void drawCharacter(int frame, boolean blink) {
      // Frames are 46 pixels wide and a step shows frame step + 1; a blink shows frame 0 plus a 22
      // by 11 patch from x 230, drawn 40 pixels to the left.
      if (blink) {
         frame = 0;
      } else {
         frame++;
      }

      drawClippedImage(graphics, getImage(22), screenOffsetX + 120, 86, frame * 46, 0, 46, 42);
      if (blink) {
         drawClippedImage(graphics, getImage(22), screenOffsetX + 80, 84, 230, 0, 22, 11);
      }
   }

   static void drawBackground() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, SCREEN_WIDTH, 204);
      Image tile = getImage(12);
      int width = tile.getWidth();
      int height = tile.getHeight();
      // Enough whole tiles to cover the 176 by 124 scene band from y 40; the clip stays set for
      // the scene drawing that follows.
      int columns = (SCREEN_WIDTH + width - 1) / width;
      int rows = (124 + height - 1) / height;
      graphics.setClip(screenOffsetX, 40, SCREEN_WIDTH, 124);

      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < columns; col++) {
            graphics.drawImage(tile, screenOffsetX + col * width, 40 + row * height, 4 | 16);
         }
      }
   }

   static void drawSpotlight() {
      // The radius grows 20 pixels per frame since impactFrame, reaching 80 three frames after it.
      // It only has meaning once impactFrame is set.
      int radiusX = 1 + sceneFrame - impactFrame;
      radiusX *= 20;
      int radiusY = radiusX;
      graphics.setColor(15790080);
      graphics.fillArc(screenOffsetX + 88 - radiusX, 140 - radiusY, radiusX * 2, radiusY * 2, 0, 180);
      graphics.setColor(15790320);
      graphics.fillArc(screenOffsetX + 88 - radiusX / 2, 140 - radiusY / 2, radiusX, radiusY, 0, 180);
   }

    public static int repeatDelay;
    public static int pressDelay;
    static int messageTimer;

    public static final int COLUMN_THREE = 3;


    static boolean inBattle;

    public static final int RETRY_LIMIT = 3;
    static byte[] charMap;
    public static final int[] INTRO_GAME_IMAGES;
    static int[][] introTiles;
    static int worldOffsetY;

    static int[][] sprites;
    static String[] storyTexts;
    public static int keyBits;
    public long lastPressTime;
    public long lastReleaseTime;
    static int currentKey;
    static int currentOrder;
    public static final int HEIGHT_MARK = 186;

    /**
     * 绘制状态栏
     */
    static void drawStatusBar() {
        if (sceneFrame % 2 == 0) {
            AppCanvas.updateAnimation();
        }

        AppCanvas.drawHalo(cameraX + 0 + 140, 60, 0, 4);

        graphics.drawImage(getImage(46), cameraX + 0, 134, Graphics.BOTTOM | Graphics.LEFT);

        if (impactFrame > 0) {
            drawSpotlight();
        }
        // flyerY >> 16 is the integer part. The object appears only after 100 frames and
        // while that part is below 80.
        if (sceneFrame > 100 && flyerY >> 16 < 80) {
            drawFlyingObject();
        }
        if (impactFrame == 0) {
            drawBubbles();
        }
        graphics.drawImage(getImage(45), cameraX + 0, 164, Graphics.BOTTOM | Graphics.LEFT);
        animateCharacter();

        // When impactFrame > 0, the screen leaves impactFrame+10 frames later.
        if (impactFrame > 0 && sceneFrame > impactFrame + 10) {
            setScreen(1);
        }
    }

    /**
     * 绘制引导页
     */
    static void drawIntro() {
        // For frames 0 to 7 the band is filled grey, from 224 down to 0 in steps of 32, before the
        // map is drawn over it.
        if (sceneFrame < 8) {
            int brightness = (7 - sceneFrame) * 0x20;
            graphics.setColor((brightness << 16) | (brightness << 8) | brightness);
            graphics.fillRect(0, 40, SCREEN_WIDTH, 124);
        }
        drawWorld(worldOffsetY);
        // The map slides down 4 pixels a frame from -300 and rests at 0 after 75 frames.
        if (worldOffsetY < 0) {
            worldOffsetY += 4;
        }
    }

    static void drawTile(int x, int y) {
        drawClipped(getImage(15), x, y, 0, 0, 32, 32);
    }

    /**
     * 绘制世界（在纵向偏移位置）
     */
    static void drawWorld(int offsetY) {
        // Rows are 32 pixels apart and move with offsetY; sprites use 16-pixel units from the same
        // offset.
        for (int row = 0; row < introTiles.length; row++) {
            int[] rowCells = introTiles[row];
            for (int col = 0; col < rowCells.length; col++) {
                int x = col * 32;
                int y = offsetY + (row * 32);
                if (rowCells[col] == 1) {
                    drawTile(x, y);
                }
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            int[] sprite = sprites[i];
            drawClipped(getImage(sprite[0]), sprite[1] * 16, offsetY + (sprite[2] * 16), sprite[3], sprite[4], sprite[5], sprite[6]);
        }
    }

    static void drawCountdown() {
        if (getImage(47) == null) {
            return;
        }
        // The larger highlight (20 times highlightFrame) goes behind the image and a half-size one
        // (10 times) in front.
        if (highlightFrame > 0) {
            drawHighlight(88, 102, highlightFrame * 20);
        }
        animateParity(0);
        graphics.drawImage(getImage(47), 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        animateParity(1);
        if (highlightFrame > 0) {
            drawHighlight(88, 102, highlightFrame * 10);
        }
        if (countdown > 0) {
            // Spawns every countdown frames and shortens the interval when the quotient is a
            // multiple of 3. At 0, highlightFrame rises each frame, and after 16 frames the screen
            // switches.
            if (sceneFrame % countdown == 0) {
                spawnAtRandom();
                if ((sceneFrame / countdown) % 3 == 0) {
                    countdown--;
                }
            }
        } else {
            highlightFrame++;
            if (highlightFrame > 15) {
                setScreen(2);
            }
        }
    }

    /**
     * 切换场景
     */
    static void setScreen(int scene) {
        flushBuffer();
        introScene = scene;
        sceneFrame = 0;
        if (scene == 0) {
            flyerX = -3145728;
            flyerY = -1179648;
            flyerVelX = 131072;
            flyerVelY = 32768;
            clearBubbles();
            impactFrame = 0;
        } else if (scene == 1) {
            // Scene 1 clears the burst slots and sets the first spawn interval of 8 frames.
            resetSlots();
        } else if (scene == 2) {
            worldOffsetY = -300;
        }
        // scene must index storyTexts.
        AppCanvas.initTypewriter(0, 164, SCREEN_WIDTH, 40, storyTexts[scene], 0);
    }

    /**
     * 重试：重新开始
     */
    static void retry() {
        resetGame();
    }

    static void drawClipped(Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // The clip is limited to the 176x124 play area, then to the destination rectangle. The
        // source offset (srcX, srcY) lands at (x, y), and the full 176x204 clip is restored
        // afterwards.
        graphics.setClip(cameraX + 0, 40, SCREEN_WIDTH, 124);
        graphics.clipRect(cameraX + x, y, width, height);
        graphics.drawImage(image, (cameraX + x) - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, SCREEN_WIDTH, 204);
    }

    /**
     * 重置游戏状态到开始画面
     */
    static void resetGame() {
        // Queued keys are dropped, the intro restarts at scene 0 in state 11 and the frame budget
        // returns to 100 ms.
        clearCommands();
        setScreen(0);
        changeState(11);
        gameInProgress = false;
        frameBudget = 100;
    }

    /**
     * 游戏结束场景更新
     */
    static void updateStage() {
        if (gameAction == 8 || gameAction == 14) {
            clearCommands();
            // Keys in a scene's first four frames are ignored, so a key held from the previous
            // screen does not skip it.
            if (sceneFrame > 4) {
                flushBuffer();
                AppCanvas.initGame();
            }
        }
    }

    static void flushBuffer() {
    }


    // ---- 辅助工具方法 ----

    /**
     * 判断单位所在区域是否有障碍物
     */
    static boolean isAreaBlocked(int slot, int side) {
        // Positions are in 1/32 tile units. The footprint is a square of size tiles from the size
        // table.
        int top = buildingStats[side][1][slot] >> 5;
        int left = buildingStats[side][0][slot] >> 5;
        byte size = footprintSizes[buildingAttrs[side][0][slot]];
        for (int row = top; row < top + size; row++) {
            for (int col = left; col < left + size; col++) {
                // True as soon as one footprint cell is visible (class 2); drawGame draws the
                // building only then.
                if (getTileClass(row, col) == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查地图格子可通行性
     */
    static boolean isWalkable(int x, int y) {
        // 判断坐标是否在地图范围
        if (!inBounds(x, y)) {
            return false;
        }
        // 低2位必须为1
        if ((tileFlags[x][y] & 3) == 1) {
            // 第3位(障碍标志)为true时，地图格子视为不可通行
            if ((tileFlags[x][y] & 4) != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 检查矩形区域是否全部可通行
     */
    static boolean canPlaceBlock(int x, int y, int height, int width) {
        // The whole block must lie inside the map; then every cell must be walkable (class 1 and
        // not taken) and already seen.
        if (x < 0 || x > mapSize - width || y < 0 || y > mapSize - height) {
            return false;
        }
        for (int cellY = y; cellY < y + height; cellY++) {
            for (int cellX = x; cellX < x + width; cellX++) {
                if (!isWalkable(cellX, cellY) || getTileClass(cellX, cellY) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查起点在图内且区域可通行
     */
    static boolean canMoveTo(int x, int y, int height, int width) {
        // Only the first cell is bounds-checked here; isWalkable refuses cells outside the map for
        // the rest.
        if (!inBounds(x, y)) {
            return false;
        }
        for (int cellY = y; cellY < y + height; cellY++) {
            for (int cellX = x; cellX < x + width; cellX++) {
                if (!isWalkable(cellX, cellY)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断Tile类型是否不为1、2、16
     */
    static boolean isLandTile(int i) {
        return (i == 1 || i == 2 || i == 16) ? false : true;
    }

    /**
     * 边界检查
     */
    static boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < mapSize && y < mapSize;
    }

    /**
     * 像素级视口裁剪（扩展margin）
     */
    static boolean isOnScreen(int x, int y, int margin) {
        // The viewport is 176x136, widened by margin on every side. Edges are inclusive.
        if (x < viewX - margin) {
            return false;
        }
        if (x > viewX + SCREEN_WIDTH + margin) {
            return false;
        }
        if (y < viewY - margin) {
            return false;
        }
        return y <= (viewY + 136) + margin;
    }

    /**
     * 判断坐标是否在视口内
     */
    static boolean isVisible(int x, int y) {
        return isOnScreen(x, y, 0);
    }

    static boolean onBoundary(int i, int i2) {
        for (int i3 = entryCount - 1; i3 >= 0; i3--) {
            if ((i == entryBounds[i3][0] && i2 >= entryBounds[i3][1] && i2 <= entryBounds[i3][1] + 6) || (i == entryBounds[i3][0] + 6 && i2 >= entryBounds[i3][1] && i2 <= entryBounds[i3][1] + 6) || ((i2 == entryBounds[i3][1] && i >= entryBounds[i3][0] && i <= entryBounds[i3][0] + 6) || (i2 == entryBounds[i3][1] + 6 && i >= entryBounds[i3][0] && i <= entryBounds[i3][0] + 6))) {
                return true;
            }
        }
        return false;
    }

    static boolean isBlockedUnit(int slot, int side) {
        // True when the cell under the unit is visible; drawGame draws the unit only then.
        return getTileClass(unitStats[side][1][slot] >> 5, unitStats[side][0][slot] >> 5) == 2;
    }

    static boolean isBlockedAt(int x, int y) {
        // The same visibility test for a pixel position.
        return getTileClass(y >> 5, x >> 5) == 2;
    }

    static void closeResource() {
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
        resourceStream = null;
        System.gc();
    }

    static void openResource(String path) {
        try {
            resourceStream = instance.getClass().getResourceAsStream(path);
        } catch (Exception e) {
        }
    }

    static byte[] readResource() {
        try {
            // Each record is a 2-byte little-endian length followed by that many bytes. Example:
            // 0x10 0x02 gives 0x0210 = 528 bytes. Any error, including a missing stream, returns
            // null.
            int lowByte = resourceStream.read();
            int length = (resourceStream.read() << 8) + lowByte;
            byte[] data = new byte[length];
            AppCanvas.readBytesFully(resourceStream, data, 0, length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 单位分离逻辑
     */
    static void separateUnits(int unit, int side) {
        // A worker going to or at its ore cell (mode 7) pushes no one: up to CAP_LEVEL workers
        // mine a cell together, and a push every step would keep them from ever reaching it.
        if (unitAttrs[side][5][unit] == 7) {
            return;
        }
        byte size = unitSizes[unitAttrs[side][0][unit]];
        for (int otherSide = 0; otherSide < 2; otherSide++) {
            for (int other = 0; other < MAX_UNITS; other++) {
                if (unitAttrs[side][8][unit] != -1 && ((other != unit || otherSide != side) && ((other != unitAttrs[side][6][unit] || otherSide != 1 - side) && (other != unitAttrs[side][6][unit] || otherSide != side)))) {
                    int dx = unitStats[side][0][unit] - unitStats[otherSide][0][other];
                    int dy = unitStats[side][1][unit] - unitStats[otherSide][1][other];
                    if (Math.abs(dx) <= size && Math.abs(dy) <= size) {
                        // Push strength is size*size/(d*d+1); the +1 keeps units on the same spot from
                        // dividing by zero. The parity of row 8 adds +1 to one axis and -1 to the
                        // other. Example: size=8, dx=3, dy=0, even value gives x push (3-1)*64/10=12
                        // and y push 1*64/10=6.
                        int pushX = (dx >= 0 ? 1 : -1) * (Math.abs(dx) + (2 * (unitAttrs[side][8][unit] % 2)) + (-1)) * size * size / (dx * dx + dy * dy + 1);
                        int pushY = (dy >= 0 ? 1 : -1) * (Math.abs(dy) + (2 * ((unitAttrs[side][8][unit] + 1) % 2)) + (-1)) * size * size / (dx * dx + dy * dy + 1);
                        unitStats[side][9][unit] = (short) (unitStats[side][9][unit] + pushX);
                        unitStats[side][10][unit] = (short) (unitStats[side][10][unit] + pushY);
                        unitStats[otherSide][9][other] = (short) (unitStats[otherSide][9][other] - pushX);
                        unitStats[otherSide][10][other] = (short) (unitStats[otherSide][10][other] - pushY);
                    }
                }
            }
        }
    }

    /**
     * 按键按下事件
     */
    public void keyPressed(int keyCode) {
        int mappedKey = GameMidlet.minisoyoKeyConvert(keyCode);
        // -20 is treated as the 5 key, which maps to FIRE.
        if (mappedKey == -20) mappedKey = Canvas.KEY_NUM5;

        // 暂停状态下只响应动作码15
        int actionCode = getKeyAction(mappedKey);
        if (isPaused && actionCode != 15) {
            return;
        }

        if (actionCode != 0) {
            // 记录按下位
            keysHeld |= 1 << actionCode;
        }
        // 延时内再次按下同一键 → 生成 0x2000 事件
        if (lastKey == mappedKey && (System.currentTimeMillis() - lastPressTime) < pressDelay && (System.currentTimeMillis() - lastReleaseTime) < pressDelay) {
            // The top four bits tell flushCommands what happened: 0x8000 press, 0x4000 release,
            // 0x2000 quick second press, 0x1000 repeat.
            pushQueue(withKeyFlags(mappedKey, 0x2000));
            lastPressTime = System.currentTimeMillis();
            return;
        }
        pushQueue(withKeyFlags(mappedKey, 0x8000)); // 单按按下
        // Only a single press updates lastKey, which the second-press and repeat tests compare
        // with.
        lastKey = mappedKey;
        lastPressTime = System.currentTimeMillis();
    }

    /**
     * 按键释放事件
     */
    public void keyReleased(int keyCode) {
        int mappedKey = GameMidlet.minisoyoKeyConvert(keyCode);
        if (mappedKey == -20) mappedKey = Canvas.KEY_NUM5; // 键码 -20 视同数字键5

        // 暂停状态下只响应动作码15
        int actionCode = getKeyAction(mappedKey);
        if (isPaused && actionCode != 15) {
            return;
        }

        if (actionCode != 0) {
            // OR then XOR clears the action's held bit whatever its state.
            keysHeld |=  (1 << actionCode);
            keysHeld ^=  (1 << actionCode);
        }
        pushQueue(withKeyFlags(mappedKey, 0x4000)); // 单按释放
        lastReleaseTime = System.currentTimeMillis();


    }

    /**
     * 按键重复事件
     */
    public void keyRepeated(int keyCode) {
        int mappedKey = GameMidlet.minisoyoKeyConvert(keyCode);

        // 暂停状态下只允许键码21/-21
        if (isPaused && (mappedKey != 21 && mappedKey != -21)) {
            return;
        }
        // 延时内重复同一键 → 生成 0x1000 事件
        if (lastKey == mappedKey && (System.currentTimeMillis() - lastPressTime) < repeatDelay) {
            pushQueue(withKeyFlags(mappedKey, 0x1000));
        }

    }

    /**
     * 停止线程
     */
    static void stopThread() {
        adjustCount(true);
        logicActive = false;
        // Waits until gameLoop clears logicLoopRunning, unless the logic thread itself calls this,
        // which would wait for itself.
        while (logicLoopRunning && Thread.currentThread() != logicThread) {
            Thread.yield();
        }
        logicThread = null;
        System.gc();
        adjustCount(false);
    }

    /**
     * 加载数据
     */
    static void loadDataFile() throws Exception {
        DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream("/res/f.dat"));
        // Reads exactly charMap.length bytes, one per character of CHARSET_FULL.
        AppCanvas.readBytesFully(dataInputStream, charMap, 0, charMap.length);
        dataInputStream.close();
    }

    static void loadGroup(int[] imageIds, String path) {
        if (imageIds == loadedGroup) {
            return;
        }
        adjustCount(true);
        // The COMMON_IMAGES group is never released here.
        if (loadedGroup != null && loadedGroup != COMMON_IMAGES) {
            releaseImages(loadedGroup);
        }
        if (imageIds == null) {
            adjustCount(false);
            return;
        }
        loadImages(imageIds, path);
        adjustCount(false);
    }

    static void loadImages(int[] imageIds, String path) {
        adjustCount(true);
        openResource(path);
        // All records are read and the stream closed before any decoding. The number of records
        // must match imageIds.length, in the same order.
        byte[][] records = new byte[imageIds.length][];
        for (int i = 0; i < imageIds.length; i++) {
            records[i] = readResource();
            flushRepaint();
        }
        closeResource();
        for (int i = 0; i < imageIds.length; i++) {
            AppCanvas.iconImages[imageIds[i]] = null;
            System.gc();
            AppCanvas.iconImages[imageIds[i]] = Image.createImage(records[i], 0, records[i].length);
            records[i] = null;
            System.gc();
            flushRepaint();
        }
        records = null;
        System.gc();
        loadedGroup = imageIds;
        adjustCount(false);
    }

    static void unloadGroup(int[] iArr) {
    }

    /**
     * 读取 Leveldata
     */
    static void readEntries(DataInputStream dataInputStream, boolean discard) {
        try {
            // With discard false, the header allocates arrays. With discard true, the stored counts and bounds
            // are reused and the same bytes are read and discarded.
            if (!discard) {
                entryCount = dataInputStream.readByte();
                entryData = new byte[entryCount][][];
                entryBounds = new byte[entryCount][4];
            } else {
                dataInputStream.readByte();
            }
            for (int i = 0; i < entryCount; i++) {
                // Four header bytes per entry: two corner coordinates, then the two sizes, stored
                // as read; the data array is sized [bounds 3][bounds 2].
                byte readByte = dataInputStream.readByte();
                byte readByte2 = dataInputStream.readByte();
                byte readByte3 = dataInputStream.readByte();
                byte readByte4 = dataInputStream.readByte();
                if (!discard) {
                    entryData[i] = new byte[readByte4][readByte3];
                    entryBounds[i][0] = readByte;
                    entryBounds[i][1] = readByte2;
                    entryBounds[i][2] = readByte3;
                    entryBounds[i][3] = readByte4;
                }
            }
            for (int i = 0; i < entryCount; i++) {
                byte y = entryBounds[i][1];
                byte width = entryBounds[i][2];
                byte height = entryBounds[i][3];
                // bounds[3] rows are read, each bounds[2] bytes; discarding still consumes the
                // same bytes so the stream stays in step.
                for (int row = y; row < y + height; row++) {
                    if (!discard) {
                        AppCanvas.readBytesFully(dataInputStream, entryData[i][row - y], 0, width);
                    } else {
                        AppCanvas.readBytesFully(dataInputStream, new byte[width], 0, width);
                        System.gc();
                    }
                }
                flushRepaint();
            }
        } catch (Exception e) {
        }
    }

    static void skipEntries(DataInputStream dataInputStream) {
    }

    /**
     * 在地块布阵
     */
    static boolean tryPlace(int x, int y) {
        // Raises the cell level by one if the cell exists and holds fewer than 3; false leaves it
        // unchanged.
        if (!inBounds(x, y)) {
            return false;
        }
        if (getCellLevel(x, y) >= CAP_LEVEL) {
            return false;
        }
        addCellLevel(x, y, 1);
        return true;
    }

    static void storeSelectionInGroup(int group) {
        // The group is emptied first, then refilled from the selection, at most 12 units.
        clearGroup(group, 0);
        for (byte b = 0; b < 12; b = (byte) (b + 1)) {
            if (selectedUnits[b] != -1) {
                addToGroup(selectedUnits[b], 0, group);
            }
        }
    }

    /**
     * 键码加标志位
     */
    static int withKeyFlags(int key, int flags) {
        // Negative codes are moved to 3840 and up so they stay below the flag bits. Example: -21
        // becomes 3819 (0xEEB) before the flags are ORed in; decodeKeyCode reverses it.
        if (key < 0) {
            key = 3840 + key;
        }
        return key | flags;
    }

    /**
     * 移动光标，到边缘时滚动视口
     */
    static void scrollBy(int dx, int dy) {
        // The cursor moves freely between x 26 and 150 and y 26 and 110; pushing past an edge
        // scrolls the view instead. Example: cursorX 150 with dx 4 adds 4 to viewX and leaves the
        // cursor.
        if ((cursorX >= 150 || dx <= 0) && (cursorX <= 26 || dx >= 0)) {
            viewX += dx;
        } else {
            cursorX += dx;
        }
        if ((cursorY >= 110 || dy <= 0) && (cursorY <= 26 || dy >= 0)) {
            viewY += dy;
        } else {
            cursorY += dy;
        }
    }

    /**
     * 移动单位逻辑
     */
    static boolean moveUnit(int unit, int side, int toX, int toY, int step, int arriveRadius) {
        // Positions are in pixels; cells are 32 pixels and sectors 8 cells.
        int dx = toX - unitStats[side][0][unit];
        int dy = toY - unitStats[side][1][unit];
        short oldX = unitStats[side][0][unit];
        short oldY = unitStats[side][1][unit];
        int oldRow = oldY >> 5;
        int oldCol = oldX >> 5;
        int oldSectorX = (oldX >> 5) >> 3;
        int oldSectorY = (oldY >> 5) >> 3;
        int sightTiles = visionRanges[unitAttrs[side][0][unit]][side] >> 5;
        // Arrival is a strict squared-distance test against radius arriveRadius, so no step is taken once
        // inside it.
        if ((dx * dx) + (dy * dy) < arriveRadius * arriveRadius) {
            return true;
        }
        if (dx == 0) {
            unitStats[side][1][unit] = (short) (unitStats[side][1][unit] + (dy > 0 ? step : -step));
            // Facing: 1 down, 5 up, 7 right, 3 left; the diagonals 0, 2, 4 and 6 go by quadrant.
            unitAttrs[side][2][unit] = dy > 0 ? (byte) 1 : (byte) 5;
            int newRow = unitStats[side][1][unit] >> 5;
            int newCol = oldX >> 5;
            // The player's sight follows the unit only when it changes cell, and only for side 0.
            if ((newRow != oldRow || newCol != oldCol) && side == 0) {
                applyCircleMask(oldRow, oldCol, newRow, newCol, sightTiles, sightTiles);
            }
        } else if (dy == 0) {
            unitStats[side][0][unit] = (short) (unitStats[side][0][unit] + (dx > 0 ? step : -step));
            unitAttrs[side][2][unit] = dx > 0 ? (byte) 7 : (byte) 3;
            int newRow = oldY >> 5;
            int newCol = unitStats[side][0][unit] >> 5;
            if ((newRow != oldRow || newCol != oldCol) && side == 0) {
                applyCircleMask(oldRow, oldCol, newRow, newCol, sightTiles, sightTiles);
            }
        } else if (Math.abs(dx) < Math.abs(dy)) {
            unitStats[side][1][unit] = (short) (unitStats[side][1][unit] + (dy > 0 ? step : -step));
            // The dominant axis moves a full step and the other is scaled by the ratio.
            // Example: dx=10, dy=40, step 4 gives y+4, x+1. Small ratios truncate to 0.
            unitStats[side][0][unit] = (short) (unitStats[side][0][unit] + ((dx >= 0 ? 1 : -1) * Math.abs((dx * step) / dy)));
            int newRow = unitStats[side][1][unit] >> 5;
            int newCol = unitStats[side][0][unit] >> 5;
            if ((newRow != oldRow || newCol != oldCol) && side == 0) {
                applyCircleMask(oldRow, oldCol, newRow, newCol, sightTiles, sightTiles);
            }
            // A path less than half as steep as the longer axis keeps a straight facing.
            if (Math.abs(dx) << 1 <= Math.abs(dy)) {
                unitAttrs[side][2][unit] = dy > 0 ? (byte) 1 : (byte) 5;
            } else if (dx > 0 && dy > 0) {
                unitAttrs[side][2][unit] = 0;
            } else if (dx < 0 && dy > 0) {
                unitAttrs[side][2][unit] = 2;
            } else if (dx < 0 && dy < 0) {
                unitAttrs[side][2][unit] = 4;
            } else if (dx > 0 && dy < 0) {
                unitAttrs[side][2][unit] = 6;
            }
        } else {
            unitStats[side][0][unit] = (short) (unitStats[side][0][unit] + (dx > 0 ? step : -step));
            unitStats[side][1][unit] = (short) (unitStats[side][1][unit] + ((dy >= 0 ? 1 : -1) * Math.abs((step * dy) / dx)));
            int newRow = unitStats[side][1][unit] >> 5;
            int newCol = unitStats[side][0][unit] >> 5;
            if ((newRow != oldRow || newCol != oldCol) && side == 0) {
                applyCircleMask(oldRow, oldCol, newRow, newCol, sightTiles, sightTiles);
            }
            if (Math.abs(dy) << 1 <= Math.abs(dx)) {
                unitAttrs[side][2][unit] = dx > 0 ? (byte) 7 : (byte) 3;
            } else if (dx > 0 && dy > 0) {
                unitAttrs[side][2][unit] = 0;
            } else if (dx < 0 && dy > 0) {
                unitAttrs[side][2][unit] = 2;
            } else if (dx < 0 && dy < 0) {
                unitAttrs[side][2][unit] = 4;
            } else if (dx > 0 && dy < 0) {
                unitAttrs[side][2][unit] = 6;
            }
        }
        int col = unitStats[side][0][unit] >> 5;
        int row = unitStats[side][1][unit] >> 5;
        int sectorX = col >> 3;
        int sectorY = row >> 3;
        // Crossing a sector border moves the unit's influence from the old sector to the new one.
        if (sectorX != oldSectorX || sectorY != oldSectorY) {
            AppCanvas.applyPenalty(unit, side, oldSectorX, oldSectorY);
            AppCanvas.applyBonus(unit, side, sectorX, sectorY);
        }
        separateUnits(unit, side);
        return false;
    }

    static void reloadTiles() {
        flushRepaint();
    }

    /**
     * 添加消息
     */
    static void addMessage(String text, int color) {
        messages.addElement(text);
        messageTiles.addElement(new Integer(color));
        // Each new message restarts the 1200-frame timer after which ageMessages drops the oldest.
        messageTimer = 1200;
        // Only the last 10 messages are kept, and messageTiles stays parallel to messages.
        if (messages.size() > 10) {
            messages.removeElementAt(0);
            messageTiles.removeElementAt(0);
        }
        buildMessageText();
    }

    /**
     * 渲染游戏画面
     */
    public void paint(Graphics graphics) {
        try {
            // 暂停状态：显示暂停提示
            if (isPaused) {
                graphics.setColor(0xFF0000); // 红色文字
                // 显示"暂停"和"恢复"标签
                graphics.drawString("暂停", 88, 90, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("恢复", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }

            // 正常游戏渲染
            drawFrame(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    static int gameTick;
    public static int maxSpawnDelay;
    public static int minSpawnDelay;
    public static int[] levelStates;
    static long countdownMillis;
    static String textBuffer;
    public static final int INVALID_INDEX = -2;
    public static final int BIT_6 = 64;
    public static final int BIT_13 = 8192;
    static short[][] routeTable;
    public static final int BIT_10 = 1024;
    static long playTimeMillis;
    public static final int SCREEN_LEFT = 0;
    static byte[][][] groups;
    public static final int PLAYER_COUNT = 2;
    public static final int[] levelParams;
    public static final int BIT_15 = 32768;
    static int scrollSpeed;
    public static final int MAX_PERCENT = 100;
    static int subState;
    static byte[] markBits;
    static Vector listValues;
    static Vector listNames;
    static int minimapScrollY;
    public static final byte[] typeParams;
    public static final int BOTTOM_GAUGE_X = 23;
    public static final int LEFT_GAUGE_X = 5;
    public static final int RIGHT_GAUGE_X = 156;
    static String tipText;
    static int tipTimer;
    public static final int BASE_INTERVAL = 60;
    public static final int BIT_14 = 16384;
    public static final int SCREEN_TOP = 0;
    public static final int TERRAIN_KINDS = 3;
    public static int[] itemStates;
    static int enemySelectedBuilding;
    static int enemySelectedUnit;
    public static final int MAX_DIFFICULTY = 4;
    static int[][] spawnTable;
    static int[][] sightRanges;
    static byte[] fogBits;
    static int voiceCooldown;
    static boolean logicLoopRunning;
    static boolean logicActive;
    static boolean tickEnabled;
    static boolean gameActive;
    static boolean redrawPending;
    static boolean soundBusy;
    static boolean musicEnabled;
    static int[] statTable;
    public static final int[] levelTiles;
    static int paintCount;
    int lastState;
    static int busyCount;
    static int menuOffset;
    static int menuCount;
    static boolean gameStarted;
    public static int[] commandQueue;
    public static int commandCount;
    public static final String LANGUAGE = "en";
    static int commandObject;
    static int currentCommand;
    static int commandFlags;
    static int currentLevel;
    static byte selectedMode;
    static int regionCount;
    static int targetId;
    static int targetCol;
    static int targetRow;
    static byte[][][] regionData;
    static byte[][] regionBounds;
    static byte playerSide;
    public static final int MAX_ITEMS = 10;
    static int alertCooldown;
    static int clickCooldown;

    void drawFrame(Graphics g){
        try {
		    	blinkTick++;
		    	graphics = g;
		    	// While adjustCount holds the busy count above 0 (outside states 0 and 1, and once
		    	// image 14 is loaded), only a wait banner is painted, with dots that blink every
		    	// 10 frames.
		    	if(busyCount>0 && currentState>1 && getImage(14)!=null){
			    int y = 2;
			    int color = 12713984;
			    g.setColor(color);
			    g.fillRect(0, y - 2, SCREEN_WIDTH, 21);
			    g.setColor(color >> 1);
			    g.drawRect(0, y - 2, SCREEN_WIDTH, 21);
			    Graphics saved = graphics;
			    graphics = g;
			    drawAlignedText(88, y, "\u8bf7\u7a0d\u4faf", 1, 0);
			    if(blinkTick % 20 < 10){
			    	drawAlignedText(0, y, "...", 0, 0);
			    	drawAlignedText(SCREEN_WIDTH, y, "...", 2, 0);
			    }
			    graphics = saved;
			    System.out.println("cGameStatus1 = "+currentState);
				return;
		    }
		    // On the first paint after a change from 9 to 0, or from 3 to 10, the state itself is
		    // set to 3, not only drawn as play.
		    if(currentState!=lastState){
		    	if((currentState==0&&lastState==9)||(currentState==10&&lastState==3)) currentState=3;
		    	lastState=currentState;
		    }
		    if(currentState == 16) currentState = 2;
		    switch (currentState) {
		    	case -1:
		    	backgroundImage = null;
		    	drawCenterImage();
		    	break;
		    	case 0:
						// Splash 1 shows for frames 0 to 49, splash 2 for 50 to 69, and splash 3
						// from then on.
						splashFrames++;
						if(splashFrames<50) drawSplash(1);	
						else if(splashFrames<70) drawSplash(2);	
						else drawSplash(3);	
					break;
		    	case 1:
		    		backgroundImage = null;
	    		drawTitle();
		    	break;
		    	case 2:
		    		backgroundImage = null;
	    			startMusic();   
		    		if (AppCanvas.boxTargetHeight > 0) AppCanvas.drawNamePanel(); else AppCanvas.drawMenuScreen();
	    		break;
		    	case 3:
	    			drawGame();
	    		break;
		    	case 4:
	    			AppCanvas.drawMinimap();
	    		break;
	    		case 5:
	    			drawBuildPanel();
	    		break;
	    		case 6:
	    			drawOrderMenu();
	    		break;
	    		case 7:
	    			drawOrderMenu();
	    		break;
	    		case 8:
	    			drawOrderMenu();
	    		break;
	    	    case 9:
	    	        if (dialogLines != null) drawMessageBox(); else drawOrderMenu();
	    		break;
	    		case 10:
	    			drawOrderMenu();
	    		break;
	    		case 11:
	    			renderFrame();
	    		break;
	    		case 12:
	    			drawResult();
	    		break;
	    		case 13:
	    			drawResult();
	    		break;
	    		case 14:
	    			AppCanvas.drawMapScreen();
	    		break;
	    		case 15:
	    			AppCanvas.drawNamePanel();
	    		break;
	    		case 16:
	    			try{AppCanvas.drawNamePanel();
	    		}catch (Exception e) {}
	    		break;
	    		case 17:
	    			drawNoticeScreen();
	    		break;
	    		
	    	}
    	
    	}catch ( Exception ex ) {
    	}
    	
    }
    
    static void drawFullImage(Graphics g, Image t) {
    	g.drawImage(t,  0,  0, Graphics.TOP | Graphics.LEFT );
    	}
    static void drawClippedImage(Graphics g, Image t, int nDestX, int nDestY, int nSrcX, int nSrcY, int nSrcW, int nSrcH){
        if ( t == null )
        	return;
    	//按照设备的屏幕的宽高信息,分开处理绘图的各种可能的错误情况
        if ( nDestX < 0 ) {
        	// Example: nDestX -10, width 40, source x 0: the visible 30 pixels start at source x
        	// 10 and screen x 0.
        	if ( nDestX <= -nSrcW )
        		return;
        	nSrcW += nDestX;
        	nSrcX -= nDestX;
        	nDestX = 0;
        } else if ( nDestX + nSrcW > SCREEN_WIDTH ) {
        	if ( nDestX >= SCREEN_WIDTH )
        		return;
    		nSrcW = SCREEN_WIDTH - nDestX;
        }
    	if ( nDestY < 0 ) {
    		if ( nDestY <= -nSrcH )
    			return;
        	nSrcH += nDestY;
        	nSrcY -= nDestY;
    		nDestY = 0;
        } else if ( nDestY + nSrcH > 204 ) {
        	if ( nDestY >= 204 )
        		return;
    		nSrcH = 204 - nDestY;    		
        }
        g.setClip(nDestX, nDestY, nSrcW, nSrcH);
        g.drawImage( t, nDestX - nSrcX, nDestY - nSrcY, Graphics.TOP | Graphics.LEFT );
        g.setClip(0, 0, SCREEN_WIDTH,  204);
    }
    static void drawBarFrame(int value,int maxValue,int direction){
    	// 0 is the left gauge, 1 the right one and anything else the bottom one, all in the HUD
    	// below y 126.
    	if(direction ==0){
    		drawBar(LEFT_GAUGE_X,33,15,33,value,maxValue);
    	}
    	else if (direction == 1){
    		drawBar(RIGHT_GAUGE_X,33,15,33,value,maxValue);
    	}
    	else{
    		drawBar(BOTTOM_GAUGE_X,10,130,6,value,maxValue);
    	}
    }
    
    
    /**
     * When the bar is taller than wide it fills from the bottom up, otherwise from left to right.
     * Example: h = 33, value = 10, maxValue = 33 gives hh = 10 and moves y down by 23. The gauge area
     * starts 126 pixels down the screen.
     */
    static void drawBar(int x, int y, int w, int h, int value, int maxValue ){
	  	
   int hw=w,hh=h;
 		if(h>w){
	 		hh=h*value/maxValue;
	 		y+=h-hh;
		}
	else	 hw=w*value/maxValue;
	 graphics.setClip(x,y+126,w,h);
	 graphics.setColor(0xff00);
	 	graphics.fillRect(x,y+126,hw,hh);
	 graphics.drawImage(getImage(9) ,0,126,Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0,0,SCREEN_WIDTH,204);
	 }
    static void markStarted() {
        GameMidlet.started=true;
        gameActive = true;
        startGame();
    }
       
 
    
static void playSoundSync(int index){
	 // wait until no other sound request is in progress
	 while(soundBusy){}
	 soundBusy=true;
	 playSound(index);
	 soundBusy=false;
 }    
    
  /** Starts the background music if it is enabled. */
  static void startMusic() {
    
    try {
      if ( !musicOn )
        return;
      // The player is created once from /res/09.mid and loops forever (-1); later calls only start
      // it again. Failures are ignored.
      if(bgmPlayer==null)
      {
    	  bgmPlayer = Manager.createPlayer( "".getClass().getResourceAsStream("/res/09.mid"),
        "audio/midi");
    	  bgmPlayer.setLoopCount(-1);
      }
        
    if(bgmPlayer!=null)	bgmPlayer.start();
    } catch (Exception ex) {
    	}
  }
    public void playerUpdate(Player player, String eventType,Object eventData) {
    }
		int splashFrames=0;
	    static void flushCommands(){
	    	for(int i=0;i<commandCount;i++){
	    	// Each queued value splits into the event flags (top four bits) and the key code,
	    	// which getKeyAction turns into a game action before the state update runs for it.
	    	keyCode=commandQueue[i];

	    	keyEvent = keyCode&0xf000;

	    	keyCode=decodeKeyCode(keyCode);
	    	gameAction = getKeyAction(keyCode);
	    	executeCommand();
	    	}
	    	// The queue empties only after every entry has run.
	    	commandCount=0;
	    }
	    
	    static int maxSpawnCount(int i,int count){
			return 31;
	    }
	    static void removeListEntry(int at){
	        // The two vectors stay parallel, so the same index is removed from both.
	        listNames.removeElementAt(at);
	        listValues.removeElementAt(at);
	        flushRepaint();
	    	
	    }
    static void resetLevelStates(){
    	for(int i=0;i<levelStates.length;i++) levelStates[i]=1;
    }
    static void refreshTerrainFlags(){
    	// Rebuilds the terrain classes from the stored patch values, as after a load: 0 is class
    	// 1, 1 to 64 class 2, 65 and up class 3.
    	for(int i = 0;i < entryCount ; i++){
    		byte soil[][] = entryData[i];
    		byte x = entryBounds[i][0];
    		byte y = entryBounds[i][1];
    		byte width = entryBounds[i][2];
    		byte height = entryBounds[i][3];
    		for(byte yy = 0;yy < height;yy++)
    			for(byte xx = 0; xx< width;xx++){
    				byte num = soil[yy][xx];
    				if(num ==0){
    					if(inBounds(y+yy,x+xx)){
    						tileFlags[y+yy][x+xx] &= ~3;
    						tileFlags[y+yy][x+xx] |= 1;
    						updateMapCell(y+yy ,x+xx);
    					}
    				}
    				else if(num <65){
    					if(inBounds(y+yy,x+xx)){
    						tileFlags[y+yy][x+xx] &= ~3;
    						tileFlags[y+yy][x+xx] |= 2;
    						updateMapCell(y+yy ,x+xx);
    					}
    				}
    				else{
    					if(inBounds(y+yy,x+xx)){
    						tileFlags[y+yy][x+xx] &= ~3;
    						tileFlags[y+yy][x+xx] |= 3;
    						updateMapCell(y+yy ,x+xx);
    					}
    				}
    			}
    	}
    }
    static void applyDifficulty(){
    	// counters[2] from 0 to 4 narrows the spawn delay window from 400-800 down to 100-300;
    	// other values use 200-500.
    	switch (AppCanvas.counters[2]) {
		case 0:
			minSpawnDelay=400;
			maxSpawnDelay=800;
			break;
		case 1:
			minSpawnDelay=300;
			maxSpawnDelay=700;
			break;
		case 2:
			minSpawnDelay=200;
			maxSpawnDelay=500;
			break;
		case 3:
			minSpawnDelay=150;
			maxSpawnDelay=400;
			break;
		case 4:
			minSpawnDelay=100;
			maxSpawnDelay=300;
			break;
		default:
			minSpawnDelay=200;
			maxSpawnDelay=500;
		break;
		}
    	
    }
    static void clearCommands(){
		gameAction=0;
		commandCount=0;
    }
static void reloadLevel(){
	// The same seed gives the same clearings; the patches come from the stored entries, not from
	// new random ones.
	generateMap(mapSeed);
	refreshTerrainFlags();
}

static void resetItemStates(){
	for(int i=0;i<itemStates.length;i++){
		itemStates[i]=1;
	}
}
static void idleUpdate(){
	
}
    static void revealOwnSight(){
    	// Rebuilds the player's sight after a load by revealing around every live unit and
    	// building of side 0.
    	for(int i=0;i<MAX_UNITS;i++){
    		if(unitAttrs[0][8][i]!=-1) revealUnitSight(i,0);
    	}
    	for(int i=0;i<MAX_UNITS;i++){
    		if(buildingAttrs[0][8][i]!=-1) revealBuildingSight(i,0);
    	}
    }
    
    static void drawMinimap(){
        for ( int i = 0; i < mapSize; i++ ) {
        	for ( int j = 0; j < mapSize; j++ ) {
                // Two pixels per cell: unseen black, seen in darker and visible in lighter shades,
                // grey for classes 0 and 1 and blue for the patch classes.
                switch (getTileBits(i, j)) {
                case 0:
                	AppCanvas.smallGraphics.setColor(0,0,0);
                	AppCanvas.smallGraphics.fillRect(  j*2, i*2, 2, 2);
      	      	break;
                case 1:
                    if((tileFlags[i][j] & 3)==0)AppCanvas.smallGraphics.setColor(60,60,60);
                    else if((tileFlags[i][j] & 3)==1)AppCanvas.smallGraphics.setColor(128,128,128);
                    else AppCanvas.smallGraphics.setColor(0,0,128);
                    AppCanvas.plotPixel(i,j);
                	break;
                case 2:
                    if((tileFlags[i][j] & 3)==0)AppCanvas.smallGraphics.setColor(100,100,100);
                    else if((tileFlags[i][j] & 3)==1)AppCanvas.smallGraphics.setColor(160,160,160);
                    else AppCanvas.smallGraphics.setColor(0,0,160);
                    AppCanvas.plotPixel(i,j);
                	break;
                }
            }
        	// A repaint per row keeps the wait banner alive on large maps.
        	flushRepaint();
        }
     }
    static int randomSigned( int i ) {
    	return random.nextInt() % i;
    }
    
    static int randomIndex( int i ) {
    	// Clearing the sign bit keeps the result in 0 to i - 1. Example: i 5 gives 0 to 4.
    	return ( random.nextInt() & 0x7fffffff ) % i;
    }
    public void run() {
        try {
       	 // Common resources and the splash screens come first, then the saved progress; only then
       	 // does the frame loop start updating.
       	 AppCanvas.loadCommonResources();
        	running=true;
        	showSplashScreens();
   	       loadSettings();
        	tickEnabled = true;
        	
        	long sec = 0;
        	long secTime = System.currentTimeMillis();
        	try {
				while (running) {
	        	 	// Each frame gets frameBudget milliseconds: 10 in play, 100 in the intro.
	        	 	long frameStart = System.currentTimeMillis();
					long nextTime = frameStart + frameBudget;
	    	        if (tickEnabled){
	    	        	System.gc();
		        		try {
							processFrame();
						} catch (Exception e) {
							e.printStackTrace();
						}
		        		
	    	        }    					
	    	        long curTime;
	    	        // wait until the frame time has passed or the clock went backwards
	    	        do {
						Thread.sleep(1);
						Thread.yield();
						curTime = System.currentTimeMillis();
					} while (curTime >= frameStart && curTime <= nextTime);
		    		// In play, elapsed time adds to playedMillis and comes off the mission clock
		    		// while it is positive.
		    		if(currentState==3){
		    			playedMillis += curTime - frameStart;
		    			if(timeLeftMillis > 0) timeLeftMillis += frameStart - curTime;
		    			++sec;
		    			if(System.currentTimeMillis() - secTime > 10000){
		    				secTime = System.currentTimeMillis() - 5000;
		        			sec = sec>>1;
		    			}
	    			}
				}				
			} catch (Exception e) {
			}
	        } catch ( Exception ex ) {}
    }

    static void gameLoop(){
    	// logicLoopRunning tells stopThread when this loop has finished.
    	logicLoopRunning = true;
    	while(running && logicActive){
    		// Ticks only in play states and while not paused; otherwise the loop just sleeps
    		// logicDelay.
    		if(gameActive && !isPaused && isPlayState(currentState)){
    			tickSoundCooldowns();
    			updateUnits();
    			updateAi();
    		}
    		Thread.yield();
    		try {
    			Thread.sleep(logicDelay);
    		} catch (Exception e) {}
    	}
    	logicLoopRunning = false;
    }

 static void saveRegions(DataOutputStream output){
	 
	 try {
		// The layout readEntries reads: count byte, four bound bytes per entry, then bounds[3]
		// rows of bounds[2] bytes each.
		output.write(entryCount);
		for(int i=0;i<entryCount;i++) output.write(entryBounds[i], 0, 4);
		for(int i=0;i<entryCount;i++){
			byte y = entryBounds[i][1];
			byte width = entryBounds[i][2];
			byte height = entryBounds[i][3];
			for(int ii = y;ii < y + height;ii++) 			output.write(entryData[i][ii-y], 0, width);
		}
	} catch (Exception e) {
	}
 
 }
	static void saveExtraData(DataOutputStream output){
	 }
 
static void selectUnitsOfType(int type){
    clearAllOwners();
    for (byte i =0; i < MAX_UNITS; i++ ){   
      if(unitAttrs[0][8][i] > -1 && unitAttrs[0][0][i] == type){
  	  		// Stops as soon as the selection is full and reserveSlot returns -1.
  	  		if(isOnScreen(unitStats[0][0][i],unitStats[0][1][i],unitSizes[unitAttrs[0][0][i]]>>1)&&reserveSlot(i)==-1)return ;
  		}
	  }
}

	static void selectMarkedUnits(){
	    clearAllOwners();
	    for (byte i =0; i < MAX_UNITS; i++ ){   
	      if(unitAttrs[0][8][i] > -1){
	    	  if(isOnScreen(unitStats[0][0][i],unitStats[0][1][i],unitSizes[unitAttrs[0][0][i]]>>1)){
	    		 // Only on-screen units with bit 1 of row 11 are taken.
	    		 if((unitStats[0][11][i] & 1) !=0 && reserveSlot(i)==-1){
	    			return ;
	    		 }
	    	  }
	  		}
		  }
	}
static void selectBuilding(int index,int player){
	clearAllOwners();
	if(player==0) ownSelectedBuilding=index;
	else enemySelectedBuilding=index;
	// Bit 1 of row 3 makes drawBuilding frame it and routes the next tap on it to handleTap.
	buildingStats[player][3][index]|=1;
}
static void selectGroup(int num){
   clearAllOwners();
   for (byte b =0; b < 12; b++ )   
	   if(groups[0][num][b] != -1 && reserveSlot(groups[0][num][b])==-1) return ;
}
static void selectUnit(int cur,int player){
	if(player==0) selectSingle(cur);
	else{
		clearAllOwners();
		enemySelectedUnit=cur;
		unitStats[player][11][cur]|=2;
	}
}
static int selectSingle(int num){
	clearAllOwners();
	return reserveSlot(num);
	
}
static void playRandomVoice(){
	if(voiceCooldown>0) return ;
	// At most once per 200 logic ticks; after that, two chances in five of sound 3 or 4.
	voiceCooldown=200;
	int i=randomIndex(5);
	if(i>1) return ;
	playSoundSync(i==0?3:4);
}
static void playWarning(){
	playSoundSync(2);
}
static void playAttackAlert(){
	if(alertCooldown>0) return ;
	// At least 600 logic ticks between two alerts.
	alertCooldown=600;
	playSoundSync(1);
}
static void playClickSound(){
	if(clickCooldown>0) return ;
	// At least 20 logic ticks between two clicks.
	clickCooldown=20;
	playSoundSync(0);

}

static void revealBuildingSight(int num,int player){
	if(player != 0) return ;
	// Value 2 marks each cell within the vision range visible and adds a watcher.
	setVisibilityCircle(buildingStats[player][1][num]>>5,buildingStats[player][0][num]>>5,visionRanges[buildingAttrs[player][0][num]][player]>>5,2);
}

  static void updateMapCell( int row, int col ) {
    if ( mapLayer == null )
      return;
    mapLayer.setCell( col, row, getTileType( row, col ) );
  }

  static void setViewCenter( int x, int y ) {
    // Puts (x, y) at the centre of the 176 by 136 map view, with the cursor there too.
    viewX = x - 88;
    viewY = y - 68;
    cursorX = 88;
    cursorY = 68;
  }

  static void setCursor( int x, int y ) {
    cursorX = x;
    cursorY = y;
  }

  // two bits per tile
  static void setMarkBits( int y, int x, int num ) {
	// Example: row 0, column 3 gives bit 6 of byte 0 and mask 0xC0.
	int start = (y*mapSize+x)<<1;
	int b = start/8,s = start%8;
	int mask = 3 <<s;
	packedBits[b] &=~mask;
	packedBits[b] |= (mask&(num<<s));
  }

  static void showTip( String text ) {
    tipText = text;
    tipTimer = 40;
  }
  
	static void revealUnitSight(int num,int player){
		if(player != 0) return ;
		setVisibilityCircle(unitStats[player][1][num]>>5,unitStats[player][0][num]>>5,visionRanges[unitAttrs[player][0][num]][player]>>5,2);
	}
	
	static void adjustCount(boolean add){
		busyCount += add?1:-1;
		flushRepaint();
	}
	
	public static final String CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/";

	  static void setTarget( int x ) {
	     targetId = x;
	  }
	  
	  static void setTargetTile( int y, int x ) {
	     targetRow = y;targetCol=x;
	  }
	  
	    static void setRegionCell(int y,int x,int num){
	  int region = findLayerAt(y,x);
	  if(region ==-1) return ;
	  // Stores the value in the topmost patch and sets the cell's class from it: above 65 class 3,
	  // 1 to 65 class 2, 0 class 1.
	  entryData[region][y-entryBounds[region][1]][x-entryBounds[region][0]]= (byte) num;
	  if(num > 65){
		  tileFlags[y][x] &= ~3;
			tileFlags[y][x] |= 3;
			updateMapCell(y, x);
		}else if(num <=65&&num>0){
			tileFlags[y][x] &= ~3;
			tileFlags[y][x] |= 2;
			updateMapCell(y, x);
		}else {
			tileFlags[y][x] &= ~3;
			tileFlags[y][x] |= 1;
			updateMapCell(y, x);
		}
	}
	    static void setTileValue(int y,int x,int num){
	    	int mask = 0xfffffff8;
	    	// 0xFFFFFFF8 is every bit from 3 up; the value goes into those bits and the low three
	    	// stay.
	    	tileFlags[y][x] &= ~mask;
	    	tileFlags[y][x] |= (num << 3) & mask;
	  }
  
 // two bits per tile
 static void setFogState(int y, int x, int num ) {
	int start = (y*mapSize+x)<<1;
	int b = start/8,s = start%8;
	byte mask = (byte)(3 <<s);
	fogStates[b] &=~(mask);
	fogStates[b] |= (mask&(num<<s));
  }
	 static void revealArea(int y, int x ) {
		// The same radius-4 disc as markArea, but value 2 adds a watcher to each cell.
		for(int i=0;i<11;i++){
			for(int j=0;j<11;j++){
				if((i-5)*(i-5)+(j-5)*(j-5)<=16){
					setVisibility(y-5+i,x-5+j,2);
				}
					
			}
		}
		  }
static void setVisibility(int y, int x,int n){
	if(!inBounds(y, x))	return ;
	// States: 0 unseen, 1 seen, 2 visible. Releasing sight (1) lowers the watcher count and keeps
	// the cell visible while others still watch.
	if(n==1){
		onTileRevealed(y,x);
		if(watcherCount(y,x)>0)
		return;
	}
	// Gaining sight (2) adds a watcher.
	if(n==2){
		onTileVisible(y,x);
	}
	setFogState(y, x,n);
	// The minimap, when it exists, gets black for unseen cells and a darker or lighter shade for
	// seen or visible ones.
	if(n==0) {
		if (AppCanvas.smallGraphics != null) {
            AppCanvas.smallGraphics.setColor(0,0,0);
            AppCanvas.smallGraphics.fillRect(  x*2, y*2, 2, 2);
        }
	}
	else {
		if(n==1){
	        if((tileFlags[y][x] & 3)==0){
	        	if(AppCanvas.smallGraphics != null) AppCanvas.smallGraphics.setColor(60,60,60);
	        }
	            else if((tileFlags[y][x] & 3)==1){
	            	if(AppCanvas.smallGraphics != null) AppCanvas.smallGraphics.setColor(128,128,128);
	            }
	            else {
	            	if(AppCanvas.smallGraphics != null) AppCanvas.smallGraphics.setColor(0,0,128);
	            }
	        }
	        else{
		        if((tileFlags[y][x] & 3)==0){
		        	if(AppCanvas.smallGraphics != null) AppCanvas.smallGraphics.setColor(100,100,100);
		        }
		            else if((tileFlags[y][x] & 3)==1){
		            	if(AppCanvas.smallGraphics != null) AppCanvas.smallGraphics.setColor(160,160,160);
		            }
		            else {
		            	if(AppCanvas.smallGraphics != null) AppCanvas.smallGraphics.setColor(0,0,160);
		            }
	        	
	        }
	        AppCanvas.plotPixel(y,x);
	       
	    }
	if(	mapLayer !=  null){
		updateMapCell(y,x);
	}
}
static void updateMovingSight(int x,int y,int x1,int y1,int r,int boundary,int ruin){
	int f,l;
	for(int iX=Math.max(0,Math.min(x,x1)-r);iX<=Math.min(mapSize,Math.max(x,x1)+r);iX++  ){
		for(int iY=Math.max(0,Math.min(y,y1)-r);iY<=Math.min(mapSize,Math.max(y,y1)+r);iY++  ){
			f=(iX-x)*(iX-x)+(iY-y)*(iY-y);
			l=(iX-x1)*(iX-x1)+(iY-y1)*(iY-y1);
			if (f <= r*r&& l >r*r)setVisibility(iX,iY,ruin);
			if (f > r*r&& l <=r*r)setVisibility(iX,iY,boundary);
		}
		
	}
}


static void setVisibilityCircle(int x,int y,int r,int n){
	int distSq;
	// Loop limits may reach mapSize, and setVisibility drops cells outside the map. The first
	// argument is the row, as setVisibility takes it.
	for(int iX=Math.max(0,x-r);iX<=Math.min(mapSize,x+r);iX++  ){
		for(int iY=Math.max(0,y-r);iY<=Math.min(mapSize,y+r);iY++  ){
			distSq=(iX-x)*(iX-x)+(iY-y)*(iY-y);
			if (distSq <= r*r )setVisibility(iX,iY,n);
		}
		
	}
}
    static int[] bestScores;
    public static final int FULL_PERCENT = 100;
    public static final int[][] costTable;
    public static final int DATA_LIMIT = 16384;
    static int messageY;
    public static final int mapPixelSize = 156;
    public static final int MODE_TWO = 2;
    public static int[] sharedData;
    static int[] resourcesSpent;
    static int selectedEnemyUnit;
    static int selectedEnemyCard;
    static int selectedTile;
    public static final int MODE_ALT = 2;
    static int[][] unitCounters;
    static byte[] sineTable;
    static boolean hasFocus;
    static boolean flagForward;
    static boolean introShown;
    static boolean autoGroupUnits;
    static boolean showSecondSplash;
    static long startTime;
    public static final int[] LOOKUP_TABLE;
    public static final int[] GAME_IMAGES;
    static int delayTimer;
    public static final int[] INTRO_IMAGES;
    static int previousState;
    public static final int MAX_LEVEL_OFFSET = 80;
    static boolean splashSkipped;
    public static final int[] MENU_IMAGES;
    static long messageStartTime;
    static int currentKind;
    static Player bgmPlayer;
    static int currentIndex;
    static String currentSoundFile;
    static int currentSoundIndex;
    static Player sfxPlayer;
    public static final String[] soundTypes;

    static void drawBuildingPanel(int building, int side) {
        drawObject(side, 42, 173, buildingAttrs[side][0][building], 0);

        // Health on the bottom gauge, damage on the right (out of 108) and armour on the left (out
        // of 14).
        drawBarFrame(buildingStats[side][2][building], maxHealth[buildingAttrs[side][0][building]], 2);

        drawBarFrame(attackDamage[buildingAttrs[side][0][building]][side], 108, 1);

        drawBarFrame(armorValues[buildingAttrs[side][0][building]][side], 14, 0);

        if (buildingAttrs[side][3][building] < 127) {
            int x = 78;
            int y = 148;
            int height = 8;
            // Progress 0 to 127 maps to 0 to 8 blocks of 9 pixels. Example: 64 gives 8 * 64 >> 7 =
            // 4 blocks, 36 of 72 pixels.
            int fillWidth = (8 * buildingAttrs[side][3][building] >> 7) * 9;
            int fullWidth = 72;
            Image image = getImage(23);
            drawClippedImage(graphics, image, x, y, 0, 0, fullWidth, height);
            drawClippedImage(graphics, image, x, y, 0, height, fillWidth, height);
        }

        // Training (task 1) shows the count and the unit being made; research (task 2) shows the
        // item's icon.
        switch (buildingAttrs[side][4][building]) {
            case 1:
                drawAlignedText(24, 182, "" + buildingAttrs[side][5][building] + "x", 0, 0);
                drawObject(side, 88, 178, unitAttrs[side][0][buildingAttrs[side][9][building]], 0);
                break;
            case 2:
                {
                    drawStatusIcon(88, 173, buildingAttrs[side][9][building]);
                    break;
                }
            default:
                break;
        }
    }

    static void drawTileInfo(int x, int y) {
        int icon;
        if ((researchLevels[x][y] & 3) == 3) {
            icon = 1;
        } else if ((researchLevels[x][y] & 3) == 2) {
            icon = 2;
        } else {
            icon = 0;
        }
        drawTileIcon(27, 157, icon);
        // Shows half of the cell's patch value.
        drawText(88, 152, "\u91d1\u94b1" + getLayerValue(x, y) / 2, 0);
    }

    static void showTextDialog(String text) {
        if (currentState == 16) {
            currentState = 2;
        }
        commandCount = 0;
        // previousState is where waitOrDelay returns once the box closes. Example: 3 lines give
        // dialogY (204 - 74) / 2 = 65.
        previousState = currentState;
        currentState = 9;
        // The text takes the width of drawDialog's 132-pixel panel, less 11 pixels as in the other boxes.
        dialogLines = GameLogic.wrapText(text, 132 - 11);
        // center the message box vertically
        dialogY = (204 - (dialogLines.size() * 18 + 20)) / 2;
        messageStartTime = System.currentTimeMillis();
    }

    static void showMessage(int id) {
        showTextDialog(GameLogic.texts[id]);
    }

    public void showNotify() {
        if (currentState != 3) {
            isPaused = false;
        }
    }

    static void drawSelectionPanel() {
        // Kind 0 shows just one panel, chosen in this order: own building, enemy building, enemy unit,
        // then tile.
        if (currentKind == 0) {
            if (ownSelectedBuilding != -1) {
                drawBuildingPanel(ownSelectedBuilding, 0);
                return;
            }
            if (enemySelectedBuilding != -1) {
                drawBuildingPanel(enemySelectedBuilding, 1);
                return;
            }
            if (enemySelectedUnit != -1) {
                drawUnitPanel(enemySelectedUnit, 1);
                return;
            }
            if (pendingTargetIdx != -1) {
                // tile coordinates packed as x << 8 | y
                drawTileInfo((byte) (pendingTargetIdx >> 8), (byte) (pendingTargetIdx ^ pendingTargetIdx >> 8 << 8));
                return;
            }
            return;
        }
        if (currentKind == 1) {
            // Kind 1 draws the panel of every selected unit in turn, each over the last.
            for (int i = 0; i < 12; i++) {
                if (selectedUnits[i] != -1 && unitAttrs[0][8][selectedUnits[i]] > -1) {
                    drawUnitPanel(selectedUnits[i], 0);
                }
            }
            return;
        }
        // Other kinds draw up to 12 icons in two rows of six and one bar of average health on a 0
        // to 256 scale. Example: full and half health give (256 + 128) / 2 = 192.
        int count = 0;
        int total = 0;
        for (int i = 0; i < 12; i++) {
            if (selectedUnits[i] != -1) {
                drawObject(0, 50 + 76 * (count % 6) / 6, 165 + count / 6 * 10, unitAttrs[0][0][selectedUnits[i]], 0);
                count++;
                total += (unitStats[0][2][selectedUnits[i]] << 8) / maxHealth[unitAttrs[0][0][selectedUnits[i]]];
            }
        }
        if (count > 0) {
            total /= count;
        }
        drawBarFrame(total, 256, 2);
    }

    static void drawUnitPanel(int unit, int side) {
        drawObject(side, 88, 173, unitAttrs[side][0][unit], 0);
        drawBarFrame(unitStats[side][2][unit], maxHealth[unitAttrs[side][0][unit]], 2);
        drawBarFrame(attackDamage[unitAttrs[side][0][unit]][side], 108, 1);
        drawBarFrame(armorValues[unitAttrs[side][0][unit]][side], 14, 0);
    }

    static void showSplashScreens() {
        // Phase 1 shows the logos for 2 seconds or until a key; phase 2 shows image 54 for up to 5
        // seconds; phase 3 the title for up to 5 seconds or until the state leaves 1.
        changeState(0);
        startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() < startTime + SPLASH_TIME && !splashSkipped) {
            checkSplashSkip();
            waitFrame();
        }
        logoImage3 = null;
        System.gc();
        clearScreen();
        changeState(-1);
        startTime = System.currentTimeMillis();
        AppCanvas.iconImages[54] = AppCanvas.loadImage("/res/img054.png");
        showSecondSplash = true;
        // This phase ends after 5 s, or earlier once showSecondSplash turns false.
        while (System.currentTimeMillis() < startTime + 5000L && showSecondSplash) {
            GameLogic.updateSplash();
            waitFrame();
        }
        AppCanvas.iconImages[54] = null;
        System.gc();
        clearScreen();
        changeState(1);
        startTime = System.currentTimeMillis();
        AppCanvas.initTitle();
        introShown = true;
        while (System.currentTimeMillis() < startTime + 5000L && currentState == 1) {
            waitFrame();
            updateTitle();
        }
    }

    // sine of an angle in 256 steps per turn, using a quarter-wave table
    public static int sine(int angle) {
        int step = angle & 0xff;
        // Each quadrant reads the quarter table at half resolution and is mirrored or negated; the
        // entry shifted left 9 is the fixed-point result.
        if (step <= 64) {
            return sineTable[step >> 1] << 9;
        }
        if (step <= 128) {
            return sineTable[64 - (step >> 1)] << 9;
        }
        if (step <= 192) {
            return -sineTable[step - 128 >> 1] << 9;
        }
        return -sineTable[128 - (step >> 1)] << 9;
    }

    static void addBubble(int x, int y) {
        bubbleX[bubbleHead] = x;
        bubbleY[bubbleHead] = y;
        animFrames[bubbleHead] = 0;
        // An 8-slot ring: the ninth bubble overwrites the oldest.
        bubbleHead = (bubbleHead + 1) % 8;
    }

    static void drawBubbles() {
        for (int i = 0; i < 8; i++) {
            // Newest first, from the slot before bubbleHead; each drifts 0 to 2 pixels up and left
            // per frame and lives 8 frames.
            int index = (bubbleHead + 8 - i - 1) % 8;
            if (animFrames[index] >= 0) {
                drawBubble(bubbleX[index], bubbleY[index], animFrames[index] / 2);
                bubbleX[index] -= randomIndex(3);
                bubbleY[index] -= randomIndex(3);
                animFrames[index]++;
                if (animFrames[index] >= 8) {
                    animFrames[index] = -1;
                }
            }
        }
    }

    static void drawBubble(int x, int y, int frame) {
        drawClippedImage(graphics, getImage(48), cameraX + x - 16, y - 16, frame * 32, 0, 32, 32);
    }

    static void clearBubbles()    //bubbleArr reset
    {
        bubbleHead = 0;
        for (int i = 0; i < 8; i++) {
            animFrames[i] = -1;
        }
    }

    static void loadSound(int index, byte[] data)    //for sound play
    {
        // Recognize which sound
        int type = findSoundType(soundExtension);
        // An unknown extension leaves the slot empty.
        if (type < 0) {
            return;
        }
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
            soundPlayers[index] = Manager.createPlayer(stream, soundTypes[type * 2 + 1]);
            // realize is done at load, so playback only needs prefetch and start.
            soundPlayers[index].realize();
        } catch (Exception Playerex) {
        }
    }

    static int findSoundType(String name) {
        // Example: ".wav" matches pair 1, whose MIME type "audio/x-wav" is entry 3.
        for (int i = 0; i < soundTypes.length; i += 2) {
            if (name.endsWith(soundTypes[i])) {
                return i / 2;
            }
        }
        return -1;
    }

    static void playSound(int index) {
        playSoundOnce(index, false);
    }

    static void playSoundOnce(int index, boolean once) {
        startSound(index, once);
    }

    static void startSound(int soundIndex, boolean loop) {
        // counters[3] nonzero means sound is off.
        if (AppCanvas.counters[3] != 0) {
            return;
        }
        //未關閉聲音時執行
        // Stop SFX
        try {
            // One effect plays at a time: the previous one is stopped and deallocated.
            if (sfxPlayer != null) {
                sfxPlayer.stop();
                sfxPlayer.deallocate();
                sfxPlayer = null;
                currentSoundIndex = -1;
            }
        } catch (Exception MediaExce) {
        }
        try {
            if (soundPlayers[soundIndex] != null) {
                sfxPlayer = soundPlayers[soundIndex];
                soundPlayers[soundIndex].prefetch();
                try {
                    // Rewinding may fail on some players; that failure is ignored and playback
                    // still starts.
                    soundPlayers[soundIndex].setMediaTime(0L);
                } catch (Exception setMediaTime) {
                }
                currentSoundIndex = soundIndex;
                System.out.println("......soundPlayBE");
                soundPlayers[soundIndex].start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void stopGame() {
        stopSoundPlayers();
    }

    static void stopSoundPlayers() {
        try {
            // Every cached player is stopped and deallocated but stays in the cache for later use.
            for (int i = 0; i < PLAYER_CACHE_SIZE; ++i) {
                if (soundPlayers[i] != null) {
                    soundPlayers[i].stop();
                    soundPlayers[i].deallocate();
                }
            }
            if (sfxPlayer != null) {
                sfxPlayer.stop();
                sfxPlayer.deallocate();
                sfxPlayer = null;
                currentSoundIndex = -1;
            }
        } catch (Exception MediaExce) {
        }
    }

    static void orderUnits(int type, int count)
    {
        // The unit is bought at the selected building's position; on success the building starts
        // task 1 with the unit as target and count as the amount, and play resumes.
        int unit = placeUnit(type, 0, buildingStats[0][0][ownSelectedBuilding], buildingStats[0][1][ownSelectedBuilding], false);

        if (unit != -1) {
            setBuildingTask(1, ownSelectedBuilding, 0, unit, count);
            changeState(3);
            commandCount = 0;
        }
    }

    public static void resumeGame() {
        if (currentState != 3) {
            isPaused = false;
            startMusic();
        }
    }

    static void buyResearch(int item)
    {
        // A research item can be raised only up to level 2, and not at all while bit item is set in
        // researchMask[0]. The price is the cost of the next level.
        if ((researchLevels[item][0] < 2)) {
            if ((researchMask[0] & (1 << item)) == 0) {
                if (budget[0] < costTable[item][(researchLevels[item][0] + 1)]) {
                    showMessage(24);
                } else    //enough money
                {
                    // The task is set before the price is taken, and queued keys are dropped.
                    setBuildingTask(2, ownSelectedBuilding, 0, item, 0);
                    budget[0] -= costTable[item][(researchLevels[item][0] + 1)];
                    commandCount = 0;
                    changeState(3);
                }
            }
        }
    }

    static void stopMusic() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
            } catch (MediaException MediaExce) {
            }
        }
    }

    static void releaseMusic() {
        if (bgmPlayer == null) {
            return;
        }
        try {
            stopMusic();
            bgmPlayer.deallocate();
            bgmPlayer = null;
        } catch (Exception ex) {
        }

    }

    static String padSubstring(String source, int startIndex, int length) {
        // Repeats source until the result is length characters; substring's second argument is the
        // end index. Example: ("ab", 0, 5) gives "ababa".
        int sourceLength = source.length();
        return length < sourceLength ? source.substring(startIndex, length)
                : source.substring(startIndex, sourceLength) + padSubstring(source, 0,
                length - sourceLength);
    }

    static void changeState(int nextState) {
        // The wait banner shows while image packs load.
        adjustCount(true);

        if (currentState == 16) {
            currentState = 2;
        }

        if (nextState == 16) {
            nextState = 2;
        }

        // Leaving or entering a play state frees the typewriter buffer.
        resetStateResources(currentState);
        resetStateResources(nextState);

        // Menus and the title use the menu pack; play and its menus the map pack plus the game
        // images; the minimaps no pack; the intro its own images; the end screens nothing.
        switch (nextState) {
            case -1:
            case 1:
            case 2:
            case 15:
            case 16:
                loadGroup(MENU_IMAGES, "/res/menu.dat");
                break;

            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                releaseMinimap();
                loadGroup(INTRO_GAME_IMAGES, "/res/intro_game.dat");
                loadImages(GAME_IMAGES, "/res/game.dat");
                break;

            case 4:
            case 14:
                loadGroup(null, "");
                createMinimap();
                break;

            case 11:
                loadGroup(INTRO_GAME_IMAGES, "/res/intro_game.dat");
                loadImages(INTRO_IMAGES, "/res/intro.dat");
                break;

            case 12:
            case 13:
            case 17:
                // An ended game can no longer be continued.
                gameInProgress = false;
                loadGroup(null, "");
                break;

            default:
                break;
        }

        if (nextState == 16) {
            nextState = 2;
        }

        currentState = nextState;

        // Result screens record the statistics; a victory also stores the score.
        switch (nextState) {
            case 12:
                recordStats();
                break;
            case 13:
                recordStats();
                applyScore();
                break;
            default:
                break;
        }

        // The logic loop stops in the main menu and on the result screens.
        if (nextState == 2 || nextState == 13 || nextState == 12) {
            stopThread();
        }

        adjustCount(false);
    }

    static void updateState() {
        if (currentState == 16) {
            currentState = 2;
        }

        // While delayTimer is positive, the whole update is skipped, including the messages' ageing
        // and tile reloads.
        if (delayTimer > 0) {
            return;
        }
        switch (currentState) {
            case 0:
                checkSplashSkip();
                break;
            case 2:
                AppCanvas.updateMenuScreen();
                break;
            case 3:
                if (!isPaused) {
                    GameLogic.updateScrolling();
                    handlePlayKeys();
                } else if (gameAction == 15) {
                    // The pause overlay's resume key.
                    isPaused = false;
                }
                break;
            case 4:
                AppCanvas.handleDirectionInput();
                break;
            case 5:
                handleBuildPanel();
                break;
            case 6:
            case 7:
            case 8:
                handleOrderMenuInput();
                break;
            case 11:
                updateStage();
                break;
            case 9:
                waitOrDelay();
                break;
            case 10:
                updateOrderMenu();
                break;
            case 12:
                returnToMenuOnKey();
                break;
            case 13:
                updateVictory();
                break;
            case 17:
                returnToMenuOnKey();
                break;
            case 14:
                AppCanvas.updateGroupMap();
                break;
            case 15:
                AppCanvas.updateTextInput();
                break;
            case 16:
                AppCanvas.updateSubMenu();
                break;
            default:
                break;
        }

        ageMessages();
        reloadTiles();
    }

    static void handleAction(int op) {
        // Op 0 goes to victory with the score counting from 0, op 1 flips autoGroupUnits and
        // repaints the minimap, op 2 adds 10000 to the player's money.
        switch (op) {
            case 0:
                displayedScore = 0;
                changeState(13);
                break;
            case 1:
                autoGroupUnits = !autoGroupUnits;
                if (AppCanvas.smallGraphics != null) {
                    drawMinimap();
                }
                break;
            case 2:
                budget[0] += 10000;
                break;
            default:
                break;
        }
    }

    static void loadLevel(byte[] data) {      //for map loading
        int b, y, x;
        // Reads the bits in the order encodeMap wrote them, after fresh fog and cell-level arrays
        // are allocated.
        byteIndex = 0;
        bitOffset = 0;
        bitBuffer = encodedMap;
        buildTileFlags();
        allocTileBuffer();

        // 地圖塊 (1 bit / cell)
        for (x = 0; x < mapSize; x++) {
            for (y = 0; y < mapSize; y++) {
                b = readBits(1);
                setFogState(x, y, b);
            }
        }

        // 地圖旗標 (2 bits / cell)
        for (x = 0; x < mapSize; x++) {
            for (y = 0; y < mapSize; y++) {
                // Only cells with a positive patch value have level bits, so the patches must
                // already be loaded.
                if (getLayerValue(x, y) > 0) {
                    b = readBits(2);
                    setMarkBits(x, y, b);
                }
            }
        }

        // The block bits follow only in campaign mode, and the blocks must already exist.
        if (campaignMode) {
            AppCanvas.blockCount = readBits(8);
            for (b = 0; b < AppCanvas.blockCount; b++) {
                if (readBits(1) == 1) {
                    AppCanvas.blocks[b].done = true;
                } else {
                    AppCanvas.blocks[b].done = false;
                }
            }
            return;
        }
    }

    static byte[] decompressRle(byte[] buffer) {
        // A 4-byte big-endian length, then chunks as packChunks wrote them.
        int totalLen = (buffer[0] & 0xFF) << 24
                | (buffer[1] & 0xFF) << 16
                | (buffer[2] & 0xFF) << 8
                | (buffer[3] & 0xFF) << 0;

        int bufferIndex = 4;
        int outIndex = 0;
        byte[] output = new byte[totalLen];

        // Example: chunk bytes 1, 9, 3, 4 give one 9 followed by three 4s.
        while (bufferIndex < buffer.length) {
            // Read and copy literal length
            byte literalLength = buffer[bufferIndex++];
            System.arraycopy(buffer, bufferIndex, output, outIndex, literalLength);
            bufferIndex += literalLength;
            outIndex += literalLength;

            // Read run length and value
            byte runCount = buffer[bufferIndex++];
            byte value = buffer[bufferIndex++];
            for (int i = 0; i < runCount; i++) {
                output[outIndex++] = value;
            }
        }
        return output;
    }

    // reads the next size bits, most significant first
    static byte readBits(int size) {
        byte result = 0;
        byte r = bitBuffer[byteIndex];

        // Example: byte 0xB0 (10110000), bitOffset 0, size 3 gives 101 = 5 and moves bitOffset to
        // 3.
        if ((8 - bitOffset) >= size) {
            result = (byte) ((r >> (8 - bitOffset - size)) & (~(byte) (0xFFFFFFFF << size)));
            bitOffset += size;

            if (bitOffset == 8) {
                bitOffset = 0;
                byteIndex++;
            }
        } else {
            int rsize = 8 - bitOffset;
            result = (byte) ((readBits(rsize) << (size - rsize)) | readBits(size - rsize));
        }

        return result;
    }

    static void decreaseCount(int row, int col)    //decrease target city unit counter
    {
        // Only a positive level is lowered, so it stays at 0 or above.
        if (getCellLevel(row, col) > 0) {
            addCellLevel(row, col, -1);
        }
    }

    static int decodeKeyCode(int a) {
        // OR then XOR strips the flag bits; codes above 255 came from negative key codes. Example:
        // 3819 gives -21.
        a = (a | 0xF000) ^ 0xF000;
        if (a > 255) {
            return a - 3840; // 3840 = 2^12 - 256
        }
        return a;
    }

    static void applyScore()    // 分數計算
    {
        if (!campaignMode) {
            if (resourcesSpent[0] > bestQuickScore)
            {
                bestQuickScore = resourcesSpent[0];
            }
        } else {
            // In a campaign mission, the best total for that mission is kept and missionsWon is
            // marked. Otherwise the total goes to the high score list.
            if (missionIndex != -1) {
                if (bestScores[missionIndex] < resourcesSpent[0])
                {
                    bestScores[missionIndex] = resourcesSpent[0];
                }

                missionsWon[missionIndex] = 1;
            } else
            {
                AppCanvas.submitScore(AppCanvas.campaignMapId, resourcesSpent[0]);
            }
        }
    }

    static void redrawState() {
        // Minimap states get a fresh minimap image; every other state frees it.
        switch (currentState) {
            case 4:
            case 14:
                createMinimap();
                break;
            default:
                releaseMinimap();
                break;
        }
    }

    // paints the cells entering (1) and leaving (2) a circle moved from (xs, ys) to (xe, ye)
    static void applyCircleMask(int xs, int ys, int xe, int ye, int r, int val) {
        int dx = xe - xs;
        int dy = ye - ys;
        int radiusSquare = r * r;

        if (dx == 0 && dy == 0) {
            return;
        }

        // Scans a (2r + 3)-cell square around the old centre, one cell wider than the circle on
        // each side.
        for (int i = 0; i < 2 * r + 3; i++) {
            for (int j = 0; j < 2 * r + 3; j++) {
                int inStart = ((i - r - 1) * (i - r - 1) + (j - r - 1) * (j - r - 1) <= radiusSquare ? 1 : 0) * 2;

                int rxs = i - dx;
                // (rxs, rys) puts the same cell relative to the circle centred on (xe, ye). inStart is
                // doubled so that the four inside/outside combinations give distinct values: 2-0,
                // 2-1, 0-1 and 0-0.
                int rys = j - dy;

                // Differences: 2 in the old circle only, -1 in the new only, 1 or 0 in both or
                // neither. A cell only in the old circle gets 1 and releases a watcher; a cell
                // only in the new one gets 2.
                switch (inStart - ((rxs - r - 1) * (rxs - r - 1) + (rys - r - 1) * (rys - r - 1) <= radiusSquare ? 1 : 0)) {
                    case -1:
                        setVisibility(xs - r - 1 + i, ys - r - 1 + j, 2);
                        break;
                    case 2:
                        setVisibility(xs - r - 1 + i, ys - r - 1 + j, 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static void refreshBuildingSlots(int type, int side) {
        int i;

        // Sight is withdrawn at the old range before the range grows by 32 pixels (one cell), then
        // revealed at the new one, so every watcher count stays balanced.
        for (i = 0; i < MAX_UNITS; i++) {
            if (buildingAttrs[side][0][i] == type) {
                withdrawBuildingSight(i, side);
            }
        }

        visionRanges[type][side] += 32;

        for (i = 0; i < MAX_UNITS; i++) {
            if (buildingAttrs[side][0][i] == type) {
                revealBuildingSight(i, side);
            }
        }
    }

    static void refreshUnitSlots(int type, int side) {
        int i;

        // The same three steps as refreshBuildingSlots, for the unit tables.
        for (i = 0; i < MAX_UNITS; i++) {
            if (unitAttrs[side][0][i] == type) {
                withdrawUnitSight(i, side);
            }
        }

        visionRanges[type][side] += 32;

        for (i = 0; i < MAX_UNITS; i++) {
            if (unitAttrs[side][0][i] == type) {
                revealUnitSight(i, side);
            }
        }
    }

    static void refreshSlot(int type, int side) {
        // Types below 3 live in the unit tables, and the rest live in the building tables. Both
        // hold 50 slots per side.
        if (type < 3)
        {
            refreshUnitSlots(type, side);
        } else
        {
            refreshBuildingSlots(type, side);
        }
    }

	static {
		// The image ids of each pack: common.dat stays loaded; the others follow the states that draw them.
		COMMON_IMAGES = new int[]{5, 10, 12, 14};
		MENU_IMAGES = new int[]{0, 1, 2, 3, 4, 6, 7, 13, 49, 50, 51, 52};
		INTRO_GAME_IMAGES = new int[]{15, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43};
		GAME_IMAGES = new int[]{9, 21, 23, 25, 26};
		INTRO_IMAGES = new int[]{22, 45, 46, 47, 48};
		// Tables that no screen reads.
		valueTable = intTable = LOOKUP_TABLE = levelParams = levelTiles = new int[0];
		FONT_PALETTE = typeParams = new byte[0];
		// Per-side counters: index 0 is the player, 1 the other side.
		liveUnits = new byte[2];
		liveBuildings = new byte[2];
		popUsed = new byte[2];
		capacities = new byte[2];
		budget = new int[2];
		buildingsDestroyed = new int[2];
		harvestTotal = new int[2];
		unitsBuilt = new int[2];
		unitsDestroyed = new int[2];
		buildingCount = new int[2];
		builtValue = new int[2];
		researchMask = new int[2];
		killCounts = new short[2][8];
		placedCounts = new short[2][8];
		finishedCounts = new short[2][8];
		// Seven selection groups of 12 unit indexes per side.
		groups = new byte[2][7][12];
		// Entity tables are [side][row][slot] with 50 slots; the row meanings are listed in
		// addUnit.
		buildingStats = new short[2][6][MAX_UNITS];
		buildingAttrs = new byte[2][10][MAX_UNITS];
		unitStats = new short[2][12][MAX_UNITS];
		unitAttrs = new byte[2][11][MAX_UNITS];
		// Per-type tables are [type][side] for the eight types.
		researchLevels = new byte[8][2];
		attackDamage = new int[8][2];
		armorValues = new int[8][2];
		moveSpeeds = new int[8][2];
		shotSpeeds = new int[8][2];
		visionRanges = new int[8][2];
		fireRanges = new int[8][2];
		missionsWon = new int[5];
		scriptVars = new byte[10];
		selectedUnits = new byte[12];
		bubbleX = new int[8];
		bubbleY = new int[8];
		animFrames = new int[8];
		commandQueue = new int[10];
		amounts = new int[4];
		// Row 0 of a building menu orders up to 9 at once, the others 1.
		maxAmounts = new int[]{9, 1, 1, 1};
		freeBuilds = new short[2][8];
		bestScores = new int[5];
		resourcesSpent = new int[2];
		// One byte of /res/f.dat per character of the full character set.
		charMap = new byte[CHARSET_FULL.length()];
	}





	/** Keys as the state updates read them: held directions, the event flags, the action and the code. */
	static int keysHeld;
	static int keyEvent;
	static int gameAction;
	static int keyCode;
	/** Counts painted frames; blinking and orbiting decorations derive their phase from it. */
	static int blinkTick;
	/** Ticks per construction or repair step, indexed by the type. */
	public static final int[] buildStepTicks;
	/** Ticks per research step, indexed by the research item. */
	static int[] researchStepTicks = {20, 20, 30, 30, 40, 40, 30, 30};
	/** Ticks per training step, indexed by the unit type. */
	static int[] trainStepTicks = {4, 6, 8};
	/** Milliseconds the logic thread sleeps between two ticks. */
	static long logicDelay = 100L;
	/** Side 1's money still missing for its tasks, and the income it could not grant. */
	static int balance;
	static int unmetDemand;
	/** The player's nickname, saved with the progress. */
	static String profileName = "";
	/** Mission regions (id, row, column, width, height); loadedRegionCount of them are in use. */
	static byte[][] regions = new byte[30][5];
	static String[][] cellNames = new String[30][5];
	/** Mission texts shown by script action 97; descriptionIndex of them are in use. */
	static String[] descriptions = new String[30];
	static int descriptionIndex;
	static String lastText;
	/** The money a mission gives each side at its start. */
	static int startBudget;
	static String briefingText;
	static String levelTitle;
	static byte startCity;
	/** Lifetime statistics: units trained, enemy units killed, buildings built, enemy buildings destroyed, games won. */
	static int[] stats = new int[5];
	/** The minimap cursor, in minimap pixels. */
	static int minimapCursorX;
	static int minimapCursorY;
	/** Set once a campaign mission has started; script condition 64 reads it. */
	static boolean campaignStarted;
	static boolean mapDownloaded;
	static boolean mapChanged;
	/** How many of the player's units and buildings see each tile. */
	static byte[][] watchers;

	static void resetClock() {
		playedMillis = 0L;
	}

	static int createUnitWithFlag(byte type, byte owner, short x, short y, short data1, short data2, short data3, boolean free) {
		return placeUnit(type, owner, x, y, free);
	}

	/** A timer that reaches its reload mark starts a fresh count of 30 steps. */
	static int getTileTimerReset(int x, int y) {
		return 30;
	}

	static void drawSoftKeys() {
		// Text 38 at the bottom left.
		drawText(2, 188, texts[38], 0);
	}

	/** Draws one building of the given side centred on (x, y), each type in its own way. */
	static void drawBuilding(byte slot, byte team, short x, short y, boolean selectedOnly) {
		switch (buildingAttrs[team][0][slot]) {
			case 3:
				GameLogic.drawHeadquarters(x, y, slot, team);
				break;
			case 4:
				AppCanvas.drawOrbit(x, y, slot, team);
				break;
			case 5:
				AppCanvas.drawStatusBars(x, y, slot, team);
				break;
			case 7:
				AppCanvas.drawMarker(x, y, slot, team);
				break;
			default:
				drawObject(team, x, y, buildingAttrs[team][0][slot], buildingAttrs[team][2][slot]);
				break;
		}
		// A selected building gets a frame the size of its footprint.
		if ((buildingStats[team][3][slot] & 1) != 0) {
			int half = unitSizes[buildingAttrs[team][0][slot]] >> 1;
			graphics.setColor(team == 0 ? 0x00FF00 : 0xFF0000);
			graphics.drawRect(x - half, y - half, half << 1, half << 1);
		}
	}

	static boolean isValidTarget(short x, short y) {
		return x != -1 && y != -1;
	}

	/** The shot of a building that attacks: a line from the building to the unit it fires at. */
	static void drawBuildingTarget(byte slot, byte team) {
		byte target = buildingAttrs[team][9][slot];
		graphics.setColor(0xFFFF00);
		graphics.drawLine(buildingStats[team][0][slot] - viewX, buildingStats[team][1][slot] - viewY,
				unitStats[1 - team][0][target] - viewX, unitStats[1 - team][1][target] - viewY);
	}

	/** The shot of a unit that attacks: a line from the unit to its target. */
	static void drawUnitTarget(byte slot, byte team) {
		byte target = unitAttrs[team][6][slot];
		// Mode 4 aims at an enemy unit, any other mode at an enemy building.
		int x = unitAttrs[team][5][slot] == 4 ? unitStats[1 - team][0][target] : buildingStats[1 - team][0][target];
		int y = unitAttrs[team][5][slot] == 4 ? unitStats[1 - team][1][target] : buildingStats[1 - team][1][target];
		graphics.setColor(0xFFFF00);
		graphics.drawLine(unitStats[team][0][slot] - viewX, unitStats[team][1][slot] - viewY, x - viewX, y - viewY);
	}

	static void drawFogTile(int x, int y) {
		graphics.setColor(0);
		graphics.fillRect(x, y, 32, 32);
	}

	static void drawCursor(int x, int y) {
		graphics.setColor(0xFFFFFF);
		// A cross of four 5-pixel strokes with a gap around the centre.
		graphics.drawLine(x - 6, y, x - 2, y);
		graphics.drawLine(x + 2, y, x + 6, y);
		graphics.drawLine(x, y - 6, x, y - 2);
		graphics.drawLine(x, y + 2, x, y + 6);
	}

	/** The selected menu item is drawn taller and lit; returns the height it takes. */
	static int drawSelectedMenuItem(int index, int x, int y) {
		graphics.setColor(0, 120, 0);
		graphics.fillRoundRect(x, y, 117, 22, 3, 3);
		graphics.setColor(255, 255, 255);
		graphics.drawRoundRect(x, y, 117, 22, 3, 3);
		drawText(x + 2, y + 4, (String) menuItems.elementAt(index), 1);
		return 24;
	}

	static void drawChar(Graphics g, int x, int y, char c) {
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawSmallChar(Graphics g, int x, int y, char c) {
		g.drawChar(Character.toLowerCase(c), x, y + 2, Graphics.TOP | Graphics.LEFT);
	}

	/** Moves the drawing origin to (x, y) and opens the clip to the whole screen. */
	static void setCameraOffset(int x, int y) {
		graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
		graphics.setClip(0, 0, SCREEN_WIDTH, 204);
	}

	/** Draws the picture of a unit or building type of the given side centred on (x, y). */
	static void drawObject(int side, int x, int y, int type, int frame) {
		if (type < 3) {
			drawUnitSprite(side, x, y, type, frame);
			return;
		}
		// A square as tall as the image, from its left edge, is drawn centred on (x, y).
		Image image = getImage(28 + type + 8 * side);
		if (image != null) {
			drawClippedImage(graphics, image, x - image.getHeight() / 2, y - image.getHeight() / 2, 0, 0, image.getHeight(), image.getHeight());
		}
	}

	/** The icon of a research item, from the 40-pixel icon sheet. */
	static void drawStatusIcon(int x, int y, byte item) {
		// Five 40-pixel icons per row. Example: item 7 is at (80, 40).
		drawClippedImage(graphics, getImage(5), x - 20, y - 20, item % 5 * 40, item / 5 * 40, 40, 40);
	}

	static void drawTileIcon(int x, int y, int icon) {
		// Icon k uses frame k + 1 of sheet 15.
		drawClippedImage(graphics, getImage(15), x - 16, y - 16, (icon + 1) * 32, 0, 32, 32);
	}

	/** A building menu opens on its first row with one of everything ordered. */
	static void resetMenuCursor() {
		menuCursor = 0;
	}

	static void resetOrderAmounts() {
		for (int i = 0; i < 4; i++) {
			amounts[i] = 1;
		}
	}

	static void resetTerrain() {
		entryData = null;
		entryBounds = null;
		entryCount = 0;
		System.gc();
	}

	/** saveExtraData writes nothing, so nothing is read back. */
	static void readExtraState(DataInputStream stream) {
	}

	static void flushRepaint() {
		// Once the game has ended there is no display left to paint.
		if (instance != null && running) {
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	/** During the first splash any key skips to the next one. */
	static void checkSplashSkip() {
		if (commandCount > 0) {
			splashSkipped = true;
			commandCount = 0;
		}
	}

	/** The loading bar fills, then the title opens and the main menu takes over. */
	static void updateTitle() {
		// Example: a 10-step bar fills in 10 frames, and the title then opens in 15 frames of 6
		// pixels.
		if (loadProgress < loadTotal) {
			loadProgress++;
		} else if (titleOffset < 90) {
			titleOffset += 6;
		} else {
			AppCanvas.resetScreen();
		}
	}

	/** The typewriter's buffer serves the intro and the menu's pages; play releases it. */
	static void resetStateResources(int state) {
		if (isPlayState(state)) {
			AppCanvas.clearBuffers();
		}
	}

	/** The message box closes on a key press, once it has been up for a moment. */
	static void waitOrDelay() {
		if (dialogLines == null) {
			handleOrderMenuInput();
			return;
		}
		// Keys in the first 300 ms are ignored, so a press meant for the previous screen does not
		// close the box.
		if (keyEvent == 32768 && System.currentTimeMillis() - messageStartTime > 300L) {
			currentState = previousState;
			dialogLines = null;
		}
	}

	/** Building menus of states 6 to 10 take their keys here. */
	static void updateOrderMenu() {
		handleOrderMenuInput();
	}

	/** Defeat waits for a key, then goes back to the main menu. */
	static void returnToMenuOnKey() {
		if (keyEvent == 32768) {
			AppCanvas.resetScreen();
		}
	}

	/** Victory counts the score up to its total, then a key goes back to the main menu. */
	static void updateVictory() {
		if (displayedScore < resourcesSpent[0]) {
			// Counts up by a twentieth of the total, at least 1 per frame. Example: 1000 takes 20
			// frames at 50 each.
			displayedScore = Math.min(displayedScore + Math.max(1, resourcesSpent[0] / 20), resourcesSpent[0]);
		} else if (keyEvent == 32768) {
			if (campaignMode && missionIndex != -1 && missionsWon[0] + missionsWon[1] + missionsWon[2] + missionsWon[3] + missionsWon[4] == 5) {
				// The fifth mission won: the campaign is complete.
				changeState(17);
			} else {
				AppCanvas.resetScreen();
			}
		}
	}

	/** Ages the play messages and tips once per frame. */
	static void ageMessages() {
		// Only one message is dropped per timer run; the rest stay until the next message restarts
		// the timer.
		if (messageTimer > 0 && --messageTimer == 0 && messages.size() > 0) {
			messages.removeElementAt(0);
			messageTiles.removeElementAt(0);
			buildMessageText();
		}
		if (tipTimer > 0) {
			tipTimer--;
		}
	}

	/** Runs the current state's update for the key that flushCommands has just decoded. */
	static void executeCommand() {
		updateState();
	}

	/** One frame of the game thread: queued keys, then the frame's own update, then the paint. */
	static void processFrame() {
		flushCommands();
		// After the queued keys, one more update runs with the key fields cleared, so per-frame
		// work such as scrolling and the title runs with no input.
		keyEvent = 0;
		gameAction = 0;
		keyCode = 0;
		updateState();
		flushRepaint();
	}

	/** Loads the saved progress and opens the main menu if the title is still showing. */
	static void loadSettings() {
		AppCanvas.loadProgress();
		if (currentState == 1) {
			AppCanvas.resetScreen();
		}
	}

	/** Units and the computer opponent run while the map or a menu over it is shown. */
	static boolean isPlayState(int state) {
		// States 3 to 10 except the message box (9), plus state 14. Example: 9 gives false, 14
		// true.
		return state >= 3 && state <= 10 && state != 9 || state == 14;
	}

	/** Counts down the sound cooldowns and the mission clock once per logic tick. */
	static void tickSoundCooldowns() {
		if (voiceCooldown > 0) {
			voiceCooldown--;
		}
		if (alertCooldown > 0) {
			alertCooldown--;
		}
		if (clickCooldown > 0) {
			clickCooldown--;
		}
	}

	/** Moves every unit and building one tick, then runs the mission scripts. */
	static void updateUnits() {
		AppCanvas.updateAllUnits();
		// Mission scripts run only in a campaign with blocks loaded, in block order.
		if (campaignMode && AppCanvas.blocks != null) {
			for (int i = 0; i < AppCanvas.blockCount; i++) {
				AppCanvas.blocks[i].execute();
			}
		}
	}

	/** The computer opponent: rates its tasks, shares its money among them and carries them out. */
	static void updateAi() {
		AppCanvas.refreshEntries();
		GameLogic.computeAllocations();
		AppCanvas.processTasks();
	}

	/** Ends the game's threads when the MIDlet is destroyed. */
	static void shutdown() {
		running = false;
		stopThread();
	}

	static void onTileVisible(int y, int x) {
		// watchers is null until buildTileFlags allocates it; these calls do nothing before that.
		if (watchers != null) {
			watchers[y][x]++;
		}
	}

	static void onTileRevealed(int y, int x) {
		// The count is lowered only while positive.
		if (watchers != null && watchers[y][x] > 0) {
			watchers[y][x]--;
		}
	}

	static int watcherCount(int y, int x) {
		return watchers == null ? 0 : watchers[y][x];
	}

	/** The menu of the selected building over the map: one row to train, then the research rows. */
	static void drawOrderMenu() {
		drawGame();
		// Four rows of 136 by 20 at 22-pixel steps, with the cursor row lit.
		for (int i = 0; i < 4; i++) {
			graphics.setColor(i == menuCursor ? 0x00A000 : 0x004000);
			graphics.fillRect(20, 20 + i * 22, 136, 20);
			// A research row shows text 12 + item and the player's level, a training row text 29 +
			// type and the amount, and -1 a dash.
			int order = ORDER_ROWS[currentState - 6][i];
			String label = order < 0 ? "-" : order >= 10 ? GameLogic.texts[12 + order - 10] + " " + researchLevels[order - 10][0] : GameLogic.texts[29 + order] + " x" + amounts[i];
			drawText(24, 22 + i * 22, label, 0);
		}
	}

	/** The message box over the screen it was opened from. */
	static void drawMessageBox() {
		// A box opened from play (states 3 to 10) shows over the map, any other over the menu
		// screen.
		if (previousState >= 3 && previousState <= 10) {
			drawGame();
		} else {
			AppCanvas.drawMenuScreen();
		}
		drawDialog();
	}

	/** Defeat (12) and victory (13) over the map, with the score counting up on a victory. */
	static void drawResult() {
		clearScreen();
		drawBackground(0, 0);
		// Text 46 on victory, 47 on defeat.
		drawAlignedText(88, 60, GameLogic.texts[currentState == 13 ? 46 : 47], 1, 0);
		if (currentState == 13) {
			drawAlignedText(88, 90, "" + displayedScore, 1, 0);
		}
	}

	/** Keys on the map besides scrolling: fire acts at the cursor, the soft keys open the game menu and drop the selection, 0 the minimap, # the group map, * selects the units on screen. */
	static void handlePlayKeys() {
		// Only fresh presses (0x8000) act here.
		if (keyEvent != 32768) {
			return;
		}
		if (gameAction == 8) {
			handleSelection();
		} else if (gameAction == 15) {
			AppCanvas.showPlayMenu();
		} else if (gameAction == 14) {
			cursorMode = 0;
			clearAllOwners();
		} else if (keyCode == KEY_NUM0) {
			changeState(4);
			// The minimap has 2 pixels per cell, so the view centre's cell times 2 gives its
			// minimap position. Example: viewX 100 gives (188 >> 5) * 2 = 10.
			AppCanvas.clampView((viewX + 88 >> 5) * 2, (viewY + 68 >> 5) * 2);
		} else if (keyCode == KEY_POUND) {
			// The group map's panel: right of the seven group cells (the left 44 px), inside the
			// frame that drawMapScreen draws at 46,0 130x204.
			AppCanvas.mapPanelX = 46;
			AppCanvas.clipY = 0;
			AppCanvas.clipWidth = 130;
			AppCanvas.panelHeight = 204;
			changeState(14);
		} else if (keyCode == KEY_STAR) {
			selectMarkedUnits();
		}
	}

	/** The worker's build panel (state 5): left and right pick the building, fire takes it to the map, back returns. */
	static void handleBuildPanel() {
		if (keyEvent != 32768) {
			return;
		}
		switch (gameAction) {
			case 2:
				// Five building types wrap: (s + 4) % 5 steps back. Example: 0 goes to 4.
				menuSelect = (menuSelect + 4) % 5;
				break;
			case 5:
				menuSelect = (menuSelect + 1) % 5;
				break;
			case 8:
				// Only a shortage of money (-1) blocks choosing here; other refusals are not
				// reported at this step.
				if (checkBuildCost(3 + menuSelect, 0) == -1) {
					showMessage(24);
					break;
				}
				selectedBuildType = 3 + menuSelect;
				cursorMode = 5;
				changeState(3);
				break;
			case 15:
				changeState(3);
				break;
		}
	}

	/** The rows of the building menus of states 6 to 10: a unit type to train, 10 plus a research item, or -1 for none. */
	static final int[][] ORDER_ROWS = {{0, 10, 11, 12}, {13, 14, 15, 16}, {1, 2, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};

	static void orderMenuRow(int row) {
		// Rows map through ORDER_ROWS: 10 and up is research item order - 10, 0 to 9 a unit type
		// to train, -1 nothing.
		int order = ORDER_ROWS[currentState - 6][row];
		if (order >= 10) {
			buyResearch(order - 10);
		} else if (order >= 0) {
			orderUnits(order, amounts[row]);
		}
	}

	/** The statistics of the game just ended: built, destroyed and its score, the value of all the player built. */
	static void recordStats() {
		// The score is the full-health value of everything the player built; stats[4] keeps it
		// only on a victory (state 13).
		resourcesSpent[0] = builtValue[0];
		stats[0] = unitsBuilt[0];
		stats[1] = unitsDestroyed[0];
		stats[2] = buildingCount[0];
		stats[3] = buildingsDestroyed[0];
		stats[4] = currentState == 13 ? resourcesSpent[0] : 0;
	}
}
