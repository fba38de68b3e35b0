import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppCanvas {
    static Image backgroundImage;
    static int selection;
    static String author;
    static int downloads;
    static int highscore;
    static Vector entryList;
    static String errorText;
    static Vector historyList;
    static Vector values;
    static String statusText;
    static Vector campaignNames;
    static String dataText;
    static String author2;
    public static final int GAP = 2;
    static byte minimapMode;
    static Vector achievements;
    public static final int ROW_COUNT = 7;
    static byte gridSize = 0;
    static int[][][] cellData;
    static int scrollOffset;
    static boolean busy;
    static int counter;
    static int[] counters;
    static int[] heightTable;
    static Graphics smallGraphics;
    public static final int PANEL_WIDTH = 112;
    static Image iconImage;
    static Image minimapImage;
    public static final int HIGH_NIBBLE_MASK = 61440;
    public static final int MARGIN = 5;
    public static final int LINE_HEIGHT = 18;
    public static final int PANEL_HEIGHT = 132;
    public static final int HEADER_HEIGHT = 22;
    static String[] lines;
    static int cursor;
    static String[] labels;
    static int state;
    static int[] indexBuffer;
    static int[] queueTimers;
    static String requestUrl;

    static void drawMinimap() {
        if (minimapImage == null) {
            return;
        }
        Game.resetGraphics();
        Game.graphics.setClip(0, 0, 176, 204);
        Game.graphics.getClipX();
        Game.graphics.getClipY();
        int clipWidth = Game.graphics.getClipWidth();
        int clipHeight = Game.graphics.getClipHeight();
        int width = minimapImage.getWidth();
        int height = minimapImage.getHeight();
        // A black fill is drawn whenever either dimension fits on screen, so the margins around a
        // centered map are cleared instead of keeping the previous frame.
        if (width <= clipWidth || height <= clipHeight) {
            Game.graphics.setColor(0, 0, 0);
            Game.graphics.fillRect(0, 0, clipWidth, clipHeight);
        }
        // a map smaller than the screen is centered, a larger one keeps its scroll offset within bounds
        if (width <= clipWidth) {
            // For example, a 128 px wide map on a 176 px clip gets an offset of 24, leaving 24 px
            // on each side.
            Game.keyState = clipWidth - width >> 1;
        } else {
            if (Game.keyState > 0) {
                Game.keyState = 0;
            }
            // The minimap uses 2 px per map unit, so the lowest offset shows the map's far edge.
            // With mapSize 100 (200 px) and a 176 px clip, the offset stays in -24..0.
            if (Game.keyState < clipWidth - Game.mapSize * 2) {
                Game.keyState = clipWidth - Game.mapSize * 2;
            }
        }
        if (height <= clipHeight) {
            Game.loadingStep = clipHeight - height >> 1;
        } else {
            if (Game.loadingStep > 0) {
                Game.loadingStep = 0;
            }
            if (Game.loadingStep < clipHeight - Game.mapSize * 2) {
                Game.loadingStep = clipHeight - Game.mapSize * 2;
            }
        }
        Game.graphics.translate(Game.keyState, Game.loadingStep);
        switch (minimapMode) {
            case 0: {
                Game.graphics.drawImage(minimapImage, 0, 0, 20);
                Game.graphics.setColor(65280);
                Game.graphics.drawRect(0, 0, width - 1, height - 1);
                break;
            }
            case 1: {
                Game.graphics.drawImage(minimapImage, 0, 0, 20);
                // Grid cells are 32 px, and the first column comes from the scroll offset. An
                // offset of -40 starts at column 1.
                for (byte cx = (byte) (-Game.keyState >> 5); cx < (byte) Math.max(-Game.keyState + 176 >> 5, gridSize); ++cx) {
                    for (byte cy = (byte) (-Game.loadingStep >> 5); cy < (byte) Math.max(-Game.loadingStep + 204 >> 5, gridSize); ++cy) {
                        Game.graphics.setColor(0, 100, 0);
                        Game.graphics.drawRect(cx << 5, cy << 5, 32, 32);
                        Game.graphics.setColor(0, 0, 250);
                        // Each bar is 5 px wide, stands on the cell's bottom row (y offset 31),
                        // and is one pixel tall per 256 units of the cell value. A value of 2560
                        // gives 10 px.
                        Game.graphics.fillRect((cx << 5) + 1, (cy << 5) + 31 - (cellData[cx][cy][2] >> 8), 5, cellData[cx][cy][2] >> 8);
                        Game.graphics.setColor(0, 250, 0);
                        Game.graphics.fillRect((cx << 5) + 7, (cy << 5) + 31 - (cellData[cx][cy][5] >> 8), 5, cellData[cx][cy][5] >> 8);
                        Game.graphics.setColor(250, 0, 0);
                        Game.graphics.fillRect((cx << 5) + 12, (cy << 5) + 31 - (cellData[cx][cy][6] >> 8), 5, cellData[cx][cy][6] >> 8);
                        Game.graphics.setColor(100, 0, 100);
                        Game.graphics.fillRect((cx << 5) + 17, (cy << 5) + 31 - (cellData[cx][cy][4] >> 8), 5, cellData[cx][cy][4] >> 8);
                        Game.graphics.setColor(100, 100, 100);
                        Game.graphics.fillRect((cx << 5) + 22, (cy << 5) + 31 - (cellData[cx][cy][3] >> 8), 5, cellData[cx][cy][3] >> 8);
                    }
                }
                break;
            }
        }
        // frame of the visible screen area
        Game.graphics.setColor(0, 200, 0);
        // Camera coordinates are world pixels. >>5 gives tiles and *2 gives minimap pixels, so
        // cameraX 320 maps to x 20. 176 x 204 is the screen area being framed.
        Game.graphics.drawLine((Game.cameraX >> 5) * 2, (Game.cameraY >> 5) * 2, (Game.cameraX + 176 >> 5) * 2, (Game.cameraY >> 5) * 2);
        Game.graphics.drawLine((Game.cameraX + 176 >> 5) * 2, (Game.cameraY >> 5) * 2, (Game.cameraX + 176 >> 5) * 2, (Game.cameraY + 204 >> 5) * 2);
        Game.graphics.drawLine((Game.cameraX + 176 >> 5) * 2, (Game.cameraY + 204 >> 5) * 2, (Game.cameraX >> 5) * 2, (Game.cameraY + 204 >> 5) * 2);
        Game.graphics.drawLine((Game.cameraX >> 5) * 2, (Game.cameraY + 204 >> 5) * 2, (Game.cameraX >> 5) * 2, (Game.cameraY >> 5) * 2);
        for (int side = 0; side < 2; ++side) {
            for (int i = 0; i < 50; ++i) {
                // A slot is empty when field 8 holds -1; each side has 50 slots.
                if (Game.cityData[side][8][i] != -1) {
                    if (side == 0) {
                        Game.graphics.setColor(0, 0, 220);
                    } else {
                        // In mode 0, side 1 entries are drawn only on tiles whose state is 2. The
                        // row coordinate is passed first.
                        if (minimapMode == 0 && Game.getTileState(Game.unitData[side][1][i] >> 5, Game.unitData[side][0][i] >> 5) != 2) {
                            continue;
                        }
                        Game.graphics.setColor(220, 0, 0);
                    }
                    // Entries of type 1 get a 4x4 square and all others an 8x8 one, both centered
                    // on the position.
                    if (Game.buffer[Game.cityData[side][0][i]] == 1) {
                        Game.graphics.fillRect((Game.unitData[side][0][i] >> 5) * 2 - 2, (Game.unitData[side][1][i] >> 5) * 2 - 2, 4, 4);
                    } else {
                        Game.graphics.fillRect((Game.unitData[side][0][i] >> 5) * 2 - 4, (Game.unitData[side][1][i] >> 5) * 2 - 4, 8, 8);
                    }
                }
            }
            for (int i = 0; i < 50; ++i) {
                // Only entries with bit 0 of field 11 set are drawn.
                if (Game.altTileData[side][8][i] != -1 && (Game.unitStats[side][11][i] & 1) != 0) {
                    if (side == 0) {
                        Game.graphics.setColor(0, 0, 220);
                    } else {
                        if (minimapMode == 0 && Game.getTileState(Game.unitStats[side][1][i] >> 5, Game.unitStats[side][0][i] >> 5) != 2) {
                            continue;
                        }
                        Game.graphics.setColor(220, 0, 0);
                    }
                    Game.graphics.fillRect((Game.unitStats[side][0][i] >> 5) * 2 - 2, (Game.unitStats[side][1][i] >> 5) * 2 - 2, 4, 4);
                }
            }
        }
        // The translation is undone before the HUD, which is drawn in screen coordinates.
        Game.graphics.translate(-Game.keyState, -Game.loadingStep);
        Game.drawIcon(3, 3, 0);
        // remainingTime is in milliseconds. It shows only from 1 s up, on red at 60 s or less and
        // on black above that.
        if (Game.remainingTime / 1000L > 0L) {
            if (Game.remainingTime / 1000L > 60L) {
                Game.graphics.setColor(0);
            } else {
                Game.graphics.setColor(16711680);
            }
            Game.graphics.fillRect(141, 2, 35, 9);
            Game.drawText(146, 3, formatTime(Game.remainingTime / 1000L), 1);
        }
        Game.drawCursor(Game.viewWidth, Game.viewHeight);
        Game.graphics.setClip(0, 0, 176, 204);
    }

    /**
     * The row comes first. The point is doubled in both axes, so (y=3, x=5) plots at (10, 6).
     */
    static void plotPixel(int y, int x) {
        if (smallGraphics == null) {
            return;
        }
        smallGraphics.fillRect(2 * x, 2 * y, 1, 1);
    }

    static void drawMarker(int x, int y, int i, int j) {
        int idx = j == 0 ? 35 : 43;
        Image img = Game.getImage(idx);
        if (img == null) {
            return;
        }
        Game.graphics.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
        // Adding a hash of the position to the blink tick keeps markers out of step. Only phases
        // 0..2 draw the overlay, shifted to -1..1, which gives offsets (-6,-3), (0,0) and (6,3).
        int f = ((Game.blinkTick >> 1) + 11 * Game.unitData[j][0][i] + 7 * Game.unitData[j][1][i]) & 15;
        if (f < 3) {
            f--;
            int dx = 6 * f;
            int dy = 3 * f;
            img = Game.getImage(26);
            Game.graphics.drawImage(img, x + dx, y + dy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    static void drawStatusBars(int x, int y, int i, int j) {

        int imgIdx = j == 0 ? 33 : 41;
        Image statusImg = Game.getImage(imgIdx);

        if (statusImg == null) {
            return;
        }

        // Each color uses a single channel, so dividing the int by 4, 3, 2 or 1 scales its
        // intensity. For example, 240 gives 60, 80, 120 and 240.
        int baseColor = j == 0 ? 240 : 15728640;

        int phaseCount = 4;
        // All 4 phases run unless field 3 is below 127 and field 4 is zero. Then the count is
        // proportional: 64 gives 64*4/127 = 2, and a value below 32 gives none.
        if (Game.cityData[j][3][i] < 127 && Game.cityData[j][4][i] == 0) {
            phaseCount = Game.cityData[j][3][i] * 4 / 127;
        }

        int phaseToOffset = Game.blinkTick;
        for (int phaseIdx = 0; phaseIdx < phaseCount; phaseIdx++) {
            int angle = (phaseToOffset + 4 * phaseIdx) * 4;
            Game.graphics.setColor(baseColor / (4 - phaseIdx));

            // Offsets are computed first and the lines drawn after the image, so the lines lie on
            // top of it.
            indexBuffer[phaseIdx] = (Game.sine(angle) >> 13);

            int rawOffset = Game.getOffset(angle) >> 13;
            queueTimers[phaseIdx] = rawOffset >= 0 ? rawOffset : -rawOffset;
        }

        Game.graphics.drawImage(
                statusImg,
                x,
                y,
                Graphics.HCENTER | Graphics.VCENTER
        );

        for (int phaseIdx = 0; phaseIdx < phaseCount; phaseIdx++) {
            Game.graphics.setColor(baseColor / (4 - phaseIdx));

            int lineHeight = queueTimers[phaseIdx];

            Game.graphics.drawLine(
                    x + indexBuffer[phaseIdx] - 2 - 8, // začiatok (X1)
                    y + 18 + indexBuffer[phaseIdx] - 8, // začiatok (Y1)
                    x + 22 + indexBuffer[phaseIdx] - 8, // koniec (X2)
                    y + indexBuffer[phaseIdx] - 2 - 8        // koniec (Y2)
            );
        }
    }

    static void checkPhase(int baseX, int baseY, int xx, int yy) {
        Image img = Game.getImage(25);
        if (img == null) {
            return;
        }
        // the blink frame is computed but nothing is drawn
        if ((((Game.blinkTick >> 3) & 15) == (((7 * xx + 11 * yy) ^ (17 * xx + 3 * yy)) & 15))) {
            int f = Game.blinkTick & 7;
            if (f > 3) {
                f = 7 - f;
            }
        }
    }

    static void fetchInfo(int id) {
        requestUrl = new StringBuffer().append("http://maps.example/levels/get.php?lang=en&phone=v600&nick=")
                .append(Game.playerName)
                .append("&cmd=inf&map=")
                .append(id)
                .toString();
        try {
            if (!openConnection(requestUrl)) {
                return;
            }
            String line = readInputLine();
            parseDetail(line);
        } catch (Exception ex) {
        }
    }

    // the answer holds '|'-terminated fields, seven per record
    static void parseDetail(String text) {
        // Every field is reset first, so a short answer leaves the missing fields at "" or 0.
        dataText = "";
        author2 = "";
        errorText = "";
        highscore = 0;
        statusText = "";
        author = "";
        downloads = 0;
        // Bytes after the last '|' are ignored. The last byte of temp is never written.
        byte[] buf = text.getBytes();
        byte[] temp = new byte[buf.length];
        int pos = 0;
        byte field = 0;
        for (int i = 0; i < buf.length; ++i) {
            byte cur = buf[i];
            // 124 is '|'.
            if (cur == 124) {
                String val = "";
                if (pos > 0) {
                    val = new String(temp, 0, pos);
                }
                byte b2 = field;
                field = (byte) (b2 + 1);
                // The index wraps modulo 7, so later records overwrite the same fields. A
                // non-numeric or empty field 3 or 6 makes Integer.valueOf throw. The catch in the
                // caller then keeps the fields already set, while the remaining fields stay at the
                // reset defaults.
                switch (b2) {
                    case 0: {
                        dataText = val;
                        break;
                    }
                    case 1: {
                        author2 = val;
                        break;
                    }
                    case 2: {
                        errorText = val;
                        break;
                    }
                    case 3: {
                        highscore = Integer.valueOf(val);
                        break;
                    }
                    case 4: {
                        statusText = val;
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
                field = (byte) (field % 7);
                pos = 0;
                continue;
            }
            if (pos < temp.length - 1) {
                temp[pos++] = cur;
            }
        }
    }

    static void fetchList() {
        requestUrl = new StringBuffer().append("http://maps.example/levels/get.php?lang=en&phone=v600&nick=")
                .append(Game.playerName)
                .append("&cmd=list").toString();
        try {
            if (!openConnection(requestUrl)) {
                return;
            }
            String line = readInputLine();
            parseList(line);
        } catch (Exception ex) {
        }
    }

    // the answer holds '|'-terminated fields, three per record
    static void parseList(String text) {
        // The lists are replaced on every call, even if parsing stops partway.
        campaignNames = new Vector();
        entryList = new Vector();
        historyList = new Vector();
        values = new Vector();
        byte[] buf = text.getBytes();
        // A field longer than 511 bytes is cut to 511.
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
                byte b2 = field;
                field = (byte) (b2 + 1);
                // Each record appends to every list, keeping their indices aligned. A bad number
                // in field 1 stops the parse after campaignNames has already grown.
                switch (b2) {
                    case 0: {
                        campaignNames.addElement(val);
                        break;
                    }
                    case 1: {
                        entryList.addElement(Integer.valueOf(val));
                        break;
                    }
                    case 2: {
                        historyList.addElement(val);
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

    static void refreshEntries() {
        // busy is held for the whole rebuild, and another caller spins here until it clears.
        while (busy) {
        }
        busy = true;
        achievements.removeAllElements();
        addEntry(3, -1, -1, -1, spyBonus());
        addEntry(4, -1, -1, -1, fortBonus());
        addEntry(5, -1, -1, -1, radarBonus());
        addEntry(6, -1, -1, -1, workerBonus());
        addEntry(7, -1, -1, -1, tankBonus());

        addEntry(0, -1, -1, -1, healthBonus());
        addEntry(1, -1, -1, -1, armorBonus());
        addEntry(2, -1, -1, -1, shieldBonus());
        for (int i = 0; i < 50; ++i) {
            if (Game.altTileData[1][8][i] != -1) {
                addEntry(10, -1, -1, i, repairCost(i));
            }
        }
        for (int i = 0; i < 50; ++i) {
            if (Game.cityData[1][8][i] != -1) {
                addEntry(11, -1, -1, i, attackBonus(i));
            }
        }
        for (int i = 0; i < 50; ++i) {
            if (Game.cityData[1][8][i] != -1) {
                addEntry(12, -1, -1, i, unitRate(i));
            }
        }
        for (int i = 0; i < gridSize; ++i) {
            for (int j = 0; j < gridSize; ++j) {
                try {
                    // Each cell has its own try, so one failing cell does not stop the rest. The
                    // fourth argument is 10 + field 3 / 4.
                    addEntry(8, i, j, 10 + cellData[i][j][3] / 4, cellIncome(i, j));
                } catch (Exception ex) {
                }
            }
        }
        for (int i = 0; i < 8; ++i) {
            addEntry(9, -1, -1, i, trainingRate(i));
        }
        for (int i = 0; i < achievements.size(); ++i) {
        }
        busy = false;
    }

    static void centerView() {
        // Subtracting the offsets turns the view position into minimap pixels. <<5 and /2 convert
        // back to world pixels at 16 per minimap pixel, so 60 with offset -20 gives 80, then 1280.
        Game.setViewCenter((Game.viewWidth - Game.keyState << 5) / 2, (Game.viewHeight - Game.loadingStep << 5) / 2);
        Game.changeState(3);
    }

    /**
     * Draws a peaked outline: two slopes from (x, y), two 5 px sides, and a 10 px base at y + 10.
     */
    static void drawCross(int x, int y) {
        drawShadowLine(x, y, -5, 5);
        drawShadowLine(x, y, 5, 5);
        drawShadowLine(x - 5, y + 5, 0, 5);
        drawShadowLine(x + 5, y + 5, 0, 5);
        drawShadowLine(x - 5, y + 10, 10, 0);
    }

    /**
     * The counter stays in 0 .. heightTable[i]-1, and a step outside that range is ignored.
     * Counters 1 and 2 also apply their new value.
     */
    static void adjustCounter(int i, int d) {

        int newVal = counters[i] + d;

        if (newVal < 0) {
            return;
        }
        if (newVal >= heightTable[i]) {
            return;
        }

        counters[i] = newVal;

        if (i == 1) {
            setLevel(newVal);
        }

        if (i == 2) {
            Game.applyDifficulty();
        }
    }

    /**
     * The black copy, 1 px right and down, is drawn first so the green line lies over its shadow.
     */
    static void drawShadowLine(int x1, int y1, int dx, int dy) {
        Game.graphics.setColor(0);
        Game.graphics.drawLine(x1 + 1, y1 + 1, x1 + dx + 1, y1 + dy + 1);
        Game.graphics.setColor(65280);
        Game.graphics.drawLine(x1, y1, x1 + dx, y1 + dy);
    }

    /**
     * The record holds the opcode in slot 0 and its int arguments from slot 1. End of stream adds
     * nothing. An unknown opcode is still stored, with no arguments.
     */
    static void parseAction(DataInputStream stream, StageScript mission) throws Exception {
        byte cmd = 0;
        try {
            cmd = stream.readByte();
        } catch (Exception ex) {
            return;
        }
        mission.actions[mission.actionCount][0] = cmd;
        int nArgs = 0;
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
        readInts(stream, mission.actions[mission.actionCount], 1, nArgs);
        ++mission.actionCount;
    }

    /**
     * (a, b) is a grid cell whose center is at a*8+4. Rings of growing radius d are searched, and
     * the first position with room for distance+2 is returned, packed row first. At d = 0 the
     * loops are empty. The result is -1 if nothing is found within mapSize/2.
     */
    static short findNearestCell(int a, int b, int distance) {
        int j;
        int cy = b * 8 + 4;
        int cx = a * 8 + 4;
        for (int d = 0; d < Game.mapSize / 2; ++d) {
            for (j = cx - d; j < cx + d; ++j) {
                if (Game.canMoveTo(cy - d - 1, j - 1, distance + 2, distance + 2)) {
                    return packShort(cy - d, j);
                }
                if (!Game.canMoveTo(cy + d - 1, j - 1, distance + 2, distance + 2)) {
                    continue;
                }
                return packShort(cy + d, j);
            }
            for (j = cy - d; j < cy + d; ++j) {
                if (Game.canMoveTo(j - 1, cx - d - 1, distance + 2, distance + 2)) {
                    return packShort(j, cx - d);
                }
                if (!Game.canMoveTo(j - 1, cx + d - 1, distance + 2, distance + 2)) {
                    continue;
                }
                return packShort(j, cx + d);
            }
        }
        return -1;
    }

    static short findBestCell() {
        int bestRatio = -1;
        int bx = -1;
        int by = -1;
        for (int a = 0; a < gridSize; ++a) {
            for (int b = 0; b < gridSize; ++b) {
                // The ratio is field 0 * 256 / (field 2 + 1); the +1 keeps empty cells from
                // dividing by zero. Ties keep the first cell, and with no cells the search starts
                // from (-1, -1).
                if ((cellData[a][b][0] << 8) / (cellData[a][b][2] + 1) <= bestRatio) {
                    continue;
                }
                bx = a;
                by = b;
                bestRatio = (cellData[a][b][0] << 8) / (cellData[a][b][2] + 1);
            }
        }
        return findNearestCell(bx, by, Game.buffer[3] + 1);
    }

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
        return findNearestCell(bx, by, Game.buffer[6] + 1);
    }

    static short findCellByArea() {
        int bestScore = -1;
        int bx = -1;
        int by = -1;
        for (int a = 0; a < gridSize; ++a) {
            for (int b = 0; b < gridSize; ++b) {
                // The score is (f2+1)*(f5+1)/(f6+1). For example, 3, 1, 0 gives 4*2/1 = 8.
                if ((cellData[a][b][2] + 1) * (cellData[a][b][5] + 1) / (cellData[a][b][6] + 1) <= bestScore) {
                    continue;
                }
                bx = a;
                by = b;
                bestScore = (cellData[a][b][2] + 1) * (cellData[a][b][5] + 1) / (cellData[a][b][6] + 1);
            }
        }
        return findNearestCell(bx, by, Game.buffer[4] + 1);
    }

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
        return findNearestCell(bx, by, Game.buffer[5] + 1);
    }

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
        return findNearestCell(bx, by, Game.buffer[7] + 1);
    }

    /**
     * This is the mean cell position weighted by field 2, with +1 in the divisor. If every weight
     * is zero, the result is cell (0, 0), packed as (4, 4).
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
        // The first packed value comes from the j-weighted mean and the second from the i-weighted
        // mean, matching the row-first packing used elsewhere.
        long x = ysum / (fsum + 1L);
        long y = xsum / (fsum + 1L);
        return packShort((int) (x * 8L + 4L), (int) (y * 8L + 4L));
    }

    static int findSlotForRank(int rank) {
        int tt = 3;
        // Ranks 3 and above look for type 4, lower ranks for type 3.
        if (rank >= 3) {
            tt = 4;
        }
        return findUnitByType(tt);
    }

    static String getSmsHelpText() {
        return "Send an SMS to +40-000-000000 with text: 11209009";
    }

    /**
     * The arguments are tiles, row first, and are scaled to pixels. Only side-1 entries with field
     * 0 equal to 0 count. The nearest one with field 5 = 0 wins, otherwise the nearest with field
     * 5 of 1 or 7, otherwise -1.
     */
    static int findNearestUnit(int dY, int dX) {
        long bestDist1 = Long.MAX_VALUE;
        long bestDist2 = Long.MAX_VALUE;
        int index1 = -1;
        int index2 = -1;
        dX <<= 5;
        dY <<= 5;
        for (int i = 0; i < 50; ++i) {
            if (Game.altTileData[1][8][i] == -1 || Game.altTileData[1][0][i] != 0) {
                continue;
            }
            long distSq = (Game.unitStats[1][0][i] - dX) * (Game.unitStats[1][0][i] - dX)
                    + (Game.unitStats[1][1][i] - dY) * (Game.unitStats[1][1][i] - dY);
            if (Game.altTileData[1][5][i] == 0 && distSq < bestDist1) {
                index1 = i;
                bestDist1 = distSq;
            }
            if (Game.altTileData[1][5][i] != 1
                    && Game.altTileData[1][5][i] != 7
                    || distSq >= bestDist2) {
                continue;
            }
            index2 = i;
            bestDist2 = distSq;
        }
        return index1 != -1 ? index1 : index2;
    }

    static void parseCondition(DataInputStream stream,
            StageScript mission) throws Exception {
        byte cmd = 0;
        try {
            cmd = stream.readByte();
        } catch (Exception ex) {
            return;
        }
        // Condition arguments are read as bytes, while action arguments are read as ints.
        mission.conditions[mission.conditionCount][0] = cmd;
        int nArgs = 0;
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
        readBytes(stream, mission.conditions[mission.conditionCount], 1, nArgs);
        ++mission.conditionCount;
    }

    static int findUnitByType(int subtype) {
        for (int i = 0; i < 50; ++i) {
            // Only a slot with field 4 at 0 and field 3 at its maximum of 127 matches.
            if (Game.cityData[1][8][i] == -1
                    || Game.cityData[1][0][i] != subtype
                    || Game.cityData[1][4][i] != 0
                    || Game.cityData[1][3][i] != 127) {
                continue;
            }
            return i;
        }
        return -1;
    }

    static void parseUnit(DataInputStream stream) throws Exception {
        // Five strings fill the current row, then the row index advances.
        readStrings(stream, Game.cellNames[Game.lastSelect], 0, 5);
        ++Game.lastSelect;
    }

    static void parseRule(DataInputStream stream) throws Exception {
        Game.descriptions[Game.descriptionIndex] = readShortUtf(stream);
        Game.descriptions[Game.descriptionIndex] = "请按要求来做";
        ++Game.descriptionIndex;
    }

    /**
     * If all five counts are non-zero, every counter is cleared and slot 0 is reused.
     */
    static int findFreeSlot() {
        for (int i = 0; i < 5; ++i) {
            if (Game.attackCounts[i] == 0) {
                return i;
            }
        }
        clearCounters();
        return 0;
    }
}
