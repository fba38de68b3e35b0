import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	static int activeSide;
	static byte sideMarker;
	public static int worldWidth;
	public static int worldHeight;
	static byte[] sideStatus;
	/**画笔*/
	static Graphics graphics;
	public static final int[] LEVEL_TOWER_ATTACK_MAX_SUM;
	public static final byte[] LEVEL_TOWER_ATTACK_GGROUP;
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
	static int cursorX;
	static int cursorY;
	public static final int NO_TARGET = -2;
	public static final int MAX_UNIT_TYPE = 7;
	/**
	 * 128 and 64 are single bits below the STATE_ flags, so they can share a value with them.
	 */
	public static final int SELECTED_FLAG = 128;
	public static final int ACTIVE_FLAG = 64;
	public static final int HUD_HEIGHT = 13;
	/**
	 * The STATE_ flags from 256 to 8192 are single bits, so several can be OR-ed into one value
	 * and tested with &.
	 */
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
	static long gameStartTime;
	static int elapsedSeconds;
	public static final int INFO_PANEL_X = 94;
	public static final int INFO_PANEL_Y = 100;
	public static final int DEFAULT_CAPACITY = 2048;
	public static final int BAR_MARGIN = 40;
	/**
	 * -3145728 = -48 * 65536 and -1179648 = -18 * 65536 in the same 16.16 format.
	 */
	public static final int MIN_SPEED_FIXED = -3145728;
	public static final int MIN_OFFSET_FIXED = -1179648;
	/**
	 * These values are 16.16 fixed point: 131072 = 2 * 65536 and 32768 = 0.5 * 65536.
	 */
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
	public static final int[][] LEVEL_STATS_MATRIX;
	public static final int[] LEVEL_TOWER_ATTACK_RATE;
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
	public static final short[] SPRITE_DEFENSE;
	static Vector effects;
	static Vector projectiles;
	static int maxEnergy;
	static int timeLimit;
	static int hitPoints;
	static int[] sideUnitTotals;
	static int viewX;
	static int viewY;
	static int targetX;
	static int targetY;
	public static final byte[] TOWER_UPGRADE_STEPS;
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
	public static final short[] TOWER_PRIZE;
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
	/**
	 * 16384 and 32768 are the top two bits of a 16-bit value, and 15 masks the low four bits.
	 */
	public static final int FLAG_HIDDEN = 16384;
	public static final int LOW_NIBBLE = 15;
	public static final int FLAG_SIGN = 32768;
	/**
	 * STATE_IDLE to STATE_DEAD are plain values 0 to 5, not bits. Compare them with == and never
	 * OR them together.
	 */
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
	static int selectedUnit;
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
	public static final byte[] TOWER_UIMG_WIDTH_HEIGHT;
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
	static byte cursorMode;
	public static final String versionName = "v600";
	static Player musicPlayer;
	static int musicIndex;
	public static final int PLAYER_CACHE_SIZE = 16;
	static int loopCount;
	static int loadingPercent;
	public static final int LOADING_BAR_Y = 186;
	/**随机数*/
	static Random random = new Random(System.currentTimeMillis());
	static byte[][][] animFrames;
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
	/**扩展名与对应的MIME类型*/
	public static final String[] SOUND_TYPES;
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
		// Eight rows, one per tower index, matching TOWER_COUNT. The seven tables that follow also
		// hold eight entries each and are read in parallel by the same index.
		LEVEL_STATS_MATRIX = new int[][]{{1000, 1500, 2000}, {1000, 1500, 2000}, {1500, 2000, 2500}, {1500, 2000, 2500},
				{2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}};
		LEVEL_TOWER_ATTACK_RATE = new int[]{10, 10, 10, 15, 15, 18, 20, 20};
		LEVEL_TOWER_ATTACK_GGROUP = new byte[]{0, 0, 0, 2, 2, 2, 1, 1};
		LEVEL_TOWER_ATTACK_MAX_SUM = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
		TOWER_UIMG_WIDTH_HEIGHT = new byte[]{24, 32, 40, 48, 64, 64, 32, 32};
		TOWER_PRIZE = new short[]{100, 500, 1000, 2000, 1000, 1500, 200, 200};
		TOWER_UPGRADE_STEPS = new byte[]{1, 1, 2, 0, 0, 0, 0, 0};
		SPRITE_DEFENSE = new short[]{512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
		defeat = false;
		HINT_SEQUENCES = new int[][]{{8, 3, 7, 6, 4, 6, 2, 8, 6, 7}, {7, 3, 8, 3, 2, 5, 6, 2, 7},
				{7, 4, 6, 9, 6, 3, 8, 4, 3, 6, 6, 6, 3, 9}};
		// Sized from HINT_SEQUENCES, so adding a sequence to the table adds a counter here without
		// further changes.
		tutorialSteps = new int[HINT_SEQUENCES.length];
		menuTop = 0;
		menuSelection = 0;
		menuScroll = 0;
		textPage = 0;
		introTexts = new String[]{"\u5728\u897f\u51432319\u5e74\n1\u670823\u53f7,\u5b87\u5b99\n\u8054\u5408\u6743\u529b\u540c\u76df\u6210\u7acb\n\u8054\u6743\u540c\u76df\u662f\u6240\u8c13\u7684\n\u76ee\u524d\u5df2\u7ecf\u762b\u75ea\u7684\u5168\n\u5b87\u5b99\u5171\u6cbb\u4f53\u7cfb\u7684\u7ee7\n\u627f\u8005,\u5b83\u5c06\u8d1f\u8d23\u7ef4\n\u62a4\u540c\u76df\u95f4\u7684\u548c\u5e73\u548c\n\u7a33\u5b9a.\n",
				"\u7136\u800c,\u968f\u8457\u8054\u90a6\u7684\n\u6267\u6cd5\u8005\u7684\u8150\u8d25\u548c\u4e0d\n\u65ad\u6ee5\u7528\u6743\u529b,\u6d77\u76d7\n\u548c\u5404\u5730\u81ea\u7ec4\u7684\u6c11\u5175\n\u62b5\u6297\u7ec4\u7ec7\u5f00\u59cb\u5982\u96e8\n\u5f8c\u6625\u7b0b\u822c\u7684\u51fa\u73b0.",
				"\u8fd9\u5176\u4e2d\u6700\u91cd\u8981\u7684\u4e00\n\u80a1\u529b\u91cf\u5c31\u662f\u6765\u81ea\u975e\n\u8054\u6743\u540c\u76df\u7684\u4f9d\u5c14\u65af\n\u661f\u7403(YERS)\n\u4f60\u5c06\u626e\u6f14\u975e\u8054\u6743\u540c\n\u76df\u7684\u6307\u6325\u5b98,\u7387\u9886\n\u8d77\u4e49\u90e8\u961f\u5bf9\u8054\u90a6\u52bf\n\u529b\u53d1\u8d77\u6311\u6218.\n\u63095\u952e\u7ee7\u7eed"};
		techRequirements = new int[][]{{1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1},
				{1, 1, 1, 1, 1, 1, 1}, {1, 0, 1, 1, 1, 0, 0}, {0, 0, 0, 1, 1, 0, 0}};
		unitTemplates = new int[][]{{34, 0, 2, 0, 0, 32, 32}, {28, 2, 4, 0, 0, 24, 24}, {29, 1, 8, 96, 32, 32, 32},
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
		// The loop sleep starts at 100. startGame lowers it to 10.
		frameSleep = 100L;
		needsRepaint = true;
		recordId = 0;
		recordIndex = -1;
		selectedResource = 0;
		// Four entries each, one per RESOURCE_TYPES. resourceRates, resourceAmounts and
		// resourceIcons share the same index.
		resourceRates = new int[]{1, 1, 1, 1};
		resourceAmounts = new int[]{5, 0, 0, 0};
		resourceIcons = new int[]{13, 14, 15, 16};
		buildProgress = 0;
		bonusCount = 0;
		difficultyLevels = new int[]{1, 1};
		lives = new int[]{5, 5};
		musicLoaded = false;
		musicOn = true;
		// Sixteen players, equal to PLAYER_CACHE_SIZE and SOUND_COUNT.
		soundPlayers = new Player[16];
		effectPlayer = null;
		soundExtension = ".wav";
		// Entries come in pairs: an extension at each even index, followed by its MIME type.
		// soundExtension ".wav" is at index 2, so its type is at index 3.
		SOUND_TYPES = new String[]{".amr", "audio/amr", ".wav", "audio/x-wav", ".mid", "audio/midi", ".mmf",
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
		// The per-side arrays have length 2, matching SIDE_COUNT. activeSide and sideMarker start
		// at 1, the second side.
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
		gameStartTime = 0L;
		buildingSlots = new byte[2][7][12];
		// unitInfo is indexed [side][row][slot]: two sides, six rows and MAX_UNITS (50) slots.
		unitInfo = new short[2][6][50];
		unitFlags = new byte[2][10][50];
		unitCursor = 0;
		mapOffsetX = 0;
		sideBaseX = new int[2];
		sideBaseY = new int[2];
		sideCounters = new int[2];
		sideTotals = new int[2];
		// The tower arrays are indexed [tower][side]: eight towers and two sides.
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
		// These selections start at -1, which is not a valid array index.
		selectedUnit = -1;
		selectedBuilding = -1;
		selectedTower = -1;
		// troopInfo has twelve rows per side. Rows 7 and 8 are the ones moveToward reads and
		// writes.
		troopInfo = new short[2][12][50];
		troopFlags = new byte[2][11][50];
		unitCount = 0;
		troopCount = 0;
		pendingSound = -1;
		SPECIAL_TILES = new int[]{10, 11, 12, 14, 24};
		// Tile 22 appears both here and in BRIDGE_TILES, so code that checks both lists depends on
		// which one it tests first.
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
		// Full-screen mode is set before midlet and pstGameCanvas are assigned.
		this.setFullScreenMode(true);
		midlet = gameMidlet;
		// Static code reaches the canvas through this field. Constructing another GameCanvas
		// replaces it.
		pstGameCanvas = this;
		Object obj = null;
		this.setFullScreenMode(true);
	}

	static void startGame() {
		changeState(3);
		// Lowers the loop sleep from the 100 set at class load to 10 once play starts.
		frameSleep = 10L;
		resetClock();
	}

	/**画进度条，并在右侧显示当前数值*/
	static void drawProgressBar(int x, int y, int width, int height, int min, int max, int value, int color) {
		// 32768 and 61440 are the same values as COLOR_DARK_GREEN and COLOR_BORDER.
		graphics.setColor(32768);
		// The track is width - 40 wide. The remaining 40 pixels on the right hold the value text,
		// drawn at x + width - 37 and 4 pixels above y.
		graphics.fillRoundRect(x, y, width - 40, height, 4, 4);
		graphics.setColor(61440);
		graphics.drawRoundRect(x, y, width - 40, height, 4, 4);
		int offset = 0;
		int fillWidth;
		if (max > min) {
			// The fill runs inside the 1-pixel border, so a full bar is width - 42 wide. For width
			// 100, min 0, max 200 and value 50, the fill is 50 * 58 / 200 = 14 pixels.
			fillWidth = (value - min) * (width - 42) / (max - min);
		} else {
			// When max <= min the bar draws empty instead of dividing by zero.
			fillWidth = 0;
		}
		graphics.setColor(color);
		// fillWidth is not clamped. value should lie within min..max for the fill to stay inside
		// the border.
		graphics.fillRoundRect(x + 1, y + 1, fillWidth, height - 2, 4, 4);
		drawText(x + width - 37, y - 4, "" + value, 1);
	}

	/**向目标点移动一步；返回2表示已到达，1表示在范围内，0表示在范围外*/
	static int moveToward(int index, int side, int destX, int destY, int step, int arriveRadius, int range, boolean isTroop) {
		// result stays -1 only after a diagonal step; in that case the range check at the end
		// decides between 1 and 0.
		int result = -1;
		short posX;
		short posY;
		if (isTroop) {
			// Troops keep their position in rows 7 and 8 of troopInfo, plain units in rows 4 and 5
			// of unitInfo. The last index is the slot, below MAX_UNITS (50).
			posX = troopInfo[side][7][index];
			posY = troopInfo[side][8][index];
		} else {
			posX = unitInfo[side][4][index];
			posY = unitInfo[side][5][index];
		}
		int dx = destX - posX;
		int dy = destY - posY;
		// Strict comparison, so an arriveRadius of 0 never returns 2 here. This early return
		// leaves the position unchanged.
		if (dx * dx + dy * dy < arriveRadius * arriveRadius) {
			return 2;
		}
		// Straight-line move on one axis. Both this branch and the next judge range by the
		// distance before the step.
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
			// The shorter-axis share is truncated by integer division. With dx=3, dy=12, step=4, y
			// moves 4 and x moves 3*4/12 = 1. With dx=2, x moves 8/12 = 0 and stays put this step.
			posX += (dx >= 0 ? 1 : -1) * Math.abs(dx * step / dy);
		} else {
			posX += dx > 0 ? step : -step;
			posY += (dy >= 0 ? 1 : -1) * Math.abs(dy * step / dx);
		}
		// The position is written back before the overshoot test. A unit that passes the target
		// stays where it landed and is not snapped onto the target. The += on a short narrows the
		// sum back to short.
		if (isTroop) {
			troopInfo[side][7][index] = posX;
			troopInfo[side][8][index] = posY;
		} else {
			unitInfo[side][4][index] = posX;
			unitInfo[side][5][index] = posY;
		}
		// 越过目标点也算到达
		if (dx * (destX - posX) < 0 || dy * (destY - posY) < 0) {
			result = 2;
		}
		if (result != -1) {
			return result;
		}
		// This uses dx and dy from before the step, so a unit that only enters range during this
		// step still gets 0 from this call.
		if (dx * dx + dy * dy < range * range) {
			return 1;
		}
		return 0;
	}
}
