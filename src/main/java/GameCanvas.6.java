import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * 游戏画布 — 核心游戏渲染与逻辑类
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int repeatDelay;
    public static int pressDelay;
    static byte[] capacities;
    static Graphics graphics;
    public static final byte[] buffer;
    static short[][][] unitData;
    static int[] levelIndex2;

    static int cursorX, cursorY;

    public static final int BUFFER_SIZE = 1024;

    public static final int MODE_NONE = 0;

    static byte[][] mapTiles;

    static int mapSize;

    public static final int TILE_BITS = 16;

    public static final int MAX_TICKS = 100;

    static int hudY;
    static byte[][] tileFlags;
    static int viewX, viewY;
    static Vector effectList;

    static Vector messages;
    static int messageTimer;

    static int keyState;
    static int animTimer;

    public static final int GRID_COLUMNS = 6;

    public static final int MODE_NONE2 = 0;

    public static final int COLUMN_THREE = 3;

    public static int[] cityLevel;

    static int frameCounter;

    static byte[] slots;

    public static final byte[] unitSizes;

    static int[][] distanceTable;

    static short[][][] unitStats;
    static int[] armyCount;

    static int[] unitAnim;

    static GameCanvas instance;

    static Thread gameThread2;
    static boolean running;
    static boolean audioActive;

    static byte[][][] cityData;

    static boolean autoPlay;

    static boolean paused;


    static boolean inBattle;
    static byte[][][] altTileData;
    static int[] scores;

    public static final int[] ANGLES;

    static int arrowCount;
    static int countdown;

    public static final int RETRY_LIMIT = 3;
    static byte[] charMap;
    static int[] loadedGroup;
    static int aimTimer;
    static int hintTimer;
    static int scrollX, scrollY;

    static int phase;
    public static final int[] STEP_TABLE;
    static int[][] attackQueue;
    static int pendingEvents;
    static int gameState;

    static int[][] sprites;
    static String[] labels;
    static int frameCount2;
    static int cameraX;

    static boolean isPaused;
    static InputStream resourceStream;

    public static int lastKey;
    public static int keyBits;

    static long frameBudget;
    public long lastPressTime;
    public long lastReleaseTime;
    static int currentKey;
    static int currentOrder;
    static int entryCount;
    static byte chunkSize;
    public static final int HEIGHT_MARK = 186;
    static byte[][][] entryData;
    static byte[][] entryBounds;

    /**
     * 绘制状态栏
     */
    static void drawStatusBar() {
        if (frameCount2 % 2 == 0) {
            AppCanvas.updateAnimation();
        }

        AppCanvas.drawHalo(cameraX + 0 + 140, 60, 0, 4);

        graphics.drawImage(getImage(46), cameraX + 0, 134, Graphics.BOTTOM | Graphics.LEFT);

        if (phase > 0) {
            drawSpotlight();
        }
        // scrollY >> TILE_BITS is the integer part. The object appears only after 100 frames and
        // while that part is below 80.
        if (frameCount2 > 100 && scrollY >> TILE_BITS < 80) {
            drawFlyingObject();
        }
        if (phase == 0) {
            updateBubbles();
        }
        graphics.drawImage(getImage(45), cameraX + 0, 164, Graphics.BOTTOM | Graphics.LEFT);
        drawAnimFrame();

        // When phase > 0, the screen leaves phase+10 frames later.
        if (phase > 0 && frameCount2 > phase + 10) {
            setScreen(1);
        }
    }

    /**
     * 绘制引导页
     */
    static void drawIntro() {
        if (frameCount2 < 8) {
            // Fades from gray 0xE0 at frame 0 down to black at frame 7, with equal channels.
            int brightness = (7 - frameCount2) * 0x20;
            graphics.setColor((brightness << 16) | (brightness << 8) | brightness);
            graphics.fillRect(0, 40, 176, 124);
        }
        drawWorld(pendingEvents);
        // Starting at -300, this reaches 0 after 75 frames and then stops.
        if (pendingEvents < 0) {
            pendingEvents += 4;
        }
    }

    static void drawTile(int x, int y) {
        drawClipped(getImage(15), x, y, 0, 0, 32, 32);
    }

    /**
     * 绘制世界（在纵向偏移位置）
     */
    static void drawWorld(int i) {
        for (int i2 = 0; i2 < attackQueue.length; i2++) {
            int[] iArr = attackQueue[i2];
            for (int i3 = 0; i3 < iArr.length; i3++) {
                // Background cells are 32 pixels, and only value 1 draws a tile.
                int i4 = i3 * 32;
                int i5 = i + (i2 * 32);
                if (iArr[i3] == 1) {
                    drawTile(i4, i5);
                }
            }
        }
        for (int i6 = 0; i6 < sprites.length; i6++) {
            int[] iArr2 = sprites[i6];
            // Sprite rows are {image, column, row, srcX, srcY, width, height}, with positions in
            // 16-pixel cells.
            drawClipped(getImage(iArr2[0]), iArr2[1] * TILE_BITS, i + (iArr2[2] * TILE_BITS), iArr2[3], iArr2[4], iArr2[5], iArr2[6]);
        }
    }

    static void drawCountdown() {
        if (getImage(47) == null) {
            return;
        }
        if (arrowCount > 0) {
            drawHighlight(88, 102, arrowCount * 20);
        }
        animateParity(0);
        graphics.drawImage(getImage(47), 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        animateParity(1);
        if (arrowCount > 0) {
            drawHighlight(88, 102, arrowCount * 10);
        }
        if (countdown > 0) {
            // Spawns every countdown frames and shortens the interval when the quotient is a
            // multiple of 3. At 0, arrowCount rises each frame, and after 16 frames the screen
            // switches.
            if (frameCount2 % countdown == 0) {
                spawnAtRandom();
                if ((frameCount2 / countdown) % 3 == 0) {
                    countdown--;
                }
            }
        } else {
            arrowCount++;
            if (arrowCount > 15) {
                setScreen(2);
            }
        }
    }

    /**
     * 切换场景
     */
    static void setScreen(int i) {
        flushBuffer();
        gameState = i;
        frameCount2 = 0;
        if (i == 0) {
            // These are fixed point with 16 fraction bits: -48, -18, 2 and 0.5 in whole units.
            scrollX = -3145728;
            scrollY = -1179648;
            aimTimer = 131072;
            hintTimer = 32768;
            clearBubbles();
            phase = 0;
        } else if (i == 1) {
            resetSlots();
        } else if (i == 2) {
            pendingEvents = -300;
        }
        // i must index labels.
        AppCanvas.initTypewriter(0, 164, 176, 40, labels[i], 0);
    }

    /**
     * 重试：重新开始
     */
    static void retry() {
        resetGame();
    }

    static void drawClipped(Image image, int i, int i2, int i3, int i4, int i5, int i6) {
        // The clip is limited to the 176x124 play area, then to the destination rectangle. The
        // source offset (i3, i4) lands at (i, i2), and the full 176x204 clip is restored
        // afterwards.
        graphics.setClip(cameraX + 0, 40, 176, 124);
        graphics.clipRect(cameraX + i, i2, i5, i6);
        graphics.drawImage(image, (cameraX + i) - i3, i2 - i4, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * 重置游戏状态到开始画面
     */
    static void resetGame() {
        resetCursor();
        setScreen(0);
        changeState(11);
        autoPlay = false;
        frameBudget = 100;
    }

    /**
     * 游戏结束场景更新
     */
    static void updateStage() {
        if (currentKey == 8 || currentKey == 14) {
            resetCursor();
            // Waits 4 frames so a key held from the previous screen does not restart the game.
            if (frameCount2 > 4) {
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
    static boolean isAreaBlocked(int i, int i2) {
        // Positions are in 1/32 tile units. The footprint is a square of b tiles from the size
        // table.
        int i3 = unitData[i2][1][i] >> 5;
        int i4 = unitData[i2][0][i] >> 5;
        byte b = buffer[cityData[i2][0][i]];
        for (int i5 = i3; i5 < i3 + b; i5++) {
            for (int i6 = i4; i6 < i4 + b; i6++) {
                if (getTileClass(i5, i6) == 2) {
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
    static boolean canPlaceBlock(int x, int y, int i3, int i4) {
        // Rejects placements that run off the map before scanning cells. Cells of tile class 0
        // also fail.
        if (x < 0 || x > mapSize - i3 || y < 0 || y > mapSize - i4) {
            return false;
        }
        for (int i5 = y; i5 < y + i3; i5++) {
            for (int i6 = x; i6 < x + i4; i6++) {
                if (!isWalkable(i6, i5) || getTileClass(i6, i5) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查起点在图内且区域可通行
     */
    static boolean canMoveTo(int x, int y, int i3, int i4) {
        // Only the origin is bounds-checked. Cells beyond the map fail through isWalkable.
        if (!inBounds(x, y)) {
            return false;
        }
        for (int i5 = y; i5 < y + i3; i5++) {
            for (int i6 = x; i6 < x + i4; i6++) {
                if (!isWalkable(i6, i5)) {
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
        // Returns false only for 1, 2 and 16.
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
    static boolean isOnScreen(int i, int i2, int i3) {
        // The viewport is 176x136, widened by margin i3 on every side. Edges are inclusive.
        if (i < viewX - i3) {
            return false;
        }
        if (i > viewX + 176 + i3) {
            return false;
        }
        if (i2 < viewY - i3) {
            return false;
        }
        return i2 <= (viewY + 136) + i3;
    }

    /**
     * 判断坐标是否在视口内
     */
    static boolean isVisible(int x, int y) {
        return isOnScreen(x, y, 0);
    }

    static boolean onBoundary(int i, int i2) {
        for (int i3 = entryCount - 1; i3 >= 0; i3--) {
            // True when the point lies on the edge of any entry's 7x7 square (offsets 0..6). Width
            // and height are not used.
            if ((i == entryBounds[i3][0] && i2 >= entryBounds[i3][1] && i2 <= entryBounds[i3][1] + 6) || (i == entryBounds[i3][0] + 6 && i2 >= entryBounds[i3][1] && i2 <= entryBounds[i3][1] + 6) || ((i2 == entryBounds[i3][1] && i >= entryBounds[i3][0] && i <= entryBounds[i3][0] + 6) || (i2 == entryBounds[i3][1] + 6 && i >= entryBounds[i3][0] && i <= entryBounds[i3][0] + 6))) {
                return true;
            }
        }
        return false;
    }

    static boolean isBlockedUnit(int i, int i2) {
        return getTileClass(unitStats[i2][1][i] >> 5, unitStats[i2][0][i] >> 5) == 2;
    }

    static boolean isBlockedAt(int i, int i2) {
        return getTileClass(i2 >> 5, i >> 5) == 2;
    }

    static void closeResource() {
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
        resourceStream = null;
        System.gc();
    }

    static void openResource(String str) {
        try {
            resourceStream = instance.getClass().getResourceAsStream(str);
        } catch (Exception e) {
        }
    }

    static byte[] readResource() {
        try {
            int read = resourceStream.read();
            // The length prefix is two bytes, low byte first. Example: 0x10 then 0x02 gives 0x0210
            // = 528 bytes. Any exception returns null.
            int read2 = (resourceStream.read() << 8) + read;
            byte[] bArr = new byte[read2];
            AppCanvas.readBytesFully(resourceStream, bArr, 0, read2);
            return bArr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 单位分离逻辑
     */
    static void separateUnits(int i, int i2) {
        byte b = unitSizes[altTileData[i2][0][i]];
        for (int i3 = 0; i3 < 2; i3++) {
            for (int i4 = 0; i4 < 50; i4++) {
                // Only units whose row 8 is not -1 push. Both sides' 50 units are scanned,
                // skipping this unit and the unit at index row 6 on either side.
                if (altTileData[i2][8][i] != -1 && ((i4 != i || i3 != i2) && ((i4 != altTileData[i2][6][i] || i3 != (byte) (1 - i2)) && (i4 != altTileData[i2][6][i] || i3 != i2)))) {
                    int i5 = unitStats[i2][0][i] - unitStats[i3][0][i4];
                    int i6 = unitStats[i2][1][i] - unitStats[i3][1][i4];
                    if (Math.abs(i5) <= b && Math.abs(i6) <= b) {
                        // Push strength is b*b/(d*d+1); the +1 keeps units on the same spot from
                        // dividing by zero. The parity of row 8 adds +1 to one axis and -1 to the
                        // other. Example: b=8, dx=3, dy=0, even value gives x push (3-1)*64/10=12
                        // and y push 1*64/10=6.
                        int i7 = (i5 >= 0 ? 1 : -1) * (Math.abs(i5) + (2 * (altTileData[i2][8][i] % 2)) + (-1)) * b * b / (i5 * i5 + i6 * i6 + 1);
                        int i8 = (i6 >= 0 ? 1 : -1) * (Math.abs(i6) + (2 * ((altTileData[i2][8][i] + 1) % 2)) + (-1)) * b * b / (i5 * i5 + i6 * i6 + 1);
                        // Equal and opposite changes go to rows 9 and 10 of both units, so each
                        // pair pushes apart symmetrically.
                        unitStats[i2][9][i] = (short) (unitStats[i2][9][i] + i7);
                        unitStats[i2][10][i] = (short) (unitStats[i2][10][i] + i8);
                        unitStats[i3][9][i4] = (short) (unitStats[i3][9][i4] - i7);
                        unitStats[i3][10][i4] = (short) (unitStats[i3][10][i4] - i8);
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
        if (mappedKey == -20) mappedKey = Canvas.KEY_NUM5;

        // 暂停状态下只响应动作码15
        int actionCode = getKeyAction(mappedKey);
        if (isPaused && actionCode != 15) {
            return;
        }

        if (actionCode != 0) {
            // 记录按下位
            keyBits |= 1 << actionCode;
        }
        // 延时内再次按下同一键 → 生成 0x2000 事件
        if (lastKey == mappedKey && (System.currentTimeMillis() - lastPressTime) < pressDelay && (System.currentTimeMillis() - lastReleaseTime) < pressDelay) {
            pushQueue(withKeyFlags(mappedKey, 0x2000));
            lastPressTime = System.currentTimeMillis();
            return;
        }
        pushQueue(withKeyFlags(mappedKey, 0x8000)); // 单按按下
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
            // OR then XOR always clears the bit, whether or not the press was recorded.
            keyBits |=  (1 << actionCode);
            keyBits ^=  (1 << actionCode);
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
        audioActive = false;
        // Busy-waits until running is cleared. audioActive is dropped first.
        while (running) {
        }
        gameThread2 = null;
        System.gc();
        adjustCount(false);
    }

    /**
     * 加载数据
     */
    static void loadDataFile() throws Exception {
        DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream("/res/f.dat"));
        AppCanvas.readBytesFully(dataInputStream, charMap, 0, charMap.length);
        dataInputStream.close();
    }

    static void loadGroup(int[] iArr, String str) {
        // Reference comparison: the same array is a no-op, but an equal array with a different
        // reference reloads.
        if (iArr == loadedGroup) {
            return;
        }
        adjustCount(true);
        // The ANGLES group is never released here.
        if (loadedGroup != null && loadedGroup != ANGLES) {
            releaseImages(loadedGroup);
        }
        if (iArr == null) {
            adjustCount(false);
            return;
        }
        loadImages(iArr, str);
        adjustCount(false);
    }

    static void loadImages(int[] iArr, String str) {
        adjustCount(true);
        openResource(str);
        // All records are read and the stream closed before any decoding. The number of records
        // must match iArr.length, in the same order.
        byte[][] bArr = new byte[iArr.length][];
        for (int i = 0; i < iArr.length; i++) {
            bArr[i] = readResource();
            flushRepaint();
        }
        closeResource();
        for (int i2 = 0; i2 < iArr.length; i2++) {
            // The old image is dropped and collected before the new one is created, so both never
            // sit in memory together.
            AppCanvas.iconImages[iArr[i2]] = null;
            System.gc();
            AppCanvas.iconImages[iArr[i2]] = Image.createImage(bArr[i2], 0, bArr[i2].length);
            bArr[i2] = null;
            System.gc();
            flushRepaint();
        }
        bArr = null;
        System.gc();
        loadedGroup = iArr;
        adjustCount(false);
    }

    static void unloadGroup(int[] iArr) {
    }

    /**
     * 读取 Leveldata
     */
    static void readEntries(DataInputStream dataInputStream, boolean z) {
        try {
            // With z false, the header allocates arrays. With z true, the stored counts and bounds
            // are reused and the same bytes are read and discarded.
            if (!z) {
                entryCount = dataInputStream.readByte();
                entryData = new byte[entryCount][][];
                entryBounds = new byte[entryCount][4];
            } else {
                dataInputStream.readByte();
            }
            for (int i = 0; i < entryCount; i++) {
                byte readByte = dataInputStream.readByte();
                byte readByte2 = dataInputStream.readByte();
                byte readByte3 = dataInputStream.readByte();
                byte readByte4 = dataInputStream.readByte();
                if (!z) {
                    // Each entry holds a header of x, y, width, height, followed by height rows of
                    // width bytes.
                    entryData[i] = new byte[readByte4][readByte3];
                    entryBounds[i][0] = (byte) readByte;
                    entryBounds[i][1] = (byte) readByte2;
                    entryBounds[i][2] = (byte) readByte3;
                    entryBounds[i][3] = (byte) readByte4;
                }
            }
            for (int i2 = 0; i2 < entryCount; i2++) {
                byte b = entryBounds[i2][0];
                byte b2 = entryBounds[i2][1];
                byte b3 = entryBounds[i2][2];
                byte b4 = entryBounds[i2][3];
                for (int i3 = b2; i3 < b2 + b4; i3++) {
                    if (!z) {
                        AppCanvas.readBytesFully(dataInputStream, entryData[i2][i3 - b2], 0, b3);
                    } else {
                        AppCanvas.readBytesFully(dataInputStream, new byte[b3], 0, b3);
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
        if (!inBounds(x, y)) {
            return false;
        }
        // A cell holds at most 3 placements.
        if (countAt(x, y) >= 3) {
            return false;
        }
        setCellBits(x, y, 1);
        return true;
    }

    static void drawUnits(int i) {
        clearSlots(i, 0);
        for (byte b = 0; b < 12; b = (byte) (b + 1)) {
            // 12 slots; -1 marks an empty one.
            if (slots[b] != -1) {
                addQueueEntry(slots[b], 0, i);
            }
        }
    }

    /**
     * 键码加标志位
     */
    static int withKeyFlags(int i, int i2) {
        if (i < 0) {
            // Negative key codes are moved up into the 0..0xEFF range so the flag bits
            // 0x1000-0x8000 stay free. Example: -1 becomes 3839. Codes must stay below 0x1000.
            i = 3840 + i;
        }
        return i | i2;
    }

    /**
     * 移动光标，到边缘时滚动视口
     */
    static void scrollBy(int i, int i2) {
        // The cursor moves freely inside x 26..150 and y 26..110. Pushing outward at an edge
        // scrolls the view instead. A step may carry the cursor slightly past the limit.
        if ((cursorX >= 150 || i <= 0) && (cursorX <= 26 || i >= 0)) {
            viewX += i;
        } else {
            cursorX += i;
        }
        if ((cursorY >= 110 || i2 <= 0) && (cursorY <= 26 || i2 >= 0)) {
            viewY += i2;
        } else {
            cursorY += i2;
        }
    }

    /**
     * 移动单位逻辑
     */
    static boolean moveUnit(int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i3 - unitStats[i2][0][i];
        int i8 = i4 - unitStats[i2][1][i];
        short s = unitStats[i2][0][i];
        short s2 = unitStats[i2][1][i];
        int i9 = s2 >> 5;
        int i10 = s >> 5;
        int i11 = (s >> 5) >> 3;
        int i12 = (s2 >> 5) >> 3;
        int i13 = distanceTable[altTileData[i2][0][i]][i2] >> 5;
        int i14 = -1;
        int i15 = -1;
        // Arrival is a strict squared-distance test against radius i6, so no step is taken once
        // inside it.
        if ((i7 * i7) + (i8 * i8) < i6 * i6) {
            return true;
        }
        if (i7 == 0) {
            unitStats[i2][1][i] = (short) (unitStats[i2][1][i] + (i8 > 0 ? i5 : -i5));
            altTileData[i2][2][i] = i8 > 0 ? (byte) 1 : (byte) 5;
            int i16 = unitStats[i2][1][i] >> 5;
            int i17 = s >> 5;
            // Only side 0 updates the circle mask, and only when the unit changes 32-unit tile.
            if ((i16 != i9 || i17 != i10) && i2 == 0) {
                applyCircleMask(i9, i10, i16, i17, i13, i13);
            }
        } else if (i8 == 0) {
            unitStats[i2][0][i] = (short) (unitStats[i2][0][i] + (i7 > 0 ? i5 : -i5));
            altTileData[i2][2][i] = i7 > 0 ? (byte) 7 : (byte) 3;
            int i18 = s2 >> 5;
            int i19 = unitStats[i2][0][i] >> 5;
            if ((i18 != i9 || i19 != i10) && i2 == 0) {
                applyCircleMask(i9, i10, i18, i19, i13, i13);
            }
        } else if (Math.abs(i7) < Math.abs(i8)) {
            unitStats[i2][1][i] = (short) (unitStats[i2][1][i] + (i8 > 0 ? i5 : -i5));
            // The dominant axis moves a full step i5 and the other is scaled by the ratio.
            // Example: dx=10, dy=40, step 4 gives y+4, x+1. Small ratios truncate to 0.
            unitStats[i2][0][i] = (short) (unitStats[i2][0][i] + ((i7 >= 0 ? 1 : -1) * Math.abs((i7 * i5) / i8)));
            int i20 = unitStats[i2][1][i] >> 5;
            int i21 = unitStats[i2][0][i] >> 5;
            if ((i20 != i9 || i21 != i10) && i2 == 0) {
                applyCircleMask(i9, i10, i20, i21, i13, i13);
            }
            if (Math.abs(i7) << 1 <= Math.abs(i8)) {
                altTileData[i2][2][i] = i8 > 0 ? (byte) 1 : (byte) 5;
            } else if (i7 > 0 && i8 > 0) {
                altTileData[i2][2][i] = 0;
            } else if (i7 < 0 && i8 > 0) {
                altTileData[i2][2][i] = 2;
            } else if (i7 < 0 && i8 < 0) {
                altTileData[i2][2][i] = 4;
            } else if (i7 > 0 && i8 < 0) {
                altTileData[i2][2][i] = 6;
            }
        } else {
            unitStats[i2][0][i] = (short) (unitStats[i2][0][i] + (i7 > 0 ? i5 : -i5));
            unitStats[i2][1][i] = (short) (unitStats[i2][1][i] + ((i8 >= 0 ? 1 : -1) * Math.abs((i5 * i8) / i7)));
            int i22 = unitStats[i2][1][i] >> 5;
            int i23 = unitStats[i2][0][i] >> 5;
            if ((i22 != i9 || i23 != i10) && i2 == 0) {
                applyCircleMask(i9, i10, i22, i23, i13, i13);
            }
            if (Math.abs(i8) << 2 <= Math.abs(i7)) {
                altTileData[i2][2][i] = i7 > 0 ? (byte) 7 : (byte) 3;
            } else if (i7 > 0 && i8 > 0) {
                altTileData[i2][2][i] = 0;
            } else if (i7 < 0 && i8 > 0) {
                altTileData[i2][2][i] = 2;
            } else if (i7 < 0 && i8 < 0) {
                altTileData[i2][2][i] = 4;
            } else if (i7 > 0 && i8 < 0) {
                altTileData[i2][2][i] = 6;
            }
        }
        int i24 = unitStats[i2][0][i] >> 5;
        int i25 = unitStats[i2][1][i] >> 5;
        int i26 = i24 >> 3;
        int i27 = i25 >> 3;
        // Sectors are 8 tiles wide. Crossing one applies the penalty to the old sector before the
        // bonus to the new one.
        if (i26 != i11 || i27 != i12) {
            AppCanvas.applyPenalty(i, i2, i11, i12);
            AppCanvas.applyBonus(i, i2, i26, i27);
        }
        separateUnits(i, i2);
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
        effectList.addElement(new Integer(color));
        messageTimer = 1200;
        // Only the last 10 messages are kept, and effectList stays parallel to messages.
        if (messages.size() > 10) {
            messages.removeElementAt(0);
            effectList.removeElementAt(0);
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
            renderGame(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
