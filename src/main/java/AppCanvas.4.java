import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// This file is one piece of a larger class whose other pieces live in separate files.
// It covers reading and writing saved records, campaign and map loading, and the typewriter text effect.
// Used here, declared elsewhere:
//   static void readIdRecord(DataInputStream stream, StageScript script) throws Exception
//   static void readIntRecord(DataInputStream stream, StageScript script) throws Exception
//   static void readEntry(DataInputStream stream) throws Exception
//   static void resetGameState()
//   static int findFreeSlot()
//   static void resetMap(int index)
//   static void drawDividers(int x, int y)
//   static Vector wrapText(String text, int width)
//   static void readDescription(DataInputStream stream) throws Exception
//   static void writeIntArray(DataOutputStream stream, int[] values) throws Exception
public class AppCanvas{

    static int counter;

    static int step;

    static String message;

    public static final int MODE_NETWORK = 2;

    public static final int MODE_IDLE = 0;

    public static final int MODE_FATAL = 3;

    public static final int KEY_TWO = 2;

    public static final int BUTTON_ZERO = 0;

    static String[] u_vector;

    public static final int[] PALETTE;

    static int gameMode;

    static String[] lines;

    static int selected;

    public static final int MARGIN_LARGE = 32;

    public static final int PANEL_HEIGHT = 180;

    public static final int SMALL_FONT = 8;

    public static final int KEY_FOUR = 4;

    static int textHeight;

    static int textWidth;

    static int textY;

    static Graphics textGraphics;

    static int textConst;

    static Image offScreen;

    static byte readScript(DataInputStream dis, boolean active)
            throws Exception {
        StageScript s = new StageScript();
        // q_blocks is sized 30 in readCampaign, so a campaign holds at most 30 scripts. A 31st
        // throws, and loadCampaign drops the exception.
        q_blocks[q_length++] = s;
        s.active = active;
        return readScriptBody(dis, s);
    }

    /**
     * Reads the records of one script while tags are 35 or 36. Any other tag byte ends the script
     * and is returned unread to the caller. Running out of input returns 0, so 0 means end of
     * stream, never a tag.
     */
    static byte readScriptBody(DataInputStream dis, StageScript s) throws Exception {
        boolean end = false;
        byte temp = 0;
        while (!end) {
            try {
                temp = dis.readByte();
            } catch (Exception e) {
                return 0;
            }
            switch (temp) {
            case 35:
                readIdRecord(dis, s);
                break;
            case 36:
                readIntRecord(dis, s);
                break;
            default:
                return temp;
            }
        }
        return 0;
    }

    static boolean hasTypeAt(int r, int s) {
        // Each row has 12 unit slots, and -1 marks an empty one.
        for (int i = 0; i < 12; i++) {
            if (Game.cellUnits[0][r][i] != -1 && Game.altTileData[0][0][Game.cellUnits[0][r][i]] == s)
                return true;
        }
        return false;
    }

    static void clearBuffers() {
        offScreen = null;
        textGraphics = null;
        System.gc();
    }

    static int pos;

    static int textLength;

    static String text;

    static int time;

    static int delay1;

    static int delay2;

    /**
     * Each call reveals one character at a fixed 15 px advance and redraws the whole buffer, even
     * after the text is done. initTypewriter must have run first.
     */
    static void typewriterStep() {
        if (pos < textLength) {
            char c = text.charAt(pos++);
            if (c == '\n') {
                delay1 = 0;
                // A newline returns x to 0 and moves down 18 px.
                delay2 += 18;

                if (Game.gameState == 11) {
                    // In state 11 the text area holds two lines. After 36 px y wraps to 0 and a
                    // 176 x 40 strip is cleared before the next line.
                    delay2 %= 36;
                    if (delay2 == 0) {
                        textGraphics.setColor(0x000000);
                        textGraphics.fillRect(0, 0, 176, 40);
                    }
                }
            } else {
                textGraphics.setColor(0xffc800);
                textGraphics.drawString(String.valueOf(c), delay1, delay2,
                        Graphics.LEFT | Graphics.TOP);
                delay1 += 15;
            }
        }

        Game.graphics.drawImage(offScreen, time, textY, Graphics.LEFT
                | Graphics.TOP);
    }

    static void initTypewriter(int x, int y, int width, int height, String str,
            int color) {
        time = x;
        textY = y;
        textWidth = width;
        textHeight = height;
        textConst = color;
        // The off-screen buffer keeps revealed characters between frames. clearBuffers releases
        // it.
        offScreen = Image.createImage(width, height);
        textGraphics = offScreen.getGraphics();
        setText(str);
    }

    /**
     * Clears the buffer to the background colour and rewinds the cursor, so a new text starts on a
     * blank area.
     */
    static void setText(String str) {
        text = null;
        text = str;
        textLength = str.length();
        pos = 0;
        delay1 = 0;
        delay2 = 0;
        textGraphics.setColor(textConst);
        textGraphics.fillRect(0, 0, textWidth, textHeight);
    }

    static void drawStatsPanel(int y) {
        y += 4;
        String strArray[] = { u_vector[40], u_vector[41], u_vector[42],
                u_vector[43], u_vector[44] };

        int i, nLeft = 30, nHeight = 15;
        for (i = 0; i < strArray.length; i++) {
            Game.drawText(nLeft, y + i * nHeight, strArray[i] + ":", 0, 1);
            // Values are right-aligned at 176 - 30 = 146, and negative stats show as 0. Game.stats
            // needs at least five entries.
            Game.drawText(176 - nLeft, y + i * nHeight,
                    ""
                            + (Game.stats[i] > 0 ? Game.stats[i] : 0), 2, 1);
            drawDividers(nLeft, y + 10 + i * nHeight);
        }

        Game.drawText(nLeft, y + i * nHeight, u_vector[37] + ":", 0, 1);
        Game.drawText(176 - nLeft, y + i * nHeight, "" + Game.gameStartTime, 2, 1);
    }

    static String prefixText;

    static RecordStore recordStore = null;

    /**
     * The record layout is the autoPlay flag, the length-prefixed stats array, profileName, and
     * then full state only when the flag is true. This returns true only when that state was
     * loaded. Any read error clears autoPlay.
     */
    static boolean loadProgress() {
        if (recordStore == null)
            openStore();
        int i = firstRecordId();
        if (i < 0)
            return false;

        try {
            byte data[] = Game.unpackChunks(recordStore.getRecord(i));
            System.gc();
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            Game.autoPlay = input.readBoolean();

            Game.stats = readIntArray(input,
                    Game.stats);
            Game.profileName = input.readUTF();

            if (!Game.autoPlay)
                return false;

            Game.loadState(input);
            return true;

        } catch (Exception e) {
            Game.autoPlay = false;
            return false;
        }
    }

    static void openStore() {
        try {
            recordStore = RecordStore.openRecordStore(prefixText, true);
        } catch (RecordStoreException e) {
        }
    }

    static int firstRecordId() {
        try {
            RecordEnumeration re = recordStore.enumerateRecords(null, null,
                    false);
            re.reset();
            // The value stays -1 when the store has no records, which tells both callers to treat
            // the store as having no save yet.
            int recordId = -1;
            if (re.hasNextElement())
                recordId = re.nextRecordId();
            re.destroy();
            return (recordId);
        } catch (Exception e) {
        }
        return 0;
    }

    static void saveProgress() {
        if (recordStore == null)
            openStore();
        int r = firstRecordId();

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(os);
            // With no focused slot, autoPlay is forced off, so the record carries no state and
            // loadProgress will return false.
            if (Game.focusIndex == -1)
                Game.autoPlay = false;
            output.writeBoolean(Game.autoPlay);

            writeIntArray(output,
                    Game.stats);
            output.writeUTF(Game.profileName);

            if (Game.autoPlay)
                Game.saveState2(output);

            byte data[] = Game.packChunks(os.toByteArray());
            System.gc();
            int len = data.length;
            // Only one save record is kept. The first record is overwritten, or one is added when
            // the store is empty. Errors are dropped silently.
            if (r < 0)
                recordStore.addRecord(data, 0, len);
            else
                recordStore.setRecord(r, data, 0, len);

        } catch (Exception e) {
        }
    }

    public static boolean it2 = false;

    static Image loadImageCounted(String path) {
        // Both loaders wait while it2 is set and hold it set during their own load. A failed load
        // returns null.
        while (it2)
            ;
        it2 = true;
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        // Progress advances in state 1 even when the image failed to load.
        if (Game.gameState == 1)
            Game.currentProgress++;

        it2 = false;
        return img;
    }

	static Image loadImage(String path) {
		while (it2);
		it2 = true;
		Image img = null;
		try {
			img = Image.createImage( path);
		} catch (Exception e) {
		}		
        it2 = false;
        return img;
    }

    static String texts[];

    /**
     * Each text is wrapped at 256 px and grouped into pages of five lines, each line ending in
     * "\n". Twelve wrapped lines give pages of 5, 5 and 2. texts is replaced by the pages.
     */
    static void wrapLines() {
        int MAX_LINES = 5;

        Vector lines = new Vector();

        for (int i = 0; i < texts.length; i++) {
            Vector bufferVector = wrapText(texts[i], 256);

            String buf = "";
            for (int j = 0; j < bufferVector.size(); j++) {
                buf = buf + (String) bufferVector.elementAt(j) + "\n";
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

    static void readScripts(DataInputStream dis) throws Exception {
        if (!Game.hasPlayer)
            return;

        // Scripts are read only when a player is present. Otherwise the stream is left unread
        // here.
        q_length = dis.readByte();
        for (int i = 0; i < q_length; i++) {
            q_blocks[i] = new StageScript();
            q_blocks[i].read(dis);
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

    static void readBytesFully(InputStream is, byte b[], int offset, int length)
            throws Exception {
        // read may deliver fewer bytes than asked for, so the loop repeats until length bytes have
        // arrived.
        for (int i = 0; i < length; i += is.read(b, offset + i, length - i)) {
        }
    }

    static void readShorts(DataInputStream dis, short s[], int offset,
            int length) throws Exception {
        for (int i = 0; i < length; i++) {
            s[offset + i] = dis.readShort();
        }
    }

    static void readInts(DataInputStream dis, int i[], int offset, int length)
            throws Exception {
        for (int j = 0; j < length; j++) {
            i[offset + j] = dis.readInt();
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
     * The passed array is ignored and a new one sized by the leading int count is returned.
     * Callers must use the return value.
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

    static int[] readIntArray(DataInputStream dis, int i[]) throws Exception {
        int l;
        l = dis.readInt();
        i = new int[l];
        readInts(dis, i, 0, l);
        return i;
    }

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

    static int[][] readIntMatrix(DataInputStream dis, int i[][])
            throws Exception {
        int h, w;
        h = dis.readInt();
        w = dis.readInt();
        i = new int[h][w];
        readIntRows(dis, i, h, w);
        return i;
    }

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

    static byte[][][] readByteVolume(DataInputStream dis, byte v[][][])
            throws Exception {
        int l;
        l = dis.readInt();
        // Byte and short volumes store their own height and width per layer, so layers may differ
        // in size. String and int volumes store l, h and w once.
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

    static int[][][] readIntVolume(DataInputStream dis, int i[][][])
            throws Exception {
        int l, h, w;
        l = dis.readInt();
        h = dis.readInt();
        w = dis.readInt();
        i = new int[l][h][w];
        readIntCubes(dis, i, l, h, w);
        return i;
    }

    static String readUtf(DataInputStream dis) throws Exception {
        return dis.readUTF();
    }

    static String readShortUtf(DataInputStream dis) throws Exception {
        // The length is the byte count of the modified UTF-8 body, not the char count. i counts
        // bytes and count counts chars, so the char array is an upper bound.
        int utflen = ((dis.read() & 0xff) << 8) + ((dis.read() & 0xff));
        char str[] = new char[utflen];
        int count = 0;
        for (int c, i = 0; i < utflen; i++) {
            c = dis.read();
            if ((c & 0xe0) == 0xc0) {
                // A two-byte sequence such as C3 A9 decodes to ((0x03) << 6) + 0x29 = 0xE9.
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

    static void initGame() {
        Game.hasPlayer = true;
        Game.focusIndex = findFreeSlot();
        Game.levelIndex = Game.focusIndex;
        loadCampaign(Game.focusIndex, false);
        // autoPlay is cleared after the campaign loads and before the level starts.
        Game.autoPlay = false;
        Game.startLevel();
        Game.actionFlag = true;

        resetGameState();
    }

    static void loadCampaign(int id, boolean editor) {
        Game.openResource("/res/c.dat");

        byte[] slot = null;
        // Resource entries are read in order and the last one kept. id 2 reads three entries and
        // parses the third. id must be 0 or more, or slot stays null.
        for (int i = 0; i <= id; i++)
            slot = Game.readResource();
        DataInputStream dis;

        // The resource is closed before parsing, since the slot bytes are already in memory.
        Game.closeResource();
        dis = new DataInputStream(new ByteArrayInputStream(slot, 0, slot.length));
        System.gc(); // Garbage Collection (Forced)

        if (dis == null)
            return;

        // The editor keeps its tile marks. Only a real load clears them.
        if (!editor) {
            for (int i = 0; i < Game.tileMarks.length; i++)
                Game.tileMarks[i] = 0;
        }
        if (dis != null) {
            try {
                readCampaign(new DataInputStream(dis), editor);
            } catch (Exception _ex) {
            }
        }
    }

    static void readCampaign(DataInputStream dis, boolean editor)
            throws Exception {
        Game.tileLayer = null;
        Game.adjustCount(true);
        if (!editor)
            Game.resetState2();
        Game.startThread();

        // The file must open with the 8-byte magic "YERSMAP1". Each byte is widened to a char and
        // compared.
        byte b[] = new byte[8];
        readBytesFully(dis, b, 0, 8);
        String s = new String();
        for (int i = 0; i < 8; i++)
            s += (char) b[i];
        if (s.compareTo("YERSMAP1") != 0) {
            Game.showTextDialog("Invalid campaign file!");
            // Resets the count raised at the top before leaving, so it is balanced on this path
            // too.
            Game.adjustCount(false);
            return;
        }

        readMap(dis);

        readTiles(dis, editor);

        Game.readEntries(dis, editor);

        Game.buildTileFlags();
        Game.redrawUnits();

        // Scripts are collected from slot 0 for every campaign load.
        q_blocks = new StageScript[30];
        Game.campaignIndex = 0;
        Game.lastSelect = 0;
        q_length = 0;
        byte b1 = 0;
        boolean nom = false;
        boolean done1 = false;
        Game.flagForward = true;
        // done1 means b1 already holds the next tag, so no byte is read this pass. Script cases
        // leave it set because readScript returns the tag that ended the script, and that tag is
        // dispatched next. A 0 from readScript means the stream ran out, which ends the loop.
        while (!nom) {
            if (!done1) {
                try {
                    b1 = dis.readByte();
                    done1 = true;
                } catch (Exception fuq) {
                    nom = true;
                }
            }
            if (!nom) {
                switch (b1) {
                case 7:
                    readEntry(dis);
                    done1 = false;
                    break;

                case 9:
                    byte b2 = dis.readByte();
                    byte b3 = dis.readByte();
                    // The two bytes are tile coordinates, scaled to pixels by 32, and the second
                    // byte read is passed first. Bytes 3 then 5 give (160, 96).
                    Game.setViewCenter(b3 << 5, b2 << 5);
                    done1 = false;
                    break;

                case 2:
                    Game.startBudget = dis.readInt();
                    done1 = false;
                    break;

                case 3:
                    Game.startCity = dis.readByte();
                    done1 = false;
                    break;

                case 1:
                    Game.lastText = readShortUtf(dis);
                    done1 = false;
                    break;

                case 8:
                    readDescription(dis);
                    done1 = false;
                    break;

                case 4:
                    readShortUtf(dis);

                    // The string read here is discarded. levelIndex is clamped to 4 so levelFiles
                    // is indexed at most at 4.
                    if (Game.levelIndex >= 4)
                        Game.levelIndex = 4;
                    Game.levelFile = Game.levelFiles[Game.levelIndex];
                    done1 = false;
                    break;

                case 5:
                    Game.levelTitle = readShortUtf(dis);
                    done1 = false;
                    break;

                case 10:
                    b1 = dis.readByte();
                    Game.flagForward = b1 != 11;
                    done1 = false;
                    break;

                case 33:
                    b1 = readScript(dis, true);
                    if (b1 == 0)
                        nom = true;
                    done1 = true;
                    break;

                case 34:
                    b1 = readScript(dis, false);
                    if (b1 == 0)
                        nom = true;
                    done1 = true;
                    break;

                default:
                    // An unknown tag is skipped by reading one more byte into b1. done1 stays set,
                    // so that byte is then handled as the next tag.
                    b1 = dis.readByte();
                    break;
                }
            }
        }
        Game.adjustCount(false);
    }

    static void readMap(DataInputStream dis) throws Exception {
        try {
            int i, j, k1, l;
            Game.mapSize = dis.readByte();
            byte b[];
            Game.tileFlags = (byte[][]) null;
            System.gc();
            Game.tileFlags = new byte[Game.mapSize][Game.mapSize];
            // Two bits per cell, so mapSize 16 needs 16 * 16 / 4 = 64 bytes. `*` binds tighter
            // than `>>`.
            b = new byte[Game.mapSize * Game.mapSize >> 2];
            readBytesFully(dis, b, 0, Game.mapSize * Game.mapSize >> 2);
            Game.flushRepaint();

            // each byte packs four 2-bit cells
            for (i = 0; i < Game.mapSize; i++) {
                for (j = 0; j < Game.mapSize; j++) {
                    k1 = i * Game.mapSize + j;
                    // Cell k1 sits in byte k1 / 4 at bit offset (k1 % 4) * 2. With mapSize 16,
                    // cell (1, 2) gives k1 = 18, byte 4, bits 4-5.
                    l = k1 >> 2;
                    int i1 = (k1 % 4) << 1;

                    Game.tileFlags[i][j] = (byte) ((b[l] & (byte) (3 << i1)) >> i1);
                }
            }
            Game.rebuildAll();
            resetMap(1);
            Game.startThread();

        } catch (Exception ex) {
        }
    }

    static byte[] bytes;

    static void drawSpritesAndLoad() {
        Game.adjustCount(true);

        Game.loadGroup(Game.ANGLES, "/res/common.dat");

        try {
            Game.loadDataFile();
        } catch (Exception ex) {
        }

        Game.openResource("/res/s.dat");

        // The sound resource holds at least six entries, read in order into slots 0-5.
        for (int i = 0; i < 6; i++)
            Game.loadSound(i, Game.readResource());

        Game.closeResource();
        System.gc();

        DataInputStream is = new DataInputStream(
                GameMidlet.instance.getClass().getResourceAsStream(
                        "/res/mat.bin"));
        try {
            bytes = new byte[128];
            readBytesFully(is, bytes, 0, 128);
            Game.sineTable = new byte[33];
            readBytesFully(is, Game.sineTable, 0, 32);
            // Only 32 entries come from the file. The 33rd is fixed at 127.
            Game.sineTable[32] = 127;
        } catch (Exception e) {
        }

        Game.adjustCount(false);
    }

    static void readTile(DataInputStream dis, boolean editor) throws Exception {
        byte ax = dis.readByte();
        byte ay = dis.readByte();
        byte b = dis.readByte();

        // The editor path still consumes all three bytes so the next tile starts at the right
        // offset.
        if (editor)
            return;

        // The byte packs type in the upper bits and subtype in bit 0. Byte 7 gives type 3, subtype
        // 1.
        byte type = (byte) (b >> 1);
        byte subtype = (byte) (b - (type << 1));
        int unit = -1;

        // A tile coordinate times 32 plus an offset gives the placement point. Types whose buffer
        // entry is 2 go at +16 and all others at +8, so ax 2 gives 80 or 72.
        if (Game.buffer[type] == 2)
            unit = Game.placeUnit(type, subtype, (ax << 5) + 16, (ay << 5) + 16,
                    true);
        else
            unit = Game.placeUnit(type, subtype, (ax << 5) + 8, (ay << 5) + 8, true);

        if (unit == -1)
            return;

        if (type < 3) {
            Game.altTileData[subtype][3][unit] = 127;
            Game.unitStats[subtype][11][unit] |= 1;
        } else {
            Game.cityData[subtype][3][unit] = 127;
        }

    }

    static void readTiles(DataInputStream dis, boolean editor) throws Exception {
        if (!editor) {
            Game.clearArmyIds();
            Game.clearCityIds();
            Game.landUnits[0] = 0;
            Game.landUnits[1] = 0;
            Game.popUsed[0] = 0;
            Game.popUsed[1] = 0;
            Game.capacities[0] = 0;
            Game.capacities[1] = 0;

        }

        // The count is a signed byte. A stored value above 127 reads as negative, and then no
        // tiles are read.
        byte count = dis.readByte();

        for (int i = 0; i < count; i++) {
            readTile(dis, editor);
            Game.flushRepaint();
        }

    }

    static int getSideIndex() {
        if (gameMode == 1)
            return Game.autoPlay ? 0 : 1;
        return 1;
    }

    static int getSideOffset() {
        return gameMode == 1 ? -1 : 0;
    }

    static void shiftView(int dx, int dy) {
        // The view moves only within 4..172 horizontally and 4..200 vertically. Otherwise the
        // delta goes into keyState or loadingStep with its sign reversed.
        if (Game.viewX < 172
                && dx > 0 || Game.viewX > 4 && dx < 0)
            Game.viewX += dx;
        else
            Game.keyState -= dx;

        if (Game.viewY < 200
                && dy > 0 || Game.viewY > 4 && dy < 0)
            Game.viewY += dy;
        else
            Game.loadingStep -= dy;
    }

    static Vector achievements;

    static void addEntry(int kind, int retEdge, int cardVal, int size, int value) {
        try {
            // Values of 0 or less are never recorded.
            if (value <= 0) {
                return;
            }

            // kinds 8 and 9 keep at most three entries each
            if (kind == 8) {

                int okto = 0;

                int yuz = 0;

                for (int i = 0; i < achievements.size(); i++) {
                    if (((ItemGroup) achievements.elementAt(i)).posX == 8) {

                        okto++;

                        yuz = i;

                    }
                }

                // The list is kept in descending order, so the last match is the lowest of that
                // kind. A new value must beat it to replace it.
                if (okto > 2) {

                    if (((ItemGroup) achievements.elementAt(yuz)).height >= value)
                        return;

                    achievements.removeElementAt(yuz);

                }
            } else if (kind == 9) {

                int okto = 0;

                int yuz = 0;

                for (int i = 0; i < achievements.size(); i++) {

                    if (((ItemGroup) achievements.elementAt(i)).posX == 9) {

                        okto++;

                        yuz = i;

                    }
                }

                if (okto > 2) {
                    if (((ItemGroup) achievements.elementAt(yuz)).height >= value)
                        return;
                    achievements.removeElementAt(yuz);
                }
            }

            // Inserts before the first lower value, so equal values go after the existing ones.
            // The list is capped at 10.
            for (int i = 0; i < achievements.size(); i++) {
                if (value > ((ItemGroup) achievements.elementAt(i)).height) {

                    achievements.insertElementAt(new ItemGroup(kind, retEdge,
                            cardVal, size, value), i);

                    if (achievements.size() > 10) {
                        achievements.removeElementAt(10);
                    }
                    return;
                }
            }
            if (achievements.size() < 10) {
                achievements.addElement(new ItemGroup(kind, retEdge, cardVal,
                        size, value));
            }
        } catch (Exception e) {
        }
    }
}
