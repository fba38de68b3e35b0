import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppCanvas
{
    static int menuKind;
    static int menuState;
    static String[] menuLabels;
    public static final int MARGIN_LARGE = 32;
    public static final int PANEL_HEIGHT = 180;
    public static final int ANIM_FRAMES = 4;
    public static final int TEAM_PLAYER = 0;
    public static final int TEAM_ENEMY = 1;
    public static final int HUD_LAYERS = 3;
    public static final int MAX_LEVEL = 3;
    public static final int SCROLL_STEP = 1;
    static int animFrame;
    static int countdown;
    static int activeTab;
    static int buttonIndex;
    static int keySpeed;
    static int cursorY2;
    static int panelWidth;
    static int pageCount;
    static int selectedItem;
    static int itemCount2;
    static int itemCount;
    static Vector historyList;
    static Vector values;
    static Vector campaignNames;
    static int hintIndex;
    static int contentScroll;
    static int contentSize;
    static int cursorX;
    static String dialogText;
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;
    static int boxTargetHeight;
    static Vector messageLines;
    static int currentTown;
    public static final int SCREEN_WIDTH = 176;
    public static final int COLOR_DARK_BASE = 61440;
    static String[] pages;
    static int frameCounter;
    static int animOffset;
    static int animTarget;
    static int cameraX;
    static int cameraY;
    static char[][] charTable2;
    static int clipY;
    static int cellPadding;
    static int cellSizeY;
    static Vector messages;
    static String campaignName;
    static String[] commandLabels;
    static String[] highScoreLabel;
    static int[] rowIcons;
    public static final int[] colorPalette;
    static int panelHeight;
    static int clipWidth;
    static Image mapImage;
    static int maxTier;
    static int barY;
    static Graphics drawGraphics;
    static int[] orbitX;
    static int[] buildingLevels;
    static int[] heightTable;
    static int[] counters;

    static void drawMessagePanel()
    {
        // Returning here also keeps the scaling divisions by animTarget below from dividing by
        // zero.
        if (animTarget == 0)
        {
            return;
        }
        GameCanvas.graphics.setClip(0, 0, 176, 204);
        GameCanvas.resetCamera();

        Image boxImage = GameCanvas.getImage(13);
        if (boxImage == null)
        {
            return;

        }
        GameCanvas.graphics.drawImage(boxImage, MARGIN_LARGE / 4, 0, 0x10 | 4);
        GameCanvas.graphics.drawImage(boxImage, SCREEN_WIDTH - MARGIN_LARGE / 4, 0, 0x10 | 8);

        GameCanvas.graphics.setColor(16384);
        GameCanvas.graphics.fillRect(cellPadding, cellSizeY, panelWidth, animOffset);
        GameCanvas.graphics.setClip(cellPadding, cellSizeY, panelWidth, animOffset);
        GameCanvas.graphics.setClip(0, 0, 176, 204);
        if (animOffset >= animTarget)
        {
            if (messages != null)
            {
                // Only rows fully below the top edge are drawn, because the first index rounds up.
                // For example, contentScroll 25 starts at row (25+19)/20 = 2 and, with animTarget
                // 112, stops before row 137/20 = 6.
                for (int i = (contentScroll + 18 + 1) / 20; i < Math.min(messages.size(), (contentScroll + animTarget) / 20); i++)
                {
                    GameCanvas.graphics.setColor(255, 200, 0);
                    GameCanvas.graphics.drawString((String) messages.elementAt(i), cellPadding + 3, cellSizeY + 2 + i * 20 - contentScroll, 20);
                }
            }
            if (contentSize > 0)
            {
                GameCanvas.graphics.setColor(32768);
                GameCanvas.graphics.drawRect(cellPadding + panelWidth - 7, cellSizeY, 7, animOffset);
                // Thumb is 15 px tall, so it travels animOffset - 15 px. For example, animOffset
                // 112, contentScroll 50 and contentSize 100 put it 48 px down. The contentSize > 0
                // test above keeps this from dividing by zero.
                int i = (animOffset - 15) * contentScroll / contentSize;
                GameCanvas.graphics.setColor(120);
                GameCanvas.graphics.fillRect(cellPadding + panelWidth - 6, cellSizeY + i, 5, 15);
                GameCanvas.graphics.setColor(240);
                GameCanvas.graphics.drawRect(cellPadding + panelWidth - 6, cellSizeY + i, 5, 15);
                GameCanvas.graphics.drawLine(cellPadding + panelWidth - 4, cellSizeY + i + 7, cellPadding + panelWidth - 3, cellSizeY + i + 7);
                GameCanvas.graphics.drawLine(cellPadding + panelWidth - 4, cellSizeY + i + 9, cellPadding + panelWidth - 3, cellSizeY + i + 9);
            }
        }
        GameCanvas.graphics.setColor(32768);
        GameCanvas.graphics.drawRect(cellPadding, cellSizeY, panelWidth, animOffset);

        drawBaseline();
        GameCanvas.graphics.drawImage(GameCanvas.getImage(3), 0, 0, 0x10 | 4);
        GameCanvas.graphics.drawImage(GameCanvas.getImage(4), 0, 204, 0x20 | 4);
        // Slide offset goes from 36 to 0 as the panel opens. Halfway open gives 18.
        int i = 36 - 36 * animOffset / animTarget;
        if (GameCanvas.getImage(6) == null || GameCanvas.getImage(7) == null)
        {
            return;
        }
        SpriteDrawer drawer = GraphicsFactory.createDrawer(GameCanvas.graphics);
        drawer.drawSprite(GameCanvas.getImage(7), -i + 36, 202, 0x20 | 4, 8192);
        // At maxTier 3 only the left sprite is drawn.
        if (maxTier != 3)
        {
            drawer.drawSprite(GameCanvas.getImage(6), SCREEN_WIDTH + i, 202, 0x20 | 8, 8192);
        }
        // Title panel grows from 0 to 20 px in step with the message panel.
        i = 20 * animOffset / animTarget;

        drawPanel(cellSizeY - i - 4, i, 240);
        if (animOffset >= animTarget)
        {
            GameCanvas.drawText(30, cellSizeY - i + 1, commandLabels[54], 0);
        }
    }

    static void drawNamePanel()
    {
        // Defaults the target size on first use. This also keeps the divisions by boxTargetHeight
        // below from hitting zero.
        if (boxTargetHeight == 0)
        {
            boxTargetHeight = 112;
            boxWidth = 128;
        }
        GameCanvas.resetCamera();
        Image i = GameCanvas.getImage(13);
        if (i == null)
        {
            return;
        }
        GameCanvas.graphics.drawImage(i, MARGIN_LARGE / 4, 0, 0x10 | 4);
        GameCanvas.graphics.drawImage(i, SCREEN_WIDTH - MARGIN_LARGE / 4, 0, 0x10 | 8);
        GameCanvas.graphics.setColor(16384);
        GameCanvas.graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        if (boxHeight >= boxTargetHeight)
        {
            if (pageCount == 0)
            {
                drawInputBox("Name:", dialogText, boxX + 2, boxY + 2, PANEL_HEIGHT, 22, 33536);
            }
            else if (pageCount == 1)
            {
                drawItemList();
            }
            else if (boxHeight >= boxTargetHeight)
            {
                if (messageLines != null)
                {
                    for (int j = (cursorY2 + 18 + 1) / 20; j < Math.min(messageLines.size(), (cursorY2 + boxTargetHeight) / 20); j++)
                    {
                        GameCanvas.drawStringWith(GameCanvas.graphics, boxX + 3, boxY + 2 + j * 20 - cursorY2, (String) messageLines.elementAt(j), 1);
                    }
                }
                if (cursorX > 0)
                {
                    GameCanvas.graphics.setColor(32768);
                    GameCanvas.graphics.drawRect(boxX + boxWidth - 7, boxY, 7, boxHeight);
                    // Same thumb rule as the message panel: boxHeight 112, cursorY2 50 and cursorX
                    // 100 give 48.
                    int j = (boxHeight - 15) * cursorY2 / cursorX;
                    GameCanvas.graphics.setColor(120);
                    GameCanvas.graphics.fillRect(boxX + boxWidth - 6, boxY + j, 5, 15);
                    GameCanvas.graphics.setColor(240);
                    GameCanvas.graphics.drawRect(boxX + boxWidth - 6, boxY + j, 5, 15);
                    GameCanvas.graphics.drawLine(boxX + boxWidth - 4, boxY + j + 7, boxX + boxWidth - 3, boxY + j + 7);
                    GameCanvas.graphics.drawLine(boxX + boxWidth - 4, boxY + j + 9, boxX + boxWidth - 3, boxY + j + 9);
                }
            }

        }
        GameCanvas.graphics.setColor(32768);
        GameCanvas.graphics.drawRect(boxX, boxY, boxWidth, boxHeight);

        drawBaseline();
        GameCanvas.graphics.drawImage(GameCanvas.getImage(3), 0, 0, 0x10 | 4);
        GameCanvas.graphics.drawImage(GameCanvas.getImage(4), 0, 204, 0x20 | 4);
        int j = 36 - 36 * boxHeight / boxTargetHeight;
        SpriteDrawer drawer = GraphicsFactory.createDrawer(GameCanvas.graphics);
        drawer.drawSprite(GameCanvas.getImage(6), -j + 36, 202, 0x20 | 4, 8192);
        drawer.drawSprite(GameCanvas.getImage(7), SCREEN_WIDTH + j, 202, 0x20 | 8, 8192);
        j = 20 * boxHeight / boxTargetHeight;

        drawPanel(boxY - 24, j, 240);
        if (boxHeight >= boxTargetHeight)
        {
            GameCanvas.drawText(30, boxY - 24 + 5, campaignName, 0);
        }
    }

    static void drawItemList()
    {
        // Keeps the selected row inside the box. If it runs below, its bottom edge is aligned with
        // the box bottom: selectedItem 6 with a 112 px box gives hintIndex 140 - 112 = 28.
        if (selectedItem * 20 - hintIndex > boxTargetHeight - 20)
        {
            hintIndex = (selectedItem + 1) * 20 - boxTargetHeight;
        }
        // If the selected row runs above the box, its top edge is aligned with the box top
        // instead.
        if (selectedItem * 20 - hintIndex < 0)
        {
            hintIndex = selectedItem * 20;
        }
        for (int i = 0; i < itemCount2; i++)
        {
            if (boxY + (i + 1) * 20 - hintIndex >= boxY && boxY + i * 20 - hintIndex <= boxY + boxTargetHeight)
            {
                GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxTargetHeight);
                GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxTargetHeight);
                // Name is fitted to 10 characters so the values line up in one column.
                String s = padOrTruncate((String) historyList.elementAt(i), 10) + "   " + (String) values.elementAt(i);
                Image image = null;
                // Single-letter code picks the row icon. Any other code leaves image null.
                if (((String) campaignNames.elementAt(i)).compareTo("F") == 0)
                {
                    image = GameCanvas.getImage(49);
                }
                else if (((String) campaignNames.elementAt(i)).compareTo("A") == 0)
                {
                    image = GameCanvas.getImage(50);
                }
                else if (((String) campaignNames.elementAt(i)).compareTo("W") == 0)
                {
                    image = GameCanvas.getImage(52);
                }
                else if (((String) campaignNames.elementAt(i)).compareTo("N") == 0)
                {
                    image = GameCanvas.getImage(51);
                }
                // Fill uses the outline colour shifted right one bit, a dimmer shade of the same
                // channel.
                int j = i == selectedItem ? 61440 : 0x8000;
                GameCanvas.graphics.setColor(j >> 1);
                GameCanvas.graphics.fillRect(boxX + (boxWidth - 124) / 2, boxY + i * 20 - hintIndex + 1, 124, 18);
                GameCanvas.graphics.setColor(j);
                GameCanvas.graphics.drawRect(boxX + (boxWidth - 124) / 2, boxY + i * 20 - hintIndex + 1, 124, 18);
                GameCanvas.drawTiled(GameCanvas.graphics, image, boxX + (boxWidth - 124) / 2 + 2, boxY + i * 20 - hintIndex + 1, false);
                // Text is drawn only when the whole 18 px row lies inside the box.
                if (boxY + i * 20 - hintIndex + 1 + 18 <= boxY + boxTargetHeight && boxY + i * 20 - hintIndex + 1 >= boxY)
                {
                    GameCanvas.drawText(boxX + (boxWidth - 124) / 2 + 20, boxY + i * 20 - hintIndex + 1, s, 1);
                }
            }
        }
        GameCanvas.graphics.setClip(0, 0, 176, 204);
    }

    static void drawOrbit(int x, int y, int citySize, int team)
    {
        Image img = GameCanvas.getImage(team == 0 ? 32 : 40);
        if (img == null)
        {
            return;
        }
        int cnt = 4;
        if (GameCanvas.cityData[team][3][citySize] < 127 && GameCanvas.cityData[team][4][citySize] == 0)
        {
            // A partial value scales the orbiter count. For example, 64 gives 64*4/127 = 2, and
            // 127 or more keeps all 4. orbitX and buildingLevels must hold at least 4 entries.
            cnt = GameCanvas.cityData[team][3][citySize] * 4 / 127;
        }
        int angle = GameCanvas.blinkTick;
        for (int i = 0; i < cnt; i++)
        {
            int xd = GameCanvas.getOffset((angle + 32 * i) * 2);
            int yd = GameCanvas.sine((angle + 32 * i) * 2);
            // Even orbiters use radii 16 by 32 and odd ones 32 by 16. Shifting right 16 bits
            // treats getOffset and sine results as 16-bit fixed point.
            xd = (16 + (i % 2) * 16) * xd >> 16;
            yd = (32 - (i % 2) * 16) * yd >> 16;
            orbitX[i] = xd;
            buildingLevels[i] = yd;
        }
        GameCanvas.drawClippedImage(GameCanvas.graphics, img, x - 32, y - 32, 0, 0, 64, 64);
        for (int i = 0; i < cnt; i++)
        {
            GameCanvas.drawClippedImage(GameCanvas.graphics, img, x - 4 + orbitX[i], y - 12 + buildingLevels[i], 4 * 16, 0, 16, 16);
        }
        // With one orbiter the wrap would link it to itself, so lines need at least two.
        if (cnt > 1)
        {
            // Connect neighbouring orbiters with jagged lines
            for (int i = 0; i < cnt; i++)
            {
                // Index wraps so the last orbiter links back to the first, closing the loop.
                int j = (i + 1) % cnt;
                int x1 = x + orbitX[i];
                int y1 = y + buildingLevels[i];
                int x2 = x + orbitX[j];
                int y2 = y + buildingLevels[j];
                GameCanvas.graphics.setColor(colorPalette[GameCanvas.blinkTick % colorPalette.length]);
                drawFractalLine(x1, y1, x2, y2, 2);
            }
        }
    }

    static void drawMapScreen()
    {
        if (mapImage == null)
        {
            return;
        }
        GameCanvas.clearScreen();
        GameCanvas.setCameraOffset(0, 0);
        GameCanvas.graphics.setClip(0, 0, 176, 204);
        GameCanvas.graphics.setColor(0xA000);
        GameCanvas.graphics.drawRect(0, 0, 43, 203);
        int w = 39;
        int h = 27;
        // Seven town cells, 27 px apart. Towns with no cards get the first colour.
        for (int i = 0; i < 7; i++)
        {
            int color;
            if (countCards(i) == 0)
            {
                color = 112;
            }
            else
            {
                color = 24576;
            }
            if (i == currentTown)
            {
                // Current town doubles its colour value.
                color <<= 1;
            }
            GameCanvas.graphics.setColor(color);
            GameCanvas.graphics.fillRect(2, 2 + i * h, w, h - 2);
            GameCanvas.graphics.setColor(0xA000);
            GameCanvas.graphics.drawRect(2, 2 + i * h, w, h - 2);
            GameCanvas.drawText(4, 2 + i * h + 6, "" + i, 1);
        }
        // Clip and translation confine the map to its viewport. The translate must be undone after
        // drawing, as it is below.
        GameCanvas.graphics.setClip(barY, clipY, clipWidth, panelHeight);
        GameCanvas.graphics.translate(barY + cameraX, clipY + cameraY);
        GameCanvas.graphics.drawImage(mapImage, 0, 0, 20);
        for (int team = 0; team < 2; team++)
        {
            for (int j = 0; j < 50; j++)
            {
                if (GameCanvas.cityData[team][8][j] == -1)
                {
                    continue;
                }
                if (team == 0)
                {
                    GameCanvas.graphics.setColor(0, 0, 220);
                }
                else if (GameCanvas.getTileClass(GameCanvas.unitData[team][1][j] >> 5, GameCanvas.unitData[team][0][j] >> 5) == 2)
                {
                    GameCanvas.graphics.setColor(220, 0, 0);
                }
                else
                {
                    continue;
                }
                if (GameCanvas.buffer[GameCanvas.cityData[team][0][j]] == 1)
                {
                    // Positions are shifted right 5 and doubled, so 32 position units map to 2 px.
                    // Entries whose buffer value is 1 get a 4 px mark and others an 8 px one.
                    GameCanvas.graphics.fillRect((GameCanvas.unitData[team][0][j] >> 5) * 2 - 2, (GameCanvas.unitData[team][1][j] >> 5) * 2 - 2, 4, 4);
                }
                else
                {
                    GameCanvas.graphics.fillRect((GameCanvas.unitData[team][0][j] >> 5) * 2 - 4, (GameCanvas.unitData[team][1][j] >> 5) * 2 - 4, 8, 8);
                }
            }
            for (int j = 0; j < 50; j++)
            {
                if (GameCanvas.altTileData[team][8][j] == -1)
                {
                    continue;
                }
                // Units are shown only when bit 0 of this stat is set.
                if ((GameCanvas.unitStats[team][11][j] & 1) == 0)
                {
                    continue;
                }
                if (team == 0)
                {
                    // Own units that hasEntry links to the current town are drawn in cyan.
                    if (hasEntry(j, currentTown))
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
        GameCanvas.graphics.setColor(0x14000);
        GameCanvas.graphics.drawRect(0, 0, GameCanvas.mapSize << 2, GameCanvas.mapSize << 2);
        GameCanvas.graphics.translate(-(barY + cameraX), -(clipY + cameraY));
        GameCanvas.graphics.setColor(0xA000);
        GameCanvas.graphics.drawRect(46, 0, 130, 204);
    }

    static void drawOptionRow(String label, int iconIndex, int x, int y, int height, int highlight)
    {
        // Despite the names, x is the row's top edge and y its colour, as passed to drawPanel.
        drawPanel(x, height, y);
        int ty = x;
        // Without a slider, the label is centred vertically. For example, height 42 gives an
        // offset of 13.
        if (highlight < 0)
        {
            ty += (height - 18) / 2 + 1;
        }
        else
        {
            ty += 2;
        }
        if (height >= 18)
        {
            // Label centre is 108 with an icon and 88 without.
            GameCanvas.drawCenteredText((22 + (iconIndex >= 0 ? 40 : 0) + (132 - (iconIndex >= 0 ? 40 : 0)) / 2), ty, label, 1, 0);
        }
        if (iconIndex >= 0)
        {
            // Icon sheet has 5 columns of 40 px cells. For example, index 7 reads from (80, 40).
            GameCanvas.drawClippedImage(GameCanvas.graphics, GameCanvas.getImage(5), 23, x + 1, iconIndex % 5 * 40, iconIndex / 5 * 40, 40, 40);
        }
        if (highlight >= 0 && iconIndex >= 0)
        {
            // Slider with one tick per step and a marker on the current one
            int x1 = 67;
            int y1 = ty + 18 + 1;
            drawShadowLine(x1, y1, 80, 0);
            int count = counters[highlight];
            int range = heightTable[highlight];
            for (int i = 0; i < range; i++)
            {
                // Spreads the ticks across 80 px, so range must be at least 2 or this divides by
                // zero. For example, range 5 puts ticks every 20 px.
                int ix = x1 + i * 80 / (range - 1);
                drawShadowLine(ix, y1, 0, 8);
                if (i == count)
                {
                    drawCross(ix, y1 + 8 + 1);
                }
            }
        }
        GameCanvas.graphics.setClip(0, 0, 176, 204);
    }

    static void drawPaletteLine(int x1, int y1, int x2, int y2, int len)
    {
        for (int i = 0; i < colorPalette.length; i++)
        {
            GameCanvas.graphics.setColor(colorPalette[i]);
            drawFractalLine(x1, y1, x2, y2, len);
        }
    }

    static void drawBaseline()
    {
        // Every palette colour gets its own random jagged line, so the strands overlap.
        for (int i = 0; i < colorPalette.length; i++)
        {
            GameCanvas.graphics.setColor(colorPalette[i]);
            drawFractalLine(32, 180, 144, 180, 2);
        }
    }

    // Draws a jagged line by randomly displacing the midpoint at each recursion level
    static void drawFractalLine(int x1, int y1, int x2, int y2, int len)
    {
        if (len == 0)
        {
            GameCanvas.graphics.drawLine(x1, y1, x2, y2);
        }
        else
        {
            // Midpoint jitter scales with 4 * len, so the top recursion level bends the most. len
            // 2 yields 4 segments.
            int offsetX = (x1 + x2) / 2 + GameCanvas.randomSigned(4 * len);
            int offsetY = (y1 + y2) / 2 + GameCanvas.randomSigned(4 * len);
            drawFractalLine(x1, y1, offsetX, offsetY, len - 1);
            drawFractalLine(x2, y2, offsetX, offsetY, len - 1);
        }
    }

    static void drawMenuScreen()
    {
        GameCanvas.resetCamera();
        Image i = GameCanvas.getImage(13);
        if (i == null)
        {
            return;
        }
        GameCanvas.graphics.drawImage(i, MARGIN_LARGE / 4, 0, 0x10 | 4);
        GameCanvas.graphics.drawImage(i, SCREEN_WIDTH - MARGIN_LARGE / 4, 0, 0x10 | 8);
        // State 0 only advances the banner until animFrame counts down to exactly zero.
        if (menuState == 0)
        {
            GameCanvas.bannerOffset += 10;
            GameCanvas.resetStats();
            if (--animFrame == 0)
            {
                finishAnimation();
            }

            return;
        }
        drawBaseline();
        if (GameCanvas.getImage(3) != null)
        {
            GameCanvas.graphics.drawImage(GameCanvas.getImage(3), 0, 0, 0x10 | 4);
        }
        if (GameCanvas.getImage(4) != null)
        {
            GameCanvas.graphics.drawImage(GameCanvas.getImage(4), 0, 204, 0x20 | 4);
        }
        Image image2 = null;
        int ssx = 0;
        int ssy = 0;
        if (menuState == 1)
        {
            image2 = GameCanvas.getImage(6);
        }
        else if (menuState != 0)
        {
            image2 = GameCanvas.getImage(7);

        }
        // Sprite offsets are scaled over the 4 animation frames. Each kind slides the side sprites
        // in or out.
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
            if (menuState != 6)
            {
                g2d.drawSprite(GameCanvas.getImage(6), SCREEN_WIDTH + ssx, 202, 0x20 | 8, 8192);
            }
        }
        if (image2 != null)
        {
            SpriteDrawer g2d = GraphicsFactory.createDrawer(GameCanvas.graphics);
            if (menuState == 1)
            {
                g2d.drawSprite(image2, SCREEN_WIDTH + ssx, 202, 0x20 | 8, 8192);
            }
            else if (menuState != 2)
            {
                g2d.drawSprite(image2, -ssy + 36, 202, 0x20 | 4, 8192);
            }
        }
        // Rows start at y 31 and are 18 px tall, or 42 px when selected, with a 2 px gap.
        int newY = 31;
        for (int i2 = 0; i2 < activeTab; i2++)
        {
            int i4 = 18;
            int colorT = 0x8000;
            int e2 = newY;
            int yInc = -1;
            if (i2 == buttonIndex)
            {
                i4 = 42;
                colorT = 61440;
            }
            if (menuKind == 2)
            {
                i4 = i4 * (4 - animFrame) / 4;
            }
            else if (menuKind == 1)
            {
                if (i2 == getSideOffset())
                {
                    colorT = 240;
                }
                else if (i2 == buttonIndex)
                {
                    i4 = 18 + 24 * (4 - animFrame) / 4;
                    // 0x8000 + 28672 = 61440, so the row being selected brightens from the normal
                    // colour to the highlight colour as it grows from 18 to 42 px. The row at
                    // keySpeed does the reverse.
                    colorT = 0x8000 + 28672 * (4 - animFrame) / 4;
                }
                else if (i2 == keySpeed)
                {
                    i4 = 18 + 24 * animFrame / 4;
                    colorT = 0x8000 + 28672 * animFrame / 4;
                }
            }
            else if (menuKind == 4 || menuKind == 5)
            {
                int fc = menuKind == 5 ? animFrame : 4 - animFrame;
                // Step stays at the row's full height + 2 even as the row shrinks, so the other
                // rows keep their positions during the animation.
                yInc = i4 + 2;
                if (i2 == buttonIndex)
                {
                    i4 = 18 + 24 * fc / 4;
                    colorT = 0x8000 + 28672 * fc / 4;
                    // Remembers where the selected row sits so the 6/7 animation can slide row 0
                    // from there.
                    countdown = newY;
                }
                else
                {
                    i4 = 18 * fc / 4;
                }
            }
            else if (menuKind == 6 || menuKind == 7)
            {
                int fc = menuKind == 7 ? animFrame : 4 - animFrame;
                if (i2 == 0)
                {
                    e2 = newY + (countdown - newY) * (4 - fc) / 4;
                    // Row 0's colour runs from 61440 at fc 0 to 61440 - 61200 = 240 at fc 4. The
                    // mask applies to the whole sum, because + binds tighter than &, and it clears
                    // the low nibble of each channel.
                    colorT = COLOR_DARK_BASE + (-61200) * fc / 4 & 0xF0F0F0;
                }
                else
                {
                    i4 = 0;
                }
            }
            else if (menuKind == 8 || menuKind == 9)
            {
                int fc = menuKind == 9 ? animFrame : 4 - animFrame;
                if (i2 == 0)
                {
                    colorT = 240;
                }
                else
                {
                    i4 = i4 * fc / 4;
                }
            }
            else if (menuState != 1 && i2 == 0)
            {
                colorT = 240;
            }
            if (menuState == 1 && i2 < getSideIndex())
            {
                colorT = 16384;
            }
            // Icon is shown only when the row is at its full 42 px.
            int colorT2 = i4 >= 42 ? rowIcons[i2] : -1;
            if (yInc == -1)
            {
                yInc = i4 + 2;
            }
            int i5 = -1;
            // In state 2 the slider index is one less than the row, so row 0 passes -1 and gets no
            // slider.
            if (menuState == 2)
            {
                i5 = i2 - 1;
            }
            // Zero-height rows are skipped but still advance y by yInc.
            if (i4 > 0)
            {
                drawOptionRow(menuLabels[i2], colorT2, e2, colorT, i4, i5);
            }

            newY += yInc;
        }
        if (menuState == 4 || menuState == 3 || menuState == 6)
        {
            int l = 51;
            if (menuKind == 8 || menuKind == 9)
            {
                int fc = menuKind == 9 ? animFrame : 4 - animFrame;
                // Panel grows from its centre: k px tall with (116 - k)/2 above it.
                int k = 116 * fc / 4;
                drawPanel(l + (116 - k) / 2, k, 0x8000);
            }
            else if (menuKind == 0)
            {
                drawPanel(l, 116, 0x8000);
                if (menuState == 4)
                {
                    drawStatsPanel(l);
                }
                if (menuState == 6)
                {
                    drawHelpText(l);
                }
                else
                {
                    typewriterStep();
                    // Prompt blinks, showing for 4 ticks and hiding for 4.
                    if ((GameCanvas.blinkTick >> 2) % 2 == 0)
                    {
                        int yt = l + 116 - 18 - 2;
                        GameCanvas.drawCenteredText(SCREEN_WIDTH / 2, yt, commandLabels[38], 1, 1);
                        if (frameCounter > 0)
                        {
                            GameCanvas.drawCenteredText(24, yt, "<<", 0, 1);
                        }
                        // Arrows appear only when there is a page before or after the current one.
                        if (frameCounter < pages.length - 1)
                        {
                            GameCanvas.drawCenteredText(SCREEN_WIDTH - 24, yt, ">>", 2, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws three lines, each 10 px shorter at both ends than the one before. Despite its name,
     * yOffset is the horizontal inset.
     */
    static void drawDividers(int yOffset, int y)
    {
        GameCanvas.graphics.setColor(20480);
        GameCanvas.graphics.drawLine(yOffset + 5, y, SCREEN_WIDTH - yOffset - 5, y);
        GameCanvas.graphics.setColor(28672);
        GameCanvas.graphics.drawLine(yOffset + 15, y, SCREEN_WIDTH - yOffset - 15, y);
        GameCanvas.graphics.setColor(0xA000);
        GameCanvas.graphics.drawLine(yOffset + 25, y, SCREEN_WIDTH - yOffset - 25, y);
    }
}
