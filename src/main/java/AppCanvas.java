import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the whole program shares a single copy of this state and no instance
 * is ever needed to reach it.
 */
public class AppCanvas {
	static long cycleTime;
	static char[][] charTable;
	static char[][] charTable2;
	static int clipY;
	static Graphics gfx;
	static int panelHeight;
	static Image backgroundImage;
	static String dialogText;
	static int firstVisibleLine;
	static long startTime;
	static Vector messages;
	static int cursorRow;
	public static final int ITEM_HEIGHT = 20;
	public static final int TEXT_COLOR = 124;
	static int cursorColumn;
	static int gameMode;
	static int animOffset;
	static int animTarget;
	static int contentSize;
	static int gridHeight;
	/**
	 * Declared long so a product such as seconds * MILLIS_PER_SECOND is worked out in long
	 * arithmetic and cannot overflow int.
	 */
	public static final long MILLIS_PER_SECOND = 1000L;
	static int contentScroll;
	static int frameCount;
	static String errorText;
	static int panelWidth;
	static int cellSizeY;
	static int cellPadding;
	static String statusText;
	static int nextScreen;
	static int heightValue;
	static Vector messageLines;
	static String requestUrl;
	static Vector historyList;
	static Vector entryList;
	static String campaignName;
	static Vector values;
	static String authorName;
	static String dataText;
	static int menuKind;
	static int animFrame;
	static int hintIndex;
	static int downloads;
	public static final int MODE_LOADING = 1;
	public static final int MODE_SCROLL = 2;
	public static final int MODE_IDLE = 0;
	public static final int MODE_ERROR = 3;
	static Vector campaignNames;
	static Image[] iconImages;
	static String[] buildMessages;
	public static final int KEY_FIVE = 5;
	public static final int KEY_ONE = 1;
	public static final int KEY_ZERO = 0;
	public static final int KEY_THREE = 3;
	public static final int KEY_FOUR = 4;
	public static final int KEY_TWO = 2;
	public static final int ACTION_ONE = 1;
	public static final int ACTION_THREE = 3;
	public static final int ACTION_TWO = 2;
	static String[] aboutInfo;
	public static final int KIND_SIX = 6;
	public static final int KIND_THREE = 3;
	public static final int KIND_FOUR = 4;
	public static final int KIND_ONE = 1;
	public static final int KIND_FIVE = 5;
	public static final int KIND_TWO = 2;
	public static final int KIND_ZERO = 0;
	/**
	 * Same 176 by 204 as VIEW_WIDTH and VIEW_HEIGHT; if one pair changes without the other, the
	 * two pairs no longer match.
	 */
	public static final int SCREEN_HEIGHT = 204;
	public static final int SCREEN_WIDTH = 176;
	/**
	 * As a byte this can only hold -128 to 127, and going past 127 wraps to a negative number. The
	 * same limit applies to damageIndex, gridSize and totalLives.
	 */
	static byte blockCount;
	static byte damageIndex;
	static Vector achievements;
	static String[] labelTexts;
	static int itemCount;
	public static final int DIR_THREE = 3;
	public static final int DIR_FIVE = 5;
	public static final int DIR_SEVEN = 7;
	public static final int DIR_NINE = 9;
	public static final int DIR_ONE = 1;
	public static final int DIR_ZERO = 0;
	public static final int DIR_TWO = 2;
	public static final int DIR_FOUR = 4;
	public static final int DIR_SIX = 6;
	public static final int DIR_EIGHT = 8;
	static StageScript[] blocks;
	public static final String SERVER_URL = "http://updates.example/yers/get.php?lang=en&phone=v600";
	static byte gridSize = 0;
	static int[][][] tileLayers;
	static int cursorY;
	static String[] labels;
	static boolean busy;
	static boolean gameOver;
	static boolean isDirty;
	static boolean inMenu;
	static int animTick;
	static Graphics smallGraphics;
	static int cursorX;
	static Image backgroundImage2;
	static Vector menuItems;
	static int activeTab;
	static int currentTown;
	static int countdown;
	static int bonus;
	static int highscore;
	static int bonusTimer;
	static int bonusCount;
	static int campaignIndex;
	static int mapId;
	/**
	 * Final fixes only which array this names; its elements can still be overwritten at run time,
	 * and the same holds for every static final array here.
	 */
	public static final int[] palette;
	public static final int[] colorTable;
	public static final int[] order;
	public static final int[] offsetTable;
	static HttpConnection activeConnection;
	static int[] levelGrid;
	static int[] orbitX;
	/**
	 * 65280 is 0x00FF00, so as a 0xRRGGBB color only the green byte is set.
	 */
	public static final int COLOR_MASK_GREEN = 65280;
	public static final int COLOR_BLACK = 0;
	static int[] buildingLevels;
	static int[] counters;
	static Graphics drawGraphics;
	static int boxWidth;
	public static final int VIEW_HEIGHT = 204;
	public static final int VIEW_WIDTH = 176;
	static int boxHeight;
	static int boxX;
	/**
	 * 40960 is 0x00A000 in 0xRRGGBB form.
	 */
	public static final int COLOR_BLUE_MASK = 40960;
	/**
	 * 112 is 0x000070. TEXT_COLOR 124 = 0x00007C, COLOR_MID_GREY 116 = 0x000074 and COLOR_SILVER
	 * 240 = 0x0000F0 likewise set only the low byte.
	 */
	public static final int COLOR_GREY = 112;
	/**
	 * 24576 is 0x006000. The related values are 28672 = 0x007000, 16384 = 0x004000, 61440 =
	 * 0x00F000 and 32768 = 0x008000.
	 */
	public static final int COLOR_DEEP_BLUE = 24576;
	static int boxY;
	static int barY;
	static int mapImageSize;
	static Graphics scratchGraphics;
	static int menuAction;
	static Image mapImage;
	static int pageCount;
	static int clipWidth;
	static int cameraX;
	static String prefixText;
	static String[] pages;
	static int cameraY;
	static int scratchIndex;
	static int fadeLimit;
	static String recordName;
	static RecordStore recordStore;
	static Image splashImage;
	static InputStream inputStream;
	static int fadeStep;
	public static final int[] valueTable;
	public static final int DEFAULT_SPACING = 2;
	public static final int MARGIN_LARGE = 32;
	public static final int PANEL_HEIGHT = 180;
	public static final int MARGIN_SMALL = 6;
	static String[] keyLabels;
	public static final int[] colorRamp;
	public static final int COLOR_MID_GREY = 116;
	public static final int COLOR_DEEP_GREEN = 28672;
	public static final int COLOR_GREEN_BASE = 16384;
	public static final int COLOR_DARK_BASE = 61440;
	public static final int COLOR_TEAL = 32768;
	public static final int COLOR_SILVER = 240;
	public static final int MASK_EIGHT = 8;
	static int splashOffset;
	static int frameCounter;
	public static final int ACTION_EIGHT = 8;
	public static final int BORDER_WIDTH = 5;
	public static final int BAR_HEIGHT = 80;
	static String[] buttonLabels;
	public static final int[] sizeTable;
	static String[] highScoreLabels;
	public static final int[] indexTable;
	public static final int TILE_WIDTH = 40;
	public static final int TILE_HEIGHT = 40;
	public static final int LINE_SPACING = 24;
	public static final int SHADOW_OFFSET = 2;
	public static final int ICON_SIZE = 18;
	public static final int FOOTER_HEIGHT = 42;
	public static final int PANEL_PAD = 4;
	public static final int CANVAS_HEIGHT = 132;
	public static final int FONT_HEIGHT = 22;
	static String[] commandLabels;
	public static final int[] widthTable;
	static String[] menuLabels;
	public static final int[] heightOffsets;
	static String[] aboutLabels;
	public static final int[] positionTable;
	public static final int ANIM_FRAMES = 4;
	public static final int GAP_SMALL = 2;
	public static final int ROW_HEIGHT = 36;
	public static final int TEXT_INDENT = 31;
	static int maxTier;
	static int recordVersion;
	static int recordCount;
	static int recordSlot;
	static int bgColor;
	static int[] heightTable;
	static int[] tileValues;
	static String[] menuText;
	static int menuState;
	static int lives;
	static int loopIndex;
	static int menuIndex;
	static int menuRow;
	static int menuId;
	static int blankIndex;
	static byte totalLives;
	static int menuPage;
	static int menuCount;
	static int[] scoreTable;
	static int[] offsets;
	static byte[] buffer;
	static String messageText;
}
