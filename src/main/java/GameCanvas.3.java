import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

/**
 * All state is static and shared; the screen is 176 by 208 and the world uses 32-pixel tiles.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener
{
        static byte[] capacities;
        static Graphics graphics;
        public static final byte[] buildingSizes;
        /**
         * Indexed as [team][field][slot]; fields 0 and 1 hold the world x and y, and 50 slots per
         * team are scanned.
         */
        static short[][][] buildingStats;
        static int[] scores;
        /**
         * Milliseconds; the HUD shows whole seconds.
         */
        static long timeLeft;
        public static final int DEFAULT_COUNT = 10;
        static int cursorMode;
        static int cursorX;
        static int cursorY;
        public static final int STATE_EXPLODING = 13;
        static int listIndex;
        public static final int MENU_ANIM_FRAMES = 100;
        public static final int BORDER = 2;
        static TiledLayer tileLayer;
        static int dialogY;
        static byte[][] worldMapCache;
        static int viewX;
        static int viewY;
        public static final short[] maxHealth;
        static Vector menuItems;
        static int menuAnimFrame;
        static int tickCount;
        public static final byte[] popCosts;
        public static final int LAST_TITLE_TEXT = 23;
        public static final int GROUP_SIZE = 5;
        static byte[] popUsed;
        public static final short[] prices;
        static int[] budget;
        public static final int ROW_HEIGHT = 18;
        public static final int GRID_COLUMNS = 6;
        public static final int STEP_COUNT = 5;
        public static final int NO_VALUE = 0;
        public static int[] barTotal;
        static int buildChoice;
        public static int[] barFilled;
        static int auxValue;
        public static final byte[] unitSizes;
        static short[][][] unitStats;
        static int buildType;
        static byte[][][] buildingAttrs;
        static byte[][][] unitAttrs;
        static int[] slotValues;
        public static final int[] intTable;
        static int frameCount;
        static long averageMillis;
        static long frameCounter;
        static long totalMillis;
        static long frameStartMillis;
        static long frameMillis;
        static int hideTimer;
        static int stateFlag;
        static int[][] intGrid;
        static int statusValue;
        static InputStream resourceStream;
        static long lastTick;
        static Image logoImage3;
        static Image logoImage1;
        static Image logoImage2;
        static long maxFrameMillis;
        static byte chunkEnd;
        static int loadProgress;
        static int loadTotal;
        static int loadStart;
        static byte lastSelect;
        static int titleOffset;
        static Vector dialogLines;
        static Thread gameThread;

        // Shows the splash images one after another, releasing the previous one.
        static void drawSplash(int step) {
                if (step == 1) {
                        if (logoImage1 == null) {
                                return;
                        }
                        // White, filling the whole 176 by 208 screen.
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(logoImage1, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
                } else if (step == 2) {
                        // Each step drops the image of the previous step; an image that is null
                        // leaves the screen as it was.
                        logoImage1 = null;
                        if (logoImage2 == null) {
                                return;
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(logoImage2, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                } else if (step == 3) {
                        logoImage2 = null;
                        if (logoImage3 == null) {
                                return;
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(logoImage3, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                }
        }

        static void drawNoticeScreen() {
                drawBackground(0, 0);
                drawAlignedText(88, 10, GameUtils.texts[53], 1, 0);
                drawSoftKeys();
        }

        static void drawGame() {
                int left = 0 + viewX;
                int top = 0 + viewY;
                // Tiles are 32 pixels, and the map area is 176 by 136 above the HUD; for example
                // viewY 40 covers rows 1 to 5.
                int firstRow = top >> 5;
                int lastRow = top + 136 >> 5;
                int firstCol = left >> 5;
                int lastCol = left + 176 >> 5;
                if (worldMapCache != null && hideTimer <= 0) {
                        graphics.setClip(0, 0, 176, 136);
                        // The background scrolls at an eighth of the map speed.
                        drawBackground(-(viewX >> 3), -(viewY >> 3));
                        if (tileLayer == null) {
                                buildTileLayer();
                        }
                        // The clip is set again so the tiles stay inside the map area above the
                        // HUD.
                        graphics.setClip(0, 0, 176, 136);
                        tileLayer.setPosition(0 - viewX, 0 - viewY);
                        tileLayer.paint(graphics);
                        for (byte slot = 0; slot < 50; slot++) {
                                // Teams alternate per slot, so team 1 of a slot is drawn over team
                                // 0 and over lower slots.
                                for (byte team = 0; team < 2; team++) {
                                        short x = buildingStats[team][0][slot];
                                        short y = buildingStats[team][1][slot];
                                        // Slots with attribute 8 below zero are skipped for the
                                        // body and target marker.
                                        if (buildingAttrs[team][8][slot] > -1 && isOnScreen(x, y, unitSizes[buildingAttrs[team][0][slot]] >> 1) && isBuildingVisible(slot, team)) {
                                                drawBuilding(slot, team, (short) (x - viewX), (short) (y - viewY), false);
                                        }
                                        // The explosion is a strip of 40 by 40 frames, centred on
                                        // the building; attribute 3 picks the frame, so frame 2
                                        // reads from x 80. It is drawn without the attribute 8
                                        // check.
                                        if (buildingAttrs[team][4][slot] == 3) {
                                                drawClippedImage(graphics, getImage(27), x - viewX - 20, y - viewY - 20, buildingAttrs[team][3][slot] * 40, 0, 40, 40);
                                        } else if (buildingAttrs[team][8][slot] > -1 && (buildingStats[team][3][slot] & 2) != 0 && isValidTarget(buildingStats[team][4][slot], buildingStats[team][5][slot])
                                                        && isTargetOnScreen(buildingStats[team][4][slot], buildingStats[team][5][slot])) {
                                                drawBuildingTarget(slot, team);
                                        }
                                }
                        }
                        for (byte slot = 0; slot < 50; slot++) {
                                for (byte team = 0; team < 2; team++) {
                                        // A unit is drawn only while stats bit 1 is set; bit 4
                                        // enables its target marker and bit 2 its health bar.
                                        if (unitAttrs[team][8][slot] > -1 && (unitStats[team][11][slot] & 1) != 0) {
                                                if (isOnScreen(unitStats[team][0][slot], unitStats[team][1][slot], unitSizes[unitAttrs[team][0][slot]] >> 1) && isUnitVisible(slot, team)) {
                                                        drawUnit(slot, team, (short) (unitStats[team][0][slot] - viewX), (short) (unitStats[team][1][slot] - viewY));
                                                }
                                                // State 13 is STATE_EXPLODING and uses the same
                                                // 40-pixel explosion strip as buildings.
                                                if (unitAttrs[team][5][slot] == 13) {
                                                        drawClippedImage(graphics, getImage(27), unitStats[team][0][slot] - viewX - 20, unitStats[team][1][slot] - viewY - 20, unitAttrs[team][3][slot] * 40, 0,
                                                                        40, 40);
                                                } else if ((unitStats[team][11][slot] & 4) != 0 && isValidTarget(unitStats[team][7][slot], unitStats[team][8][slot])
                                                                && isTargetOnScreen(unitStats[team][7][slot], unitStats[team][8][slot])) {
                                                        drawUnitTarget(slot, team);
                                                }
                                        }
                                }
                        }
                        // Cover the tiles that are not visible yet.
                        int firstRowY = (firstRow << 5) - viewY;
                        int tileY = (firstRow << 5) - viewY;
                        for (int row = firstRow; row <= lastRow; row++) {
                                int tileX = (firstCol << 5) - viewX;
                                for (int col = firstCol; col <= lastCol; col++) {
                                        // A visibility of 0 gets a fog tile drawn over whatever is
                                        // under it.
                                        if (getVisibility(row, col) == 0) {
                                                drawFogTile(tileX, tileY);
                                        }
                                        tileX += 32;
                                }
                                tileY += 32;
                        }
                        drawCityStats(3, 3, 0);
                        // The timer shows only while at least one whole second is left, and turns
                        // red at 60 seconds or less.
                        if (timeLeft / 1000L > 0L) {
                                if (timeLeft / 1000L > 60L) {
                                        graphics.setColor(0);
                                } else {
                                        graphics.setColor(16711680);
                                }
                                graphics.fillRect(141, 2, 35, 9);
                                drawText(146, 3, GameUtils.formatTime(timeLeft / 1000L), 1);
                        }
                        int marker = 0;
                        switch (cursorMode) {
                                case 0:
                                        drawCursor(cursorX, cursorY);
                                        break;
                                case 5:
                                        {
                                                // Placement frame: green when the building fits, red otherwise.
                                                int row = cursorY + viewY >> 5;
                                                int col = cursorX + viewX >> 5;
                                                // The frame snaps to the 32-pixel grid in world
                                                // space and is shifted back to the screen; for
                                                // example cursorX 50 with viewX 20 gives (70 >> 5 <<
                                                // 5) - 20 = 44.
                                                int boxX = (cursorX + viewX >> 5 << 5) - viewX;
                                                int boxY = (cursorY + viewY >> 5 << 5) - viewY;
                                                byte size = buildingSizes[buildType];
                                                int color;
                                                if (canPlaceBuilding(row, col, size, size)) {
                                                        color = 57088;
                                                } else {
                                                        color = 14614528;
                                                }
                                                graphics.setColor(0);
                                                // The frame covers size tiles in each direction from
                                                // the snapped cell, drawn as three nested outlines
                                                // with black outside.
                                                graphics.drawRect(boxX, boxY, size * 32, size * 32);
                                                graphics.setColor(color);
                                                graphics.drawRect(boxX + 1, boxY + 1, size * 32 - 2, size * 32 - 2);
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
                frameStartMillis = System.currentTimeMillis();
                drawGame();
                frameMillis = System.currentTimeMillis() - frameStartMillis;
                frameCounter += 1L;
                totalMillis += frameMillis;
                // The average covers every frame since the counters were last cleared.
                averageMillis = totalMillis / frameCounter;
                // Frames of 1000 ms or more count toward the average but never set the maximum.
                if (frameMillis > maxFrameMillis && frameMillis < 1000L) {
                        maxFrameMillis = frameMillis;
                }
        }

        static void drawTileOverlay(int col, int row, int x, int y) {
                int frame = getTileOverlay(col, row);
                // Overlay 0 means none, so values 1 and up map to frames 0 and up of the 32-pixel
                // strip.
                frame--;
                Image image = getImage(15);
                if (frame >= 0) {
                        drawClippedImage(graphics, image, x, y, frame * 32, 0, 32, 32);
                }
                // Overlay values 3 and 4 also draw a tile effect.
                if (frame == 2 || frame == 3) {
                        GameUtils.drawTileEffect(x - viewX, y - viewY, col, row);
                }
        }

        static void drawExtras() {}

        static void drawDialog() {
                // Panel height is 18 pixels per line plus 10; for example, 3 lines give 64.
                GameUtils.drawPanel(dialogY, 18 * dialogLines.size() + 10, 61440);
                drawScrollingLines(dialogY + 8, dialogLines, 1);
                graphics.setClip(0, 0, 176, 204);
                Image image = getImage(10);
                // The image sits 8 pixels above the panel top so it overlaps the border.
                int imageY = dialogY - 8;
                graphics.drawImage(image, 24, imageY, Graphics.TOP | Graphics.LEFT);
        }

        static void drawMenuItem(int index, int x, int y) {
                graphics.setColor(80, 80, 80);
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
                drawAlignedText(88, 20, GameUtils.texts[45], 1, 0);
                // Items slide in during the first half of the animation.
                if (menuAnimFrame >= 0 && menuAnimFrame < 50) {
                        for (int item = 0; item < menuItems.size(); item++) {
                                if (listIndex == item) {
                                        // Each item enters a little later than the one above it,
                                        // its offset lagging by item * 116 / 10 (0, 11, 23, ...).
                                        // Item 0 reaches x at frame 25, since 4 * 25 * 176 / 150 =
                                        // 117.
                                        y += drawSelectedMenuItem(item, x - 117 + Math.min(117, 4 * menuAnimFrame * 176 / 150 - item * 2 * 58 / 10), y);
                                } else {
                                        drawMenuItem(item, x - 117 + Math.min(117, 4 * menuAnimFrame * 176 / 150 - item * 2 * 58 / 10), y);
                                        // Unselected items advance only 12 pixels while being 18
                                        // high, so each one partly covers the next.
                                        y += 12;
                                }
                        }
                }
                // Items slide out during the second half.
                if (menuAnimFrame >= 50 && menuAnimFrame < 100) {
                        for (int item = 0; item < menuItems.size(); item++) {
                                if (listIndex == item) {
                                        // At frame 50 the offset is not above zero, so items start
                                        // where the slide-in left them; item 0 is fully off the
                                        // left edge, at 119 pixels, by about frame 76.
                                        y += drawSelectedMenuItem(item, x - Math.max(Math.min(117 + x, 4 * (menuAnimFrame - 50) * 176 / 150 - item * 2 * 58 / 10), 0), y);
                                } else {
                                        drawMenuItem(item, x - Math.max(Math.min(117 + x, 4 * (menuAnimFrame - 50) * 176 / 150 - item * 2 * 58 / 10), 0), y);
                                        y += 12;
                                }
                        }
                }
                // Only values 0 to 100 draw the items; frame 100 is the resting layout and gives
                // the selected item 2 extra pixels below it.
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
                graphics.setClip(0, 0, 176, 204);
                graphics.setColor(0);
                // Black band from y 136 to the bottom of the 204-pixel drawing area.
                graphics.fillRect(0, 136, 176, 68);
                Image image = getImage(9);
                // The HUD image starts at 126, 10 pixels above the band, so it overlaps the map
                // edge.
                graphics.drawImage(image, 0, 126, Graphics.TOP | Graphics.LEFT);
                drawHudInfo();
        }

        static void drawPopulationText(int x, int y, int value, int align) {
                drawAlignedText(x, y + 8, new StringBuffer().append("\u4eba\u53e3").append(value).toString(), align, 0);
        }

        static void drawLoadingBar() {
                Image image = getImage(2);
                if (image == null) {
                        return;
                }
                // Integer division happens before the multiply by 11, so the bar grows in 16 steps
                // of 11 pixels up to 176; for example, halfway through gives 8 * 11 = 88.
                // loadTotal must differ from loadStart or the division throws.
                int width = 16 * (loadProgress - loadStart) / (loadTotal - loadStart) * 11;
                drawClippedImage(graphics, image, 0, 186 + titleOffset, 0, 0, 176, 16);
                drawClippedImage(graphics, image, 0, 186 + titleOffset, 0, 16, width, 16);
        }

        static void drawMoneyText(int x, int y, int value, int align) {
                drawAlignedText(x, y + 8, new StringBuffer().append("\u91d1\u94b1").append(value).toString(), align, 0);
        }

        static void drawCityStats(int x, int y, int team) {
                drawText(x, y,
                                new StringBuffer().append("\u91d1\u94b1").append(budget[team]).append(" \u4eba\u53e3").append(popUsed[team])
                                .append("/").append(capacities[team]).toString(), 0);
        }

        static void drawBuildInfo() {
                clearScreen();
                drawBackground(0, 0);
                int panelX = 64;
                int panelY = 0;
                int textId = 0;
                int kind = 0;
                Image image = null;
                int align = 1;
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
                // Only buildChoice 0 and 1 set an image; any other value leaves it null and this
                // call throws.
                int half = image.getHeight() / 2;
                int boxSize = half;
                short price = prices[kind];
                // Only the budget of team 0 is checked; the population cost is shown but does not
                // affect the cross.
                int affordable = price <= budget[0] ? 1 : 0;
                drawMoneyText(88, 61 + half + 5, price, 1);
                drawPopulationText(88, 79 + half + 5, popCosts[kind], 1);
                drawCityStats(3, 3, 0);
                drawTextById(88, 42, textId, 1, 0);
                drawUnitSprite(0, 88, 61 + half / 2, kind, 0);
                if (affordable != 0) {
                        graphics.setColor(0, 100, 0);
                } else {
                        graphics.setColor(200, 0, 0);
                }
                // The box is centred on the 176-pixel screen; for example, an image 40 high gives
                // half 20 and a box at x 78, 20 pixels square.
                graphics.drawRect(176 - boxSize >> 1, 61, boxSize, half);
                // Cross out what the player cannot afford.
                if (affordable == 0) {
                        graphics.drawLine(176 - boxSize >> 1, 61, (176 - boxSize >> 1) + boxSize, 61 + half);
                        graphics.drawLine((176 - boxSize >> 1) + boxSize, 61, 176 - boxSize >> 1, 61 + half);
                }
        }

        static void drawScrollingLinesStyled(int y, Vector lines, int align) {
                for (int index = 0; index < lines.size(); index++) {
                        String line = (String) lines.elementAt(index);
                        // Lines wholly above the screen are skipped but still advance y, and
                        // drawing stops once y passes 204.
                        if (y < -18) {
                                y += 18;
                        } else {
                                int x = 5;
                                int width = line.length() * 15;
                                if (align == 1) {
                                        x = (176 - width) / 2;
                                } else if (align == 2) {
                                        x = 176 - x - width;
                                }
                                drawText(x, y, line, 1);
                                y += 18;
                                if (y > 204) {
                                        return;
                                }
                        }
                }
        }

        static void drawTitle() {
                // Nothing is drawn until all five title images are loaded.
                if (GameUtils.titleImages[0] != null && GameUtils.titleImages[1] != null && GameUtils.titleImages[2] != null && GameUtils.titleImages[3] != null && GameUtils.titleImages[4] != null) {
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
                if (getImage(0) != null) {
                        Image image = getImage(0);
                        // A growing titleOffset moves the upper parts up from y 80 and the lower
                        // parts down from y 124, opening from the middle.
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
                int offsetX = 0;
                int offsetY = 0;
                image.getWidth();
                image.getHeight();
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int left = x - anchorX;
                int top = y - anchorY;
                Math.max(left, clipX);
                Math.min(left + width, clipX + clipWidth);
                Math.max(top, clipY);
                Math.min(top + height, clipY + clipHeight);
                // Rotation in degrees, mapped to the MIDP sprite transforms.
                switch (rotation) {
                        case 0:
                                // Anchor 20 is TOP | LEFT, so left and top are where the frame
                                // lands after subtracting the anchor offset.
                                graphics.drawRegion(image, srcX, srcY, width, height, 0, left, top, 20);
                                break;
                        case 90:
                                // Angles here turn the other way from the sprite transforms: 90
                                // uses transform 6 (rotate 270) and 270 uses transform 5 (rotate
                                // 90); any other angle draws nothing.
                                graphics.drawRegion(image, srcX, srcY, width, height, 6, left, top, 20);
                                break;
                        case 180:
                                graphics.drawRegion(image, srcX, srcY, width, height, 3, left, top, 20);
                                break;
                        case 270:
                                graphics.drawRegion(image, srcX, srcY, width, height, 5, left, top, 20);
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
                drawBackgroundImage(12, x, y, true);
        }

        static void drawAlignedText(int x, int y, String text, int align, int font) {
                int charWidth = font == 0 ? 15 : 15;
                // Width is estimated as 15 pixels per character; align 1 centres and 2
                // right-aligns, so 4 characters centred at 88 start at 58.
                int width = text.length() * charWidth;
                if (align == 1) {
                        x -= width / 2;
                } else if (align == 2) {
                        x -= width;
                }
                drawText(x, y, text, font);
        }

        static void drawTextById(int x, int y, int textId, int align, int font) {
                String text = GameUtils.texts[textId];
                // Texts 22 and 23 are the build titles and are raised 8 pixels.
                if (textId == 22 || textId == 23) {
                        y -= 8;
                }
                drawAlignedText(x, y, text, align, font);
        }

        static void drawText(int x, int y, String text, int font) {
                graphics.setColor(255, 200, 0);
                // The font argument is ignored here; text is always drawn in one colour, anchored
                // TOP | LEFT.
                graphics.drawString(text, x, y, 20);
        }

        static void drawCharString(Graphics g, int x, int y, String text, int font) {
                int charWidth = font == 0 ? 15 : 15;
                for (int index = 0; index < text.length(); index++) {
                        if (font == 0) {
                                drawChar(g, x, y, text.charAt(index));
                        } else {
                                drawSmallChar(g, x, y, text.charAt(index));
                        }
                        // Every character advances 15 pixels whichever font is used.
                        x += charWidth;
                }
        }

        // Vertical bar of segments; the first "filled" ones are highlighted.
        static void drawLevelBar(int filled, int total) {
                for (int index = 0; index < total; index++) {
                        int color;
                        if (index < filled) {
                                color = 240;
                        } else {
                                color = 32768;
                        }
                        // The fill uses half the outline colour value, giving a darker shade of
                        // it.
                        graphics.setColor(color >> 1);
                        // Segments stack upward from y 100, 11 pixels apart; for example, total 5
                        // puts the top one at y 56.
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
                                lineX = x + (176 - width) / 2;
                        } else if (align == 2) {
                                lineX = x + 176 - x - width;
                        }
                        drawText(lineX, y, line, 0);
                        y += 18;
                }
        }

        static void drawScrollingLines(int y, Vector lines, int align) {
                for (int index = 0; index < lines.size(); index++) {
                        String line = (String) lines.elementAt(index);
                        if (y < -18) {
                                y += 18;
                        } else {
                                int x = 5;
                                int width = line.length() * 15;
                                if (align == 1) {
                                        x = (176 - width) / 2;
                                } else if (align == 2) {
                                        x = 176 - x - width;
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
                if (type == 0) {
                        byte state = unitAttrs[team][5][slot];
                        if (state == 9 || state == 10) {
                                byte target = unitAttrs[team][6][slot];
                                // The target index in attribute 6 is a building slot of the same
                                // team in states 9 and 10, and a unit slot in state 11.
                                int targetX = buildingStats[team][0][target] - viewX;
                                int targetY = buildingStats[team][1][target] - viewY;
                                // The link is drawn only when the squared distance >> 10 is below
                                // 1, meaning under 1024, i.e. the target is within 32 pixels.
                                if ((targetX - x) * (targetX - x) + (targetY - y) * (targetY - y) >> 10 < 1) {
                                        GameUtils.drawLink(x, y, targetX, targetY, 2);
                                }
                        }
                        if (state == 11) {
                                byte target = unitAttrs[team][6][slot];
                                int targetX = unitStats[team][0][target] - viewX;
                                int targetY = unitStats[team][1][target] - viewY;
                                if ((targetX - x) * (targetX - x) + (targetY - y) * (targetY - y) >> 10 < 1) {
                                        GameUtils.drawLink(x, y, targetX, targetY, 2);
                                }
                        }
                }
                drawUnitSprite(team, x, y, type, anim);
                if (type == 0 && unitAttrs[team][10][slot] > 0) {
                        // The marker switches between its two 5-pixel frames every second frame.
                        int blink = frameCount >> 1 & 1;
                        drawClippedImage(graphics, getImage(21), x - 2, y - 2, blink * 5, 0, 5, 5);
                }
                int half = unitSizes[unitAttrs[team][0][slot]] >> 1;
                // Health bar
                if ((unitStats[team][11][slot] & 2) != 0) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawRect(x - half, y + half, half << 1, 5);
                        graphics.setColor(0, 255, 0);
                        // Width is multiplied before dividing so the bar keeps its precision; for
                        // example, half = 8 and health 30 of 60 gives 16 * 30 / 60 = 8 pixels.
                        graphics.fillRect(x - half + 1, y + half + 1, (half << 1) * unitStats[team][2][slot] / maxHealth[unitAttrs[team][0][slot]], 4);
                }
        }

        static void drawUnitSprite(int team, int x, int y, int type, int direction) {
                Object spare = null;
                Image image;
                switch (type) {
                        case 0:
                                // Unit images come in blocks of 8 per team: 28 to 30 for team 0,
                                // 36 to 38 for team 1.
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
                // The image holds two frames side by side; the frame is drawn centred on x and y.
                int frameWidth = image.getWidth() / 2;
                int height = image.getHeight();
                int frameCols = 2;
                int frameRow = 0;
                // Direction packs a frame and a quarter turn: frame is direction % 2 and each pair
                // of directions turns a further 90 degrees, so 0-1 draw unrotated, 2-3 at 270, 4-5
                // at 180 and 6-7 at 90; for example direction 3 gives frame 1 at 270.
                int rotation = 90 * ((4 - direction / 2) % 4);
                int frame = direction % 2;
                drawRegion(x, y, image, frameWidth, height, frameWidth * (frame % 4), height * (frame / 4), frameWidth / 2, height / 2, rotation);
        }
}
