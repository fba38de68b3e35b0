import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static Graphics graphics;
    public static final byte[] buffer;
    static short[][][] unitData;
    static int[] bestScores;
    public static final int NO_SELECTION = -2;
    static int[][] slotCounts;
    static long gameStartTime;
    public static final int FULL_PERCENT = 100;
    static int[] flagsMask;
    public static final int[][] costTable;
    static byte[][] cityLevel;
    public static final int DATA_LIMIT = 16384;
    public static final int PLAYER_COUNT = 4;
    static int mapSize;
    public static final int CAP_LEVEL = 3;
    public static final int HUD_HEIGHT = 132;
    static int messageY;
    static byte[][] mapTiles;
    public static final short[] attackRanges;
    static Vector effectList;
    static int frameCounter;
    public static final byte[] FONT_PALETTE;
    public static final int PANEL_HEIGHT = 130;
    public static final int BAR_LEFT = 23;
    public static final int mapPixelSize = 156;
    static int[] budget;
    public static final int GRID_COLUMNS = 6;
    public static final int GRID_SIZE2 = 8;
    public static final int MODE_NONE2 = 0;
    public static final int MODE_TWO = 2;
    public static final int COLUMN_THREE = 3;
    public static final int MODE_HARD = 4;
    public static int[] sharedData;
    static int[] resourcesSpent;
    static int selectedUnit2;
    static int selectedEnemyUnit;
    static int selectedEnemyCard;
    static int selectedTile;
    static byte[] slots;
    public static final int MODE_ALT = 2;
    static int[][] healthBars;
    static int[][] manaBars;
    static int[][] unitCounters;
    static int[][] distanceTable;
    static short[][][] unitStats;
    static int[] scores;
    static int moveCounter;
    static byte[] sineTable;
    static boolean hasFocus;
    static byte[][][] cityData;
    static boolean hasPlayer;
    static boolean flagForward;
    static boolean autoPlay;
    static boolean introShown;
    static boolean fogOfWar;
    static boolean needsRedraw;
    static boolean isSkipRequested;
    static byte[][][] altTileData;
    static long startTime;
    static int bitOffset;
    static byte[] bitBuffer;
    static int byteIndex;
    static int currentState;
    static int[] attackCounts;
    public static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/";
    static int[] attackValues;
    public static final int[] LOOKUP_TABLE;
    static byte[] encodedMap;
    static int focusIndex;
    public static final int[] gameLayouts;
    static int delayTimer;
    static int hitCount;
    public static final int[] STEP_TABLE;
    public static final int[] introLayoutAlt;
    static int cameraX;
    static boolean isPaused;
    public static int actionCount;
    static int previousState;
    static int currentFrame;
    public static final int MAX_LEVEL_OFFSET = 80;
    static boolean splashSkipped;
    static Image background;
    public static final int[] menuLayouts;
    static long messageStartTime;
    static int currentKind;
    public static final String VERSION = "v600";
    static Player bgmPlayer;
    static int currentIndex;
    static int bubbleHead;
    static int[] animFrames;
    static int[] bubbleX;
    static int[] bubbleY;
    static String currentSoundFile;
    static int currentSoundIndex;
    static Player sfxPlayer;
    public static final String[] soundTypes;    //pairs of file extension and content type
    static Player[] soundPlayers;
    static Vector messageLines;
    static int aimTimer;

    static void drawUnitPanel(int unit, int army) {
        drawUnitObject(army, 42, 173, cityData[army][0][unit], 0);

        drawBarFrame(unitData[army][2][unit], attackRanges[cityData[army][0][unit]], 2);

        drawBarFrame(healthBars[cityData[army][0][unit]][army], 108, 1);

        drawBarFrame(manaBars[cityData[army][0][unit]][army], 14, 0);

        if (cityData[army][3][unit] < 127) {
            int x = 78;
            int y = 148;
            int height = 8;
            // A level from 0 to 126 is turned into eighths and then into 9 px steps, so the fill
            // never passes the 72 px frame. For example, 64 gives 4 eighths, which is 36 px. A
            // level of 127 skips the bar entirely.
            int fillWidth = (8 * cityData[army][3][unit] >> 7) * 9;
            int fullWidth = 72;
            Image image = getImage(23);
            drawClippedImage(graphics, image, x, y, 0, 0, fullWidth, height);
            // The second row of the strip image, at y offset height, is drawn over the frame as
            // the fill.
            drawClippedImage(graphics, image, x, y, 0, height, fillWidth, height);
        }

        switch (cityData[army][4][unit]) {
            case 1:
                drawCenteredText(24, 182, "" + cityData[army][5][unit] + "x", 0, 0);
                drawObject(army, 88, 178, altTileData[army][0][cityData[army][9][unit]], 0);
                break;
            case 2:
                {
                    drawStatusIcon(88, 173, cityData[army][9][unit]);
                    byte status = cityData[army][9][unit];
                    break;
                }
            default:
                break;
        }
    }

    static void drawTileInfo(int x, int y) {
        int start = 0;
        int icon;
        // The low two bits pick the icon: 3 gives 1, 2 gives 2, and anything else gives 0. The
        // value shown is half the layer value, rounded down.
        if ((mapTiles[x][y] & 3) == 3) {
            icon = 1;
        } else if ((mapTiles[x][y] & 3) == 2) {
            icon = 2;
        } else {
            icon = 0;
        }
        drawTileIcon(27, 157, icon);
        drawText(88, 152, "\u91d1\u94b1" + getLayerValue(x, y) / 2, 0);
    }

    static void showText(String text) {
        if (currentState == 16) {
            currentState = 2;
        }
        actionCount = 0;
        // State 16 is folded to 2 before it is saved, so closing the message returns to state 2.
        previousState = currentState;
        currentState = 9;
        messageLines = GameMenu.wrapText(text, 102);
        // center the message box vertically
        messageY = (204 - (messageLines.size() * 18 + 20)) / 2;
        messageStartTime = System.currentTimeMillis();
    }

    static void showTextById(int id) {
        showText(GameMenu.texts[id]);
    }

    public void showNotify() {
        // While the state is 3, the game stays paused after the screen comes back.
        if (currentState != 3) {
            isPaused = false;
        }
    }

    static void drawSelectionPanel() {
        // Kind 0 shows just one panel, chosen in this order: own unit, enemy unit, enemy card,
        // then tile.
        if (currentKind == 0) {
            if (selectedUnit2 != -1) {
                drawUnitPanel(selectedUnit2, 0);
                return;
            }
            if (selectedEnemyUnit != -1) {
                drawUnitPanel(selectedEnemyUnit, 1);
                return;
            }
            if (selectedEnemyCard != -1) {
                drawCardPanel(selectedEnemyCard, 1);
                return;
            }
            if (selectedTile != -1) {
                // tile coordinates packed as x << 8 | y
                drawTileInfo((byte) (selectedTile >> 8), (byte) (selectedTile ^ selectedTile >> 8 << 8));
                return;
            }
            return;
        }
        if (currentKind == 1) {
            for (int i = 0; i < 12; i++) {
                if (slots[i] != -1 && altTileData[0][8][slots[i]] > -1) {
                    drawCardPanel(slots[i], 0);
                }
            }
            return;
        }
        int count = 0;
        int total = 0;
        for (int i = 0; i < 12; i++) {
            if (slots[i] != -1) {
                // Icons are laid out six per row, with rows 10 px apart.
                drawObject(0, 50 + 76 * (count % 6) / 6, 165 + count / 6 * 10, altTileData[0][0][slots[i]], 0);
                count++;
                // Each slot's stat is scaled to 256 of its own range before averaging. A stat of
                // 50 out of a range of 100 adds 128, which is half of the bar.
                total += (unitStats[0][2][slots[i]] << 8) / attackRanges[altTileData[0][0][slots[i]]];
            }
        }
        // This guard avoids dividing by zero when no slot is filled. The bar is then drawn empty.
        if (count > 0) {
            total /= count;
        }
        drawBarFrame(total, 256, 2);
    }

    static void drawCardPanel(int card, int army) {
        drawObject(army, 88, 173, altTileData[army][0][card], 0);
        drawBarFrame(unitStats[army][2][card], attackRanges[altTileData[army][0][card]], 2);
        drawBarFrame(healthBars[altTileData[army][0][card]][army], 108, 1);
        drawBarFrame(manaBars[altTileData[army][0][card]][army], 14, 0);
    }

    static void showSplashScreens() {
        changeState(0);
        startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() < startTime + 2000L && !splashSkipped) {
            tickShortTimer();
            waitFrame();
        }
        // The previous phase's image is dropped and collected before the next one is loaded, so
        // two splash images are never held at once.
        background = null;
        System.gc();
        clearScreen();
        changeState(-1);
        startTime = System.currentTimeMillis();
        GameMenu.images[54] = GameMenu.loadImage("/res/img054.png");
        isSkipRequested = true;
        // This phase ends after 5 s, or earlier once isSkipRequested turns false.
        while (System.currentTimeMillis() < startTime + 5000L && isSkipRequested) {
            updateSplash();
            waitFrame();
        }
        GameMenu.images[54] = null;
        System.gc();
        clearScreen();
        changeState(1);
        startTime = System.currentTimeMillis();
        GameMenu.initTitle();
        introShown = true;
        while (System.currentTimeMillis() < startTime + 5000L && currentState == 1) {
            waitFrame();
            updateTitle();
        }
    }

    // sine of an angle in 256 steps per turn, using a quarter-wave table
    public static int sin(int angle) {
        // Only the low 8 bits count, so 256 steps make a full turn. The table index is step / 2,
        // and each quadrant maps onto entries 0 to 32, so sineTable needs at least 33 entries.
        // Results are scaled by 512, and steps above 128 return the negated value.
        int step = angle & 0xff;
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
        // This is a ring of 8 bubbles. A new bubble overwrites the oldest, and a frame of -1 marks
        // a free slot.
        bubbleX[bubbleHead] = x;
        bubbleY[bubbleHead] = y;
        animFrames[bubbleHead] = 0;
        bubbleHead = (bubbleHead + 1) % 8;
    }

    static void drawBubbles() {
        for (int i = 0; i < 8; i++) {
            // Bubbles are walked newest first. Each one lives 8 ticks and shows frame animFrames /
            // 2, which gives 4 sprite frames, each 32 px wide.
            int index = (bubbleHead + 8 - i - 1) % 8;
            if (animFrames[index] >= 0) {
                drawBubble(bubbleX[index], bubbleY[index], animFrames[index] / 2);
                bubbleX[index] -= random(3);
                bubbleY[index] -= random(3);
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
        for (int i_55 = 0; i_55 < 8; i_55++) {
            animFrames[i_55] = -1;
        }
    }

    static void loadSound(int index, byte[] data)    //for sound play
    {
        // Recognize which sound
        int type = findSoundType(currentSoundFile);
        if (type < 0) {
            return;
        }
        try {
            ByteArrayInputStream v16 = new ByteArrayInputStream(data, 0, data.length);
            soundPlayers[index] = Manager.createPlayer(v16, soundTypes[type * 2 + 1]);
            soundPlayers[index].realize();
        } catch (Exception Playerex) {
        }
    }

    static int findSoundType(String name) {
        for (int i = 0; i < soundTypes.length; i += 2) {
            if (name.endsWith(soundTypes[i])) {
                // soundTypes holds extension and content type pairs, so the pair number is i / 2.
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
        // Any nonzero value in settings[3] means sound is off.
        if (GameMenu.settings[3] != 0) {
            return;
        }
        //未關閉聲音時執行
        // Stop SFX
        try {
            // Only one effect plays at a time. The previous player is stopped and deallocated
            // first. It is the same object that is cached in soundPlayers, so prefetch has to
            // acquire it again.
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
                    // If rewinding fails, the sound still starts from wherever it is.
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

    static void stopAllSounds() {
        stopSoundPlayers();
    }

    static void stopSoundPlayers() {
        try {
            for (int i = 0; i < 16; ++i) {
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

    static void tryUpgradeUnit(int px, int py)
    {
        int tx = placeUnit(px, 0, unitData[0][0][selectedUnit2], unitData[0][1][selectedUnit2], false);

        // placeUnit returns -1 when nothing was placed. In that case the state is left unchanged.
        if (tx != -1) {
            setCityData(1, selectedUnit2, 0, tx, py);
            changeState(3);
            actionCount = 0;
        }
    }

    public static void resumeGame() {
        if (currentState != 3) {
            isPaused = false;
            startMusic();
        }
    }

    static void buyUnit(int py)
    {
        // A city can be raised only up to level 2, and not at all while bit py is set in
        // flagsMask[0]. The price is the cost of the next level.
        if ((cityLevel[py][0] < 2)) {
            if ((flagsMask[0] & (1 << py)) == 0) {
                if (budget[0] < costTable[py][(cityLevel[py][0] + 1)]) {
                    showTextById(24);
                } else    //enough money
                {
                    setCityData(2, selectedUnit2, 0, py, 0);
                    budget[0] -= costTable[py][(cityLevel[py][0] + 1)];
                    actionCount = 0;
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
        int targetLength = source.length();
        // The source is repeated from its start until length characters are reached. For example,
        // ("abc", 0, 7) gives "abcabca". When length is below the source length, it is used as the
        // end index, not as a count. An empty source with a positive length recurses until the
        // stack overflows.
        String result = length < targetLength ? source.substring(startIndex, length)
                : source.substring(startIndex, targetLength) + padSubstring(source, 0,
                length - targetLength);

        return result;
    }

    static void changeState(int nextState) {
        adjustCount(true);

        // State 16 is folded into 2, both for the state being left and for the one being entered.
        if (currentState == 16) {
            currentState = 2;
        }

        if (nextState == 16) {
            nextState = 2;
        }

        // Resources are reset for both the leaving and the entering state before the next state's
        // group is loaded.
        resetStateResources(currentState);
        resetStateResources(nextState);

        switch (nextState) {
            case -1:
            case 1:
            case 2:
            case 15:
            case 16:
                loadGroup(menuLayouts, "/res/menu.dat");
                break;

            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                releaseBuffer();
                loadGroup(STEP_TABLE, "/res/intro_game.dat");
                loadImages(gameLayouts, "/res/game.dat");
                break;

            case 4:
            case 14:
                loadGroup(null, "");
                createBuffer();
                break;

            case 11:
                loadGroup(STEP_TABLE, "/res/intro_game.dat");
                loadImages(introLayoutAlt, "/res/intro.dat");
                break;

            case 12:
            case 13:
            case 17:
                autoPlay = false;
                loadGroup(null, "");
                break;

            default:
                break;
        }

        if (nextState == 16) {
            nextState = 2;
        }

        // currentState is set before applyScore runs for state 13.
        currentState = nextState;

        switch (nextState) {
            case 13:
                applyScore();
                break;
            default:
                break;
        }

        if (nextState == 2 || nextState == 13 || nextState == 12) {
            stopThread();
        }

        adjustCount(false);
    }

    static void updateState() {
        if (currentState == 16) {
            currentState = 2;
        }

        // While delayTimer is positive, the whole update is skipped, including pending units and
        // tile reloads.
        if (delayTimer > 0) {
            return;
        }
        switch (currentState) {
            case 0:
                tickShortTimer();
                break;
            case 2:
                GameMenu.runLoadingSequence();
                break;
            case 3:
                if (!isPaused) {
                    updateFrame();
                }
                break;
            case 4:
                GameMenu.handleDirectionInput();
                break;
            case 9:
                waitOrDelay();
                break;
            case 10:
                advanceFade();
                break;
            case 12:
                advanceTurnTimers();
                break;
            case 13:
                advanceCounters();
                break;
            case 14:
                GameMenu.handleMainKeys();
                break;
            case 15:
                GameMenu.updateTransition();
                break;
            case 16:
                GameMenu.updateSubMenu();
                break;
            default:
                break;
        }

        processPendingUnits();
        reloadTiles();
    }

    static void handleAction(int op) {
        switch (op) {
            case 0:
                moveCounter = 0;
                changeState(13);
                break;
            case 1:
                needsRedraw = !needsRedraw;
                if (GameMenu.smallGraphics != null) {
                    drawMap();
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
        byteIndex = 0;
        bitOffset = 0;
        bitBuffer = encodedMap;
        buildTileFlags();
        allocTileBuffer();

        // 地圖塊 (1 bit / cell)
        for (x = 0; x < mapSize; x++) {
            for (y = 0; y < mapSize; y++) {
                // The first pass stores 1 bit per cell. It must come before the flag pass, because
                // that pass reads getLayerValue and reads 2 bits only for cells whose value is
                // above 0. Swapping the passes would shift every later bit.
                b = readBits(1);
                writeTile(x, y, b);
            }
        }

        // 地圖旗標 (2 bits / cell)
        for (x = 0; x < mapSize; x++) {
            for (y = 0; y < mapSize; y++) {
                if (getLayerValue(x, y) > 0) {
                    b = readBits(2);
                    writeBits2(x, y, b);
                }
            }
        }

        if (hasPlayer) {
            // An 8-bit object count follows, then one enable bit per object.
            GameMenu.objectCount = readBits(8);
            for (b = 0; b < GameMenu.objectCount; b++) {
                if (readBits(1) == 1) {
                    GameMenu.objects[b].enabled = true;
                } else {
                    GameMenu.objects[b].enabled = false;
                }
            }
            return;
        }
    }

    static byte[] decompressRle(byte[] buffer) {
        // The layout is a 4-byte big-endian output length, then records of a literal count, that
        // many literal bytes, a run count and a run value. Each record must carry a run pair, even
        // if the run count is 0. Example: 0,0,0,5, 2,'a','b', 3,'x' decodes to "abxxx". Input that
        // ends partway through a record throws ArrayIndexOutOfBoundsException.
        int totalLen = (buffer[0] & 0xFF) << 24
                | (buffer[1] & 0xFF) << 16
                | (buffer[2] & 0xFF) << 8
                | (buffer[3] & 0xFF) << 0;

        int bufferIndex = 4;
        int outIndex = 0;
        byte[] output = new byte[totalLen];

        while (bufferIndex < buffer.length) {
            // Read and copy literal length
            byte literalLength = buffer[bufferIndex++];
            System.arraycopy(buffer, bufferIndex, output, outIndex, literalLength);
            bufferIndex += literalLength;
            outIndex += literalLength;

            // Read run length and value
            byte frameSize = buffer[bufferIndex++];
            byte value = buffer[bufferIndex++];
            for (int i = 0; i < frameSize; i++) {
                output[outIndex++] = value;
            }
        }
        return output;
    }

    // reads the next size bits, most significant first
    static byte readBits(int size) {
        // Reads the next size bits, most significant first, from bitBuffer at byteIndex and
        // bitOffset. size must be 1 to 8 because the result is a byte. A read that crosses a byte
        // boundary is split into two recursive reads. For example, with bitOffset 6 and size 4, it
        // takes the last 2 bits of this byte, then the first 2 bits of the next, and joins them as
        // high:low.
        byte result = 0;
        byte r = bitBuffer[byteIndex];

        if ((8 - bitOffset) >= size) {
            // ~(0xFFFFFFFF << size) keeps only the low size bits. For size 3 the mask is 0b111.
            result = (byte) ((r >> (8 - bitOffset - size)) & (~(byte) (0xFFFFFFFF << size)));
            bitOffset += size;

            // byteIndex advances only when a byte is used up exactly. The split path makes sure
            // that bitOffset never passes 8.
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

    static void decreaseCount(int px, int py)    //decrease target city unit counter
    {
        // The counter never drops below zero.
        if (unitCount(px, py) > 0) {
            setCellBits(px, py, -1);
        }
    }

    static int signExtend12(int a) {
        // Only bits 12 to 15 are cleared. Values from 0 to 255 come back unchanged, and larger
        // ones drop by 3840. For example, 4000 becomes 160 and 256 becomes -3584.
        a = (a | 0xF000) ^ 0xF000;
        if (a > 255) {
            return a - 3840; // 3840 = 2^12 - 256
        }
        return a;
    }

    static void applyScore()    // 分數計算
    {
        if (!hasPlayer) {
            // Without a player, only the largest spent total is kept.
            if (resourcesSpent[0] > gameStartTime)
            {
                gameStartTime = resourcesSpent[0];
            }
        } else {
            // With a focus entry, the best total for that entry is kept and attackCounts is
            // marked. Otherwise the total goes to the high score list.
            if (focusIndex != -1) {
                if (bestScores[focusIndex] < resourcesSpent[0])
                {
                    bestScores[focusIndex] = resourcesSpent[0];
                }

                attackCounts[focusIndex] = 1;
            } else
            {
                GameMenu.submitScore(GameMenu.highScores, resourcesSpent[0]);
            }
        }
    }

    static void redrawState() {
        switch (currentState) {
            // Only states 4 and 14 keep the buffer, which matches changeState.
            case 4:
            case 14:
                createBuffer();
                break;
            default:
                releaseBuffer();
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

        // The scan window is centred on (xs, ys) and is one cell wider than the radius on every
        // side.
        for (int i = 0; i < 2 * r + 3; i++) {
            for (int j = 0; j < 2 * r + 3; j++) {
                int v1 = ((i - r - 1) * (i - r - 1) + (j - r - 1) * (j - r - 1) <= radiusSquare ? 1 : 0) * 2;

                int rxs = i - dx;
                // (rxs, rys) puts the same cell relative to the circle centred on (xe, ye). v1 is
                // doubled so that the four inside/outside combinations give distinct values: 2-0,
                // 2-1, 0-1 and 0-0.
                int rys = j - dy;

                // A result of -1 means the cell is only inside the circle around (xe, ye), and it
                // is painted 2. A result of 2 means it is only inside the circle around (xs, ys),
                // and it is painted 1. Cells inside both circles or neither are left alone.
                switch (v1 - ((rxs - r - 1) * (rxs - r - 1) + (rys - r - 1) * (rys - r - 1) <= radiusSquare ? 1 : 0)) {
                    case -1:
                        paintCell(xs - r - 1 + i, ys - r - 1 + j, 2);
                        break;
                    case 2:
                        paintCell(xs - r - 1 + i, ys - r - 1 + j, 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static void refreshUnitSlots(int unit, int army) {
        int i;

        for (i = 0; i < 50; i++) {
            if (cityData[army][0][i] == unit) {
                refreshCity(i, army);
            }
        }

        // The city pass runs before the distance bump and the area pass runs after it, so the area
        // pass sees the value raised by 32.
        distanceTable[unit][army] += 32;

        for (i = 0; i < 50; i++) {
            if (cityData[army][0][i] == unit) {
                refreshUnitArea(i, army);
            }
        }
    }

    static void refreshCardSlots(int unit, int army) {
        int i;

        for (i = 0; i < 50; i++) {
            if (altTileData[army][0][i] == unit) {
                refreshArmy(i, army);
            }
        }

        distanceTable[unit][army] += 32;

        for (i = 0; i < 50; i++) {
            if (altTileData[army][0][i] == unit) {
                paintUnitArea(i, army);
            }
        }
    }

    static void refreshSlot(int unit, int army) {
        // Unit kinds below 3 live in the card table, and the rest live in the city table. Both
        // hold 50 slots per army.
        if (unit < 3)
            // cardSlot
        {
            refreshCardSlots(unit, army);
        } else
            // unitSlot
        {
            refreshUnitSlots(unit, army);
        }
    }
}
