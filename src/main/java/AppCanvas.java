import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.io.Connector;

public class AppCanvas extends GameLogic {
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
	/**
	 * Height in pixels the message panel has grown to so far; drawMessagePanel scales its fill,
	 * frame and sliding sprites by it and shows the text and scroll bar only once it reaches
	 * animTarget.
	 */
	static int animOffset;
	/**
	 * Full height of the message panel. Zero means no panel, and drawMessagePanel returns before
	 * drawing anything; setMessage also uses it to work out how far the text can scroll.
	 */
	static int animTarget;
	/**
	 * How many pixels the wrapped message text is taller than the panel, set by setMessage as
	 * lines * 20 - animTarget; the scroll bar appears only while it is above zero.
	 */
	static int contentSize;
	static int gridHeight;
	public static final long MILLIS_PER_SECOND = 1000L;
	/**
	 * Pixel offset of the message text inside its panel; it picks the first row drawn and the
	 * position of the scroll thumb.
	 */
	static int contentScroll;
	static int frameCount;
	static String campaignInstructions;
	static int panelWidth;
	static int cellSizeY;
	static int cellPadding;
	static String recordHolder;
	static int nextScreen;
	/**
	 * Ratio of the two sides' harvest totals, squared and scaled so that 100 means equal,
	 * recomputed by updateStats and used as a factor in getCellValue.
	 */
	static int heightValue;
	static Vector messageLines;
	static String requestUrl;
	static Vector campaignTitles;
	static Vector campaignIds;
	static String boxTitle;
	static Vector values;
	static String authorName;
	static String campaignType;
	static int menuKind;
	static int animFrame;
	static int listScroll;
	static int downloads;
	public static final int MODE_LOADING = 1;
	public static final int MODE_SCROLL = 2;
	public static final int MODE_IDLE = 0;
	public static final int MODE_ERROR = 3;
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
	public static final int MOVE_ARRIVED = 2;
	public static final int KIND_ZERO = 0;
	public static final int SCREEN_HEIGHT = 204;
	public static final int SCREEN_WIDTH = 176;
	/**
	 * Number of StageScript entries filled in blocks; readScript counts it up, readScripts reads
	 * it from a save, and saveBuildings writes it back.
	 */
	static byte blockCount;
	/**
	 * Column of charTable that the influence and value formulas read; resetMap sets it from its
	 * argument.
	 */
	static byte damageIndex;
	/**
	 * Candidate tasks for the computer side as ItemGroup entries, kept by addEntry in falling
	 * share order and capped at ten; refreshEntries rebuilds it and processTasks walks it.
	 */
	static Vector aiTasks;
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
	/**
	 * Scripts of the loaded campaign, filled from index 0 by readScript or readScripts; only the
	 * first blockCount entries are valid.
	 */
	static StageScript[] blocks;
	public static final String SERVER_URL = "http://updates.example/yers/get.php?lang=en&phone=v600";
	/**
	 * Blocks per map side, each block 8 by 8 tiles, so cellData is gridSize by gridSize; resetMap
	 * sets it from mapSize.
	 */
	static byte gridSize = 0;
	static int[][][] tileLayers;
	static int cursorY;
	static String[] labels;
	/**
	 * Set while refreshEntries or processTasks works on aiTasks; each spins with Thread.yield
	 * until it is clear, so one waits while the other rebuilds or walks the list.
	 */
	static boolean busy;
	static boolean gameOver;
	static boolean isDirty;
	static boolean inMenu;
	static int animTick;
	static Graphics smallGraphics;
	/**
	 * Largest boxTextScroll for the current dialog text, lines * 20 minus boxHeight when
	 * setHelpText ran; the dialog's scroll bar shows only while it is above zero.
	 */
	static int boxTextScrollMax;
	static Image backgroundImage2;
	static Vector menuItems;
	static int activeTab;
	/**
	 * Index of the selected unit group, one of the seven cells drawn by drawMapScreen;
	 * setCurrentGroup also moves the group map's camera to it.
	 */
	static int currentGroup;
	static int selectedRowY;
	static int bonus;
	static int highscore;
	static int bonusTimer;
	static int bonusCount;
	static int campaignIndex;
	static int mapId;
	public static final int[] palette;
	public static final int[] colorTable;
	public static final int[] order;
	public static final int[] offsetTable;
	static HttpConnection activeConnection;
	static int[] levelGrid;
	/**
	 * Scratch offsets of the orbiters for drawOrbit, filled before the sprites and lines that read
	 * them; it has four entries, the most drawOrbit uses.
	 */
	static int[] orbitX;
	public static final int COLOR_MASK_GREEN = 65280;
	public static final int COLOR_BLACK = 0;
	static int[] orbitY;
	/**
	 * Current step of each quick-game option, kept below the matching optionStepCounts entry by
	 * adjustCounter; the settings rows draw them as slider markers.
	 */
	static int[] counters;
	static Graphics drawGraphics;
	static int boxWidth;
	public static final int VIEW_HEIGHT = 204;
	public static final int VIEW_WIDTH = 176;
	static int boxHeight;
	static int boxX;
	public static final int COLOR_BLUE_MASK = 40960;
	public static final int COLOR_GREY = 112;
	public static final int COLOR_DEEP_BLUE = 24576;
	static int boxY;
	static int mapPanelX;
	static int mapImageSize;
	static Graphics scratchGraphics;
	static int previousMenuIndex;
	static Image mapImage;
	static int currentDialog;
	static int clipWidth;
	static int cameraX;
	static String storeName;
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
	public static final int INPUT_BOX_WIDTH = 180;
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
	static int aboutPage;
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
	/**
	 * Number of steps for each entry of counters; drawOptionRow spreads that many ticks over its
	 * slider, so each entry must be at least 2.
	 */
	static int[] optionStepCounts;
	static int[] tileValues;
	static String[] menuText;
	/**
	 * Which menu drawMenuScreen shows: 0 is the opening animation, and the values set by the show
	 * methods pick the rows and whether a content panel (3, 4, 6), sliders (2) or particular side
	 * sprites appear.
	 */
	static int menuState;
	static int lives;
	static int loopIndex;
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
    public static final int TEAM_PLAYER = 0;
    public static final int TEAM_ENEMY = 1;
    public static final int HUD_LAYERS = 3;
    public static final int MAX_LEVEL = 3;
    public static final int SCROLL_STEP = 1;
    static int keySpeed;
    /**
     * Pixel scroll of the text in the open dialog, moved one 20 px line per key by updateSubMenu.
     */
    static int boxTextScroll;
    static int selectedItem;
    static int campaignCount;
    /**
     * Height the open dialog grows to; 0 means no dialog is open, which updateMenuScreen tests to
     * decide whether the dialog or the menu gets the keys.
     */
    static int boxTargetHeight;
    static String[] highScoreLabel;
    static int[] rowIcons;
    public static final int[] colorPalette;

    /**
     * Draws the message panel: a box of height animOffset at cellSizeY, its text rows and scroll
     * bar once fully open, the jagged baseline, the top and bottom images, two side sprites that
     * slide in as the panel grows, and a title bar above it.
     */
    static void drawMessagePanel()
    {
        if (animTarget == 0)
        {
            return;
        }
        // Earlier drawing may have left a smaller clip or a camera offset; both are reset so the
        // fixed screen coordinates below land where intended.
        GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameCanvas.setCameraOffset(0, 0);

        // Image 13 frames both top corners; without it nothing else is drawn this frame either.
        Image boxImage = GameCanvas.getImage(13);
        if (boxImage == null)
        {
            return;

        }
        GameCanvas.graphics.drawImage(boxImage, MARGIN_LARGE / 4, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawImage(boxImage, SCREEN_WIDTH - MARGIN_LARGE / 4, 0, Graphics.TOP | Graphics.RIGHT);

        GameCanvas.graphics.setColor(16384);
        GameCanvas.graphics.fillRect(cellPadding, cellSizeY, panelWidth, animOffset);
        GameCanvas.graphics.setClip(cellPadding, cellSizeY, panelWidth, animOffset);
        GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (animOffset >= animTarget)
        {
            if (messages != null)
            {
                // Rows are 20 px apart and the first drawn is the first whose top is not above the
                // panel: contentScroll 45 gives (45 + 19) / 20 = 3, and with animTarget 100 the
                // loop stops before (45 + 100) / 20 = 7, so rows 3 to 6 appear.
                for (int i = (contentScroll + 18 + 1) / 20; i < Math.min(messages.size(), (contentScroll + animTarget) / 20); i++)
                {
                    GameCanvas.graphics.setColor(255, 200, 0);
                    GameCanvas.graphics.drawString((String) messages.elementAt(i), cellPadding + 3, cellSizeY + 2 + i * 20 - contentScroll, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The bar is drawn only when the text is taller than the panel.
            if (contentSize > 0)
            {
                GameCanvas.graphics.setColor(32768);
                GameCanvas.graphics.drawRect(cellPadding + panelWidth - 7, cellSizeY, 7, animOffset);
                // The 15 px thumb travels from the top at scroll 0 to animOffset - 15 at full
                // scroll; animOffset 100, contentScroll 40 and contentSize 80 give 85 * 40 / 80 =
                // 42.
                int thumbY = (animOffset - 15) * contentScroll / contentSize;
                GameCanvas.graphics.setColor(120);
                GameCanvas.graphics.fillRect(cellPadding + panelWidth - 6, cellSizeY + thumbY, 5, 15);
                GameCanvas.graphics.setColor(240);
                GameCanvas.graphics.drawRect(cellPadding + panelWidth - 6, cellSizeY + thumbY, 5, 15);
                // Two short lines across the middle of the thumb form its grip.
                GameCanvas.graphics.drawLine(cellPadding + panelWidth - 4, cellSizeY + thumbY + 7, cellPadding + panelWidth - 3, cellSizeY + thumbY + 7);
                GameCanvas.graphics.drawLine(cellPadding + panelWidth - 4, cellSizeY + thumbY + 9, cellPadding + panelWidth - 3, cellSizeY + thumbY + 9);
            }
        }
        GameCanvas.graphics.setColor(32768);
        GameCanvas.graphics.drawRect(cellPadding, cellSizeY, panelWidth, animOffset);

        drawBaseline();
        GameCanvas.graphics.drawImage(GameCanvas.getImage(3), 0, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawImage(GameCanvas.getImage(4), 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        // The side sprites start 36 px out of place and slide in as the panel grows: at half of
        // animTarget this gives 18, at full height 0.
        int i = 36 - 36 * animOffset / animTarget;
        // Both sprite images are needed; when either is missing the sprites and the title bar are
        // skipped for this frame.
        if (GameCanvas.getImage(6) == null || GameCanvas.getImage(7) == null)
        {
            return;
        }
        SpriteDrawer drawer = GraphicsFactory.createDrawer(GameCanvas.graphics);
        drawer.drawSprite(GameCanvas.getImage(7), -i + 36, 202, Graphics.BOTTOM | Graphics.LEFT, 8192);
        if (maxTier != 3)
        {
            drawer.drawSprite(GameCanvas.getImage(6), SCREEN_WIDTH + i, 202, Graphics.BOTTOM | Graphics.RIGHT, 8192);
        }
        // The title bar grows with the panel to at most 20 px and is placed so its lower edge
        // stays 4 px above the panel.
        i = 20 * animOffset / animTarget;

        drawPanel(cellSizeY - i - 4, i, 240);
        if (animOffset >= animTarget)
        {
            // The title text appears only when the panel is fully open, so it is never drawn on a
            // half-grown bar.
            GameCanvas.drawText(30, cellSizeY - i + 1, GameLogic.texts[54], 0);
        }
    }

    /**
     * Draws the open dialog box: the corner images, a box of height boxHeight at boxX, boxY, and,
     * once it has grown to boxTargetHeight, the nickname field (dialog 0), the campaign list
     * (dialog 1) or scrolling text with a bar (other dialogs), followed by the sliding side
     * sprites and a title bar.
     */
    static void drawNamePanel()
    {
        // With no size set yet the standard 128 by 112 box is assumed, which also keeps the later
        // divisions by boxTargetHeight from dividing by zero.
        if (boxTargetHeight == 0)
        {
            boxTargetHeight = 112;
            boxWidth = 128;
        }
        GameCanvas.setCameraOffset(0, 0);
        Image boxImage = GameCanvas.getImage(13);
        if (boxImage == null)
        {
            return;
        }
        GameCanvas.graphics.drawImage(boxImage, MARGIN_LARGE / 4, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawImage(boxImage, SCREEN_WIDTH - MARGIN_LARGE / 4, 0, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.graphics.setColor(16384);
        GameCanvas.graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        if (boxHeight >= boxTargetHeight)
        {
            if (currentDialog == 0)
            {
                drawInputBox("Name:", dialogText, boxX + 2, boxY + 2, INPUT_BOX_WIDTH, 22, 33536);
            }
            else if (currentDialog == 1)
            {
                drawItemList();
            }
            else if (boxHeight >= boxTargetHeight)
            {
                if (messageLines != null)
                {
                    // Same row rule as the message panel, with boxTextScroll and boxTargetHeight
                    // in place of contentScroll and animTarget.
                    for (int j = (boxTextScroll + 18 + 1) / 20; j < Math.min(messageLines.size(), (boxTextScroll + boxTargetHeight) / 20); j++)
                    {
                        GameCanvas.drawText(boxX + 3, boxY + 2 + j * 20 - boxTextScroll, (String) messageLines.elementAt(j), 1);
                    }
                }
                if (boxTextScrollMax > 0)
                {
                    GameCanvas.graphics.setColor(32768);
                    GameCanvas.graphics.drawRect(boxX + boxWidth - 7, boxY, 7, boxHeight);
                    // Same thumb rule as the message panel: boxHeight 112, boxTextScroll 50 and boxTextScrollMax
                    // 100 give 48.
                    int thumbY = (boxHeight - 15) * boxTextScroll / boxTextScrollMax;
                    GameCanvas.graphics.setColor(120);
                    GameCanvas.graphics.fillRect(boxX + boxWidth - 6, boxY + thumbY, 5, 15);
                    GameCanvas.graphics.setColor(240);
                    GameCanvas.graphics.drawRect(boxX + boxWidth - 6, boxY + thumbY, 5, 15);
                    GameCanvas.graphics.drawLine(boxX + boxWidth - 4, boxY + thumbY + 7, boxX + boxWidth - 3, boxY + thumbY + 7);
                    GameCanvas.graphics.drawLine(boxX + boxWidth - 4, boxY + thumbY + 9, boxX + boxWidth - 3, boxY + thumbY + 9);
                }
            }

        }
        GameCanvas.graphics.setColor(32768);
        GameCanvas.graphics.drawRect(boxX, boxY, boxWidth, boxHeight);

        drawBaseline();
        GameCanvas.graphics.drawImage(GameCanvas.getImage(3), 0, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawImage(GameCanvas.getImage(4), 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        // As in drawMessagePanel, the side sprites slide in over 36 px while the box grows to its
        // full height.
        int j = 36 - 36 * boxHeight / boxTargetHeight;
        SpriteDrawer drawer = GraphicsFactory.createDrawer(GameCanvas.graphics);
        drawer.drawSprite(GameCanvas.getImage(7), -j + 36, 202, Graphics.BOTTOM | Graphics.LEFT, 8192);
        drawer.drawSprite(GameCanvas.getImage(6), SCREEN_WIDTH + j, 202, Graphics.BOTTOM | Graphics.RIGHT, 8192);
        j = 20 * boxHeight / boxTargetHeight;

        // The 20 px title bar ends 4 px above the box, and its text sits 5 px below the bar's top.
        drawPanel(boxY - 24, j, 240);
        if (boxHeight >= boxTargetHeight)
        {
            GameCanvas.drawText(30, boxY - 24 + 5, boxTitle, 0);
        }
    }

    /**
     * Draws the campaign list inside the dialog, one 20 px row per entry with a 124 px framed bar,
     * a flag icon, the title and its value, after first scrolling listScroll so that selectedItem
     * is visible.
     */
    static void drawItemList()
    {
        // Keeps the selected row inside the box. If it runs below, its bottom edge is aligned with
        // the box bottom: selectedItem 6 with a 112 px box gives listScroll 140 - 112 = 28.
        if (selectedItem * 20 - listScroll > boxTargetHeight - 20)
        {
            listScroll = (selectedItem + 1) * 20 - boxTargetHeight;
        }
        // If the selected row is above the top of the box, it becomes the first visible row.
        if (selectedItem * 20 - listScroll < 0)
        {
            listScroll = selectedItem * 20;
        }
        for (int i = 0; i < campaignCount; i++)
        {
            // Only rows that at least touch the box are drawn: the row's bottom must be at or
            // below the box top and its top at or above the box bottom.
            if (boxY + (i + 1) * 20 - listScroll >= boxY && boxY + i * 20 - listScroll <= boxY + boxTargetHeight)
            {
                // Clipping to the box cuts off the frames of rows that stick out past its edges.
                GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxTargetHeight);
                GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxTargetHeight);
                // The title goes through padOrTruncate with width 10 and the matching entry of
                // values follows after three spaces; both lists share indices with
                // campaignFlagCodes, as parseList fills them together.
                String s = padOrTruncate((String) campaignTitles.elementAt(i), 10) + "   " + values.elementAt(i);
                Image image = null;
                // The one-letter flag code picks the icon: F uses image 49, A 50, W 52 and N 51;
                // any other code leaves image null.
                if (((String) campaignFlagCodes.elementAt(i)).compareTo("F") == 0)
                {
                    image = GameCanvas.getImage(49);
                }
                else if (((String) campaignFlagCodes.elementAt(i)).compareTo("A") == 0)
                {
                    image = GameCanvas.getImage(50);
                }
                else if (((String) campaignFlagCodes.elementAt(i)).compareTo("W") == 0)
                {
                    image = GameCanvas.getImage(52);
                }
                else if (((String) campaignFlagCodes.elementAt(i)).compareTo("N") == 0)
                {
                    image = GameCanvas.getImage(51);
                }
                // The selected row is outlined in 61440 and the others in 0x8000, and the fill
                // uses the same colour shifted right one bit, so 0x8000 fills with 0x4000.
                int outlineColor = i == selectedItem ? 61440 : 0x8000;
                GameCanvas.graphics.setColor(outlineColor >> 1);
                GameCanvas.graphics.fillRect(boxX + (boxWidth - 124) / 2, boxY + i * 20 - listScroll + 1, 124, 18);
                GameCanvas.graphics.setColor(outlineColor);
                GameCanvas.graphics.drawRect(boxX + (boxWidth - 124) / 2, boxY + i * 20 - listScroll + 1, 124, 18);
                GameCanvas.drawTiledOn(GameCanvas.graphics, image, boxX + (boxWidth - 124) / 2 + 2, boxY + i * 20 - listScroll + 1, false);
                // Text goes only on rows lying wholly inside the box; rows cut by an edge keep
                // just their frame and icon.
                if (boxY + i * 20 - listScroll + 1 + 18 <= boxY + boxTargetHeight && boxY + i * 20 - listScroll + 1 >= boxY)
                {
                    GameCanvas.drawText(boxX + (boxWidth - 124) / 2 + 20, boxY + i * 20 - listScroll + 1, s, 1);
                }
            }
        }
        // The full-screen clip is restored for whatever is drawn next.
        GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws a building image with up to four small sprites circling it, their count set by the
     * building's progress, joined into a ring of jagged lines whose colour changes with blinkTick.
     */
    static void drawOrbit(int x, int y, int slot, int team)
    {
        // Side 0 uses image 32 and side 1 image 40; the large frame and the orbiter frame both
        // come from that one strip.
        Image img = GameCanvas.getImage(team == 0 ? 32 : 40);
        if (img == null)
        {
            return;
        }
        int cnt = 4;
        if (GameCanvas.buildingAttrs[team][3][slot] < 127 && GameCanvas.buildingAttrs[team][4][slot] == 0)
        {
            // A partial value scales the orbiter count. For example, 64 gives 64*4/127 = 2, and
            // 127 or more keeps all 4. orbitX and orbitY must hold at least 4 entries.
            cnt = GameCanvas.buildingAttrs[team][3][slot] * 4 / 127;
        }
        // blinkTick advances the ring each frame, and after the doubling below neighbouring
        // orbiters sit 64 angle units apart.
        int angle = GameCanvas.blinkTick;
        for (int i = 0; i < cnt; i++)
        {
            int xd = GameCanvas.cosine((angle + 32 * i) * 2);
            int yd = GameCanvas.sine((angle + 32 * i) * 2);
            // Even orbiters use radii 16 by 32 and odd ones 32 by 16. Shifting right 16 bits
            // treats cosine and sine results as 16-bit fixed point.
            xd = (16 + (i % 2) * 16) * xd >> 16;
            yd = (32 - (i % 2) * 16) * yd >> 16;
            orbitX[i] = xd;
            orbitY[i] = yd;
        }
        // The 64 by 64 frame at the left of the strip is centred on x, y.
        GameCanvas.drawClippedImage(GameCanvas.graphics, img, x - 32, y - 32, 0, 0, 64, 64);
        for (int i = 0; i < cnt; i++)
        {
            // Each orbiter is the 16 by 16 frame at x 64 of the strip, placed 4 px left and 12 px
            // up from its orbit point.
            GameCanvas.drawClippedImage(GameCanvas.graphics, img, x - 4 + orbitX[i], y - 12 + orbitY[i], 4 * 16, 0, 16, 16);
        }
        if (cnt > 1)
        {
            // Connect neighbouring orbiters with jagged lines
            for (int i = 0; i < cnt; i++)
            {
                // Wrapping the last orbiter back to the first closes the ring: with 3 orbiters the
                // pairs are 0-1, 1-2 and 2-0.
                int j = (i + 1) % cnt;
                int x1 = x + orbitX[i];
                int y1 = y + orbitY[i];
                int x2 = x + orbitX[j];
                int y2 = y + orbitY[j];
                // All lines in one frame share a colour from colorPalette, chosen by blinkTick
                // modulo its three entries.
                GameCanvas.graphics.setColor(colorPalette[GameCanvas.blinkTick % colorPalette.length]);
                drawFractalLine(x1, y1, x2, y2, 2);
            }
        }
    }

    /**
     * Draws the group screen: seven numbered group cells down the left and, in a 130 px panel on
     * the right, the minimap image scrolled by cameraX and cameraY with own buildings and units in
     * blue, the current group's units in cyan, and enemy ones in red only on tiles where
     * getTileClass gives 2.
     */
    static void drawMapScreen()
    {
        // Without a minimap image the screen is left undrawn.
        if (minimapImage == null)
        {
            return;
        }
        GameCanvas.clearScreen();
        GameCanvas.setCameraOffset(0, 0);
        GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameCanvas.graphics.setColor(0xA000);
        GameCanvas.graphics.drawRect(0, 0, 43, 203);
        int w = 39;
        int h = 27;
        // Seven group cells, 27 px apart. Groups with no units get the first colour.
        for (int i = 0; i < 7; i++)
        {
            int color;
            if (groupSize(i) == 0)
            {
                color = 112;
            }
            else
            {
                color = 24576;
            }
            if (i == currentGroup)
            {
                // The current group doubles its colour value.
                color <<= 1;
            }
            GameCanvas.graphics.setColor(color);
            GameCanvas.graphics.fillRect(2, 2 + i * h, w, h - 2);
            GameCanvas.graphics.setColor(0xA000);
            GameCanvas.graphics.drawRect(2, 2 + i * h, w, h - 2);
            GameCanvas.drawText(4, 2 + i * h + 6, "" + i, 1);
        }
        // From here drawing is clipped to the map panel and shifted by the panel position plus the
        // camera, which setCurrentGroup sets to centre a group; the shift is undone before the
        // outer frame is drawn.
        GameCanvas.graphics.setClip(mapPanelX, clipY, clipWidth, panelHeight);
        GameCanvas.graphics.translate(mapPanelX + cameraX, clipY + cameraY);
        GameCanvas.graphics.drawImage(minimapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int team = 0; team < 2; team++)
        {
            for (int j = 0; j < GameCanvas.MAX_UNITS; j++)
            {
                // A -1 in column 8 marks a free slot.
                if (GameCanvas.buildingAttrs[team][8][j] == -1)
                {
                    continue;
                }
                if (team == 0)
                {
                    GameCanvas.graphics.setColor(0, 0, 220);
                }
                else if (GameCanvas.getTileClass(GameCanvas.buildingStats[team][1][j] >> 5, GameCanvas.buildingStats[team][0][j] >> 5) == 2)
                {
                    GameCanvas.graphics.setColor(220, 0, 0);
                }
                else
                {
                    continue;
                }
                if (GameCanvas.footprintSizes[GameCanvas.buildingAttrs[team][0][j]] == 1)
                {
                    // Positions are shifted right 5 and doubled, so 32 position units map to 2 px.
                    // Entries whose footprint size is 1 get a 4 px mark and others an 8 px one.
                    GameCanvas.graphics.fillRect((GameCanvas.buildingStats[team][0][j] >> 5) * 2 - 2, (GameCanvas.buildingStats[team][1][j] >> 5) * 2 - 2, 4, 4);
                }
                else
                {
                    GameCanvas.graphics.fillRect((GameCanvas.buildingStats[team][0][j] >> 5) * 2 - 4, (GameCanvas.buildingStats[team][1][j] >> 5) * 2 - 4, 8, 8);
                }
            }
            for (int j = 0; j < GameCanvas.MAX_UNITS; j++)
            {
                if (GameCanvas.unitAttrs[team][8][j] == -1)
                {
                    continue;
                }
                // Bit 0 of unitStats column 11 is set when a unit is finished, as readTile and
                // updateBuilding do, so units still in training are not drawn.
                if ((GameCanvas.unitStats[team][11][j] & 1) == 0)
                {
                    continue;
                }
                if (team == 0)
                {
                    // Own units that hasEntry finds in the current group are drawn in cyan.
                    if (hasEntry(j, currentGroup))
                    {
                        GameCanvas.graphics.setColor(0, 250, 250);
                    }
                    else
                    {
                        GameCanvas.graphics.setColor(0, 0, 220);
                    }
                }
                else if (GameCanvas.getTileClass(GameCanvas.unitStats[team][1][j] >> 5, GameCanvas.unitStats[team][0][j] >> 5) == 2)
                {
                    GameCanvas.graphics.setColor(220, 0, 0);
                }
                else
                {
                    continue;
                }
                GameCanvas.graphics.fillRect((GameCanvas.unitStats[team][0][j] >> 5) * 2 - 2, (GameCanvas.unitStats[team][1][j] >> 5) * 2 - 2, 4, 4);
            }

        }
        // Frame around the map, still in shifted coordinates.
        GameCanvas.graphics.setColor(0x14000);
        GameCanvas.graphics.drawRect(0, 0, GameCanvas.mapSize << 2, GameCanvas.mapSize << 2);
        // Undoes the translate above so the panel frame is drawn in screen coordinates.
        GameCanvas.graphics.translate(-(mapPanelX + cameraX), -(clipY + cameraY));
        GameCanvas.graphics.setColor(0xA000);
        GameCanvas.graphics.drawRect(46, 0, 130, 204);
    }

    /**
     * Draws one menu row: a panel, its centred label, an optional 40 by 40 icon at the left, and
     * for settings rows a slider with one tick per step and a marker under the current step.
     */
    static void drawOptionRow(String label, int iconIndex, int top, int color, int height, int sliderIndex)
    {
        // top is the row's top edge and color its colour, as passed to drawPanel.
        drawPanel(top, height, color);
        int ty = top;
        // A row without a slider centres its 18 px label, so height 42 puts it at top + 13; a row
        // with a slider puts the label at top + 2 to leave room below for the slider.
        if (sliderIndex < 0)
        {
            ty += (height - 18) / 2 + 1;
        }
        else
        {
            ty += 2;
        }
        // Rows shorter than one 18 px line, such as rows collapsing during a menu animation, show
        // no label.
        if (height >= 18)
        {
            // The label is centred in the 132 px text area starting at x 22, or in what is left
            // after a 40 px icon: centre 108 with an icon, 88 without.
            GameCanvas.drawAlignedText((22 + (iconIndex >= 0 ? 40 : 0) + (132 - (iconIndex >= 0 ? 40 : 0)) / 2), ty, label, 1, 0);
        }
        if (iconIndex >= 0)
        {
            // Image 5 holds icons in rows of five 40 px cells, so iconIndex 7 is taken from column
            // 2, row 1, at 80, 40.
            GameCanvas.drawClippedImage(GameCanvas.graphics, GameCanvas.getImage(5), 23, top + 1, iconIndex % 5 * 40, iconIndex / 5 * 40, 40, 40);
        }
        // A slider needs an icon, and drawMenuScreen gives icons only to rows at the full 42 px
        // height, so outside animations only the selected row shows its slider.
        if (sliderIndex >= 0 && iconIndex >= 0)
        {
            // Slider with one tick per step and a marker on the current one
            int x1 = 67;
            int y1 = ty + 18 + 1;
            drawShadowLine(x1, y1, 80, 0);
            int count = counters[sliderIndex];
            int range = optionStepCounts[sliderIndex];
            for (int i = 0; i < range; i++)
            {
                // Ticks are spread evenly over 80 px: 5 steps give x offsets 0, 20, 40, 60 and 80.
                // range must be at least 2 because of the division by range - 1.
                int ix = x1 + i * 80 / (range - 1);
                drawShadowLine(ix, y1, 0, 8);
                if (i == count)
                {
                    drawCross(ix, y1 + 8 + 1);
                }
            }
        }
        GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws the same jagged line once per palette colour; each pass picks new random offsets, so
     * three differently coloured lines overlap and shift from frame to frame.
     */
    static void drawPaletteLine(int x1, int y1, int x2, int y2, int len)
    {
        for (int i = 0; i < colorPalette.length; i++)
        {
            GameCanvas.graphics.setColor(colorPalette[i]);
            drawFractalLine(x1, y1, x2, y2, len);
        }
    }

    /**
     * The line across the lower screen at y 180 between x 32 and 144, drawn the same way as
     * drawPaletteLine.
     */
    static void drawBaseline()
    {
        for (int i = 0; i < colorPalette.length; i++)
        {
            GameCanvas.graphics.setColor(colorPalette[i]);
            drawFractalLine(32, 180, 144, 180, 2);
        }
    }

    // Draws a jagged line by randomly displacing the midpoint at each recursion level
    static void drawFractalLine(int x1, int y1, int x2, int y2, int len)
    {
        // At depth 0 a straight segment is drawn; each higher level splits the line at a shifted
        // midpoint, so len 2 gives four segments.
        if (len == 0)
        {
            GameCanvas.graphics.drawLine(x1, y1, x2, y2);
        }
        else
        {
            // The midpoint moves by a random amount from randomSigned(4 * len), wider at the upper
            // levels; both halves end at this same point, so the line stays connected.
            int offsetX = (x1 + x2) / 2 + GameCanvas.randomSigned(4 * len);
            int offsetY = (y1 + y2) / 2 + GameCanvas.randomSigned(4 * len);
            drawFractalLine(x1, y1, offsetX, offsetY, len - 1);
            drawFractalLine(x2, y2, offsetX, offsetY, len - 1);
        }
    }

    /**
     * Draws the menu for menuState at frame animFrame of animation kind menuKind: corner images,
     * baseline, side sprites, the rows through drawOptionRow, and for states 3, 4 and 6 a 116 px
     * content panel. State 0 is the opening animation and draws only the corner images before
     * returning.
     */
    static void drawMenuScreen()
    {
        GameCanvas.setCameraOffset(0, 0);
        Image boxImage = GameCanvas.getImage(13);
        if (boxImage == null)
        {
            return;
        }
        GameCanvas.graphics.drawImage(boxImage, MARGIN_LARGE / 4, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawImage(boxImage, SCREEN_WIDTH - MARGIN_LARGE / 4, 0, Graphics.TOP | Graphics.RIGHT);
        // The opening animation moves titleOffset 10 px per frame and, when animFrame reaches 0,
        // hands over to the game menu; resetScreen starts it with 8 frames, so titleOffset grows
        // by 80.
        if (menuState == 0)
        {
            GameCanvas.titleOffset += 10;
            GameCanvas.resetCounters();
            if (--animFrame == 0)
            {
                finishAnimation();
            }

            return;
        }
        drawBaseline();
        if (GameCanvas.getImage(3) != null)
        {
            GameCanvas.graphics.drawImage(GameCanvas.getImage(3), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (GameCanvas.getImage(4) != null)
        {
            GameCanvas.graphics.drawImage(GameCanvas.getImage(4), 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        }
        Image sideImage = null;
        int ssx = 0;
        int ssy = 0;
        // The game menu (state 1) shows image 6 at the right; the other menus show image 7 at the
        // left.
        if (menuState == 1)
        {
            sideImage = GameCanvas.getImage(6);
        }
        else if (menuState != 0)
        {
            sideImage = GameCanvas.getImage(7);

        }
        // Side-sprite offsets by animation kind: kinds 2, 4 and 8 give 36 at animFrame 4 and 0 at
        // animFrame 0, kinds 5 and 9 the reverse, and kinds 6 and 7 keep 36, pushing the sprite
        // off its place.
        if (menuKind == 2)
        {
            ssx = 36 * animFrame / 4;
            ssy = 36 * animFrame / 4;
        }
        else if (menuKind == 5 || menuKind == 9)
        {
            ssx = 36 * (4 - animFrame) / 4;
        }
        else if (menuKind == 7 || menuKind == 6)
        {
            ssx = 36;
        }
        else if (menuKind == 4 || menuKind == 8)
        {
            ssx = 36 * animFrame / 4;
        }
        System.out.println("menu_state = " + menuState);
        if (GameCanvas.getImage(6) != null)
        {
            SpriteDrawer g2d = GraphicsFactory.createDrawer(GameCanvas.graphics);
            // Menu state 6 hides the right-hand sprite.
            if (menuState != 6)
            {
                g2d.drawSprite(GameCanvas.getImage(6), SCREEN_WIDTH + ssx, 202, Graphics.BOTTOM | Graphics.RIGHT, 8192);
            }
        }
        if (sideImage != null)
        {
            SpriteDrawer g2d = GraphicsFactory.createDrawer(GameCanvas.graphics);
            if (menuState == 1)
            {
                g2d.drawSprite(sideImage, SCREEN_WIDTH + ssx, 202, Graphics.BOTTOM | Graphics.RIGHT, 8192);
            }
            else if (menuState != 2)
            {
                // Only ssy moves the left sprite, and only kind 2 sets it.
                g2d.drawSprite(sideImage, -ssy + 36, 202, Graphics.BOTTOM | Graphics.LEFT, 8192);
            }
        }
        // Rows start at y 31 and are stacked by their drawn height plus a 2 px gap, unless a kind
        // fixes the step in yInc.
        int newY = 31;
        for (int row = 0; row < menuItemCount; row++)
        {
            int rowHeight = 18;
            int rowColor = 0x8000;
            int rowY = newY;
            int yInc = -1;
            // The selected row is 42 px tall, room for a 40 px icon, and brighter; other rows are
            // 18 px.
            if (row == menuIndex)
            {
                rowHeight = 42;
                rowColor = 61440;
            }
            if (menuKind == 2)
            {
                // Kind 2 grows every row from nothing: at animFrame 2 the selected row is 21 px
                // and the others 9.
                rowHeight = rowHeight * (4 - animFrame) / 4;
            }
            else if (menuKind == 1)
            {
                // In the game menu getTitleRow gives -1, so no row takes the title colour there.
                if (row == getTitleRow())
                {
                    rowColor = 240;
                }
                else if (row == menuIndex)
                {
                    // Kind 1 animates a change of selection: the new row grows from 18 to 42 px
                    // and from colour 0x8000 to 61440 while the old one shrinks back; at animFrame
                    // 2 the new row is 30 px with colour 47104.
                    rowHeight = 18 + 24 * (4 - animFrame) / 4;
                    rowColor = 0x8000 + 28672 * (4 - animFrame) / 4;
                }
                else if (row == previousMenuIndex)
                {
                    rowHeight = 18 + 24 * animFrame / 4;
                    rowColor = 0x8000 + 28672 * animFrame / 4;
                }
            }
            else if (menuKind == 4 || menuKind == 5)
            {
                int fc = menuKind == 5 ? animFrame : 4 - animFrame;
                // Kinds 4 and 5 step by the unscaled heights, so rows shrink or grow in place
                // instead of sliding; the selected row's y is saved for kinds 6 and 7.
                yInc = rowHeight + 2;
                if (row == menuIndex)
                {
                    rowHeight = 18 + 24 * fc / 4;
                    rowColor = 0x8000 + 28672 * fc / 4;
                    selectedRowY = newY;
                }
                else
                {
                    rowHeight = 18 * fc / 4;
                }
            }
            else if (menuKind == 6 || menuKind == 7)
            {
                int fc = menuKind == 7 ? animFrame : 4 - animFrame;
                if (row == 0)
                {
                    // Kinds 6 and 7 draw only row 0, moving it between the saved selectedRowY and
                    // its own slot and fading its colour between 61440 and 240; at fc 2 the colour
                    // is 30840, masked to 28784.
                    rowY = newY + (selectedRowY - newY) * (4 - fc) / 4;
                    rowColor = COLOR_DARK_BASE + (-61200) * fc / 4 & 0xF0F0F0;
                }
                else
                {
                    rowHeight = 0;
                }
            }
            else if (menuKind == 8 || menuKind == 9)
            {
                int fc = menuKind == 9 ? animFrame : 4 - animFrame;
                if (row == 0)
                {
                    rowColor = 240;
                }
                else
                {
                    // Kinds 8 and 9 keep the title row and scale the others by fc / 4.
                    rowHeight = rowHeight * fc / 4;
                }
            }
            else if (menuState != 1 && row == 0)
            {
                rowColor = 240;
            }
            // Rows of the game menu before the first selectable one, which is the Continue row
            // when no game is in progress, are drawn dimmed in 16384.
            if (menuState == 1 && row < getFirstSelectableRow())
            {
                rowColor = 16384;
            }
            // Icons need the full 42 px height.
            int rowIcon = rowHeight >= 42 ? menuIcons[row] : -1;
            if (yInc == -1)
            {
                yInc = rowHeight + 2;
            }
            int sliderIndex = -1;
            if (menuState == 2)
            {
                // In settings, row 1 edits counters[0], row 2 counters[1] and so on; the title row
                // gets -1 but has icon -1 as well, so it shows no slider.
                sliderIndex = row - 1;
            }
            // Rows of zero height are skipped but still advance newY by yInc.
            if (rowHeight > 0)
            {
                drawOptionRow(menuLabels[row], rowIcon, rowY, rowColor, rowHeight, sliderIndex);
            }

            newY += yInc;
        }
        // States 3 (about), 4 (statistics) and 6 (help) put a 116 px panel under the title at y
        // 51.
        if (menuState == 4 || menuState == 3 || menuState == 6)
        {
            int panelTop = 51;
            if (menuKind == 8 || menuKind == 9)
            {
                int fc = menuKind == 9 ? animFrame : 4 - animFrame;
                int k = 116 * fc / 4;
                // Kinds 8 and 9 grow or shrink the panel around its middle: fc 2 gives a 58 px
                // panel starting at y 80.
                drawPanel(panelTop + (116 - k) / 2, k, 0x8000);
            }
            else if (menuKind == 0)
            {
                drawPanel(panelTop, 116, 0x8000);
                if (menuState == 4)
                {
                    drawStatsPanel(panelTop);
                }
                else if (menuState == 6)
                {
                    drawHelpText(panelTop);
                }
                else
                {
                    // State 3 shows the about text one character per frame through the typewriter,
                    // which initTypewriter must have set up.
                    typewriterStep();
                    // The hint blinks, shown for 4 frames out of every 8 of blinkTick.
                    if ((GameCanvas.blinkTick >> 2) % 2 == 0)
                    {
                        // The hint sits 20 px above the panel's bottom, at y 147, with arrows only
                        // on the sides where aboutPage can still move.
                        int yt = panelTop + 116 - 18 - 2;
                        GameCanvas.drawAlignedText(SCREEN_WIDTH / 2, yt, GameLogic.texts[38], 1, 1);
                        if (aboutPage > 0)
                        {
                            GameCanvas.drawAlignedText(24, yt, "<<", 0, 1);
                        }
                        if (aboutPage < pages.length - 1)
                        {
                            GameCanvas.drawAlignedText(SCREEN_WIDTH - 24, yt, ">>", 2, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws three lines, each 10 px shorter at both ends than the one before, inset from the
     * screen's sides by inset.
     */
    static void drawDividers(int inset, int y)
    {
        GameCanvas.graphics.setColor(20480);
        GameCanvas.graphics.drawLine(inset + 5, y, SCREEN_WIDTH - inset - 5, y);
        GameCanvas.graphics.setColor(28672);
        GameCanvas.graphics.drawLine(inset + 15, y, SCREEN_WIDTH - inset - 15, y);
        GameCanvas.graphics.setColor(0xA000);
        GameCanvas.graphics.drawLine(inset + 25, y, SCREEN_WIDTH - inset - 25, y);
    }
    static int selection;
    static String author;
    static String campaignMapSize;
    public static final int GAP = 2;
    static byte minimapMode;
    public static final int ROW_COUNT = 7;
    static int[][][] cellData;
    static int scrollOffset;
    static int counter;
    public static final int PANEL_WIDTH = 112;
    static Image iconImage;
    static Image minimapImage;
    public static final int HIGH_NIBBLE_MASK = 61440;
    public static final int MARGIN = 5;
    public static final int LINE_HEIGHT = 18;
    public static final int HEADER_HEIGHT = 22;
    static String[] lines;
    static int cursor;
    static int state;
    static int[] phaseOffsets;
    static int[] queueTimers;

    /**
     * Draws the full-screen minimap: the map image scrolled by minimapScrollX and minimapScrollY,
     * in mode 1 with per-block bars from cellData, a green frame for the area the main view shows,
     * building and unit marks, city stats, a countdown and the cursor.
     */
    static void drawMinimap() {
        if (minimapImage == null) {
            return;
        }
        GameCanvas.setCameraOffset(0, 0);
        GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameCanvas.graphics.getClipX();
        GameCanvas.graphics.getClipY();
        // After the full-screen clip these are the screen size, 176 by 204.
        int clipWidth = GameCanvas.graphics.getClipWidth();
        int clipHeight = GameCanvas.graphics.getClipHeight();
        int width = minimapImage.getWidth();
        int height = minimapImage.getHeight();
        // When the map is narrower or shorter than the screen, the uncovered area is cleared to
        // black first.
        if (width <= clipWidth || height <= clipHeight) {
            GameCanvas.graphics.setColor(0, 0, 0);
            GameCanvas.graphics.fillRect(0, 0, clipWidth, clipHeight);
        }
        // a map smaller than the screen is centered, a larger one keeps its scroll offset within bounds
        if (width <= clipWidth) {
            // A 128 px wide map gives (176 - 128) >> 1 = 24. A larger map is held between 0 and
            // the screen width minus mapSize * 2, so mapSize 128 allows -80 to 0.
            GameCanvas.minimapScrollX = clipWidth - width >> 1;
        } else {
            if (GameCanvas.minimapScrollX > 0) {
                GameCanvas.minimapScrollX = 0;
            }
            if (GameCanvas.minimapScrollX < clipWidth - GameCanvas.mapSize * 2) {
                GameCanvas.minimapScrollX = clipWidth - GameCanvas.mapSize * 2;
            }
        }
        if (height <= clipHeight) {
            GameCanvas.minimapScrollY = clipHeight - height >> 1;
        } else {
            if (GameCanvas.minimapScrollY > 0) {
                GameCanvas.minimapScrollY = 0;
            }
            if (GameCanvas.minimapScrollY < clipHeight - GameCanvas.mapSize * 2) {
                GameCanvas.minimapScrollY = clipHeight - GameCanvas.mapSize * 2;
            }
        }
        GameCanvas.graphics.translate(GameCanvas.minimapScrollX, GameCanvas.minimapScrollY);
        // Mode 0 draws the plain map with a green border; mode 1 adds a bar chart per block.
        switch (minimapMode) {
            case 0: {
                GameCanvas.graphics.drawImage(minimapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                GameCanvas.graphics.setColor(65280);
                GameCanvas.graphics.drawRect(0, 0, width - 1, height - 1);
                break;
            }
            case 1: {
                GameCanvas.graphics.drawImage(minimapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Only blocks on screen are visited: scroll -70 starts at column 70 >> 5 = 2 and
                // stops before (70 + 176) >> 5 = 7, or at gridSize if that is smaller. Blocks are
                // drawn as 32 px squares.
                for (byte cx = (byte) Math.max(-GameCanvas.minimapScrollX >> 5, 0); cx < (byte) Math.min(-GameCanvas.minimapScrollX + SCREEN_WIDTH >> 5, gridSize); ++cx) {
                    for (byte cy = (byte) Math.max(-GameCanvas.minimapScrollY >> 5, 0); cy < (byte) Math.min(-GameCanvas.minimapScrollY + SCREEN_HEIGHT >> 5, gridSize); ++cy) {
                        GameCanvas.graphics.setColor(0, 100, 0);
                        GameCanvas.graphics.drawRect(cx << 5, cy << 5, 32, 32);
                        GameCanvas.graphics.setColor(0, 0, 250);
                        // Five 5 px bars stand on each block's bottom edge, their heights the
                        // cellData values of layers 2, 5, 6, 4 and 3 shifted right 8, so a value
                        // of 2560 draws 10 px.
                        GameCanvas.graphics.fillRect((cx << 5) + 1, (cy << 5) + 31 - (cellData[cx][cy][2] >> 8), 5, cellData[cx][cy][2] >> 8);
                        GameCanvas.graphics.setColor(0, 250, 0);
                        GameCanvas.graphics.fillRect((cx << 5) + 7, (cy << 5) + 31 - (cellData[cx][cy][5] >> 8), 5, cellData[cx][cy][5] >> 8);
                        GameCanvas.graphics.setColor(250, 0, 0);
                        GameCanvas.graphics.fillRect((cx << 5) + 12, (cy << 5) + 31 - (cellData[cx][cy][6] >> 8), 5, cellData[cx][cy][6] >> 8);
                        GameCanvas.graphics.setColor(100, 0, 100);
                        GameCanvas.graphics.fillRect((cx << 5) + 17, (cy << 5) + 31 - (cellData[cx][cy][4] >> 8), 5, cellData[cx][cy][4] >> 8);
                        GameCanvas.graphics.setColor(100, 100, 100);
                        GameCanvas.graphics.fillRect((cx << 5) + 22, (cy << 5) + 31 - (cellData[cx][cy][3] >> 8), 5, cellData[cx][cy][3] >> 8);
                    }
                }
                break;
            }
        }
        // frame of the visible screen area
        GameCanvas.graphics.setColor(0, 200, 0);
        // Positions become minimap pixels as (position >> 5) * 2, so viewX 320 maps to 20.
        GameCanvas.graphics.drawLine((GameCanvas.viewX >> 5) * 2, (GameCanvas.viewY >> 5) * 2, (GameCanvas.viewX + SCREEN_WIDTH >> 5) * 2, (GameCanvas.viewY >> 5) * 2);
        GameCanvas.graphics.drawLine((GameCanvas.viewX + SCREEN_WIDTH >> 5) * 2, (GameCanvas.viewY >> 5) * 2, (GameCanvas.viewX + SCREEN_WIDTH >> 5) * 2, (GameCanvas.viewY + SCREEN_HEIGHT >> 5) * 2);
        GameCanvas.graphics.drawLine((GameCanvas.viewX + SCREEN_WIDTH >> 5) * 2, (GameCanvas.viewY + SCREEN_HEIGHT >> 5) * 2, (GameCanvas.viewX >> 5) * 2, (GameCanvas.viewY + SCREEN_HEIGHT >> 5) * 2);
        GameCanvas.graphics.drawLine((GameCanvas.viewX >> 5) * 2, (GameCanvas.viewY + SCREEN_HEIGHT >> 5) * 2, (GameCanvas.viewX >> 5) * 2, (GameCanvas.viewY >> 5) * 2);
        for (int side = 0; side < 2; ++side) {
            for (int i = 0; i < GameCanvas.MAX_UNITS; ++i) {
                // Building and unit marks use the same sizes and skip rules as drawMapScreen,
                // without the group highlight, and in mode 1 enemy marks are drawn on any tile.
                if (GameCanvas.buildingAttrs[side][8][i] != -1) {
                    if (side == 0) {
                        GameCanvas.graphics.setColor(0, 0, 220);
                    } else {
                        if (minimapMode == 0 && GameCanvas.getTileClass(GameCanvas.buildingStats[side][1][i] >> 5, GameCanvas.buildingStats[side][0][i] >> 5) != 2) {
                            continue;
                        }
                        GameCanvas.graphics.setColor(220, 0, 0);
                    }
                    if (GameCanvas.footprintSizes[GameCanvas.buildingAttrs[side][0][i]] == 1) {
                        GameCanvas.graphics.fillRect((GameCanvas.buildingStats[side][0][i] >> 5) * 2 - 2, (GameCanvas.buildingStats[side][1][i] >> 5) * 2 - 2, 4, 4);
                    } else {
                        GameCanvas.graphics.fillRect((GameCanvas.buildingStats[side][0][i] >> 5) * 2 - 4, (GameCanvas.buildingStats[side][1][i] >> 5) * 2 - 4, 8, 8);
                    }
                }
            }
            for (int i = 0; i < GameCanvas.MAX_UNITS; ++i) {
                if (GameCanvas.unitAttrs[side][8][i] != -1 && (GameCanvas.unitStats[side][11][i] & 1) != 0) {
                    if (side == 0) {
                        GameCanvas.graphics.setColor(0, 0, 220);
                    } else {
                        if (minimapMode == 0 && GameCanvas.getTileClass(GameCanvas.unitStats[side][1][i] >> 5, GameCanvas.unitStats[side][0][i] >> 5) != 2) {
                            continue;
                        }
                        GameCanvas.graphics.setColor(220, 0, 0);
                    }
                    GameCanvas.graphics.fillRect((GameCanvas.unitStats[side][0][i] >> 5) * 2 - 2, (GameCanvas.unitStats[side][1][i] >> 5) * 2 - 2, 4, 4);
                }
            }
        }
        // The stats, countdown and cursor below are drawn unscrolled.
        GameCanvas.graphics.translate(-GameCanvas.minimapScrollX, -GameCanvas.minimapScrollY);
        GameCanvas.drawCityStats(3, 3, 0);
        // The countdown shows while at least one whole second is left, on a black box above 60
        // seconds and on a red one at 60 or below.
        if (GameCanvas.timeLeftMillis / MILLIS_PER_SECOND > 0L) {
            if (GameCanvas.timeLeftMillis / MILLIS_PER_SECOND > 60L) {
                GameCanvas.graphics.setColor(0);
            } else {
                GameCanvas.graphics.setColor(16711680);
            }
            GameCanvas.graphics.fillRect(141, 2, 35, 9);
            GameCanvas.drawText(146, 3, formatTime(GameCanvas.timeLeftMillis / MILLIS_PER_SECOND), 1);
        }
        GameCanvas.drawCursor(GameCanvas.minimapCursorX, GameCanvas.minimapCursorY);
        GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Sets the pixel for tile row y, column x on smallGraphics at twice the coordinates; note the
     * row comes first. With no smallGraphics it does nothing.
     */
    static void plotPixel(int y, int x) {
        if (smallGraphics == null) {
            return;
        }
        smallGraphics.fillRect(2 * x, 2 * y, 1, 1);
    }

    /**
     * Draws a building image centred on x, y and, for 3 of every 16 frames, image 26 beside it.
     * The frame counter mixes blinkTick with the building's position, so neighbouring buildings
     * flash at different times.
     */
    static void drawMarker(int x, int y, int slot, int team) {
        int idx = team == 0 ? 35 : 43;
        Image img = GameCanvas.getImage(idx);
        if (img == null) {
            return;
        }
        GameCanvas.graphics.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
        int f = ((GameCanvas.blinkTick >> 1) + 11 * GameCanvas.buildingStats[team][0][slot] + 7 * GameCanvas.buildingStats[team][1][slot]) & 15;
        if (f < 3) {
            f--;
            // After the decrement f is -1, 0 or 1, which moves the overlay by (-6, -3), (0, 0) or
            // (6, 3).
            int dx = 6 * f;
            int dy = 3 * f;
            img = GameCanvas.getImage(26);
            GameCanvas.graphics.drawImage(img, x + dx, y + dy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws a building image and up to four diagonal bars in the side's colour that bob with
     * blinkTick; the bar count follows the building's progress as in drawOrbit.
     */
    static void drawStatusBars(int x, int y, int slot, int team) {

        int imgIdx = team == 0 ? 33 : 41;
        Image statusImg = GameCanvas.getImage(imgIdx);

        if (statusImg == null) {
            return;
        }

        // Side 0 bars are blue and side 1 bars red.
        int baseColor = team == 0 ? 240 : 15728640;

        int phaseCount = 4;
        if (GameCanvas.buildingAttrs[team][3][slot] < 127 && GameCanvas.buildingAttrs[team][4][slot] == 0) {
            // A building still under construction gets progress * 4 / 127 bars: 64 gives 2, and
            // 127 or more keeps 4.
            phaseCount = GameCanvas.buildingAttrs[team][3][slot] * 4 / 127;
        }

        int phaseToOffset = GameCanvas.blinkTick;
        for (int phaseIdx = 0; phaseIdx < phaseCount; phaseIdx++) {
            int angle = (phaseToOffset + 4 * phaseIdx) * 4;
            // Colours brighten with the index, dividing by 4, 3, 2 and 1: blue 240 gives 60, 80,
            // 120 and 240.
            GameCanvas.graphics.setColor(baseColor / (4 - phaseIdx));

            // Each bar is shifted along its diagonal by the sine value shifted right 13 bits,
            // phased 16 angle units after the previous bar.
            phaseOffsets[phaseIdx] = (GameCanvas.sine(angle) >> 13);

            int rawOffset = GameCanvas.cosine(angle) >> 13;
            queueTimers[phaseIdx] = rawOffset >= 0 ? rawOffset : -rawOffset;
        }

        GameCanvas.graphics.drawImage(
                statusImg,
                x,
                y,
                Graphics.HCENTER | Graphics.VCENTER
        );

        for (int phaseIdx = 0; phaseIdx < phaseCount; phaseIdx++) {
            GameCanvas.graphics.setColor(baseColor / (4 - phaseIdx));

            // Each bar runs from lower left to upper right, 24 px across and 20 px up, moved by
            // its phase offset.
            GameCanvas.graphics.drawLine(
                    x + phaseOffsets[phaseIdx] - 2 - 8, // začiatok (X1)
                    y + 18 + phaseOffsets[phaseIdx] - 8, // začiatok (Y1)
                    x + 22 + phaseOffsets[phaseIdx] - 8, // koniec (X2)
                    y + phaseOffsets[phaseIdx] - 2 - 8        // koniec (Y2)
            );
        }
    }

    /**
     * Tests whether tile xx, yy is due to blink: blinkTick >> 3 cycles through 16 slots and the
     * tile's own slot comes from a hash of its coordinates, so each tile matches for 8 frames out
     * of every 128.
     */
    static void checkPhase(int baseX, int baseY, int xx, int yy) {
        Image img = GameCanvas.getImage(25);
        if (img == null) {
            return;
        }
        // the blink frame is computed but nothing is drawn
        if ((((GameCanvas.blinkTick >> 3) & 15) == (((7 * xx + 11 * yy) ^ (17 * xx + 3 * yy)) & 15))) {
            int f = GameCanvas.blinkTick & 7;
            if (f > 3) {
                f = 7 - f;
            }
        }
    }

    /**
     * Asks the server for the details of campaign id, sending the encoded nickname, and stores
     * them through parseDetail. A failed open has already shown its message; any other exception
     * before parseDetail runs leaves the previous detail fields as they were.
     */
    static void fetchInfo(int id) {
        requestUrl = new StringBuffer().append("http://maps.example/levels/get.php?lang=en&phone=v600&nick=")
                .append(encodeQueryValue(GameCanvas.profileName))
                .append("&cmd=inf&map=")
                .append(id)
                .toString();
        try {
            if (!openConnection(requestUrl)) {
                return;
            }
            parseDetail(readInputLine());
            closeConnection();
        } catch (Exception ex) {
        }
    }

    // the answer holds '|'-terminated fields, seven per record
    static void parseDetail(String text) {
        // Fields are reset first, so any left out at the end of the reply read as empty or 0. The
        // reply 'A|64|Go|120|p|q|5|' sets campaignType A, highscore 120 and downloads 5.
        campaignType = "";
        campaignMapSize = "";
        campaignInstructions = "";
        highscore = 0;
        recordHolder = "";
        author = "";
        downloads = 0;
        byte[] buf = text.getBytes();
        byte[] temp = new byte[buf.length];
        int pos = 0;
        byte field = 0;
        for (int i = 0; i < buf.length; ++i) {
            byte cur = buf[i];
            if (cur == 124) {
                String val = "";
                if (pos > 0) {
                    val = new String(temp, 0, pos);
                }
                byte fieldIndex = field;
                field = (byte) (fieldIndex + 1);
                switch (fieldIndex) {
                    case 0: {
                        campaignType = val;
                        break;
                    }
                    case 1: {
                        campaignMapSize = val;
                        break;
                    }
                    case 2: {
                        campaignInstructions = val;
                        break;
                    }
                    case 3: {
                        // A field that is not a number, an empty one included, throws
                        // NumberFormatException, which ends the parse and is caught in fetchInfo.
                        highscore = Integer.valueOf(val);
                        break;
                    }
                    case 4: {
                        recordHolder = val;
                        break;
                    }
                    case 5: {
                        author = val;
                        break;
                    }
                    case 6: {
                        downloads = Integer.valueOf(val);
                        break;
                    }
                }
                // After seven fields the counter wraps, so a second record would overwrite the
                // first.
                field = (byte) (field % 7);
                pos = 0;
                continue;
            }
            // Bytes after the last '|' are collected but never stored.
            if (pos < temp.length - 1) {
                temp[pos++] = cur;
            }
        }
    }

    /**
     * Fetches the campaign list for the nickname and fills the list vectors through parseList; a
     * failed open leaves them as they were and shows a message.
     */
    static void fetchList() {
        requestUrl = new StringBuffer().append("http://maps.example/levels/get.php?lang=en&phone=v600&nick=")
                .append(encodeQueryValue(GameCanvas.profileName))
                .append("&cmd=list").toString();
        try {
            if (!openConnection(requestUrl)) {
                return;
            }
            parseList(readInputLine());
            closeConnection();
        } catch (Exception ex) {
        }
    }

    // the answer holds '|'-terminated fields, three per record
    static void parseList(String text) {
        // Fresh vectors each time; the list screen reads campaignFlagCodes.size() as the count.
        // The reply 'F|12|Desert|' adds flag F, id 12, title Desert and the value "0".
        campaignFlagCodes = new Vector();
        campaignIds = new Vector();
        campaignTitles = new Vector();
        values = new Vector();
        byte[] buf = text.getBytes();
        // Fields longer than 511 bytes are cut, since one byte of temp is held back.
        byte[] temp = new byte[512];
        int pos = 0;
        byte field = 0;
        for (int i = 0; i < buf.length; ++i) {
            byte cur = buf[i];
            if (cur == 124) {
                String val = "";
                if (pos > 0) {
                    val = new String(temp, 0, pos);
                }
                byte fieldIndex = field;
                field = (byte) (fieldIndex + 1);
                // Each record appends to every list, keeping their indices aligned. A bad number
                // in field 1 stops the parse after campaignFlagCodes has already grown.
                switch (fieldIndex) {
                    case 0: {
                        campaignFlagCodes.addElement(val);
                        break;
                    }
                    case 1: {
                        campaignIds.addElement(Integer.valueOf(val));
                        break;
                    }
                    case 2: {
                        campaignTitles.addElement(val);
                        values.addElement("0");
                        break;
                    }
                    case 3: {
                        values.addElement(val);
                        break;
                    }
                }
                field = (byte) (field % 3);
                pos = 0;
                continue;
            }
            if (pos < temp.length - 1) {
                temp[pos++] = cur;
            }
        }
    }

    /**
     * Rebuilds the computer side's task list: each candidate is scored by its priority method and
     * offered to addEntry, which keeps the ten highest shares. Kinds 0 to 7 are one entry each,
     * kinds 10 to 12 one per live unit or building of side 1, kind 8 one per map block and kind 9
     * one per index 0 to 7.
     */
    static void refreshEntries() {
        // Waits for processTasks to finish with the list before taking it over.
        while (busy) {
            Thread.yield();
        }
        busy = true;
        aiTasks.removeAllElements();
        addEntry(3, -1, -1, -1, getRecruitPriority());
        addEntry(4, -1, -1, -1, getResearchPriority());
        addEntry(5, -1, -1, -1, getUpgradePriority());
        addEntry(6, -1, -1, -1, getExpandPriority());
        addEntry(7, -1, -1, -1, getTrainPriority());

        addEntry(0, -1, -1, -1, getScoutPriority());
        addEntry(1, -1, -1, -1, getAttackPriority());
        addEntry(2, -1, -1, -1, getDefensePriority());
        for (int i = 0; i < GameCanvas.MAX_UNITS; ++i) {
            if (GameCanvas.unitAttrs[1][8][i] != -1) {
                // The slot goes in the amount field, from which processTasks passes it to
                // queueTask.
                addEntry(10, -1, -1, i, getUnitRepairPriority(i));
            }
        }
        for (int i = 0; i < GameCanvas.MAX_UNITS; ++i) {
            if (GameCanvas.buildingAttrs[1][8][i] != -1) {
                addEntry(11, -1, -1, i, getBuildingRepairPriority(i));
            }
        }
        for (int i = 0; i < GameCanvas.MAX_UNITS; ++i) {
            if (GameCanvas.buildingAttrs[1][8][i] != -1) {
                addEntry(12, -1, -1, i, getConstructionPriority(i));
            }
        }
        for (int i = 0; i < gridSize; ++i) {
            for (int j = 0; j < gridSize; ++j) {
                // Each block is tried on its own, so a failure in one drops only that block's
                // entry.
                try {
                    // For kind 8 the amount is 10 plus a quarter of the block's layer 3 value.
                    addEntry(8, i, j, 10 + cellData[i][j][3] / 4, getCellValue(i, j));
                } catch (Exception ex) {
                }
            }
        }
        for (int i = 0; i < 8; ++i) {
            addEntry(9, -1, -1, i, getTargetPriority(i));
        }
        for (int i = 0; i < aiTasks.size(); ++i) {
        }
        busy = false;
    }

    /**
     * Centres the main view on the point under the minimap cursor and returns to play state 3.
     * Minimap pixels are two per tile, so cursor 60 with scroll -20 gives (80 << 5) / 2 = 1280,
     * the position of tile 40.
     */
    static void centerView() {
        GameCanvas.setViewCenter((GameCanvas.minimapCursorX - GameCanvas.minimapScrollX << 5) / 2, (GameCanvas.minimapCursorY - GameCanvas.minimapScrollY << 5) / 2);
        GameCanvas.changeState(3);
    }

    /**
     * Draws a small house-shaped marker under a slider tick: two slanted lines from x, y down to 5
     * px on either side, two 5 px uprights and a 10 px base, each with a shadow.
     */
    static void drawCross(int x, int y) {
        drawShadowLine(x, y, -5, 5);
        drawShadowLine(x, y, 5, 5);
        drawShadowLine(x - 5, y + 5, 0, 5);
        drawShadowLine(x + 5, y + 5, 0, 5);
        drawShadowLine(x - 5, y + 10, 10, 0);
    }

    /**
     * The counter stays in 0 .. optionStepCounts[option]-1, and a step outside that range is ignored.
     * Counters 1 and 2 also apply their new value.
     */
    static void adjustCounter(int option, int delta) {

        int newVal = counters[option] + delta;

        if (newVal < 0) {
            return;
        }
        if (newVal >= optionStepCounts[option]) {
            return;
        }

        counters[option] = newVal;

        if (option == 1) {
            setLevel(newVal);
        }

        if (option == 2) {
            GameCanvas.applyDifficulty();
        }
    }

    /**
     * Draws a green line from x1, y1 by dx, dy, with a black copy 1 px down and right drawn first
     * so it shows beneath as a shadow.
     */
    static void drawShadowLine(int x1, int y1, int dx, int dy) {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawLine(x1 + 1, y1 + 1, x1 + dx + 1, y1 + dy + 1);
        GameCanvas.graphics.setColor(65280);
        GameCanvas.graphics.drawLine(x1, y1, x1 + dx, y1 + dy);
    }

    /**
     * Reads one script action: a command byte followed by its arguments, each read as a 4-byte int
     * and stored as a byte. Reaching the end of the stream before the command returns without
     * adding an action.
     */
    static void parseAction(DataInputStream stream, StageScript mission) throws Exception {
        byte cmd = 0;
        try {
            cmd = stream.readByte();
        } catch (Exception ex) {
            return;
        }
        // Slot 0 of the action row holds the command and the following slots its arguments, so
        // each row needs room for up to 6 entries.
        mission.actions[mission.actionCount][0] = cmd;
        int nArgs = 0;
        // Argument counts per command: a 1, b and c 4, d and e 5, f and g 1, h and i 2; any other
        // command takes none but is still counted as an action.
        switch (cmd) {
            case 'a': {
                nArgs = 1;
                break;
            }
            case 'b':
            case 'c': {
                nArgs = 4;
                break;
            }
            case 'd':
            case 'e': {
                nArgs = 5;
                break;
            }
            case 'f':
            case 'g': {
                nArgs = 1;
                break;
            }
            case 'h':
            case 'i': {
                nArgs = 2;
                break;
            }
        }
        for (int i = 1; i <= nArgs; i++) mission.actions[mission.actionCount][i] = (byte) stream.readInt();
        ++mission.actionCount;
    }

    /**
     * Searches outward from the centre tile of block a, b for a spot where canMoveTo accepts a
     * square of distance + 2 tiles, and returns it as packShort(row, column), or -1 if none turns
     * up within mapSize / 2 rings.
     */
    static short findNearestCell(int a, int b, int distance) {
        int j;
        // Block a, b has its centre tile at column a * 8 + 4 and row b * 8 + 4, so block 2, 3
        // starts the search at column 20, row 28.
        int cy = b * 8 + 4;
        int cx = a * 8 + 4;
        // Ring d tests the top and bottom rows between columns cx - d and cx + d - 1, then the
        // left and right columns between rows cy - d and cy + d - 1; ring 0 is empty, so the first
        // test is at distance 1.
        for (int d = 0; d < GameCanvas.mapSize / 2; ++d) {
            for (j = cx - d; j < cx + d; ++j) {
                // The tested square starts one tile above and left of the candidate, leaving a
                // one-tile margin around a building of size distance.
                if (GameCanvas.canMoveTo(cy - d - 1, j - 1, distance + 2, distance + 2)) {
                    return packShort(cy - d, j);
                }
                if (!GameCanvas.canMoveTo(cy + d - 1, j - 1, distance + 2, distance + 2)) {
                    continue;
                }
                return packShort(cy + d, j);
            }
            for (j = cy - d; j < cy + d; ++j) {
                if (GameCanvas.canMoveTo(j - 1, cx - d - 1, distance + 2, distance + 2)) {
                    return packShort(j, cx - d);
                }
                if (!GameCanvas.canMoveTo(j - 1, cx + d - 1, distance + 2, distance + 2)) {
                    continue;
                }
                return packShort(j, cx + d);
            }
        }
        return -1;
    }

    /**
     * Picks the block with the highest layer 0 value per layer 2 value, scaled by 256, and finds a
     * free spot there sized for building type 3; ties keep the first block. Layer 0 at 10 with
     * layer 2 at 4 scores 2560 / 5 = 512.
     */
    static short findBestCell() {
        int bestRatio = -1;
        int bx = -1;
        int by = -1;
        for (int a = 0; a < gridSize; ++a) {
            for (int b = 0; b < gridSize; ++b) {
                if ((cellData[a][b][0] << 8) / (cellData[a][b][2] + 1) <= bestRatio) {
                    continue;
                }
                bx = a;
                by = b;
                bestRatio = (cellData[a][b][0] << 8) / (cellData[a][b][2] + 1);
            }
        }
        return findNearestCell(bx, by, GameCanvas.footprintSizes[3] + 1);
    }

    /**
     * Picks the block with the largest layer 2 value and finds a free spot there sized for
     * building type 6.
     */
    static short findCellByCount() {
        int bestCount = -1;
        int bx = -1;
        int by = -1;
        for (int a = 0; a < gridSize; ++a) {
            for (int b = 0; b < gridSize; ++b) {
                if (cellData[a][b][2] + 1 <= bestCount) {
                    continue;
                }
                bx = a;
                by = b;
                bestCount = cellData[a][b][2] + 1;
            }
        }
        return findNearestCell(bx, by, GameCanvas.footprintSizes[6] + 1);
    }

    /**
     * Scores blocks as (layer 2 + 1) * (layer 5 + 1) / (layer 6 + 1), so values 3, 1 and 0 score
     * 8, and finds a free spot in the best one sized for building type 4.
     */
    static short findCellByArea() {
        int bestScore = -1;
        int bx = -1;
        int by = -1;
        for (int a = 0; a < gridSize; ++a) {
            for (int b = 0; b < gridSize; ++b) {
                if ((cellData[a][b][2] + 1) * (cellData[a][b][5] + 1) / (cellData[a][b][6] + 1) <= bestScore) {
                    continue;
                }
                bx = a;
                by = b;
                bestScore = (cellData[a][b][2] + 1) * (cellData[a][b][5] + 1) / (cellData[a][b][6] + 1);
            }
        }
        return findNearestCell(bx, by, GameCanvas.footprintSizes[4] + 1);
    }

    /**
     * Same score as findCellByArea, with the spot sized for building type 5.
     */
    static short findCellByScore() {
        int bestScore = -1;
        int bx = -1;
        int by = -1;
        for (int a = 0; a < gridSize; ++a) {
            for (int b = 0; b < gridSize; ++b) {
                if ((cellData[a][b][2] + 1) * (cellData[a][b][5] + 1) / (cellData[a][b][6] + 1) <= bestScore) {
                    continue;
                }
                bx = a;
                by = b;
                bestScore = (cellData[a][b][2] + 1) * (cellData[a][b][5] + 1) / (cellData[a][b][6] + 1);
            }
        }
        return findNearestCell(bx, by, GameCanvas.footprintSizes[5] + 1);
    }

    /**
     * Same score again, with the spot sized for building type 7.
     */
    static short findCellByRatio() {
        int bestRatio = -1;
        int bx = -1;
        int by = -1;
        for (int a = 0; a < gridSize; ++a) {
            for (int b = 0; b < gridSize; ++b) {
                if ((cellData[a][b][2] + 1) * (cellData[a][b][5] + 1) / (cellData[a][b][6] + 1) <= bestRatio) {
                    continue;
                }
                bx = a;
                by = b;
                bestRatio = (cellData[a][b][2] + 1) * (cellData[a][b][5] + 1) / (cellData[a][b][6] + 1);
            }
        }
        return findNearestCell(bx, by, GameCanvas.footprintSizes[7] + 1);
    }

    /**
     * Averages block indices weighted by layer 2 and returns the centre tile of the resulting
     * block. The +1 in the divisor avoids dividing by zero when every weight is 0 and pulls the
     * average toward block 0: block 1, 2 with weight 3 gives 6 / 4 = 1 and 3 / 4 = 0, packed as
     * 12, 4.
     */
    static short findCentroidCell() {
        long xsum = 0L;
        long ysum = 0L;
        long fsum = 0L;
        for (int i = 0; i < gridSize; ++i) {
            for (int j = 0; j < gridSize; ++j) {
                xsum += i * cellData[i][j][2];
                ysum += j * cellData[i][j][2];
                fsum += cellData[i][j][2];
            }
        }
        long x = ysum / (fsum + 1L);
        long y = xsum / (fsum + 1L);
        return packShort((int) (x * 8L + 4L), (int) (y * 8L + 4L));
    }

    /**
     * Ranks below 3 are run at a building of type 3 and higher ones at type 4; the result is the
     * slot of the first finished, idle building of that type on side 1, or -1.
     */
    static int findSlotForRank(int rank) {
        int type = 3;
        if (rank >= 3) {
            type = 4;
        }
        return findUnitByType(type);
    }

    /**
     * Fixed text shown in the buy-info dialog.
     */
    static String getSmsHelpText() {
        return "Send an SMS to +40-000-000000 with text: 11209009";
    }

    /**
     * Finds a type 0 unit of side 1 for a job at tile dX, dY: the nearest one in mode 0 if there
     * is any, otherwise the nearest in mode 1 or 7, otherwise -1. Distances are squared and
     * measured on positions, 32 per tile.
     */
    static int findNearestUnit(int dY, int dX) {
        long bestDist1 = Long.MAX_VALUE;
        long bestDist2 = Long.MAX_VALUE;
        int index1 = -1;
        int index2 = -1;
        dX <<= 5;
        dY <<= 5;
        for (int i = 0; i < GameCanvas.MAX_UNITS; ++i) {
            if (GameCanvas.unitAttrs[1][8][i] == -1 || GameCanvas.unitAttrs[1][0][i] != 0) {
                continue;
            }
            long distSq = (GameCanvas.unitStats[1][0][i] - dX) * (GameCanvas.unitStats[1][0][i] - dX)
                    + (GameCanvas.unitStats[1][1][i] - dY) * (GameCanvas.unitStats[1][1][i] - dY);
            if (GameCanvas.unitAttrs[1][5][i] == 0 && distSq < bestDist1) {
                index1 = i;
                bestDist1 = distSq;
            }
            // A unit becomes the fallback only in mode 1 or 7 and only when closer than the best
            // fallback so far.
            if (GameCanvas.unitAttrs[1][5][i] != 1
                    && GameCanvas.unitAttrs[1][5][i] != 7
                    || distSq >= bestDist2) {
                continue;
            }
            index2 = i;
            bestDist2 = distSq;
        }
        return index1 != -1 ? index1 : index2;
    }

    /**
     * Reads one script condition: a command byte and its one-byte arguments into the next row of
     * conditions. Reaching the end of the stream before the command adds nothing.
     */
    static void parseCondition(DataInputStream stream,
            StageScript mission) throws Exception {
        byte cmd = 0;
        try {
            cmd = stream.readByte();
        } catch (Exception ex) {
            return;
        }
        mission.conditions[mission.conditionCount][0] = cmd;
        int nArgs = 0;
        // Argument counts per command: B 2, C 3, E 5, D and F 4, G and H 1; other commands take
        // none.
        switch (cmd) {
            case 'B': {
                nArgs = 2;
                break;
            }
            case 'C': {
                nArgs = 3;
                break;
            }
            case 'E': {
                nArgs = 5;
                break;
            }
            case 'D':
            case 'F': {
                nArgs = 4;
                break;
            }
            case 'G':
            case 'H': {
                nArgs = 1;
                break;
            }
        }
        readBytesFully(stream, mission.conditions[mission.conditionCount], 1, nArgs);
        ++mission.conditionCount;
    }

    /**
     * Returns the first side 1 building slot of this type that is live, has no task (column 4 is
     * 0) and is finished (column 3 is 127), or -1.
     */
    static int findUnitByType(int type) {
        for (int i = 0; i < GameCanvas.MAX_UNITS; ++i) {
            if (GameCanvas.buildingAttrs[1][8][i] == -1
                    || GameCanvas.buildingAttrs[1][0][i] != type
                    || GameCanvas.buildingAttrs[1][4][i] != 0
                    || GameCanvas.buildingAttrs[1][3][i] != 127) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Reads five strings into the next row of cellNames. It shares loadedRegionCount with
     * readEntry, so either call moves the row for both tables.
     */
    static void parseUnit(DataInputStream stream) throws Exception {
        readStrings(stream, GameCanvas.cellNames[GameCanvas.loadedRegionCount], 0, 5);
        ++GameCanvas.loadedRegionCount;
    }

    /**
     * Consumes one rule text from the stream and fills the next descriptions entry, moving
     * descriptionIndex on.
     */
    static void parseRule(DataInputStream stream) throws Exception {
        GameCanvas.descriptions[GameCanvas.descriptionIndex] = readShortUtf(stream);
        GameCanvas.descriptions[GameCanvas.descriptionIndex] = "请按要求来做";
        ++GameCanvas.descriptionIndex;
    }

    /**
     * Returns the first of the five missions not yet won; when all are won the record is cleared
     * and the campaign starts again at mission 0.
     */
    static int findFreeSlot() {
        for (int i = 0; i < 5; ++i) {
            if (GameCanvas.missionsWon[i] == 0) {
                return i;
            }
        }
        clearCounters();
        return 0;
    }

    static int step;

    static String message;

    public static final int MODE_NETWORK = 2;

    public static final int MODE_FATAL = 3;

    public static final int BUTTON_ZERO = 0;

    static String[] u_vector;

    public static final int[] PALETTE;

    static int selected;

    public static final int SMALL_FONT = 8;

    static int textHeight;

    static int textWidth;

    static int textY;

    static Graphics textGraphics;

    static int textBackground;

    static Image offScreen;

    /**
     * Creates a script with the given repeat flag, appends it to blocks and reads its body,
     * returning the tag that ended it.
     */
    static byte readScript(DataInputStream dis, boolean repeatable)
            throws Exception {
        StageScript s = new StageScript();
        // blocks is sized 30 in readCampaign, so a campaign holds at most 30 scripts. A 31st
        // throws, and loadCampaign drops the exception.
        blocks[blockCount++] = s;
        s.repeatable = repeatable;
        return readScriptBody(dis, s);
    }

    /**
     * Reads conditions (tag 35) and actions (tag 36) into s until another tag turns up, and
     * returns that tag for readCampaign to handle next; the end of the stream returns 0, which
     * readCampaign takes as the end of the file.
     */
    static byte readScriptBody(DataInputStream dis, StageScript s) throws Exception {
        boolean end = false;
        byte tag = 0;
        while (!end) {
            try {
                tag = dis.readByte();
            } catch (Exception e) {
                return 0;
            }
            switch (tag) {
            case 35:
                parseCondition(dis, s);
                break;
            case 36:
                parseAction(dis, s);
                break;
            default:
                return tag;
            }
        }
        return 0;
    }

    /**
     * True if any of the 12 slots of the player's group holds a unit of this type; -1 marks an
     * empty slot.
     */
    static boolean hasTypeAt(int group, int type) {
        for (int i = 0; i < 12; i++) {
            if (GameCanvas.groups[0][group][i] != -1 && GameCanvas.unitAttrs[0][0][GameCanvas.groups[0][group][i]] == type)
                return true;
        }
        return false;
    }

    /**
     * Drops the typewriter's off-screen image and its graphics so their memory can be reclaimed;
     * initTypewriter must run again before typewriterStep.
     */
    static void clearBuffers() {
        offScreen = null;
        textGraphics = null;
        System.gc();
    }

    static int pos;

    static int textLength;

    static String text;

    static int textX;

    static int caretX;

    static int caretY;

    /**
     * Prints the next character of text into the off-screen image, 15 px right of the last, and
     * draws the whole image at textX, textY; once the text is used up it only redraws the image.
     */
    static void typewriterStep() {
        if (pos < textLength) {
            char c = text.charAt(pos++);
            // A newline returns the caret to the left and moves it down 18 px.
            if (c == '\n') {
                caretX = 0;
                caretY += 18;

                // In state 11 only two lines are kept: the second newline wraps caretY from 36 to
                // 0 and clears the 40 px band, so the third line starts again at the top.
                if (GameCanvas.currentState == 11) {
                    caretY %= 36;
                    if (caretY == 0) {
                        textGraphics.setColor(0x000000);
                        textGraphics.fillRect(0, 0, SCREEN_WIDTH, 40);
                    }
                }
            } else {
                textGraphics.setColor(0xffc800);
                textGraphics.drawString(String.valueOf(c), caretX, caretY,
                        Graphics.LEFT | Graphics.TOP);
                caretX += 15;
            }
        }

        GameCanvas.graphics.drawImage(offScreen, textX, textY, Graphics.LEFT
                | Graphics.TOP);
    }

    /**
     * Sets up the typewriter at x, y with a new width by height off-screen image cleared to color,
     * and starts text from its first character.
     */
    static void initTypewriter(int x, int y, int width, int height, String str,
            int color) {
        textX = x;
        textY = y;
        textWidth = width;
        textHeight = height;
        textBackground = color;
        offScreen = Image.createImage(width, height);
        textGraphics = offScreen.getGraphics();
        setText(str);
    }

    /**
     * Restarts the typewriter on str and clears the image to textBackground; initTypewriter must
     * have created textGraphics first.
     */
    static void setText(String str) {
        text = null;
        text = str;
        textLength = str.length();
        pos = 0;
        caretX = 0;
        caretY = 0;
        textGraphics.setColor(textBackground);
        textGraphics.fillRect(0, 0, textWidth, textHeight);
    }

    /**
     * Lists five statistics from GameCanvas.stats with their labels, 15 px apart, labels
     * left-aligned at x 30 and values right-aligned at x 146, then the best quick-game score;
     * negative statistics show as 0.
     */
    static void drawStatsPanel(int y) {
        y += 4;
        String statLabels[] = { GameLogic.texts[40], GameLogic.texts[41], GameLogic.texts[42],
                GameLogic.texts[43], GameLogic.texts[44] };

        int i, nLeft = 30, nHeight = 15;
        for (i = 0; i < statLabels.length; i++) {
            GameCanvas.drawAlignedText(nLeft, y + i * nHeight, statLabels[i] + ":", 0, 1);
            GameCanvas.drawAlignedText(SCREEN_WIDTH - nLeft, y + i * nHeight,
                    ""
                            + (GameCanvas.stats[i] > 0 ? GameCanvas.stats[i] : 0), 2, 1);
            drawDividers(nLeft, y + 10 + i * nHeight);
        }

        GameCanvas.drawAlignedText(nLeft, y + i * nHeight, GameLogic.texts[37] + ":", 0, 1);
        GameCanvas.drawAlignedText(SCREEN_WIDTH - nLeft, y + i * nHeight, "" + GameCanvas.bestQuickScore, 2, 1);
    }

    /**
     * The record layout is the gameInProgress flag, the length-prefixed stats array, profileName, and
     * then full state only when the flag is true. This returns true only when that state was
     * loaded. Any read error clears gameInProgress.
     */
    static boolean loadProgress() {
        // The store is opened on first use.
        if (recordStore == null)
            openStore();
        int recordId = firstRecordId();
        if (recordId < 0)
            return false;

        try {
            // Only the first record is read, and it goes through decompressRle before parsing;
            // saveProgress stores the output of packChunks.
            byte data[] = GameCanvas.decompressRle(recordStore.getRecord(recordId));
            System.gc();
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            GameCanvas.gameInProgress = input.readBoolean();

            // readIntArray replaces stats with a new array of the stored length.
            GameCanvas.stats = readIntArray(input,
                    GameCanvas.stats);
            GameCanvas.profileName = input.readUTF();

            if (!GameCanvas.gameInProgress)
                return false;

            GameCanvas.loadState(input);
            return true;

        } catch (Exception e) {
            GameCanvas.gameInProgress = false;
            return false;
        }
    }

    /**
     * Opens the record store named storeName, creating it if missing; a failure leaves recordStore
     * null, and firstRecordId then gives -1.
     */
    static void openStore() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Returns the id of the first record the enumeration yields, or -1 when the store is empty or
     * cannot be read. saveProgress overwrites this id when there is one, so it only adds a record
     * to an empty store.
     */
    static int firstRecordId() {
        try {
            RecordEnumeration re = recordStore.enumerateRecords(null, null,
                    false);
            re.reset();
            int recordId = -1;
            if (re.hasNextElement())
                recordId = re.nextRecordId();
            re.destroy();
            return (recordId);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Writes the gameInProgress flag, stats, profileName and, if a game is running, its full
     * state, then stores the packed bytes over the first record or as a new one. Errors are
     * dropped.
     */
    static void saveProgress() {
        if (recordStore == null)
            openStore();
        int recordId = firstRecordId();

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(os);
            // With no focused slot, gameInProgress is forced off, so the record carries no state and
            // loadProgress will return false.
            if (GameCanvas.missionIndex == -1)
                GameCanvas.gameInProgress = false;
            output.writeBoolean(GameCanvas.gameInProgress);

            writeIntArray(output,
                    GameCanvas.stats);
            output.writeUTF(GameCanvas.profileName);

            if (GameCanvas.gameInProgress)
                GameCanvas.saveState(output);

            byte data[] = GameCanvas.packChunks(os.toByteArray());
            System.gc();
            int len = data.length;
            if (recordId < 0)
                recordStore.addRecord(data, 0, len);
            else
                recordStore.setRecord(recordId, data, 0, len);

        } catch (Exception e) {
        }
    }

    public static boolean imageLoading = false;

    static Image loadImageCounted(String path) {
        // Both loaders wait while imageLoading is set and hold it set during their own load. A failed load
        // returns null.
        while (imageLoading)
            ;
        imageLoading = true;
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        // During loading state 1 each image, loaded or not, counts toward loadProgress; initTitle
        // sets the total to 16.
        if (GameCanvas.currentState == 1)
            GameCanvas.loadProgress++;

        imageLoading = false;
        return img;
    }

	/**
	 * Loads an image under the same imageLoading wait as loadImageCounted, but without counting
	 * toward loadProgress; a failed load gives null.
	 */
	static Image loadImage(String path) {
		while (imageLoading);
		imageLoading = true;
		Image img = null;
		try {
			img = Image.createImage( path);
		} catch (Exception e) {
		}		
        imageLoading = false;
        return img;
    }

    static String texts[];

    /**
     * Splits each entry of texts into lines with wrapText at width 256 and regroups them into
     * pages of five lines, each ending in '\n': 12 lines become pages of 5, 5 and 2. A page holds
     * lines of one entry only, and texts is replaced by the pages.
     */
    static void wrapLines() {
        int MAX_LINES = 5;

        Vector lines = new Vector();

        for (int i = 0; i < texts.length; i++) {
            Vector wrappedLines = wrapText(texts[i], 256);

            String buf = "";
            for (int j = 0; j < wrappedLines.size(); j++) {
                buf = buf + wrappedLines.elementAt(j) + "\n";
                if (j % MAX_LINES == MAX_LINES - 1) {
                    lines.addElement(buf);
                    buf = "";
                }
            }
            if (buf.length() > 0)
                lines.addElement(buf);
        }

        texts = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            texts[i] = ((String) lines.elementAt(i));
        }
    }

    static StageScript q_blocks[];

    static byte q_length;

    /**
     * Reads saved scripts in campaign mode only: a count byte and that many StageScript records,
     * the layout saveBuildings writes.
     */
    static void readScripts(DataInputStream dis) throws Exception {
        if (!GameCanvas.campaignMode)
            return;

        blockCount = dis.readByte();
        for (int i = 0; i < blockCount; i++) {
            blocks[i] = new StageScript();
            blocks[i].load(dis);
        }
    }

    static boolean isActive() {
        return true;
    }

    static void readStrings(DataInputStream dis, String s[], int offset,
            int length) throws Exception {
        for (int i = 0; i < length; i++) {
            s[offset + i] = readUtf(dis);
        }
    }

    /**
     * Reads until length bytes have arrived, adding each read's count to i, since one read may
     * return fewer bytes than asked.
     */
    static void readBytesFully(InputStream is, byte b[], int offset, int length)
            throws Exception {
        for (int i = 0; i < length; i += is.read(b, offset + i, length - i)) {
        }
    }

    static void readShorts(DataInputStream dis, short s[], int offset,
            int length) throws Exception {
        for (int i = 0; i < length; i++) {
            s[offset + i] = dis.readShort();
        }
    }

    static void readInts(DataInputStream dis, int v[], int offset, int length)
            throws Exception {
        for (int j = 0; j < length; j++) {
            v[offset + j] = dis.readInt();
        }
    }

    static void readStringRows(DataInputStream dis, String v[][], int h, int w)
            throws Exception {
        for (int i = 0; i < h; i++) {
            readStrings(dis, v[i], 0, w);
        }
    }

    static void readByteRows(DataInputStream dis, byte v[][], int h, int w)
            throws Exception {
        for (int i = 0; i < h; i++) {
            readBytesFully(dis, v[i], 0, w);
        }
    }

    static void readShortRows(DataInputStream dis, short v[][], int h, int w)
            throws Exception {
        for (int i = 0; i < h; i++) {
            readShorts(dis, v[i], 0, w);
        }
    }

    static void readIntRows(DataInputStream dis, int v[][], int h, int w)
            throws Exception {
        for (int i = 0; i < h; i++) {
            readInts(dis, v[i], 0, w);
        }
    }

    static void readStringCubes(DataInputStream dis, String v[][][], int l,
            int h, int w) throws Exception {
        for (int i = 0; i < l; i++) {
            readStringRows(dis, v[i], h, w);
        }
    }

    static void readByteCubes(DataInputStream dis, byte v[][][], int l, int h,
            int w) throws Exception {
        for (int i = 0; i < l; i++) {
            readByteRows(dis, v[i], h, w);
        }
    }

    static void readShortCubes(DataInputStream dis, short v[][][], int l, int h,
            int w) throws Exception {
        for (int i = 0; i < l; i++) {
            readShortRows(dis, v[i], h, w);
        }
    }

    static void readIntCubes(DataInputStream dis, int v[][][], int l, int h,
            int w) throws Exception {
        for (int i = 0; i < l; i++) {
            readIntRows(dis, v[i], h, w);
        }
    }

    /**
     * Reads an int length and that many strings into a new array; the array passed in is only
     * replaced, as in the other length-prefixed readers below.
     */
    static String[] readStringArray(DataInputStream dis, String s[])
            throws Exception {
        int l;
        l = dis.readInt();
        s = new String[l];
        readStrings(dis, s, 0, l);
        return s;
    }

    static byte[] readByteArray(DataInputStream dis, byte b[]) throws Exception {
        int l;
        l = dis.readInt();
        b = new byte[l];
        readBytesFully(dis, b, 0, l);
        return b;
    }

    static short[] readShortArray(DataInputStream dis, short v[])
            throws Exception {
        int l;
        l = dis.readInt();
        v = new short[l];
        readShorts(dis, v, 0, l);
        return v;
    }

    static int[] readIntArray(DataInputStream dis, int v[]) throws Exception {
        int l;
        l = dis.readInt();
        v = new int[l];
        readInts(dis, v, 0, l);
        return v;
    }

    /**
     * Reads an int height and width, then that many rows of that width.
     */
    static String[][] readStringMatrix(DataInputStream dis, String v[][])
            throws Exception {
        int h, w;
        h = dis.readInt();
        w = dis.readInt();
        v = new String[h][w];
        readStringRows(dis, v, h, w);
        return v;
    }

    static byte[][] readByteMatrix(DataInputStream dis, byte v[][])
            throws Exception {
        int h, w;
        h = dis.readInt();
        w = dis.readInt();
        v = new byte[h][w];
        readByteRows(dis, v, h, w);
        return v;
    }

    static short[][] readShortMatrix(DataInputStream dis, short v[][])
            throws Exception {
        int h, w;
        h = dis.readInt();
        w = dis.readInt();
        v = new short[h][w];
        readShortRows(dis, v, h, w);
        return v;
    }

    static int[][] readIntMatrix(DataInputStream dis, int v[][])
            throws Exception {
        int h, w;
        h = dis.readInt();
        w = dis.readInt();
        v = new int[h][w];
        readIntRows(dis, v, h, w);
        return v;
    }

    /**
     * Three int sizes then the strings, the layout writeStringCube writes.
     */
    static String[][][] readStringVolume(DataInputStream dis, String v[][][])
            throws Exception {
        int l, h, w;
        l = dis.readInt();
        h = dis.readInt();
        w = dis.readInt();
        v = new String[l][h][w];
        readStringCubes(dis, v, l, h, w);
        return v;
    }

    /**
     * Reads a count and then that many matrices, each with its own height and width header, the
     * layout writeByteCube writes.
     */
    static byte[][][] readByteVolume(DataInputStream dis, byte v[][][])
            throws Exception {
        int l;
        l = dis.readInt();
        v = new byte[l][][];
        for (int i = 0; i < l; i++) {
            v[i] = readByteMatrix(dis, v[i]);
        }
        return v;
    }

    static short[][][] readShortVolume(DataInputStream dis, short v[][][])
            throws Exception {
        int l;
        l = dis.readInt();
        v = new short[l][][];
        for (int i = 0; i < l; i++) {
            v[i] = readShortMatrix(dis, v[i]);
        }
        return v;
    }

    static int[][][] readIntVolume(DataInputStream dis, int v[][][])
            throws Exception {
        int l, h, w;
        l = dis.readInt();
        h = dis.readInt();
        w = dis.readInt();
        v = new int[l][h][w];
        readIntCubes(dis, v, l, h, w);
        return v;
    }

    /**
     * DataInputStream's readUTF: a 2-byte length followed by modified UTF-8.
     */
    static String readUtf(DataInputStream dis) throws Exception {
        return dis.readUTF();
    }

    /**
     * Reads a 2-byte big-endian byte count and decodes one-, two- and three-byte UTF-8 sequences;
     * i counts bytes and count counts characters, so the string can be shorter than utflen. The
     * bytes 41 C3 A9 give 'A' and the character 0xE9.
     */
    static String readShortUtf(DataInputStream dis) throws Exception {
        int utflen = ((dis.read() & 0xff) << 8) + ((dis.read() & 0xff));
        char str[] = new char[utflen];
        int count = 0;
        for (int c, i = 0; i < utflen; i++) {
            c = dis.read();
            if ((c & 0xe0) == 0xc0) {
                c = ((c & 0x1f) << 6) + (dis.read() & 0x3f);
                i++;
            } else if ((c & 0xf0) == 0xe0) {
                c = ((c & 0x0f) << 12) + ((dis.read() & 0x3f) << 6)
                        + (dis.read() & 0x3f);
                i++;
                i++;
            }
            str[count++] = (char) c;
        }
        return new String(str, 0, count);
    }

    /**
     * Starts a new campaign game at the first mission not yet won: loads it, starts the level and
     * shows its briefing.
     */
    static void initGame() {
        GameCanvas.campaignMode = true;
        GameCanvas.missionIndex = findFreeSlot();
        // levelIndex follows the mission, and the briefing record in readCampaign picks its text
        // by levelIndex.
        GameCanvas.levelIndex = GameCanvas.missionIndex;
        loadCampaign(GameCanvas.missionIndex, false);
        // gameInProgress is cleared after the campaign loads and before the level starts.
        GameCanvas.gameInProgress = false;
        GameCanvas.startLevel();
        GameCanvas.campaignStarted = true;

        resetGameState();
    }

    /**
     * Loads campaign id from /res/c.dat, where campaigns follow one another: it reads id + 1
     * entries and keeps the last. With editor false the script variables are cleared first, and
     * exceptions from readCampaign are dropped.
     */
    static void loadCampaign(int id, boolean editor) {
        GameCanvas.openResource("/res/c.dat");

        byte[] slot = null;
        for (int i = 0; i <= id; i++)
            slot = GameCanvas.readResource();
        DataInputStream dis;

        GameCanvas.closeResource();
        dis = new DataInputStream(new ByteArrayInputStream(slot, 0, slot.length));
        System.gc(); // Garbage Collection (Forced)

        if (dis == null)
            return;

        if (!editor) {
            for (int i = 0; i < GameCanvas.scriptVars.length; i++)
                GameCanvas.scriptVars[i] = 0;
        }
        if (dis != null) {
            try {
                readCampaign(new DataInputStream(dis), editor);
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Reads a campaign: an 8-byte header that must match a fixed text, the map, the placed tiles,
     * the entries, then tagged records until the stream ends, each tag byte picking what follows.
     * adjustCount(true) at the start is paired with adjustCount(false) both at the normal end and
     * on a bad header.
     */
    static void readCampaign(DataInputStream dis, boolean editor)
            throws Exception {
        GameCanvas.tileLayer = null;
        GameCanvas.adjustCount(true);
        if (!editor)
            GameCanvas.resetState();
        GameCanvas.startThread();

        byte b[] = new byte[8];
        readBytesFully(dis, b, 0, 8);
        String s = new String();
        for (int i = 0; i < 8; i++)
            s += (char) b[i];
        if (s.compareTo("YERSMAP1") != 0) {
            GameCanvas.showTextDialog("Invalid campaign file!");
            GameCanvas.adjustCount(false);
            return;
        }

        readMap(dis);

        readTiles(dis, editor);

        GameCanvas.readEntries(dis, editor);

        GameCanvas.buildTileFlags();
        GameCanvas.revealOwnSight();

        // Room for 30 scripts, filled from index 0 by readScript.
        blocks = new StageScript[30];
        GameCanvas.descriptionIndex = 0;
        GameCanvas.loadedRegionCount = 0;
        blockCount = 0;
        byte tag = 0;
        boolean endOfStream = false;
        boolean haveTag = false;
        GameCanvas.flagForward = true;
        // haveTag means tag already holds the next tag, so no byte is read this pass. Script cases
        // leave it set because readScript returns the tag that ended the script, and that tag is
        // dispatched next. A 0 from readScript means the stream ran out, which ends the loop.
        while (!endOfStream) {
            if (!haveTag) {
                try {
                    tag = dis.readByte();
                    haveTag = true;
                } catch (Exception e) {
                    endOfStream = true;
                }
            }
            if (!endOfStream) {
                switch (tag) {
                case 7:
                    readEntry(dis);
                    haveTag = false;
                    break;

                case 9:
                    // View centre: a row byte then a column byte, turned into positions at 32 per
                    // tile.
                    byte tileY = dis.readByte();
                    byte tileX = dis.readByte();
                    GameCanvas.setViewCenter(tileX << 5, tileY << 5);
                    haveTag = false;
                    break;

                case 2:
                    GameCanvas.startBudget = dis.readInt();
                    // A saved game keeps the money it had; only a new start gets the mission's.
                    if (!editor) {
                        GameCanvas.budget[0] = GameCanvas.budget[1] = GameCanvas.startBudget;
                    }
                    haveTag = false;
                    break;

                case 3:
                    GameCanvas.startCity = dis.readByte();
                    haveTag = false;
                    break;

                case 1:
                    GameCanvas.lastText = readShortUtf(dis);
                    haveTag = false;
                    break;

                case 8:
                    parseRule(dis);
                    haveTag = false;
                    break;

                case 4:
                    // The briefing text in the file is read past; the briefing shown comes from
                    // missionBriefings by levelIndex, capped at 4.
                    readShortUtf(dis);

                    if (GameCanvas.levelIndex >= 4)
                        GameCanvas.levelIndex = 4;
                    GameCanvas.briefingText = GameCanvas.missionBriefings[GameCanvas.levelIndex];
                    haveTag = false;
                    break;

                case 5:
                    GameCanvas.levelTitle = readShortUtf(dis);
                    haveTag = false;
                    break;

                case 10:
                    // Tag 10 carries one byte: 11 clears flagForward and any other value sets it.
                    tag = dis.readByte();
                    GameCanvas.flagForward = tag != 11;
                    haveTag = false;
                    break;

                case 33:
                    // Repeatable script; the tag it returns is the record that follows it.
                    tag = readScript(dis, true);
                    if (tag == 0)
                        endOfStream = true;
                    haveTag = true;
                    break;

                case 34:
                    tag = readScript(dis, false);
                    if (tag == 0)
                        endOfStream = true;
                    haveTag = true;
                    break;

                default:
                    // An unknown tag is skipped by reading one more byte into tag. haveTag stays set,
                    // so that byte is then handled as the next tag.
                    tag = dis.readByte();
                    break;
                }
            }
        }
        GameCanvas.adjustCount(false);
    }

    /**
     * Reads the map size and its 2-bit tile values into tileFlags, then rebuilds the map data and
     * resets the AI grid through resetMap(1). A 64 by 64 map takes 64 * 64 / 4 = 1024 bytes.
     * Exceptions are dropped.
     */
    static void readMap(DataInputStream dis) throws Exception {
        try {
            int i, j, cell, byteIndex;
            GameCanvas.mapSize = dis.readByte();
            byte b[];
            GameCanvas.tileFlags = null;
            System.gc();
            GameCanvas.tileFlags = new byte[GameCanvas.mapSize][GameCanvas.mapSize];
            b = new byte[GameCanvas.mapSize * GameCanvas.mapSize >> 2];
            readBytesFully(dis, b, 0, GameCanvas.mapSize * GameCanvas.mapSize >> 2);
            GameCanvas.flushRepaint();

            // each byte packs four 2-bit cells
            for (i = 0; i < GameCanvas.mapSize; i++) {
                for (j = 0; j < GameCanvas.mapSize; j++) {
                    cell = i * GameCanvas.mapSize + j;
                    // The cell sits in byte cell / 4 at bit offset (cell % 4) * 2. With mapSize 16,
                    // cell (1, 2) is cell 18, byte 4, bits 4-5.
                    byteIndex = cell >> 2;
                    int shift = (cell % 4) << 1;

                    // Masking before shifting keeps the byte's sign extension out of the result,
                    // so each value is 0 to 3.
                    GameCanvas.tileFlags[i][j] = (byte) ((b[byteIndex] & (3 << shift)) >> shift);
                }
            }
            GameCanvas.rebuildAll();
            resetMap(1);
            GameCanvas.startThread();

        } catch (Exception ex) {
        }
    }

    static byte[] bytes;

    /**
     * Loads shared data: the common image group, the data file, six sounds from /res/s.dat in
     * order, and from /res/mat.bin a 128-byte table followed by 32 sine values.
     */
    static void loadCommonResources() {
        GameCanvas.adjustCount(true);

        GameCanvas.loadGroup(GameCanvas.COMMON_IMAGES, "/res/common.dat");

        try {
            GameCanvas.loadDataFile();
        } catch (Exception ex) {
        }

        GameCanvas.openResource("/res/s.dat");

        for (int i = 0; i < 6; i++)
            GameCanvas.loadSound(i, GameCanvas.readResource());

        GameCanvas.closeResource();
        System.gc();

        DataInputStream is = new DataInputStream(
                GameMidlet.instance.getClass().getResourceAsStream(
                        "/res/mat.bin"));
        try {
            bytes = new byte[128];
            readBytesFully(is, bytes, 0, 128);
            GameCanvas.sineTable = new byte[33];
            readBytesFully(is, GameCanvas.sineTable, 0, 32);
            // Only 32 values come from the file; entry 32 of the 33 is set to 127.
            GameCanvas.sineTable[32] = 127;
            is.close();
        } catch (Exception e) {
        }

        GameCanvas.adjustCount(false);
    }

    /**
     * Reads one placed item, a column byte, a row byte and a packed byte, and outside the editor
     * places it finished. The packed byte holds the type above bit 0 and the side in bit 0, so 7
     * is type 3 for side 1.
     */
    static void readTile(DataInputStream dis, boolean editor) throws Exception {
        byte ax = dis.readByte();
        byte ay = dis.readByte();
        byte b = dis.readByte();

        // The editor still reads all three bytes so the stream stays in step.
        if (editor)
            return;

        byte type = (byte) (b >> 1);
        byte subtype = (byte) (b - (type << 1));
        int unit = -1;

        // A tile coordinate times 32 plus an offset gives the placement point. Types whose footprint
        // size is 2 go at +16 and all others at +8, so ax 2 gives 80 or 72.
        if (GameCanvas.footprintSizes[type] == 2)
            unit = GameCanvas.placeUnit(type, subtype, (ax << 5) + 16, (ay << 5) + 16,
                    true);
        else
            unit = GameCanvas.placeUnit(type, subtype, (ax << 5) + 8, (ay << 5) + 8, true);

        if (unit == -1)
            return;

        // Types below 3 are units, which also get the finished bit 0 in column 11; the others are
        // buildings. Both get full progress 127 and are counted in finishedCounts.
        if (type < 3) {
            GameCanvas.unitAttrs[subtype][3][unit] = 127;
            GameCanvas.unitStats[subtype][11][unit] |= 1;
        } else {
            GameCanvas.buildingAttrs[subtype][3][unit] = 127;
        }
        GameCanvas.finishedCounts[subtype][type]++;

    }

    /**
     * Outside the editor clears both sides' armies, cities and counters, then reads a count byte
     * and that many tiles; the count is a signed byte, so at most 127 tiles are read.
     */
    static void readTiles(DataInputStream dis, boolean editor) throws Exception {
        if (!editor) {
            GameCanvas.clearArmies();
            GameCanvas.clearCities();
            GameCanvas.liveUnits[0] = 0;
            GameCanvas.liveUnits[1] = 0;
            GameCanvas.popUsed[0] = 0;
            GameCanvas.popUsed[1] = 0;
            GameCanvas.capacities[0] = 0;
            GameCanvas.capacities[1] = 0;

        }

        byte count = dis.readByte();

        for (int i = 0; i < count; i++) {
            readTile(dis, editor);
            GameCanvas.flushRepaint();
        }

    }

    /**
     * In the game menu (mode 1) row 0 is Continue and can be picked only while a game is in
     * progress; the other menus start at row 1 because row 0 is their title.
     */
    static int getFirstSelectableRow() {
        if (gameMode == 1)
            return GameCanvas.gameInProgress ? 0 : 1;
        return 1;
    }

    /**
     * The game menu has no title row, so it gives -1; the other menus use row 0.
     */
    static int getTitleRow() {
        return gameMode == 1 ? -1 : 0;
    }

    /**
     * Moves the minimap cursor by dx, dy, scrolling the map instead near the screen edges: cursor
     * 100 with dx 4 becomes 104, while at 172 the same key lowers minimapScrollX by 4.
     */
    static void shiftView(int dx, int dy) {
        // The view moves only within 4..172 horizontally and 4..200 vertically. Otherwise the
        // delta goes into minimapScrollX or minimapScrollY with its sign reversed.
        if (GameCanvas.minimapCursorX < 172
                && dx > 0 || GameCanvas.minimapCursorX > 4 && dx < 0)
            GameCanvas.minimapCursorX += dx;
        else
            GameCanvas.minimapScrollX -= dx;

        if (GameCanvas.minimapCursorY < 200
                && dy > 0 || GameCanvas.minimapCursorY > 4 && dy < 0)
            GameCanvas.minimapCursorY += dy;
        else
            GameCanvas.minimapScrollY -= dy;
    }

    /**
     * Offers a task to aiTasks. Shares of 0 or below are dropped, kinds 8 and 9 are held to three
     * entries each, and the rest are placed by share in a list of at most ten.
     */
    static void addEntry(int type, int cellX, int cellY, int amount, int share) {
        try {
            if (share <= 0) {
                return;
            }

            // kinds 8 and 9 keep at most three entries each
            if (type == 8) {

                int matchCount = 0;

                int lastMatch = 0;

                for (int i = 0; i < aiTasks.size(); i++) {
                    if (((ItemGroup) aiTasks.elementAt(i)).type == 8) {

                        matchCount++;

                        lastMatch = i;

                    }
                }

                // The list is kept in descending order, so the last match is the lowest of that
                // type. A new share must beat it to replace it.
                if (matchCount > 2) {

                    if (((ItemGroup) aiTasks.elementAt(lastMatch)).share >= share)
                        return;

                    aiTasks.removeElementAt(lastMatch);

                }
            } else if (type == 9) {

                int matchCount = 0;

                int lastMatch = 0;

                for (int i = 0; i < aiTasks.size(); i++) {

                    if (((ItemGroup) aiTasks.elementAt(i)).type == 9) {

                        matchCount++;

                        lastMatch = i;

                    }
                }

                if (matchCount > 2) {
                    if (((ItemGroup) aiTasks.elementAt(lastMatch)).share >= share)
                        return;
                    aiTasks.removeElementAt(lastMatch);
                }
            }

            // Inserts before the first lower share, so equal values go after the existing ones.
            // The list is capped at 10.
            for (int i = 0; i < aiTasks.size(); i++) {
                if (share > ((ItemGroup) aiTasks.elementAt(i)).share) {

                    aiTasks.insertElementAt(new ItemGroup(type, cellX,
                            cellY, amount, share), i);

                    if (aiTasks.size() > 10) {
                        aiTasks.removeElementAt(10);
                    }
                    return;
                }
            }
            // A task lower than all others is appended only while there is room: [50, 30] with a
            // new 30 becomes [50, 30, 30].
            if (aiTasks.size() < 10) {
                aiTasks.addElement(new ItemGroup(type, cellX, cellY,
                        amount, share));
            }
        } catch (Exception e) {
        }
    }
	static char[][] factorTable;
	static Image panelImage;
	static int listStart;
	static int panelScroll;
	static Vector pendingList;
	static int offsetX;
	static Vector cacheList;
	public static final int BORDER_SIZE = 3;
	public static final int LINE_GAP = 7;
	static Graphics graphics;
	static int menuOffset;
	public static final int[] COLORS;
	static int avgX;
	static int avgY;
	public static final int PANEL_TOP = 112;
	public static final int PANEL_WIDTH_SMALL = 80;
	static String[] names;
	public static final int MAX_CELL = 31;
	static int tick;
	static int mode;

	/**
	 * Adds each selected unit of side 0 to the current group; -1 marks an empty selection slot.
	 */
	static void refreshSlots() {
		for (int i = 0; i < 12; i++) {
			if (GameCanvas.selectedUnits[i] != -1) 
        			GameCanvas.addToGroup(GameCanvas.selectedUnits[i], 0, currentGroup);
		}
	}

	/**
	 * Stores the selection as the current group and re-centres the group map's camera on it.
	 */
	static void storeSelectionInCurrentGroup() {
		GameCanvas.storeSelectionInGroup(currentGroup);
		setCurrentGroup(currentGroup);
	}

	static void selectCurrentGroup() {
		GameCanvas.selectGroup(currentGroup);
	}

	// Otevre HTTP spojeni a vstupni proud
	static boolean openConnection(String url) {
		// Any earlier connection is closed first, so only one is open at a time.
		closeConnection();
		try {
			// Mode 3 is Connector.READ_WRITE, and false asks for no timeout exceptions.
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
			// getResponseCode sends the request and waits for the reply status.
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
		// Only status 200 counts as success.
		if (responseCode != 200) {
			closeConnection();
			showMessage("Unable to open url (bad response code): " + url);
			return false;
		}
		try {
			input = connection.openInputStream();
		} catch (Exception e) {}
		if (input == null) {
			showMessage("Unable to open stream!");
		}
		return true;
	}
  
	// Ulozi bloky
	static void saveBuildings(DataOutputStream output) throws Exception {
		// Campaign mode only: a count byte and each script's saved form, which readScripts reads
		// back.
		if (GameCanvas.campaignMode == false) return;
		output.writeByte(blockCount);
		for (int i = 0; i < blockCount; i++) blocks[i].save(output);
	}

	// Serializuje pole retezcu
	static void writeStringRange(DataOutputStream output, String[] array, int offset, int length) throws Exception {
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
		int x = matrix.length;
		// The width comes from row 0, so every row must be at least that long and the matrix must
		// not be empty.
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
		// Each matrix carries its own size header, so they may differ in size; readByteVolume
		// reads this layout.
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
		// A null string is written as length 0, the same as an empty one.
		if (text == null) {
			output.writeShort(0);
			return;
		}
		// getBytes uses the platform's default encoding, and the short prefix counts bytes, not
		// characters.
		byte[] data = text.getBytes();
		output.writeShort(data.length);
		output.write(data, 0, data.length);
	}

	// Hodnota bunky mrizky podle obtiznosti
	static int getCellValue(int row, int col) {
		// base grows with the level in GameCanvas.aiLevel, and higher levels also divide by smaller
		// numbers below. Every level from 3 up shares the last divisor.
		int base = (GameCanvas.aiLevel + 1) * charTable[4][damageIndex];
		// The first case needs layer 6 above layer 1 and some layer 2 value, and then grows with
		// heightValue and both layers.
		if (cellData[row][col][6] > cellData[row][col][1] && cellData[row][col][2] > 0) {
			if (GameCanvas.aiLevel == 0) return heightValue * base * cellData[row][col][6] * cellData[row][col][2] / 10000000;
			if (GameCanvas.aiLevel == 1) return heightValue * base * cellData[row][col][6] * cellData[row][col][2] / 5000000;
			if (GameCanvas.aiLevel == 2) return heightValue * base * cellData[row][col][6] * cellData[row][col][2] / 1000000;
			return heightValue * base * cellData[row][col][6] * cellData[row][col][2] / 200000;
		}
		if (cellData[row][col][4] > 0) {
			// With the table from the static block and damageIndex 1, base is 30 at level 0, so
			// layer 4 at 500 gives 30 * 500 / 10000 = 1.
			if (GameCanvas.aiLevel == 0) return base * cellData[row][col][4] / 10000;
			if (GameCanvas.aiLevel == 1) return base * cellData[row][col][4] / 5000;
			if (GameCanvas.aiLevel == 2) return base * cellData[row][col][4] / 1000;
			return 5 * base * cellData[row][col][4] / 2000;
		}
		if (cellData[row][col][3] > 0) {
			if (GameCanvas.aiLevel == 0) return base * cellData[row][col][3] / 10000;
			if (GameCanvas.aiLevel == 1) return base * cellData[row][col][3] / 5000;
			if (GameCanvas.aiLevel == 2) return base * cellData[row][col][3] / 1000;
			return base * cellData[row][col][3] / 200;
		}
		if (cellData[row][col][2] > 0) return heightValue * base * cellData[row][col][2] / 1000000;
		// A block with none of these layers gets a small random value from randomIndex(5); a 0 is
		// dropped by addEntry.
		return GameCanvas.randomIndex(5);
	}

	/**
	 * Priority of task kind 3. With n in placedCounts[1][6] it is 100 * (30 - n) / ((n + 1) * 30):
	 * 100 at n 0, 31 at n 2, and 0 from 30 on. It is 0 when side 1 has MAX_UNITS buildings or no
	 * finished type 0.
	 */
	static int getRecruitPriority() {
		if (GameCanvas.liveBuildings[1] == GameCanvas.MAX_UNITS) return 0;
		if (GameCanvas.finishedCounts[1][0] > 0) 
			return 100 * (30 - GameCanvas.placedCounts[1][6]) / ((GameCanvas.placedCounts[1][6] + 1) * 30);
		return 0;
	}

	/**
	 * Kind 7: the same curve scaled to 60, and it also needs a finished type 3.
	 */
	static int getTrainPriority() {
		if (GameCanvas.liveBuildings[1] == GameCanvas.MAX_UNITS) return 0;
		if (GameCanvas.finishedCounts[1][3] > 0 && GameCanvas.finishedCounts[1][0] > 0) 
			return 60 * (30 - GameCanvas.placedCounts[1][6]) / ((GameCanvas.placedCounts[1][6] + 1) * 30);
		return 0;
	}

	/**
	 * Kind 4: 100 * (4 - n) / ((n + 1) * 4) with n in placedCounts[1][4], so 100 at n 0, 37 at n 1
	 * and 0 at n 4.
	 */
	static int getResearchPriority() {
		if (GameCanvas.liveBuildings[1] == GameCanvas.MAX_UNITS) return 0;
		if (GameCanvas.finishedCounts[1][3] == 0) return 0;
		if (GameCanvas.finishedCounts[1][0] > 0) 
			return 100 * (4 - GameCanvas.placedCounts[1][4]) / ((GameCanvas.placedCounts[1][4] + 1) * 4);
		return 0;
	}

	/**
	 * Kind 5: rises with unmetDemand and falls with placedCounts[1][5]; demand 0 and count 0 give
	 * 3 * 100 * 10 / 10 = 300.
	 */
	static int getUpgradePriority() {
		if (GameCanvas.liveBuildings[1] == GameCanvas.MAX_UNITS) return 0;
		if (GameCanvas.finishedCounts[1][3] == 0) return 0;
		if (GameCanvas.finishedCounts[1][0] > 0) 
			return 3 * (GameCanvas.unmetDemand + 100) * (10 - GameCanvas.placedCounts[1][5]) / ((GameCanvas.placedCounts[1][5] + 1) * 10);
		return 0;
	}

	/**
	 * Kind 6 rises only while popUsed is above three times placedCounts[1][7]: 2 placed with 9
	 * used gives (6 - 9) * 256 / 10 = -76, which limitValue turns into 76. Capacity of 50 or more
	 * ends it; updateUnit raises capacity by 3 per finished type 7, up to 50.
	 */
	static int getExpandPriority() {
		if (GameCanvas.capacities[1] >= 50) return 0;
		if (GameCanvas.liveBuildings[1] == GameCanvas.MAX_UNITS) return 0;
		if (GameCanvas.finishedCounts[1][3] > 0 && GameCanvas.finishedCounts[1][0] > 0) 
			return limitValue(-1, 0, (GameCanvas.placedCounts[1][7] * 3 - GameCanvas.popUsed[1]) * 256 / (GameCanvas.popUsed[1] + 1));
		return 0;
	}

	/**
	 * Kind 12 for an unfinished building with no task: 127 / (127 - progress), so 1 at progress 0
	 * and 127 at 126, which favours nearly finished ones.
	 */
	static int getConstructionPriority(int index) {
		if (GameCanvas.buildingAttrs[1][8][index] == -1) return 0;
		if (GameCanvas.buildingAttrs[1][3][index] < 127 && GameCanvas.buildingAttrs[1][4][index] == 0) 
			return 127 / (127 - GameCanvas.buildingAttrs[1][3][index]);
		return 0;
	}

	/**
	 * Kind 2: 100 with none placed, down to 0 at 15.
	 */
	static int getDefensePriority() {
		if (GameCanvas.finishedCounts[1][3] == 0) return 0;
		if (GameCanvas.finishedCounts[1][5] > 0) return 100 * (15 - GameCanvas.placedCounts[1][2]) / 15;
		return 0;
	}

	/**
	 * Kind 1: off while balance is positive or the spare capacity is below difficultyLevels[1];
	 * otherwise 100, falling to 0 at 20 placed.
	 */
	static int getAttackPriority() {
		if (GameCanvas.balance > 0) return 0;
		if (GameCanvas.capacities[1] - GameCanvas.popUsed[1] < GameCanvas.difficultyLevels[1]) return 0;
		if (GameCanvas.finishedCounts[1][3] == 0) return 0;
		if (GameCanvas.finishedCounts[1][5] > 0) return 100 * (20 - GameCanvas.placedCounts[1][1]) / 20;
		return 0;
	}

	/**
	 * Kind 0: 350 with none placed, falling by 340 / 15 per unit, so 10 at 15 and below zero,
	 * which addEntry drops, from 16 on.
	 */
	static int getScoutPriority() {
		if (GameCanvas.capacities[1] - GameCanvas.popUsed[1] < GameCanvas.difficultyLevels[0]) return 0;
		if (GameCanvas.finishedCounts[1][3] == 0) return 0;
		if (GameCanvas.finishedCounts[1][3] > 0) return 350 - GameCanvas.placedCounts[1][0] * 340 / 15;
		return 0;
	}

	static int getIdlePriority() {
		return 0;
	}

	/**
	 * Kind 9 for this index: off once its level reaches 2, while its researchMask bit is set, or
	 * with no building to run it; otherwise it grows with finishedCounts[1][0]. 6 finished at
	 * level 0 gives 127 * 6 / 15 = 50, then 50 / 6 = 8.
	 */
	static int getTargetPriority(int index) {
		if (GameCanvas.researchLevels[index][1] >= 2) return 0;
		// Each target has one bit in researchMask[1], so index must stay below 32.
		if ((GameCanvas.researchMask[1] & 1 << index) != 0) return 0;
		if (GameCanvas.finishedCounts[1][3] == 0) return 0;
		if (findSlotForRank(index) == -1) return 0;
		return limitValue(1, 0, 127 * GameCanvas.finishedCounts[1][0] / ((GameCanvas.researchLevels[index][1] + 1) * 15)) / 6;
	}

	/**
	 * Kind 11: 10 for a finished or busy building below its maxHealth, else 0.
	 */
	static int getBuildingRepairPriority(int index) {
		if (GameCanvas.buildingAttrs[1][8][index] == -1) return 0;
		if (GameCanvas.buildingAttrs[1][3][index] < 127 && GameCanvas.buildingAttrs[1][4][index] == 0) return 0;
		return GameCanvas.maxHealth[GameCanvas.buildingAttrs[1][0][index]] - GameCanvas.buildingStats[1][2][index] > 0 ? 10 : 0;
	}

	/**
	 * Kind 10: 10 for a finished unit below its maxHealth, else 0.
	 */
	static int getUnitRepairPriority(int index) {
		if (GameCanvas.unitAttrs[1][8][index] != -1 && (GameCanvas.unitStats[1][11][index] & 1) != 0) 
			return GameCanvas.maxHealth[GameCanvas.unitAttrs[1][0][index]] - GameCanvas.unitStats[1][2][index] > 0 ? 10 : 0;
		return 0;
	}

	// Vysle jednotku na bunku zakodovanou jako (radek << 8) | sloupec
	static void placeBuilding(int cell, int type) {
		if (cell != -1) {
			byte row = (byte) (cell >> 8);
			// The XOR removes the row bits and leaves the low byte, so 0x0A05 gives row 10, column
			// 5.
			byte col = (byte) (cell ^ cell >> 8 << 8);
			// The nearest free type 0 unit of side 1 is sent with order 8, which matches
			// updateUnit's mode 8 that walks to the site and places the building.
			int worker = findNearestUnit(row, col);
			if (worker > -1) {
				// col << 5 puts the cell on the scale that other code divides back with >> 5, and
				// footprintSizes[type] << 4 adds half of one such step.
				GameCanvas.updateArmy(8, worker, 1, type, (short) ((col << 5) + (GameCanvas.footprintSizes[type] << 4)), 
					(short) ((row << 5) + (GameCanvas.footprintSizes[type] << 4)), -1, -1);
			}
		}
	}

	// Zpracuje naplanovane ukoly
	static void processTasks() {
		// Waits for refreshEntries to finish with aiTasks.
		while (busy) {
			Thread.yield();
		}
		busy = true;
    
		// The block grid is refreshed before any task runs.
		updateStats();

		for (int offset = 0; offset < aiTasks.size(); offset++) {
			ItemGroup group = (ItemGroup) aiTasks.elementAt(offset);
			// Only tasks with at least one entry in results are carried out.
			if (group.results.size() != 0) {
				switch (group.type) {
					case 0: {
						// Kinds 0 to 2 place a unit of type 0, 1 or 2 at the first finished idle
						// building of type 3, 5 and 5 respectively and hand it to that building
						// with setBuildingTask.
						int building = findUnitByType(3);
						if (building != -1) {
							int newUnit = GameCanvas.placeUnit(0, 1, GameCanvas.buildingStats[1][0][building], 
								GameCanvas.buildingStats[1][1][building], false);
							if (newUnit > -1) GameCanvas.setBuildingTask(1, building, 1, newUnit, 1);
						}
						break;
					}
					case 1: {
						int building = findUnitByType(5);
						if (building != -1) {
							int newUnit = GameCanvas.placeUnit(1, 1, GameCanvas.buildingStats[1][0][building], 
								GameCanvas.buildingStats[1][1][building], false);
							if (newUnit > -1) GameCanvas.setBuildingTask(1, building, 1, newUnit, 1);
						}
						break;
					}
					case 2: {
						int building = findUnitByType(5);
						if (building != -1) {
							int newUnit = GameCanvas.placeUnit(2, 1, GameCanvas.buildingStats[1][0][building], 
								GameCanvas.buildingStats[1][1][building], false);
							if (newUnit > -1) GameCanvas.setBuildingTask(1, building, 1, newUnit, 1);
						}
						break;
					}
					// Kinds 3 to 7 send a worker to place building types 3, 4, 5, 7 and 6 in the
					// block their finder picks.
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
						// This picks a random tile inside the 8x8 tile block given by cellY and
						// cellX. The << 5 below turns the tile into a position.
						int tileY = group.cellY * 8 + GameCanvas.randomIndex(8);
						int tileX = group.cellX * 8 + GameCanvas.randomIndex(8);
						int strength = 0; 
						Vector attackers = new Vector();
						for (int i = 0; i < GameCanvas.MAX_UNITS; i++) {
							// A unit on attack-move (mode 3) or already fighting (4, 5) is left as it is.
							if ((GameCanvas.unitAttrs[1][8][i] != -1) && (GameCanvas.unitAttrs[1][0][i] != 0) && 
                      ((GameCanvas.unitStats[1][11][i] & 1) != 0) && (GameCanvas.unitAttrs[1][5][i] < 3 || GameCanvas.unitAttrs[1][5][i] > 5)) {
								attackers.addElement(new Integer(i));
								// A unit's strength is its health times attackDamage[type][1],
								// divided by maxHealth[type].
								strength += (GameCanvas.unitStats[1][2][i] * GameCanvas.attackDamage[GameCanvas.unitAttrs[1][0][i]][1] / 
                          				GameCanvas.maxHealth[GameCanvas.unitAttrs[1][0][i]]);
                
								// Setting i to MAX_UNITS ends the scan once the summed strength passes
								// the limit in results[0]. The unit that crossed the limit is still
								// sent.
								if (strength > ((Integer) group.results.elementAt(0)).intValue()) i = GameCanvas.MAX_UNITS;
							}
						}
            
						for (int i = 0; i < attackers.size(); i++) {
							// Attackers go to the chosen tile's position, 32 per tile, with order
							// 3, which updateUnit's attack-move mode 3 carries out.
							GameCanvas.updateArmy(3, ((Integer) attackers.elementAt(i)).intValue(), 1, -1, tileX << 5, tileY << 5, -1, -1);
						}
            					break;
					}
					case 9: {
            					int building = findSlotForRank(group.amount);
						if (building != -1) 
              	      					GameCanvas.setBuildingTask(2, building, 1, group.amount, 0);
						break;
					}
					case 10: 
            					// Kinds 10, 11 and 12 go to queueTask as 11, 10 and 9, with the
            					// slot held in amount.
            					queueTask(11, group.amount);
            					break;
					case 11:
            					queueTask(10, group.amount);
            					break;
					case 12:
            					queueTask(9, group.amount);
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
		int tileX = 0;
        
		switch (type) {
			case 11: 
            				// Type 11 reads its position from unitStats, and types 10 and 9 read
            				// from buildingStats. Any other type searches from tile 0, 0.
            				height = GameCanvas.unitStats[1][1][index] >> 5;
				tileX = GameCanvas.unitStats[1][0][index] >> 5;
            				break;
			case 10: 
			case 9: 
            				height = GameCanvas.buildingStats[1][1][index] >> 5;
				tileX = GameCanvas.buildingStats[1][0][index] >> 5;
            				break;
			default: 
            				break;
		}
		
		// height now holds the chosen worker's slot; -1 means no suitable unit was found.
		height = findNearestUnit(height, tileX);
		if (height > -1) {
			// type is also the order given: updateUnit's modes 9 and 10 head for a building in
			// buildingStats and mode 11 for a unit in unitStats, matching where this method reads
			// the position.
			GameCanvas.updateArmy(type, height, 1, index, -1, -1, -1, -1);
		}
	}

	// Obnovi statistiky mrizky
	static void updateStats() {
		try {
			// Nothing is done before resetMap has created the grid.
			if (cellData == null) return;

			// Layers 2 to 6 start from zero on each refresh.
			clearCellStats();

			for (int row = 0; row < GameCanvas.mapSize; row++) {
				for (int col = 0; col < GameCanvas.mapSize; col++) {
					if ((GameCanvas.tileFlags[row][col] & 3) > 1) {
						// Tiles with a flag value above 1 add their layer value to layer 0 of
						// their block; a tile index shifted right 3 gives the block.
						addInfluence(col >> 3, row >> 3, GameCanvas.getLayerValue(row, col), 0);
					}
				}
			}

			for (int side = 0; side < 2; side++) {
				for (int idx = 0; idx < GameCanvas.MAX_UNITS; idx++) {
					if (GameCanvas.unitAttrs[side][8][idx] == -1) continue;
					// Positions shift right 5 to tiles and 3 more to blocks: x 1000 is tile 31,
					// block 3.
					applyBonus(idx, side, GameCanvas.unitStats[side][0][idx] >> 5 >> 3, GameCanvas.unitStats[side][1][idx] >> 5 >> 3);
				}
				for (int idx = 0; idx < GameCanvas.MAX_UNITS; idx++) {
					if (GameCanvas.buildingAttrs[side][8][idx] == -1) continue;
					addBuildingInfluence(idx, side, GameCanvas.buildingStats[side][0][idx] >> 5 >> 3, GameCanvas.buildingStats[side][1][idx] >> 5 >> 3, 1);
				}
			}
        
			// Harvest totals 200 and 99 give 100 * 201 / 100 = 201, squared and scaled to 404;
			// equal totals give 100.
			heightValue = 100 * (GameCanvas.harvestTotal[0] + 1) / (GameCanvas.harvestTotal[1] + 1);
			heightValue = heightValue * heightValue / 100;
		} catch (Exception e) {
		}
	}

	// Zaregistruje prezdivku hrace na serveru
	static boolean registerPlayer(String name) {
		// Registers name with the server; a reply starting with '1' means success, and only then
		// is profileName changed.
		requestUrl = "http://game-server.example/game/get.php?lang=en&phone=v600&nick=" + encodeQueryValue(name) + "&cmd=reg";
		try {
			if (!openConnection(requestUrl)) return false;
			// An empty reply throws in charAt, which the catch turns into false.
			if (readInputLine().charAt(0) != '1') {
				closeConnection();
				showMessage("Unable to register!");
				return false;
			}
			closeConnection();
			GameCanvas.profileName = name;
			return true;
		} catch (Exception e) {
        			return false;
		}
	}

	// Zakoduje hodnotu parametru URL
	static String encodeQueryValue(String value) {
		// Percent-encodes every byte except the RFC 3986 unreserved characters, so 'a b' becomes
		// 'a%20b'; bytes come from the default encoding, and null becomes the text null.
		String hex = "0123456789ABCDEF";
		byte[] data = String.valueOf(value).getBytes();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF turns negative bytes into 128 to 255 before the tests and the hex
			// lookup.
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
	static void resetMap(int difficultyLevel) {
		// Clears pending tasks and cached entries and creates a zeroed grid of seven layers per
		// block: mapSize 64 gives 8 by 8 blocks.
		aiTasks.removeAllElements();
		cacheList.removeAllElements();
        
		damageIndex = (byte) difficultyLevel;
		gridSize = (byte) (GameCanvas.mapSize / 8);
		cellData = null;
		System.gc();
		cellData = new int[gridSize][gridSize][7];
	}

	/**
	 * Zeroes layers 2 to 6 of every block; layers 0 and 1 keep their values.
	 */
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
		// axis 0 turns the point's y and z, axis 1 its z and x, axis 2 its x and y, each as a pair
		// read from points starting at pointIndex.
		int a1 = pointIndex + (axis + 1) % 3;
		int a2 = pointIndex + (axis + 2) % 3;

		// Products go through long because a coordinate such as 1 << 20 times a sine value of 1 <<
		// 16 needs 36 bits.
		int x = (int)((((long) points[a1] * c) - ((long) points[a2] * s)) >> 16);
		int y = (int)((((long) points[a1] * s) + ((long) points[a2] * c)) >> 16);
    
		points[a1] = x;
		points[a2] = y;
	}

	// Vystredi kameru na jednotky mesta
	static void setCurrentGroup(int group) {
		currentGroup = group;
		int count = groupSize(group); 
		// The sum is divided by countCards, so that count must match the non -1 entries below.
		// With no units the camera stays put, but currentGroup still changes.
		if (count > 0) {
			avgX = 0;
			avgY = 0;
        
        		for (int slot = 0; slot < 12; slot++) {
        			if (GameCanvas.groups[0][group][slot] != -1) {
					avgX += GameCanvas.unitStats[0][0][GameCanvas.groups[0][group][slot]];
					avgY += GameCanvas.unitStats[0][1][GameCanvas.groups[0][group][slot]];
				}
			}
        
			avgX /= count; 
			avgY /= count;
        
			// The group's average position becomes minimap pixels, two per tile, and is put at the
			// panel centre: position 1600 is pixel 100, which with clipWidth 130 gives cameraX
			// -35.
			cameraX = -((avgX >> 5) * 2) + clipWidth / 2;
			cameraY = -((avgY >> 5) * 2) + panelHeight / 2;
		}
	}

	static void setLevel(int level) {
		GameCanvas.aiLevel = level;
	}

	// Prevede text na formatovane radky
	static void setMessage(String text) {
		messages = wrapText(text, (panelWidth - 11) * 15 / 15);
		// 8 lines with animTarget 100 leave 160 - 100 = 60 px to scroll; a negative result means
		// the text fits without a bar.
		contentSize = messages.size() * 20 - animTarget;
	}

	// Prevede text na formatovane radky
	static void setHelpText(String text) {
		messageLines = wrapText(text, (boxWidth - 11) * 15 / 15);
		// Same rule, measured against boxHeight as it is when this is called.
		boxTextScrollMax = messageLines.size() * 20 - boxHeight;
	}
  
	/**
	 * Moves the menu selection with wrap-around within the selectable rows: with 7 rows starting
	 * at 1, index 0 wraps to 6 and index 7 to 1.
	 */
	static void selectItem(int index) {
		int limit = getFirstSelectableRow();
		if (limit >= menuItemCount) return;
    
		if (index < limit) index = menuItemCount - 1;
		else 
      			if (index >= menuItemCount) index = limit;
    
		previousMenuIndex = menuIndex;
		menuIndex = index;
		// previousMenuIndex keeps the previous index, and the animation starts only when the selection
		// changes.
		if (menuIndex != previousMenuIndex) {
			menuKind = 1;
			animFrame = 4;
		}
	}
  
	/**
	 * Switches drawMenuScreen to menu state menu with animation kind animKind lasting frames
	 * frames.
	 */
	static void startMenuAnim(int menu, int frames, int animKind) {
		// Only the main menu offers its first row, and only while a game can be continued.
		setMode((byte) (menu == 1 ? 1 : 0));
		// These are set after setMode, so any selection animation that refreshMenu started is
		// replaced by animKind.
		menuState = menu;
		animFrame = frames;
		menuKind = animKind;
	}
	
	// Nastavi pohled a vystredi mapu mensi nez obrazovka
	static void clampView(int x, int y) {
		GameCanvas.minimapCursorX = x;
		GameCanvas.minimapCursorY = y;
		
		// The map is mapSize * 2 pixels wide, and a map narrower than 176 or shorter than 204 is
		// centred. For example, mapSize 64 adds 24 to minimapCursorX.
		if (SCREEN_WIDTH > GameCanvas.mapSize * 2) GameCanvas.minimapCursorX += (SCREEN_WIDTH - GameCanvas.mapSize * 2) / 2;
		if (SCREEN_HEIGHT > GameCanvas.mapSize * 2) GameCanvas.minimapCursorY += (SCREEN_HEIGHT - GameCanvas.mapSize * 2) / 2;
        
		// Past the right edge, the overflow goes into minimapScrollX and minimapCursorX is pinned at 160. The
		// vertical case uses minimapScrollY and 188.
		if (GameCanvas.minimapCursorX > SCREEN_WIDTH) {
			GameCanvas.minimapScrollX = SCREEN_WIDTH - GameCanvas.minimapCursorX - 16;
			GameCanvas.minimapCursorX = 160;
		}
        
		if (GameCanvas.minimapCursorY > SCREEN_HEIGHT) {
			GameCanvas.minimapScrollY = SCREEN_HEIGHT - GameCanvas.minimapCursorY - 16;
			GameCanvas.minimapCursorY = 188;
		}
	}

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
	static byte pendingMode;
	static int[][][] gridData;
	static int auxIndex;
	static int inputCursor;
	static int inputHeight;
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
	static int helpPage;
	static String[] helpPages;
	static int returnState;
	static String[] helpLabels;
	public static final int[] helpIcons;
	static int menuSelection;
	static int menuDefault;
	public static final int GROUP_SIZE = 8;
	static String[] buyLabels;
	public static final int[] buyIcons;
	static String[] highsLabels;
	public static final int[] highsIcons;
	public static final int QUAD_SIZE = 4;
	static String[] gameMenuLabels;
	public static final int[] gameMenuIcons;
	static String[] newGameLabels;
	public static final int[] newGameIcons;
	static String[] settingsLabels;
	public static final int[] settingsIcons;
	static int selectedSection;
	static int closeAction;
	static int menuItemCount;
	static int[] slotTable;
	static int[] menuIcons;
	static int auxCount;
	static int auxCounter;
	static int[] lookupTable;
	static byte[] byteBuffer;

	/**
	 * Sets gameMode through pendingMode and reselects menuIndex so it obeys the new first
	 * selectable row.
	 */
	static void setMode(byte mode) {
		pendingMode = mode;
		applyMode();
		refreshMenu();
	}

	/**
	 * Help menu, state 6, whose panel shows the help text.
	 */
	static void showHelpMenu() {
		startMenuAnim(6, 4, 6);
		GameCanvas.clearCommands();
		menuItemCount = helpLabels.length;
		menuLabels = helpLabels;
		menuIcons = helpIcons;
		menuIndex = 5;
		menuDefault = 5;
	}

	/**
	 * Dialog 3: the buy-info text in a scrolling box.
	 */
	static void showBuyInfo() {
		setHelpText(getSmsHelpText());
		openDialogBox();
		boxTitle = "Buy Info";
		currentDialog = 3;
	}

	/**
	 * Fetches the campaign list and shows it as dialog 1.
	 */
	static void showCampaignList() {
		fetchList();
		// A failed request has put its message up instead.
		if (currentDialog == 5 && boxTargetHeight > 0) {
			return;
		}

		campaignCount = campaignFlagCodes.size();
		openDialogBox();
		boxTitle = "Cmp. list";
		currentDialog = 1;
	}

	/**
	 * Shows s as message dialog 5; confirming it goes back to the dialog that was open before.
	 */
	static void showMessage(String s) {

		setHelpText(s);
		openDialogBox();
		boxTitle = "Message";
		// remember the dialog to return to
		previousDialog = currentDialog;
		currentDialog = 5;
	}

	static void acceptText(String text) {
		GameCanvas.profileName = text;
	}

	/**
	 * About menu, state 3, whose panel runs the typewriter text.
	 */
	static void showBuyMenu() {
		startMenuAnim(3, 4, 6);
		GameCanvas.clearCommands();
		menuItemCount = buyLabels.length;
		menuLabels = buyLabels;
		menuIcons = buyIcons;
		menuIndex = 1;
		menuDefault = 1;
	}

	/**
	 * Moves by delta pages; a move past either end is ignored.
	 */
	static void turnHelpPage(int delta) {
		int page = helpPage + delta;
		if (page >= 0 && page < helpPages.length) {
			helpPage = page;
			showPage(helpPages[helpPage]);
		}
	}

	/**
	 * Statistics menu, state 4.
	 */
	static void showHighsMenu() {
		startMenuAnim(4, 4, 6);
		GameCanvas.clearCommands();
		menuItemCount = highsLabels.length;
		menuLabels = highsLabels;
		menuIcons = highsIcons;
		menuIndex = 1;
		menuDefault = 1;
	}

	/**
	 * Dialog 4 with a fixed explanation text.
	 */
	static void showRegHighs() {
		setHelpText("Win a downloaded campaign and your score goes to the server; the highest one is kept for each campaign.");

		openDialogBox();
		boxTitle = "Reg. Highs.";
		currentDialog = 4;

	}

	/**
	 * Fetches details for infoMapId and shows them as dialog 2, one label and value per line.
	 */
	static void showInfo() {
		fetchInfo(infoMapId);
		// fetchInfo's failure message is already open as dialog 5, so it stays on screen instead.
		if (currentDialog == 5 && boxTargetHeight > 0) {
			return;
		}

		setHelpText("Type:" + "   " + campaignType + "\n"
					+ "Mapsize:"
					+ "   " + campaignMapSize + '\n'
					+ "Instructions:"
					+ "   " + campaignInstructions + '\n'
					+ "Highscore:"
					+ "   " + highscore + '\n'
					+ "Recorder:"
					+ "   " + recordHolder + '\n'
					+ "Author:"
					+ "   " + author + '\n'
					+ "Downloads:"
					+ "   " + downloads);
		openDialogBox();
		boxTitle = "Info";

		currentDialog = 2;

	}

	static void showGameMenu() {
		GameCanvas.clearCommands();
		// closeAction 0 passes 2 as the last startMenuAnim argument, and every other action passes 4.
		startMenuAnim(1, 4, closeAction == 0 ? 2 : 4);
		menuItemCount = gameMenuLabels.length;
		menuLabels = gameMenuLabels;
		menuIcons = gameMenuIcons;
		menuIndex = getFirstSelectableRow();
		// preselect the entry of the section that was open
		if (closeAction == 4) {
			// closeAction 4 preselects row 2 (Settings), 2 preselects row 3 (About), and 3 or 6
			// row 4 (Help).
			menuIndex = 2;
		} else if (closeAction == 2) {
			menuIndex = 3;
		} else if (closeAction == 3 || closeAction == 6) {
			menuIndex = 4;
		}
		menuDefault = menuIndex;
	}

	/**
	 * Back to menu state 2 with the 8-frame opening animation of menu state 0.
	 */
	static void resetScreen() {
		GameCanvas.changeState(2);
		startMenuAnim(0, 8, 0);
		GameCanvas.flushRepaint();
	}

	/**
	 * New game menu, state 5.
	 */
	static void showNewGameMenu() {
		startMenuAnim(5, 4, 6);
		GameCanvas.clearCommands();
		menuItemCount = newGameLabels.length;
		menuLabels = newGameLabels;
		menuIcons = newGameIcons;
		menuIndex = 1;
		menuDefault = 1;
	}

	/**
	 * Settings menu, state 2, whose rows carry sliders.
	 */
	static void showSettingsMenu() {
		startMenuAnim(2, 4, 6);
		GameCanvas.clearCommands();
		menuItemCount = settingsLabels.length;
		menuLabels = settingsLabels;
		menuIcons = settingsIcons;
		menuIndex = 1;
		menuDefault = 1;
	}

	/**
	 * Dialog 0: the nickname field, starting from the current profileName.
	 */
	static void showRegistration() {
		setInputText(GameCanvas.profileName);
		openDialogBox();
		boxTitle = "Registration";
		currentDialog = 0;
	}

	/**
	 * Draws title, a framed field filled with color shifted right one bit, the current inputText
	 * and a blinking caret.
	 */
	static void drawInputBox(String title, String subtitle, int x, int y, int w, int h, int color) {
		GameCanvas.drawText(x + 2, y + 2, title, 0);
		GameCanvas.graphics.setColor(color >> 1);
		GameCanvas.graphics.fillRect(x, y + 18 + 2, w, h);
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawRect(x, y + 18 + 2, w, h);
		GameCanvas.drawText(x + 2, y + 18 + 4, inputText, 0);
		// blinking text cursor
		if (System.currentTimeMillis() % 400L < 200L) {
			GameCanvas.graphics.fillRect(x + inputText.length() * 15 + 3, y + 18 + 4, 4, 18);
		}
	}

	/**
	 * Opens the section chosen in the game menu with animation kind 9 and remembers it in
	 * closeAction so the game menu preselects it on return; the about section (3) restores its
	 * pages first.
	 */
	static void openSelectedSection() {
		if (selectedSection == 3) {
			restorePages();
		}
		closeAction = selectedSection;
		startMenuAnim(selectedSection, 4, 9);
	}

	/**
	 * Returns to the game menu with kind 5, recording closeAction 6.
	 */
	static void openSectionSix() {
		startMenuAnim(1, 4, 5);
		closeAction = 6;
	}

	/**
	 * Opens the nickname box as state 15 and records where to return: from the menu (2) or state
	 * 11 it goes back to 2, otherwise to the state it came from.
	 */
	static void startInput() {
		if (GameCanvas.currentState != 2 && GameCanvas.currentState != 11) {
			returnState = GameCanvas.currentState;
		} else {
			returnState = 2;
		}
		GameCanvas.frameBudget = 100L;
		GameCanvas.changeState(15);
		inputCursor = 0;
		boxTextScroll = 0;
		inputOffset = 0;
		selectedItem = 0;
		listScroll = 0;
		boxX = 24;
		boxY = 53;
		boxWidth = 128;
		boxTargetHeight = 112;
		setInputText(GameCanvas.profileName);
		boxHeight = 0;
		currentDialog = 0;
		boxTitle = "Nickname";
	}

	/**
	 * Opens a dialog in state 16: the 128 by 112 box is centred horizontally at 24, 53 and starts
	 * at height 0, growing 16 px per updateSubMenu call, so it is full after 7 calls.
	 */
	static void openDialogBox() {
		GameCanvas.frameBudget = 100L;
		GameCanvas.changeState(16);

		boxTextScroll = 0;
		dialogCursor = 0;
		dialogOffset = 0;
		selectedItem = 0;
		listScroll = 0;

		boxX = 24;
		boxY = 53;
		boxWidth = 128;
		boxTargetHeight = 112;
		boxHeight = 0;
	}

	/**
	 * Cuts the help text into pages and opens page 0 in a text box over the game menu.
	 */
	static void openHelp() {
		loadPages();
		startMenuAnim(1, 4, 5);
		closeAction = 3;
		helpPage = 0;
		showTextBox(24, 53, 128, 112, helpPages[helpPage], 16384);
	}

	/**
	 * These three return to the game menu with kind 5 and differ only in closeAction: 4 here, 5
	 * for quit and 2 for restart.
	 */
	static void closeMenuThenContinue() {
		startMenuAnim(1, 4, 5);
		closeAction = 4;
	}

	static void closeMenuThenQuit() {
		startMenuAnim(1, 4, 5);
		closeAction = 5;
	}

	static void closeMenuThenRestart() {
		startMenuAnim(1, 4, 5);
		closeAction = 2;
	}

	/**
	 * Advances the intro tetrahedron one frame: copies the base corners, turns them about the
	 * three axes by the running angles, and orders the corners by depth for drawHalo.
	 */
	static void updateAnimation() {

		// Starting from the base corners each frame keeps rounding errors from piling up.
		for (int i = 0; i < 12; i++) vertices[i] = baseVertices[i];
		for (int i = 0; i < 3; i++) {
			int cos = GameCanvas.cosine(rotationAngles[i]);
			int sin = GameCanvas.sine(rotationAngles[i]);
			for (int j = 0; j < 4; j++) rotatePoint(vertices, j * 3, cos, sin, i);
		}
		for (int j = 0; j < 4; j++) drawOrder[j] = j;
		// sort the points by depth
		for (int j = 0; j < 3; j++) for (int k = j + 1; k < 4; k++)
			if (vertices[drawOrder[j] * 3 + 2] > vertices[drawOrder[k] * 3 + 2]) {
				int l = drawOrder[j];
				drawOrder[j] = drawOrder[k];
				drawOrder[k] = l;
			}
		// The three axes turn at 1, 2 and 3 angle units per frame.
		rotationAngles[0]++; rotationAngles[1] += 2; rotationAngles[2] += 3;
	}

	/**
	 * Unit type 0 may take any action. Types 1 and 2 may take only actions below 7, since larger
	 * values fall through to false, as does every other type.
	 */
	static boolean isAllowed(int unitType, int action) {
		switch (unitType) {
		case 0:
			return true;
		case 2:
		case 1:
			if (action < 7) return true;
		default:
			return false;
		}
	}

	/**
	 * Advances a turret's shot toward its target unit; when it arrives the target loses health
	 * and, if that ends it, is set exploding and counted as a kill.
	 */
	static void updateTurretShot(byte building, byte player) {
		// moveToward's result goes into column 7; MOVE_ARRIVED (2) means the shot hit.
		GameCanvas.buildingAttrs[player][7][building] = (byte) GameCanvas.moveToward(building, player, GameCanvas.unitStats[1 - player][0][GameCanvas.buildingAttrs[player][9][building]], GameCanvas.unitStats[1 - player][1][GameCanvas.buildingAttrs[player][9][building]], GameCanvas.shotSpeeds[GameCanvas.buildingAttrs[player][0][building]][player], GameCanvas.shotSpeeds[GameCanvas.buildingAttrs[player][0][building]][player], 2 * GameCanvas.unitSizes[GameCanvas.unitAttrs[1 - player][0][GameCanvas.buildingAttrs[player][9][building]]], false);
		if (GameCanvas.buildingAttrs[player][7][building] == MOVE_ARRIVED && GameCanvas.unitStats[1 - player][2][GameCanvas.buildingAttrs[player][9][building]] > 0) {
			if (player == 0) GameCanvas.playClickSound();
			else GameCanvas.playAttackAlert();
			// Damage is the attacker's attackDamage value divided by the target's armorValues value, so
			// that armorValues entry must be non-zero. For example, 12 / 4 removes 4.
			GameCanvas.unitStats[1 - player][2][GameCanvas.buildingAttrs[player][9][building]] -= GameCanvas.attackDamage[GameCanvas.buildingAttrs[player][0][building]][player] / GameCanvas.armorValues[GameCanvas.unitAttrs[1 - player][0][GameCanvas.buildingAttrs[player][9][building]]][1 - player];
			// A target already exploding, or with order 13 in column 4, is not killed twice.
			if (GameCanvas.unitStats[1 - player][2][GameCanvas.buildingAttrs[player][9][building]] <= 0 && (GameCanvas.unitAttrs[1 - player][5][GameCanvas.buildingAttrs[player][9][building]] != GameCanvas.STATE_EXPLODING && GameCanvas.unitAttrs[1 - player][4][GameCanvas.buildingAttrs[player][9][building]] != 13)) {
				GameCanvas.releaseMiningCell(GameCanvas.buildingAttrs[player][9][building], 1 - player);
				GameCanvas.unitAttrs[1 - player][5][GameCanvas.buildingAttrs[player][9][building]] = GameCanvas.STATE_EXPLODING;
				// finishedCounts falls only for a finished target, matching how it was counted.
				if (GameCanvas.unitAttrs[1 - player][3][GameCanvas.buildingAttrs[player][9][building]] == 127) GameCanvas.finishedCounts[1 - player][GameCanvas.unitAttrs[1 - player][0][GameCanvas.buildingAttrs[player][9][building]]]--;
				GameCanvas.unitAttrs[1 - player][3][GameCanvas.buildingAttrs[player][9][building]] = 0;
				GameCanvas.unitsDestroyed[player]++;
				GameCanvas.killCounts[player][GameCanvas.unitAttrs[1 - player][0][GameCanvas.buildingAttrs[player][9][building]]]++;
			}
			// clear the attack flag
			GameCanvas.buildingStats[player][3][building] |= 2;
			GameCanvas.buildingStats[player][3][building] ^= 2;
		}
	}

	/**
	 * Advances one building by a tick: training (task 1), research (task 2) or the death countdown
	 * (task 3); type 6 buildings then also act as turrets.
	 */
	static void updateBuilding(byte building, byte player) {
		switch (GameCanvas.buildingAttrs[player][4][building]) {
		case 1:
			// Training ticks count in the high byte of the trainee's column 11, up to 127 * 256,
			// and each time they reach trainStepTicks for its type the building's progress gains
			// 1; with trainStepTicks 4, progress from 0 to 127 takes 508 ticks.
			if (GameCanvas.unitStats[player][11][GameCanvas.buildingAttrs[player][9][building]] < 127 * 256) {
				GameCanvas.unitStats[player][11][GameCanvas.buildingAttrs[player][9][building]] += 256;
				if ((GameCanvas.unitStats[player][11][GameCanvas.buildingAttrs[player][9][building]] & 65280) >> 8 >= GameCanvas.trainStepTicks[GameCanvas.unitAttrs[player][0][GameCanvas.buildingAttrs[player][9][building]]]) {
					// The cast keeps only the low byte, which carries the unit's flag bits such as
					// bit 0 (finished) and bit 2 (attacking).
					GameCanvas.unitStats[player][11][GameCanvas.buildingAttrs[player][9][building]] = (byte) (GameCanvas.unitStats[player][11][GameCanvas.buildingAttrs[player][9][building]] % 256);
					GameCanvas.buildingAttrs[player][3][building]++;
					// A progress value of 127 marks the item as finished. finishedCounts counts only
					// finished items, which is why the kill paths decrement it only when progress
					// is 127 or, for a building, a task is running.
					if (GameCanvas.buildingAttrs[player][3][building] >= 127) {
						GameCanvas.buildingAttrs[player][4][building] = 0;
						GameCanvas.unitStats[player][11][GameCanvas.buildingAttrs[player][9][building]] |= 1;
						GameCanvas.finishedCounts[player][GameCanvas.unitAttrs[player][0][GameCanvas.buildingAttrs[player][9][building]]]++;
						if (player == 0) {
							if (GameCanvas.autoGroupUnits && GameCanvas.unitAttrs[player][0][GameCanvas.buildingAttrs[player][9][building]] != 0) assignToFreeGroup(GameCanvas.buildingAttrs[player][9][building]);
							switch (GameCanvas.unitAttrs[player][0][GameCanvas.buildingAttrs[player][9][building]]) {
							case 0:
								GameCanvas.addMessage(buildMessages[7], packShort(GameCanvas.unitStats[player][1][GameCanvas.buildingAttrs[player][9][building]] >> 5, GameCanvas.unitStats[player][0][GameCanvas.buildingAttrs[player][9][building]] >> 5));
								// Column 5 counts units still queued; while it stays above 0
								// another unit of the same type is placed and queued with the
								// remaining count.
								--GameCanvas.buildingAttrs[player][5][building];
								if (GameCanvas.buildingAttrs[player][5][building] > 0) {
									int newUnit = GameCanvas.placeUnit(0, 0, GameCanvas.buildingStats[0][0][GameCanvas.buildingAttrs[player][8][building]], GameCanvas.buildingStats[0][1][GameCanvas.buildingAttrs[player][8][building]], false);
									if (newUnit != -1) GameCanvas.setBuildingTask(1, GameCanvas.buildingAttrs[player][8][building], 0, newUnit, GameCanvas.buildingAttrs[player][5][building]);
								}
								break;
							case 1:
								GameCanvas.addMessage(buildMessages[8], packShort(GameCanvas.unitStats[player][1][GameCanvas.buildingAttrs[player][9][building]] >> 5, GameCanvas.unitStats[player][0][GameCanvas.buildingAttrs[player][9][building]] >> 5));
								--GameCanvas.buildingAttrs[player][5][building];
								if (GameCanvas.buildingAttrs[player][5][building] > 0) {
									int newUnit = GameCanvas.placeUnit(1, 0, GameCanvas.buildingStats[0][0][GameCanvas.buildingAttrs[player][8][building]], GameCanvas.buildingStats[0][1][GameCanvas.buildingAttrs[player][8][building]], false);
									if (newUnit != -1) GameCanvas.setBuildingTask(1, GameCanvas.buildingAttrs[player][8][building], 0, newUnit, GameCanvas.buildingAttrs[player][5][building]);
								}
								break;
							case 2:
								GameCanvas.addMessage(buildMessages[9], packShort(GameCanvas.unitStats[player][1][GameCanvas.buildingAttrs[player][9][building]] >> 5, GameCanvas.unitStats[player][0][GameCanvas.buildingAttrs[player][9][building]] >> 5));
								--GameCanvas.buildingAttrs[player][5][building];
								if (GameCanvas.buildingAttrs[player][5][building] > 0) {
									int newUnit = GameCanvas.placeUnit(2, 0, GameCanvas.buildingStats[0][0][GameCanvas.buildingAttrs[player][8][building]], GameCanvas.buildingStats[0][1][GameCanvas.buildingAttrs[player][8][building]], false);
									if (newUnit != -1) GameCanvas.setBuildingTask(1, GameCanvas.buildingAttrs[player][8][building], 0, newUnit, GameCanvas.buildingAttrs[player][5][building]);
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
			if (GameCanvas.buildingStats[player][3][building] < 127 * 256) {
				GameCanvas.buildingStats[player][3][building] += 256;
				// This is the same tick counter as the case above, held in buildingStats field 3. Here
				// the limit comes from researchStepTicks.
				if ((GameCanvas.buildingStats[player][3][building] & 65280) >> 8 >= GameCanvas.researchStepTicks[GameCanvas.buildingAttrs[player][9][building]]) {
					GameCanvas.buildingStats[player][3][building] = (byte) (GameCanvas.buildingStats[player][3][building] % 256);
					GameCanvas.buildingAttrs[player][3][building]++;
					if (GameCanvas.buildingAttrs[player][3][building] >= 127) {
						GameCanvas.researchLevels[GameCanvas.buildingAttrs[player][9][building]][player]++;
						GameCanvas.buildingAttrs[player][4][building] = 0;
						// researchLevels was just incremented, so a value below 2 means this is its
						// first completion. Only then is the bit for that index toggled in
						// researchMask.
						if (GameCanvas.researchLevels[GameCanvas.buildingAttrs[player][9][building]][player] < 2) GameCanvas.researchMask[player] ^= (1 << GameCanvas.buildingAttrs[player][9][building]);
						if (player == 0) GameCanvas.addMessage(buildMessages[10], packShort(GameCanvas.buildingStats[player][1][building] >> 5, GameCanvas.buildingStats[player][0][building] >> 5));
						GameCanvas.applyUpgrade(GameCanvas.buildingAttrs[player][9][building], player);
					}
				}
			}
			break;
		case 3:
			// Task 3 is the death countdown: after 8 ticks the building is removed.
			GameCanvas.buildingAttrs[player][3][building]++;
			if (GameCanvas.buildingAttrs[player][3][building] >= 8) GameCanvas.removeBuilding(building, player);
			break;
		default:
			break;
		}

		if (GameCanvas.buildingAttrs[player][0][building] == 6) updateTurret(building, player);
	}

	/**
	 * One simulation tick: side 0's buildings and units, then side 1's, so side 0 acts first. The
	 * byte loop counters require MAX_UNITS to be at most 127.
	 */
	static void updateAllUnits() {
		for (byte player = 0; player < 2; player++) {
			for (byte cr = 0; cr < GameCanvas.MAX_UNITS; cr++) {
				if (GameCanvas.buildingAttrs[player][8][cr] > -1) updateBuilding(cr, player);
			}
			for (byte cr = 0; cr < GameCanvas.MAX_UNITS; cr++) {
				if (GameCanvas.unitAttrs[player][8][cr] > -1) updateUnit(cr, player);
			}
		}
	}

	static void updateTurret(byte building, byte player) {
		// Unfinished turrets do nothing.
		if (GameCanvas.buildingAttrs[player][3][building] < 127) return;
		if ((GameCanvas.buildingStats[player][3][building] & 2) == 0 && GameCanvas.buildingAttrs[player][4][building] != 3) {
			// While idle and not dying, column 7 counts 0 to 127 and back to 0, and the facing in
			// column 2 is (count >> 4) % 8, so the turret turns one step every 16 ticks.
			if (GameCanvas.buildingAttrs[player][7][building] < 127) GameCanvas.buildingAttrs[player][7][building]++;
			else GameCanvas.buildingAttrs[player][7][building] = 0;
			if (GameCanvas.buildingAttrs[player][7][building] == 128) GameCanvas.buildingAttrs[player][7][building] = 0;
			GameCanvas.buildingAttrs[player][2][building] = (byte) ((GameCanvas.buildingAttrs[player][7][building] >> 4) % 8);
		}
		if ((GameCanvas.buildingStats[player][3][building] & 2) != 0) {
			updateTurretShot(building, player);
			int selfY = GameCanvas.buildingStats[player][1][building] >> 5;
			int selfX = GameCanvas.buildingStats[player][0][building] >> 5;
			int targetY = GameCanvas.unitStats[1 - player][1][GameCanvas.buildingAttrs[player][9][building]] >> 5;
			int targetX = GameCanvas.unitStats[1 - player][0][GameCanvas.buildingAttrs[player][9][building]] >> 5;
			int deltaY = targetY - selfY;
			int deltaX = targetX - selfX;
			// face the target
			int dir = 0;
			// The direction follows the dominant axis: 1 for negative deltaX, 3 for positive deltaX, 0 for
			// positive deltaY, 2 otherwise. A tie between |deltaY| and |deltaX| goes to the vertical
			// direction. For example, deltaY=3 and deltaX=-5 gives 1.
			if (deltaY <= 0 && deltaX < 0) { if (-deltaY < -deltaX) dir = 1; else dir = 2; }
			if (deltaY > 0 && deltaX < 0) { if (deltaY < -deltaX) dir = 1; else dir = 0; }
			if (deltaY <= 0 && deltaX >= 0) { if (-deltaY < deltaX) dir = 3; else dir = 2; }
			if (deltaY > 0 && deltaX >= 0) { if (deltaY < deltaX) dir = 3; else dir = 0; }
			GameCanvas.buildingAttrs[player][2][building] = (byte) dir;
			return;
		}
		// With no target yet, the nearest enemy is taken, the attack flag set, the turret's
		// position kept in columns 4 and 5, and the first shot started at once.
		byte target = GameCanvas.findNearestOpponent(building, player);
		if (target != -1) {
			GameCanvas.buildingAttrs[player][9][building] = target;
			GameCanvas.buildingStats[player][3][building] |= 2;
			GameCanvas.buildingStats[player][4][building] = GameCanvas.buildingStats[player][0][building];
			GameCanvas.buildingStats[player][5][building] = GameCanvas.buildingStats[player][1][building];
			updateTurretShot(building, player);
			return;
		}
	}

	/**
	 * Carries one strike of an attacking unit: mode 4 aims at a unit of the other side, any other
	 * mode at a building. A hit removes attackDamage / armorValues from the target; a kill marks
	 * it, updates the counts and returns the attacker to its stored order in column 4, with 6
	 * becoming attack-move 3.
	 */
	static void updateAttack(byte unit, byte player) {
		// A unit killed in the middle of its attack (mode 13) strikes no more: its target is a unit,
		// which the building branch below would take for a building.
		if (GameCanvas.unitAttrs[player][5][unit] == GameCanvas.STATE_EXPLODING) {
			return;
		}
		if (GameCanvas.unitAttrs[player][5][unit] == 4) {
			GameCanvas.unitAttrs[player][9][unit] = (byte) GameCanvas.computeAttack(unit, player, GameCanvas.unitStats[1 - player][0][GameCanvas.unitAttrs[player][6][unit]], GameCanvas.unitStats[1 - player][1][GameCanvas.unitAttrs[player][6][unit]], GameCanvas.shotSpeeds[GameCanvas.unitAttrs[player][0][unit]][player], GameCanvas.shotSpeeds[GameCanvas.unitAttrs[player][0][unit]][player], 2 * GameCanvas.unitSizes[GameCanvas.unitAttrs[1 - player][0][GameCanvas.unitAttrs[player][6][unit]]]);
			if (GameCanvas.unitAttrs[player][9][unit] == 2) {
				if (player == 0) GameCanvas.playClickSound();
				else GameCanvas.playAttackAlert();
				GameCanvas.unitStats[1 - player][2][GameCanvas.unitAttrs[player][6][unit]] -= GameCanvas.attackDamage[GameCanvas.unitAttrs[player][0][unit]][player] / GameCanvas.armorValues[GameCanvas.unitAttrs[1 - player][0][GameCanvas.unitAttrs[player][6][unit]]][1 - player];
				if (GameCanvas.unitStats[1 - player][2][GameCanvas.unitAttrs[player][6][unit]] <= 0) {
					if (GameCanvas.unitAttrs[1 - player][5][GameCanvas.unitAttrs[player][6][unit]] != GameCanvas.STATE_EXPLODING) {
						GameCanvas.releaseMiningCell(GameCanvas.unitAttrs[player][6][unit], 1 - player);
						GameCanvas.unitAttrs[1 - player][5][GameCanvas.unitAttrs[player][6][unit]] = GameCanvas.STATE_EXPLODING;
						if (GameCanvas.unitAttrs[1 - player][3][GameCanvas.unitAttrs[player][6][unit]] == 127) GameCanvas.finishedCounts[1 - player][GameCanvas.unitAttrs[1 - player][0][GameCanvas.unitAttrs[player][6][unit]]]--;
						GameCanvas.unitAttrs[1 - player][3][GameCanvas.unitAttrs[player][6][unit]] = 0;
						GameCanvas.unitsDestroyed[player]++;
						GameCanvas.killCounts[player][GameCanvas.unitAttrs[1 - player][0][GameCanvas.unitAttrs[player][6][unit]]]++;
					}
					switch (GameCanvas.unitAttrs[player][4][unit]) {
					case 6:
						GameCanvas.unitAttrs[player][5][unit] = 3;
						break;
					default:
						GameCanvas.unitAttrs[player][5][unit] = GameCanvas.unitAttrs[player][4][unit];
						break;
					}
				}
				// Clearing bit 2 ends this strike, so updateUnit starts the next one when it finds
				// the target in range again.
				GameCanvas.unitStats[player][11][unit] |= 4;
				GameCanvas.unitStats[player][11][unit] ^= 4;
			}
		} else {
			GameCanvas.unitAttrs[player][9][unit] = (byte) GameCanvas.computeAttack(unit, player, GameCanvas.buildingStats[1 - player][0][GameCanvas.unitAttrs[player][6][unit]], GameCanvas.buildingStats[1 - player][1][GameCanvas.unitAttrs[player][6][unit]], GameCanvas.shotSpeeds[GameCanvas.unitAttrs[player][0][unit]][player], GameCanvas.shotSpeeds[GameCanvas.unitAttrs[player][0][unit]][player], 2 * GameCanvas.unitSizes[GameCanvas.buildingAttrs[1 - player][0][GameCanvas.unitAttrs[player][6][unit]]]);
			if (GameCanvas.unitAttrs[player][9][unit] == 2) {
				if (player == 0) GameCanvas.playClickSound();
				else GameCanvas.playAttackAlert();
				GameCanvas.buildingStats[1 - player][2][GameCanvas.unitAttrs[player][6][unit]] -= GameCanvas.attackDamage[GameCanvas.unitAttrs[player][0][unit]][player] / GameCanvas.armorValues[GameCanvas.buildingAttrs[1 - player][0][GameCanvas.unitAttrs[player][6][unit]]][1 - player];
				if (GameCanvas.buildingStats[1 - player][2][GameCanvas.unitAttrs[player][6][unit]] <= 0) {
					// A target already in dying state 3 is not counted again. Otherwise it enters
					// state 3, which updateBuilding removes after 8 steps.
					if (GameCanvas.buildingAttrs[1 - player][4][GameCanvas.unitAttrs[player][6][unit]] != 3) {
						if (GameCanvas.buildingAttrs[1 - player][3][GameCanvas.unitAttrs[player][6][unit]] == 127 || GameCanvas.buildingAttrs[1 - player][4][GameCanvas.unitAttrs[player][6][unit]] != 0) GameCanvas.finishedCounts[1 - player][GameCanvas.buildingAttrs[1 - player][0][GameCanvas.unitAttrs[player][6][unit]]]--;
						// A building killed while training drops its trainee.
						if (GameCanvas.buildingAttrs[1 - player][4][GameCanvas.unitAttrs[player][6][unit]] == 1) GameCanvas.dropUnit(GameCanvas.buildingAttrs[1 - player][9][GameCanvas.unitAttrs[player][6][unit]], 1 - player);
						GameCanvas.buildingAttrs[1 - player][4][GameCanvas.unitAttrs[player][6][unit]] = 3;
						GameCanvas.buildingAttrs[1 - player][3][GameCanvas.unitAttrs[player][6][unit]] = 0;
						GameCanvas.buildingsDestroyed[player]++;
						GameCanvas.killCounts[player][GameCanvas.buildingAttrs[1 - player][0][GameCanvas.unitAttrs[player][6][unit]]]++;
					}
					switch (GameCanvas.unitAttrs[player][4][unit]) {
					case 6:
						GameCanvas.unitAttrs[player][5][unit] = 3;
						break;
					default:
						GameCanvas.unitAttrs[player][5][unit] = GameCanvas.unitAttrs[player][4][unit];
						break;
					}
				}
				GameCanvas.unitStats[player][11][unit] |= 4;
				GameCanvas.unitStats[player][11][unit] ^= 4;
			}
		}
	}

	/**
	 * Drops the loaded scripts so their memory can be reclaimed.
	 */
	static void reset(){
	    blocks = null;
	    blockCount = 0;
	    System.gc();
	}
    // Advances one unit of the given side by one tick according to its current mode
    static void updateUnit(byte unit, byte player) {
    	// Units not yet finished (bit 0 clear) do nothing.
    	if((GameCanvas.unitStats[player][11][unit] & 1)==0)  		
    		return ;
		// Columns 9 and 10 hold a push offset that is applied once as a move and cleared; the
		// blocked-move fallbacks below step back by the same dx, dy.
		short dx = GameCanvas.unitStats[player][9][unit];
		short dy = GameCanvas.unitStats[player][10][unit];
    	short startX = GameCanvas.unitStats[player][0][unit];
    	short startY = GameCanvas.unitStats[player][1][unit];
    	if(dx>0 || dy>0){
    	    GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][unit]+dx,GameCanvas.unitStats[player][1][unit]+dy,
    	    	(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],0);
    	    GameCanvas.unitStats[player][9][unit] = 0;
    	    GameCanvas.unitStats[player][10][unit] = 0;
    	}
    	// A strike under way is carried on whatever the mode.
    	if((GameCanvas.unitStats[player][11][unit] & 4) != 0) {
    		updateAttack(unit,player);
    	}
	 	// now move unit according to it's mode
        switch(GameCanvas.unitAttrs[player][5][unit]){
            case 0:
                // Idle side 1 workers go collecting once side 1 has a finished type 3 building;
                // findBestTile returns row << 8 | column, or -1 when there is none.
                if(player == 1 && GameCanvas.unitAttrs[player][0][unit] == 0){
                    if(GameCanvas.finishedCounts[1][3] > 0){
                      short bestCell = GameCanvas.findBestTile(unit,player);
                      if(bestCell == -1) break;
                      // Order 7 with the column shifted to a position first, then the row.
                      GameCanvas.updateArmy(7,unit,player,-1,
                            (byte)(bestCell^(bestCell >> 8)<<8) << 5, 
                            (byte)(bestCell >> 8) << 5, -1, -1);
                    }
                }
                break;
            case 1:
				// Type 0 units do not fight.
				if(GameCanvas.unitAttrs[player][0][unit] == 0)	return;
                // Targets are tried in order: findNearestKind (a building, mode 5), findTargetUnit
                // (a unit, mode 4), findNearestEnemy (a building, mode 5); with none the unit
                // stays in mode 1.
                byte closestEnemy = GameCanvas.findNearestKind(unit,player);
                if (closestEnemy!=-1) {
                    GameCanvas.unitAttrs[player][5][unit] = 5;
                    GameCanvas.unitAttrs[player][6][unit] = closestEnemy;
                    break;
                }
                closestEnemy = GameCanvas.findTargetUnit(unit,player);
				if (closestEnemy != -1) {
					GameCanvas.unitAttrs[player][5][unit] = 4;
					GameCanvas.unitAttrs[player][6][unit] = closestEnemy;					
                                        break;
				}
				closestEnemy = GameCanvas.findNearestEnemy(unit,player);
				if (closestEnemy!=-1) {
					GameCanvas.unitAttrs[player][5][unit] = 5;
					GameCanvas.unitAttrs[player][6][unit] = closestEnemy;
                                        break;
				}
				return;
			case 3:
			{
				if(GameCanvas.unitAttrs[player][0][unit] == 0)	return;
				byte nearTarget = GameCanvas.findNearestKind(unit,player);
				if (nearTarget != -1) {
					GameCanvas.unitAttrs[player][5][unit] = 5;
					GameCanvas.unitAttrs[player][6][unit] = nearTarget;
					return;
				}
				nearTarget = GameCanvas.findTargetUnit(unit,player);
				if (nearTarget != -1) {
					GameCanvas.unitAttrs[player][5][unit] = 4;
					GameCanvas.unitAttrs[player][6][unit] = nearTarget;
					return;
				}
				nearTarget = GameCanvas.findNearestEnemy(unit,player);
				if (nearTarget != -1) {
					GameCanvas.unitAttrs[player][5][unit] = 5;
					GameCanvas.unitAttrs[player][6][unit] = nearTarget;
					return;
				}
				// Attack-move walks toward columns 3 and 4; on arrival a patrol (order 6 in column
				// 4) swaps that point with columns 5 and 6 and walks back, and any other order
				// ends in guard mode 1.
				if(GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][3][unit],GameCanvas.unitStats[player][4][unit],
					(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]])) {
					if(GameCanvas.unitAttrs[player][4][unit] == 6){
						// swap the current destination with the stored one
						short storedX = GameCanvas.unitStats[player][5][unit];
						short storedY = GameCanvas.unitStats[player][6][unit];
						GameCanvas.unitStats[player][5][unit] = GameCanvas.unitStats[player][3][unit];
						GameCanvas.unitStats[player][6][unit] = GameCanvas.unitStats[player][4][unit];
						GameCanvas.unitStats[player][3][unit] = storedX;
						GameCanvas.unitStats[player][4][unit] = storedY;
					}else{
						GameCanvas.unitAttrs[player][5][unit] = 1;
						GameCanvas.unitAttrs[player][4][unit] = 1;
					}
					return;
				}
				// When moveUnit left the unit where it started this tick, it is stepped back by
				// the push offset instead.
				if(GameCanvas.unitStats[player][0][unit] == startX && GameCanvas.unitStats[player][1][unit] == startY) {
					GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][unit]-dx,GameCanvas.unitStats[player][1][unit]-dy,
						(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],0);
				}
				break;
			}
			case 4:
				if(GameCanvas.unitAttrs[player][0][unit] == 0)	return;
				// Squared distances are compared so no square root is needed. The target is in the
				// opposite side's unitStats, hence 1 - player.
				if((GameCanvas.unitStats[1-player][0][GameCanvas.unitAttrs[player][6][unit]] - GameCanvas.unitStats[player][0][unit])*(GameCanvas.unitStats[1-player][0][GameCanvas.unitAttrs[player][6][unit]] - GameCanvas.unitStats[player][0][unit]) +
					(GameCanvas.unitStats[1-player][1][GameCanvas.unitAttrs[player][6][unit]] - GameCanvas.unitStats[player][1][unit])*(GameCanvas.unitStats[1-player][1][GameCanvas.unitAttrs[player][6][unit]] - GameCanvas.unitStats[player][1][unit]) >
					(GameCanvas.fireRanges[GameCanvas.unitAttrs[player][0][unit]][player] * GameCanvas.fireRanges[GameCanvas.unitAttrs[player][0][unit]][player])) {
					// Out of range the unit closes in on its target.
					GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[1-player][0][GameCanvas.unitAttrs[player][6][unit]],GameCanvas.unitStats[1-player][1][GameCanvas.unitAttrs[player][6][unit]],
						(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player], GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]]);
					if(GameCanvas.unitStats[player][0][unit] == startX && GameCanvas.unitStats[player][1][unit] == startY)
					{
				    	    GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][unit]-dx,GameCanvas.unitStats[player][1][unit]-dy,
				    	    	(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],0);
				        }
					break;
				}
				// In range the first strike starts at once, with the attack position kept in
				// columns 7 and 8.
				if((GameCanvas.unitStats[player][11][unit] & 4) == 0) {
					GameCanvas.unitStats[player][11][unit] |= 4;
					GameCanvas.unitStats[player][7][unit] = GameCanvas.unitStats[player][0][unit];
					GameCanvas.unitStats[player][8][unit] = GameCanvas.unitStats[player][1][unit];					
					updateAttack(unit,player);
				}
				break;
			case 5:
				if(GameCanvas.unitAttrs[player][0][unit] == 0)	return;
				// Same as mode 4, but the target position comes from the opposite side's buildingStats
				// rather than unitStats.
				if((GameCanvas.buildingStats[1-player][0][GameCanvas.unitAttrs[player][6][unit]] - GameCanvas.unitStats[player][0][unit])*(GameCanvas.buildingStats[1-player][0][GameCanvas.unitAttrs[player][6][unit]] - GameCanvas.unitStats[player][0][unit]) +
					(GameCanvas.buildingStats[1-player][1][GameCanvas.unitAttrs[player][6][unit]] - GameCanvas.unitStats[player][1][unit])*(GameCanvas.buildingStats[1-player][1][GameCanvas.unitAttrs[player][6][unit]] - GameCanvas.unitStats[player][1][unit]) >
					(GameCanvas.fireRanges[GameCanvas.unitAttrs[player][0][unit]][player] * GameCanvas.fireRanges[GameCanvas.unitAttrs[player][0][unit]][player])) {
					GameCanvas.moveUnit(unit,player,GameCanvas.buildingStats[1-player][0][GameCanvas.unitAttrs[player][6][unit]],GameCanvas.buildingStats[1-player][1][GameCanvas.unitAttrs[player][6][unit]],
						(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player], GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]]);
					if(GameCanvas.unitStats[player][0][unit] == startX && GameCanvas.unitStats[player][1][unit] == startY)
					{
				    	    GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][unit]-dx,GameCanvas.unitStats[player][1][unit]-dy,
				    	    	(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],0);
				        }
					break;
				}
				if((GameCanvas.unitStats[player][11][unit] & 4) == 0) {
					GameCanvas.unitStats[player][11][unit] |= 4;
					GameCanvas.unitStats[player][7][unit] = GameCanvas.unitStats[player][0][unit];
					GameCanvas.unitStats[player][8][unit] = GameCanvas.unitStats[player][1][unit];					
					updateAttack(unit,player);
				}
					
				break;
			case GameCanvas.STATE_EXPLODING:
				// An exploding unit counts 8 ticks in column 3 and is then dropped.
				GameCanvas.unitAttrs[player][3][unit]++;

				if(GameCanvas.unitAttrs[player][3][unit] >= 8)
					GameCanvas.dropUnit(unit,player);
				break;
            case 2:
                if(GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][3][unit],GameCanvas.unitStats[player][4][unit],
                	(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]])) {
                        
                        if(GameCanvas.unitAttrs[player][4][unit] == 7){

                        	// On delivery, half of column 10 is added to both budget and
                        	// harvestTotal, truncated, so 59 adds 29. The unit then returns to the
                        	// point saved in columns 5 and 6 when it left mode 7.
                        	if(GameCanvas.buildingAttrs[player][8][GameCanvas.unitAttrs[player][6][unit]] != -1){
								GameCanvas.budget[player] += GameCanvas.unitAttrs[player][10][unit]/2;
								GameCanvas.harvestTotal[player] += GameCanvas.unitAttrs[player][10][unit]/2;                    
								GameCanvas.unitAttrs[player][10][unit] = 0;
	                        	GameCanvas.unitAttrs[player][5][unit] = 7;
								
								GameCanvas.unitStats[player][3][unit] = GameCanvas.unitStats[player][5][unit];
								GameCanvas.unitStats[player][4][unit] = GameCanvas.unitStats[player][6][unit];
															
								break;
							}else{
								int targetUnit = -1;
								// If buildingAttrs column 8 is -1 for the site, the load is kept and
								// the unit heads for the unit from findNearestUnit instead. With
								// none found it goes idle in mode 1.
								if((targetUnit=GameCanvas.findNearestUnit(unit, player)) != -1){
									GameCanvas.unitAttrs[player][6][unit] = (byte) targetUnit;
									GameCanvas.unitStats[player][3][unit] = GameCanvas.buildingStats[player][0][targetUnit];
									GameCanvas.unitStats[player][4][unit] = GameCanvas.buildingStats[player][1][targetUnit];									
									break;
								}
							}
						}
						GameCanvas.unitAttrs[player][5][unit] = 1;
						GameCanvas.unitAttrs[player][4][unit] = 1;
						break;
                }
                if(GameCanvas.unitStats[player][0][unit] == startX && GameCanvas.unitStats[player][1][unit] == startY) {
                	GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][unit]-dx,GameCanvas.unitStats[player][1][unit]-dy,
                    	(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],0);
                } 
                break;
			case 8:
                if(GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][3][unit],
                	GameCanvas.unitStats[player][4][unit],
	                	(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],
	                	GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]])) {

					// siteSize * 16 is subtracted before dividing by 32, e.g. siteSize 2 at x 320 gives
					// cell (320 - 32) >> 5 = 9.
					byte siteSize = GameCanvas.footprintSizes[GameCanvas.unitAttrs[player][6][unit]];
	
					if(!GameCanvas.canMoveTo((GameCanvas.unitStats[player][4][unit]-(siteSize<<4)) >> 5, 
						(GameCanvas.unitStats[player][3][unit]-(siteSize<<4)) >> 5,
	                    siteSize, siteSize))
					{
				        GameCanvas.unitAttrs[player][5][unit] = 0;
		                GameCanvas.unitAttrs[player][4][unit] = 0;	                    
						return;
					}
					
					// placeUnit returns the new site's slot, kept in column 6 so mode 9 can build
					// it; -1 sends the worker idle.
					GameCanvas.unitAttrs[player][6][unit] = (byte)
						GameCanvas.placeUnit(GameCanvas.unitAttrs[player][6][unit],player,
							GameCanvas.unitStats[player][3][unit],
							GameCanvas.unitStats[player][4][unit],false);
					
		            if(GameCanvas.unitAttrs[player][6][unit] > -1)
					{
						GameCanvas.unitAttrs[player][5][unit] = 9;
            			GameCanvas.unitAttrs[player][4][unit] = 9;
		            }else{
		            	GameCanvas.unitAttrs[player][5][unit] = 0;
		                GameCanvas.unitAttrs[player][4][unit] = 0;
		            }
					break;
                }
            break;
			case 9:
			{
				if(GameCanvas.moveUnit(unit,player,GameCanvas.buildingStats[player][0][GameCanvas.unitAttrs[player][6][unit]],GameCanvas.buildingStats[player][1][GameCanvas.unitAttrs[player][6][unit]],
					(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]])) {
					byte siteId = GameCanvas.unitAttrs[player][6][unit];
					// 32512 is 127 * 256, the cap on the high-byte tick count.
					if(GameCanvas.buildingStats[player][3][siteId] < 32512){
						// The high byte counts progress and the low byte is carried along. With
						// researchLevels[2] at 1, each tick adds 2 << 8 = 512, so a buildStepTicks of 6 is
						// reached in three ticks.
						GameCanvas.buildingStats[player][3][siteId] += (1+GameCanvas.researchLevels[2][player]) << 8;
						if(((GameCanvas.buildingStats[player][3][siteId] & 0xFF00) >> 8) >= GameCanvas.buildStepTicks[GameCanvas.buildingAttrs[player][0][siteId]]){
							GameCanvas.buildingStats[player][3][siteId] = (byte)(0x0000 + (GameCanvas.buildingStats[player][3][siteId] % 256)); //reset
							if(GameCanvas.buildingAttrs[player][3][siteId] < 127){
								GameCanvas.buildingAttrs[player][3][siteId]++;
								if(GameCanvas.buildingAttrs[player][3][siteId] < 127 && GameCanvas.buildingAttrs[player][3][siteId] >= 0)
									break;
								// maximum level reached
								GameCanvas.buildingAttrs[player][3][siteId] = 127;
								// Completions are counted per side and site type in finishedCounts.
								// Type 7 also raises bonusLevel by 3, capped at 50.
								GameCanvas.finishedCounts[player][GameCanvas.buildingAttrs[player][0][siteId]]++;
								if(GameCanvas.buildingAttrs[player][0][siteId] == 7)
									GameCanvas.capacities[player] = (byte) Math.min(GameCanvas.capacities[player] + 3, 50);
								GameCanvas.unitAttrs[player][5][unit] = 0;
								GameCanvas.unitAttrs[player][4][unit] = 0;
								if(player == 0){
									// Messages 0 to 4 belong to building types 3 to 7, hence the -
									// 3.
									GameCanvas.addMessage(buildMessages[GameCanvas.buildingAttrs[player][0][siteId] - 3],
										packShort(GameCanvas.buildingStats[player][1][siteId] >> 5,GameCanvas.buildingStats[player][0][siteId] >> 5));
									GameCanvas.playWarning();
								}
								break;
							}
							// Progress was already 127, so the site needs no more work.
							GameCanvas.unitAttrs[player][5][unit] = 0;
							GameCanvas.unitAttrs[player][4][unit] = 0;
							return;
						}
						break;
					}
					GameCanvas.unitAttrs[player][5][unit] = 0;
					GameCanvas.unitAttrs[player][4][unit] = 0;
					break;
				}
				if(GameCanvas.unitStats[player][0][unit] == startX && GameCanvas.unitStats[player][1][unit] == startY) {
					GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][unit]-dx,GameCanvas.unitStats[player][1][unit]-dy,
						(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],0);
				}
				break;
			}
            case 10:
                byte cityId = GameCanvas.unitAttrs[player][6][unit];
                if(GameCanvas.moveUnit(unit,player,GameCanvas.buildingStats[player][0][cityId],GameCanvas.buildingStats[player][1][cityId],
                	(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]])) {
                    // Column 2 grows by one step per buildStepTicks of progress. When it reaches
                    // maxHealth for the site type, it is clamped there and the unit goes idle.
                    if(GameCanvas.buildingStats[player][2][cityId] < GameCanvas.maxHealth[GameCanvas.buildingAttrs[player][0][cityId]]){
                        GameCanvas.buildingStats[player][3][cityId] += (1+GameCanvas.researchLevels[2][player]) << 8;
                        if(((GameCanvas.buildingStats[player][3][cityId] & 0xFF00) >> 8) >= GameCanvas.buildStepTicks[GameCanvas.buildingAttrs[player][0][cityId]]){
                            GameCanvas.buildingStats[player][3][cityId] = (byte)(0x0000 + (GameCanvas.buildingStats[player][3][cityId] % 256)); //reset
                            GameCanvas.buildingStats[player][2][cityId] += 1; //increase
                            //check over max ranges
                            if(GameCanvas.buildingStats[player][2][cityId] >= GameCanvas.maxHealth[GameCanvas.buildingAttrs[player][0][cityId]]){
                                GameCanvas.buildingStats[player][2][cityId] = GameCanvas.maxHealth[GameCanvas.buildingAttrs[player][0][cityId]];
				if(player == 0) GameCanvas.addMessage(buildMessages[5],packShort(GameCanvas.buildingStats[player][1][cityId] >> 5,GameCanvas.buildingStats[player][0][cityId] >> 5));

                                GameCanvas.unitAttrs[player][5][unit] = 0;
                                GameCanvas.unitAttrs[player][4][unit] = 0;
                            }
                        }
                    }else{
                        GameCanvas.unitAttrs[player][5][unit] = 0;
                        GameCanvas.unitAttrs[player][4][unit] = 0;
                    }
                    break;
                }
                if(GameCanvas.unitStats[player][0][unit] == startX && GameCanvas.unitStats[player][1][unit] == startY) {
	            	GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][unit]-dx,GameCanvas.unitStats[player][1][unit]-dy,
	            		(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],0);
                }
            break;
	        case 11:
	        {
	            if(GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][GameCanvas.unitAttrs[player][6][unit]],GameCanvas.unitStats[player][1][GameCanvas.unitAttrs[player][6][unit]],
	            	(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]])) {
	                    byte repairTarget = GameCanvas.unitAttrs[player][6][unit];
	                    if(GameCanvas.unitStats[player][2][repairTarget] < GameCanvas.maxHealth[GameCanvas.unitAttrs[player][0][repairTarget]]){
	                        GameCanvas.unitStats[player][11][repairTarget] += (1+GameCanvas.researchLevels[2][player]) << 8;
	                        if(((GameCanvas.unitStats[player][11][repairTarget] & 0xFF00) >> 8) >= GameCanvas.buildStepTicks[GameCanvas.unitAttrs[player][0][repairTarget]]){
	                            GameCanvas.unitStats[player][11][repairTarget] = (byte)(0x0000 + (GameCanvas.unitStats[player][11][repairTarget] % 256)); //reset
	                            GameCanvas.unitStats[player][2][repairTarget] += 1; //increase
	                            //check over max ranges
	                            if(GameCanvas.unitStats[player][2][repairTarget] >= GameCanvas.maxHealth[GameCanvas.unitAttrs[player][0][repairTarget]]){
									if(player == 0) GameCanvas.addMessage(buildMessages[6],packShort(GameCanvas.unitStats[player][1][repairTarget] >> 5,GameCanvas.unitStats[player][0][repairTarget] >> 5));
	                                
	                                GameCanvas.unitAttrs[player][5][unit] = 0;
	                                GameCanvas.unitAttrs[player][4][unit] = 0;
	                            }
	                        }
	                        break;
	                    }
	                    GameCanvas.unitAttrs[player][5][unit] = 0;
	                    GameCanvas.unitAttrs[player][4][unit] = 0;
	                    break;
	            }
	            if(GameCanvas.unitStats[player][0][unit] == startX && GameCanvas.unitStats[player][1][unit] == startY) {
	            	GameCanvas.moveUnit(unit,player,GameCanvas.unitStats[player][0][unit]-dx,GameCanvas.unitStats[player][1][unit]-dy,
	            		(short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],0);
	            }
	        break;
	        }
	        case 7:
	            if (GameCanvas.moveUnit(unit, player,
						GameCanvas.unitStats[player][3][unit],
						GameCanvas.unitStats[player][4][unit],
			        (short) GameCanvas.moveSpeeds[GameCanvas.unitAttrs[player][0][unit]][player],
			        GameCanvas.unitSizes[GameCanvas.unitAttrs[player][0][unit]])) {
            		byte cellY = (byte)(GameCanvas.unitStats[player][4][unit] >> 5);
        			byte cellX = (byte)(GameCanvas.unitStats[player][3][unit] >> 5);
        			
        			// A cell with value left is worked until the load reaches 60; then the unit
        			// carries it to the unit slot findNearestUnit returns, or goes idle if there
        			// is none.
        			if(GameCanvas.getLayerValue(cellY, cellX) > 0){
       					if(GameCanvas.unitAttrs[player][10][unit] < 60){
       						// The cell is drawn down only on the first load of a trip, while
       						// column 10 is still 0. Each tick adds min(1 + researchLevels[1], remaining
       						// value), e.g. 3 per tick with researchLevels[1] at 2, which reaches 60
       						// after 20 ticks.
       						if(GameCanvas.unitAttrs[player][10][unit] == 0)
								GameCanvas.setRegionCell(cellY, cellX,
       							GameCanvas.getLayerValue(cellY, cellX)-1);
							GameCanvas.unitAttrs[player][10][unit] = (byte) (GameCanvas.unitAttrs[player][10][unit] + Math.min(1+GameCanvas.researchLevels[1][player],GameCanvas.getLayerValue(cellY, cellX)));
						}else{
							int nearestHeadquarters = GameCanvas.findNearestUnit(unit, player);
							if(nearestHeadquarters > -1){
    							GameCanvas.unitAttrs[player][5][unit] = 2;
    							GameCanvas.unitAttrs[player][6][unit] = (byte) nearestHeadquarters;
    							
    							// The cell being worked is kept in columns 5 and 6 so mode 2 can
    							// come back to it after delivering.
    							GameCanvas.unitStats[player][5][unit] = GameCanvas.unitStats[player][3][unit];
    							GameCanvas.unitStats[player][6][unit] = GameCanvas.unitStats[player][4][unit];
    							GameCanvas.unitStats[player][3][unit] = GameCanvas.buildingStats[player][0][nearestHeadquarters];
    							GameCanvas.unitStats[player][4][unit] = GameCanvas.buildingStats[player][1][nearestHeadquarters];
    							break;
							}
							GameCanvas.unitAttrs[player][5][unit] = 0;
                			GameCanvas.unitAttrs[player][4][unit] = 0;
						}
						
						break;
					}
            		// An exhausted cell is released and a new one chosen. nextCellX is the low byte
            		// left after removing nextCellY << 8.
            		GameCanvas.decreaseCount(cellY,cellX);
            		
            		short nextCell = GameCanvas.findBestTile(unit,player);
            		if(nextCell == -1){
            			GameCanvas.unitAttrs[player][5][unit] = 0;
            			GameCanvas.unitAttrs[player][4][unit] = 0;
            			break;
            		}
            		
            		byte nextCellY = (byte) (nextCell >> 8);
        			byte nextCellX = (byte) (nextCell ^ (nextCellY<<8));
        			GameCanvas.unitStats[player][3][unit] = (short) (nextCellX << 5);
        			GameCanvas.unitStats[player][4][unit] = (short) (nextCellY << 5);
        						
        			// tryPlace is called on the new cell before the walk toward it starts.
        			GameCanvas.tryPlace(nextCellY,nextCellX);
                }
	        break;
        }
       }

	/**
	 * Adds the effect for this unit at (cellX, cellY); applyPenalty subtracts the same amount.
	 */
	static void applyBonus(int unit,int player,int cellX,int cellY)
	{
		applyEffect(unit, player, cellX, cellY,1);
	}

	static void applyPenalty(int unit,int player,int cellX,int cellY)
	{
		applyEffect(unit, player, cellX, cellY,-1);
	}

	/**
	 * Scans the 12 entries of the player's group in GameCanvas.groups for the unit.
	 */
	static boolean hasEntry(int unit,int group)
	{
	    for(int i = 0;i<12;i++)
		if(GameCanvas.groups[0][group][i] == unit) return true;
	    
	    return false;
	}

	/**
	 * Layers used: side 1 type 0 adds to layer 2 and side 1 types 1 and 2 to layers 5 and 1; side
	 * 0 type 0 adds to layer 4 and types 1 and 2 to layers 6 and 3. Other types add nothing. The
	 * block finders and getCellValue read these layers.
	 */
	static void applyEffect(int unit,int player,int cellX,int cellY,int sign)
	{
		// sign is +1 or -1 and is applied before the division by 100. Because Java
		// division truncates toward zero, a penalty removes exactly what the matching bonus added.
		int thisDamage = 0;
		if(player == 1){
			switch(GameCanvas.unitAttrs[1][0][unit]){							
				case 0:
					// The value is scaled as a percentage, e.g. 40 from charTable with
					// maxHealth 150 gives 40 * 150 / 100 = 60.
					thisDamage = charTable[0][damageIndex];
				    thisDamage = sign * thisDamage * GameCanvas.maxHealth[GameCanvas.unitAttrs[player][0][unit]] / 100;
				    addInfluence(cellX, cellY, thisDamage, 2);
					break;
				case 2:
				case 1:	
					thisDamage = GameCanvas.attackDamage[GameCanvas.unitAttrs[player][0][unit]][player];
					addInfluence(cellX, cellY, thisDamage*sign, 5);
					addInfluence(cellX, cellY, thisDamage*sign, 1);
					break;
			}
		}else{
			switch(GameCanvas.unitAttrs[0][0][unit]){
				case 0:
					thisDamage = charTable[5][damageIndex];
				    thisDamage = sign * thisDamage * GameCanvas.maxHealth[GameCanvas.unitAttrs[player][0][unit]] / 100;
					addInfluence(cellX, cellY, thisDamage, 4);
					break;
				case 1:	
				case 2:	
					thisDamage = GameCanvas.attackDamage[GameCanvas.unitAttrs[player][0][unit]][player];
					addInfluence(cellX, cellY, thisDamage*sign, 6);
					addInfluence(cellX, cellY, thisDamage*sign, 3);				
					break;
					
			}
		}						
	}

    /**
     * Sends score for campaign map; a reply starting with '1' means it became the highest and is
     * reported so, any other reply reports that it was not. Exceptions are printed and give false.
     */
    static boolean submitScore(int map, int score){
        
        requestUrl = "http://highscores.example/get.php?lang=en&phone=v600&"
            + "nick=" + encodeQueryValue(GameCanvas.profileName) + "&cmd=fini&map=" + map
            + "&score=" + (score);
        
        // check for connection
        try {
	        if ( !openConnection(requestUrl) )
                return false;
            
            String resp = readInputLine();
            closeConnection();
            if ( resp.charAt( 0 ) == '1' )
            {
                GameCanvas.showTextDialog( "Congratulation! Your highscore was registered.");
                return true;
            }
            GameCanvas.showTextDialog( "Sorry, your score isn't the highest one.");
            return false;
        }catch(Exception e){
        	e.printStackTrace();
        }
        return false;
    }

	static {
		colorPalette = new int[]{0x004000, 0x008000, 0x00C000};
		rotationAngles = new int[]{0, 0, 0};
		// A tetrahedron, four corners of three coordinates in 16.16 fixed point.
		baseVertices = new int[]{0, 1 << 20, 0, 0, -1 << 19, 1 << 20, 1 << 20, -1 << 19, -1 << 19, -1 << 20, -1 << 19, -1 << 19};
		vertices = new int[12];
		drawOrder = new int[4];
		helpIcons = new int[]{-1};
		buyIcons = new int[]{-1};
		highsIcons = new int[]{-1};
		gameMenuIcons = new int[]{0, 1, 2, 3, 4, 5, 6};
		newGameIcons = new int[]{-1, 6, 7, 8, 9};
		settingsIcons = new int[]{-1, 9, 10, 11, 12};
		aiTasks = new Vector();
		cacheList = new Vector();
		iconImages = new Image[55];
		phaseOffsets = new int[4];
		queueTimers = new int[4];
		orbitX = new int[4];
		orbitY = new int[4];
		// Quick-game options: map size, AI level, difficulty, sound off; optionStepCounts holds each one's step count.
		counters = new int[]{1, 1, 2, 0};
		optionStepCounts = new int[]{4, 3, 5, 2};
		// Influence weights, one row per side and kind, one column per difficulty.
		charTable = new char[10][5];
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 5; j++) {
				// Every row holds 20, 30, 40, 50 and 60, so damageIndex 1 from resetMap(1) reads
				// 30.
				charTable[i][j] = (char) (20 + 10 * j);
			}
		}
		storeName = "progress";
		buildMessages = new String[]{"Headquarters built", "Laboratory built", "Factory built", "Turret built", "Power station built",
				"Building repaired", "Unit repaired", "Worker ready", "Soldier ready", "Tank ready", "Research done"};
		gameMenuLabels = new String[]{"Continue", "New game", "Settings", "About", "Help", "Statistics", "Quit"};
		settingsLabels = new String[]{"Settings", "Map size", "AI level", "Difficulty", "Sound"};
		newGameLabels = new String[]{"New game", "Campaign", "Quick game", "Online"};
		buyLabels = new String[]{"About"};
		highsLabels = new String[]{"Statistics"};
		helpLabels = new String[]{"Help"};
		playMenuLabels = new String[]{"Resume", "Restart", "Surrender", "Quit to menu"};
		onlineLabels = new String[]{"Online", "Campaigns", "Registration", "Highscores", "Buy info"};
		// Tables that no screen reads.
		palette = colorTable = order = offsetTable = valueTable = colorRamp = sizeTable = indexTable = widthTable = heightOffsets
				= positionTable = PALETTE = COLORS = new int[0];
		// Each page fills the 124 by 90 typewriter area: 5 lines of at most 8 characters at 15 px.
		pages = new String[]{"Command\nthe\nrebel\nforces\nof", "planet\nYERS.\nBuild a\nbase,\nmine ore",
				"and\ntrain an\narmy.\nDefeat\nthe", "enemy in\nfive\nmissions\nor\nonline."};
	}

	/**
	 * These overloads pass straight to the matching range and row readers; unlike readIntArray and
	 * its kind, they read no size header.
	 */
	static void readArray(DataInputStream dis, int[] v, int offset, int length) throws Exception {
		readInts(dis, v, offset, length);
	}

	static void readArray(DataInputStream dis, byte[] v, int offset, int length) throws Exception {
		readBytesFully(dis, v, offset, length);
	}

	static void readArray(DataInputStream dis, int[][] v, int h, int w) throws Exception {
		readIntRows(dis, v, h, w);
	}

	static void readArray(DataInputStream dis, short[][] v, int h, int w) throws Exception {
		readShortRows(dis, v, h, w);
	}

	static void readArray(DataInputStream dis, byte[][] v, int h, int w) throws Exception {
		readByteRows(dis, v, h, w);
	}

	static void readArray(DataInputStream dis, byte[][][] v, int l, int h, int w) throws Exception {
		readByteCubes(dis, v, l, h, w);
	}

	static void readArray(DataInputStream dis, short[][][] v, int l, int h, int w) throws Exception {
		readShortCubes(dis, v, l, h, w);
	}

	static byte[] readBytes(DataInputStream dis, byte[] b) throws Exception {
		return readByteArray(dis, b);
	}

	/**
	 * The write overloads likewise write no size header, so the reader must already know the
	 * sizes.
	 */
	static void writeArray(DataOutputStream output, int[] v, int offset, int length) throws Exception {
		writeIntRange(output, v, offset, length);
	}

	static void writeArray(DataOutputStream output, byte[] v, int offset, int length) throws Exception {
		writeByteRange(output, v, offset, length);
	}

	static void writeArray(DataOutputStream output, int[][] v, int x, int y) throws Exception {
		writeIntRows(output, v, x, y);
	}

	static void writeArray(DataOutputStream output, short[][] v, int x, int y) throws Exception {
		writeShortRows(output, v, x, y);
	}

	static void writeArray(DataOutputStream output, byte[][] v, int x, int y) throws Exception {
		writeByteRows(output, v, x, y);
	}

	static void writeArray(DataOutputStream output, byte[][][] v, int x, int y, int z) throws Exception {
		writeByteGrid(output, v, x, y, z);
	}

	static void writeArray(DataOutputStream output, short[][][] v, int x, int y, int z) throws Exception {
		writeShortGrid(output, v, x, y, z);
	}

	static void writeBytes(DataOutputStream output, byte[] b) throws Exception {
		writeByteArray(output, b);
	}

	/** Reads one line of the server's reply, up to '\n' and without it; '\r' is dropped. */
	static String readInputLine() throws Exception {
		StringBuffer line = new StringBuffer();
		int c;
		// Each byte becomes one char with no decoding, and the line also ends at the end of the
		// stream.
		while ((c = input.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	static String[] playMenuLabels;

	/** The game menu over a game in play: resume, restart the map, surrender or quit to the main menu. */
	static void showPlayMenu() {
		GameCanvas.changeState(2);
		startMenuAnim(7, 4, 2);
		menuItemCount = playMenuLabels.length;
		menuLabels = playMenuLabels;
		menuIcons = helpIcons;
		menuIndex = 0;
	}

	static String[] onlineLabels;

	/** The online menu: the server's campaigns, the nickname's registration, highscores and buy info. */
	static void showNetMenu() {
		closeBox();
		startMenuAnim(8, 4, 2);
		menuItemCount = onlineLabels.length;
		menuLabels = onlineLabels;
		menuIcons = newGameIcons;
		menuIndex = 1;
	}

	/**
	 * Row 1 opens the campaigns, 2 the registration and 3 the highscores; any other row opens the
	 * buy info.
	 */
	static void onlineMenuAction() {
		if (menuIndex == 1) {
			showCampaigns();
		} else if (menuIndex == 2) {
			showRegistration();
		} else if (menuIndex == 3) {
			openHighscores();
		} else {
			showBuyInfo();
		}
	}

	/** Fire on a row of the game menu; each row closes the menu before its action runs. */
	static void playMenuAction() {
		if (menuIndex == 0) {
			closeMenuThenContinue();
		} else if (menuIndex == 1) {
			closeMenuThenRestart();
		} else if (menuIndex == 2) {
			startMenuAnim(1, 4, 5);
			closeAction = 3;
		} else {
			closeMenuThenQuit();
		}
	}

	/** Sign -1 turns a shortfall into a need, sign 1 keeps a surplus; the result never drops below floor. */
	static int limitValue(int sign, int floor, int value) {
		return Math.max(sign * value, floor);
	}

	/** Once every mission is done the campaign starts over. */
	static void clearCounters() {
		for (int i = 0; i < 5; i++) {
			GameCanvas.missionsWon[i] = 0;
		}
	}

	static void applyMode() {
		gameMode = pendingMode;
	}

	/** Keeps the selection on a row that the current mode allows. */
	static void refreshMenu() {
		selectItem(menuIndex);
	}

	/** A mission region: id, row, column, width and height. */
	static void readEntry(DataInputStream dis) throws Exception {
		readBytesFully(dis, GameCanvas.regions[GameCanvas.loadedRegionCount], 0, 5);
		GameCanvas.loadedRegionCount++;
	}

	/** A loaded mission starts with its briefing over the map. */
	static void resetGameState() {
		GameCanvas.markStarted();
		GameCanvas.showTextDialog(GameCanvas.briefingText);
	}

	/** The about texts come back as they were before the help pages were cut from them. */
	static void restorePages() {
		texts = pages;
	}

	/** Cuts the help texts into pages of five lines. */
	static void loadPages() {
		texts = GameLogic.helpLines;
		wrapLines();
		helpPages = texts;
	}

	/**
	 * Each page starts scrolled to the top.
	 */
	static void showPage(String page) {
		setHelpText(page);
		boxTextScroll = 0;
	}

	/**
	 * Shows page in a text box as dialog 5 at the given place and size, titled with texts[39] and
	 * growing from height 0.
	 */
	static void showTextBox(int x, int y, int width, int height, String page, int color) {
		boxX = x;
		boxY = y;
		boxWidth = width;
		boxTargetHeight = height;
		boxHeight = 0;
		currentDialog = 5;
		boxTitle = GameLogic.texts[39];
		showPage(page);
	}

	/**
	 * null becomes an empty field, since drawInputBox measures the text's length.
	 */
	static void setInputText(String s) {
		inputText = s == null ? "" : s;
	}

	/** The turning tetrahedron of the intro, drawn as discs joined by lines, nearest corner last. */
	static void drawHalo(int x, int y, int color, int size) {
		for (int k = 0; k < 4; k++) {
			int j = drawOrder[k];
			int px = x + (vertices[j * 3] >> 16);
			int py = y + (vertices[j * 3 + 1] >> 16);
			// Corners further along z are drawn larger: z of 1 << 20 adds 4 px to the radius and
			// -1 << 19 takes 2.
			int r = size + (vertices[j * 3 + 2] >> 18);
			GameCanvas.graphics.setColor(colorPalette[k % colorPalette.length] + color);
			GameCanvas.graphics.fillArc(px - r, py - r, r * 2, r * 2, 0, 360);
			int n = drawOrder[(k + 1) % 4];
			GameCanvas.graphics.drawLine(px, py, x + (vertices[n * 3] >> 16), y + (vertices[n * 3 + 1] >> 16));
		}
	}

	/** The opening animation of the menu ends in the main menu. */
	static void finishAnimation() {
		showGameMenu();
	}

	/** State 2: an open dialog takes the keys, otherwise the menu does. */
	static void updateMenuScreen() {
		if (boxTargetHeight > 0) {
			updateSubMenu();
			return;
		}
		handleMenuKeys();
		updateMenuFade();
		updateDialog();
	}

	/** The minimap (state 4): the cursor moves, fire centres the map on it, back returns to play. */
	static void handleDirectionInput() {
		if (GameCanvas.keyEvent != 32768 && GameCanvas.keyEvent != 8192) {
			return;
		}
		switch (GameCanvas.gameAction) {
			case 1:
				// Each key moves 4 minimap pixels, which is two tiles.
				shiftView(0, -4);
				break;
			case 6:
				shiftView(0, 4);
				break;
			case 2:
				shiftView(-4, 0);
				break;
			case 5:
				shiftView(4, 0);
				break;
			case 8:
			case 14:
				centerView();
				break;
			case 15:
				GameCanvas.changeState(3);
				break;
		}
	}

	/** The group map (state 14). */
	static void updateGroupMap() {
		updateGroupScreen();
		handleGroupKeys();
	}

	/**
	 * Resets loading progress to 0 of 16 steps and the title offset.
	 */
	static void initTitle() {
		GameCanvas.loadStart = 0;
		GameCanvas.loadTotal = 16;
		GameCanvas.loadProgress = 0;
		GameCanvas.titleOffset = 0;
	}

	/** The open dialog: it grows to its size, then its keys scroll, pick and close. */
	static void updateSubMenu() {
		if (boxHeight < boxTargetHeight) {
			// The box grows 16 px per call before it takes any keys.
			boxHeight = Math.min(boxHeight + 16, boxTargetHeight);
			return;
		}
		if (GameCanvas.keyEvent != 32768 && GameCanvas.keyEvent != 8192) {
			return;
		}
		switch (GameCanvas.gameAction) {
			case 1:
				if (currentDialog == 1) {
					selectedItem = Math.max(selectedItem - 1, 0);
				} else {
					// Text scrolls one 20 px line per key, held between 0 and boxTextScrollMax.
					boxTextScroll = Math.max(boxTextScroll - 20, 0);
				}
				break;
			case 6:
				if (currentDialog == 1) {
					selectedItem = Math.min(selectedItem + 1, campaignCount - 1);
				} else {
					boxTextScroll = Math.max(Math.min(boxTextScroll + 20, boxTextScrollMax), 0);
				}
				break;
			case 5:
				if (currentDialog == 1 && campaignCount > 0) {
					// Right opens the details of the selected campaign.
					infoMapId = ((Integer) campaignIds.elementAt(selectedItem)).intValue();
					showInfo();
				}
				break;
			case 8:
			case 14:
				confirmDialog();
				break;
			case 15:
				// Back from a campaign's info returns to the list.
				if (currentDialog == 2) {
					showCampaignList();
					break;
				}
				closeDialog();
				break;
		}
	}

	/** Closes the dialog; the menu under it takes the keys again. */
	static void closeBox() {
		boxTargetHeight = 0;
		boxHeight = 0;
		// A message shown with no dialog open closes when it is read.
		currentDialog = 5;
	}

	/** Fire in a dialog: the list picks a campaign, the name box registers it, a message goes back. */
	static void confirmDialog() {
		switch (currentDialog) {
			case 0:
				if (registerPlayer(inputText)) {
					showMessage("Registered as " + inputText);
				}
				break;
			case 1:
				if (campaignCount > 0) {
					// campaignMapId keeps the choice for downloadCampaign.
					campaignMapId = ((Integer) campaignIds.elementAt(selectedItem)).intValue();
					infoMapId = campaignMapId;
					downloadCampaign();
				}
				break;
			case 5:
				// A message returns to the dialog that was open before it; if that was a message
				// too, the box closes.
				currentDialog = previousDialog;
				if (currentDialog == 5) {
					closeDialog();
				}
				break;
			default:
				closeDialog();
				break;
		}
	}

	/** Text input (state 15): up and down pick the character, right adds it, left deletes, fire accepts. */
	static void updateTextInput() {
		if (boxHeight < boxTargetHeight) {
			boxHeight = Math.min(boxHeight + 16, boxTargetHeight);
			return;
		}
		if (GameCanvas.keyEvent != 32768 && GameCanvas.keyEvent != 8192) {
			return;
		}
		String charset = GameCanvas.CHARSET_FULL;
		switch (GameCanvas.gameAction) {
			case 1:
			case 6:
				// Up steps forward through CHARSET_FULL and down steps back, wrapping at the ends,
				// and replaces the last character of inputText, or adds one to an empty text.
				inputCursor = (inputCursor + (GameCanvas.gameAction == 1 ? 1 : charset.length() - 1)) % charset.length();
				inputText = inputText.length() == 0 ? "" + charset.charAt(inputCursor)
						: inputText.substring(0, inputText.length() - 1) + charset.charAt(inputCursor);
				break;
			case 5:
				// Nicknames are limited to 10 characters.
				if (inputText.length() < 10) {
					inputText += charset.charAt(inputCursor);
				}
				break;
			case 2:
				if (inputText.length() > 0) {
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				break;
			case 8:
			case 14:
				acceptText(inputText);
				boxTargetHeight = 0;
				GameCanvas.changeState(returnState);
				// A nickname asked for by the Online row goes on to the online menu.
				if (menuState == 5 && inputText.length() > 0) {
					showOnlineMenu();
				}
				break;
			case 15:
				boxTargetHeight = 0;
				GameCanvas.changeState(returnState);
				break;
		}
	}
}
