/*
 * Holds the static logic behind the game's screens: per-frame update methods and key handlers for
 * the splash, menu, group-map, map-scrolling and dialog screens. These screens hand control to one
 * another through GameCanvas.changeState and the AppCanvas menu calls. The file also has helpers
 * for wrapping text, painting influence onto AppCanvas.cellData, splitting side 1's budget across
 * AppCanvas.aiTasks, drawing a headquarters from parts, and downloading a campaign over HTTP. All
 * state is shared through static fields here and on GameCanvas and AppCanvas. The two fades are
 * small state machines: state 0 fades in up to a target, state 1 waits for keys, and state 2 fades
 * out and then acts. Key handlers set fields that the update methods read on the next frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameLogic {
    static char[][] influenceTable;
    static char[][] auxTable;
    /**
     * Menu brightness. updateMenuFade raises it by 10 toward fadeTarget while fading in, and
     * lowers it by 10 to 0 while fading out.
     */
    static int fadeLevel;
    static int fadeTarget;
    static long startTime;
    static int counter;
    /**
     * What runs once the menu fade-out reaches 0: -1 leaves the menu for state 2, and 0 to 4 open
     * nickname entry, the online menu, the campaign list, the download or the highscores.
     */
    static int pendingAction;
    static int selectedUnit;
    /**
     * 0 fades in, 1 holds, 2 fades out; only updateMenuFade reads it.
     */
    static int fadeState;
    static String message;
    static int scrollPos;
    /**
     * Holds one code string per campaign entry, indexed by AppCanvas.selectedItem;
     * downloadCampaign refuses an entry whose code is "W".
     */
    static Vector campaignFlagCodes;
    static String statusText;
    static Vector campaignFlags;
    static int selectedCampaign;
    /**
     * Sent as the map parameter of the download request.
     */
    static int campaignMapId;
    public static final int SIDES = 2;
    public static final int TIERS = 3;
    public static final int SCREEN_WIDTH = 176;
    static byte difficulty;
    static Vector allocations;
    public static final int OPTION_ROWS = 3;
    public static final int INFO_ROWS = 5;
    /**
     * Only the first workerCount entries are visited by updateWorkers.
     */
    static Worker[] workers;
    static byte mapSize = 0;
    static int[][][] influenceMap;
    /**
     * Index of the first help line drawn; handleMenuKeys keeps it between 0 and helpLines.length -
     * 6.
     */
    static int helpScroll;
    static String[] helpLines;
    static boolean initialized;
    static boolean visible;
    /**
     * Set only for the length of updateWorkers, so a nested call returns at once.
     */
    static boolean updatingWorkers;
    /**
     * Splash brightness, stepped by 10 between 0 and splashFadeTarget by updateSplash.
     */
    static int splashFade;
    /**
     * Both offscreen fields are set to null when the splash or the menu is left, so the buffer can
     * be collected.
     */
    static Graphics offscreenGraphics;
    static int splashFadeTarget;
    static Image offscreenImage;
    /**
     * Upper bound for scrollY; handleScrollKeys moves scrollY in steps of 5 within 0..scrollMax.
     */
    static int scrollMax;
    static int scrollY;
    /**
     * Splash phase: 0 fades in, 1 waits, 2 fades out and leaves, 3 idles.
     */
    static int splashState;
    public static final int[] DRAW_ORDER;
    /**
     * Holds four triples, one per corner part, filled in the static initializer.
     */
    public static final int[] PART_OFFSETS;
    /**
     * connection and input together form the open download; closeConnection closes and clears
     * both.
     */
    static HttpConnection connection;
    public static final int COLOR_GREEN = 65280;
    public static final int COLOR_BLACK = 0;
    static int[] scores;
    static int selectedGroup;
    /**
     * Average position of the highlighted group, which becomes the view centre when the group is
     * confirmed.
     */
    static int focusX;
    static int focusY;
    public static final int COLOR_MID_GREEN = 40960;
    static int loadStep;
    static RecordStore store;
    static Image logo;
    static InputStream input;
    /**
     * The state the splash returns to when action 15 is pressed.
     */
    static int returnState;
    public static final int COLOR_DARK_GREEN = 16384;
    public static final int COLOR_LIGHT_GREEN = 61440;
    public static final int LINE_SPACING = 8;
    static int menuIndex;
    static int itemCount;
    public static final int PANEL_HEIGHT = 80;
    public static final int[] COLORS;
    public static final int[] OFFSETS;
    public static final int PANEL_TOP = 42;
    public static final int PADDING = 4;
    public static final int MARGIN = 22;
    static String[] menuItems;
    static int menuId;
    static int dialogKind;
    static int dialogTimer;
    static int dialogType;
    static int[] savedValues;
    static int[] savedFlags;
    static String[] texts;
    static int frame;
    static int selectedItem;
    static byte workerCount;
    /**
     * Target of leaveSplash; handleScrollKeys sets it to 3 on fire or to returnState on action 15.
     */
    static int nextState;
    static int[] buffer;
    /**
     * Read by tableValue at indices 0..127 only.
     */
    static byte[] sineTable;
    static String url;

    // Signed lookup into the 128-entry table, mirrored for negative indices and clamped at 127
    static int tableValue(int row, int col, int width) {
        try {
            // Flattens a 2-D position, e.g. row 1, col 5, width 10 gives 15. Negative indices
            // mirror with the sign flipped, so -5 gives -sineTable[5], and -127 or less gives
            // -sineTable[127].
            int index = row * width + col;
            if (index < -127) {
                return -sineTable[127];
            }
            if (index < 0) {
                return -sineTable[-index];
            }
            if (index > 127) {
                return sineTable[127];
            }
            return sineTable[index];
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Shorter text is padded with spaces to exactly length; longer text is cut to length - 3
     * characters plus "...". For example, "Headquarters" with length 8 gives "Headq...".
     */
    static String padOrTruncate(String text, int length) {
        if (text.length() < length) {
            String padded = text;
            // The bound uses the unchanged original length, so "Tank" padded to 7 receives exactly
            // 3 spaces.
            for (int n = 0; n < length - text.length(); n++) {
                padded = new StringBuffer().append(padded).append(" ").toString();
            }
            return padded;
        }
        return new StringBuffer().append(text.substring(0, length - 3)).append("...").toString();
    }

    // Puts the unit into the first of the 7 groups that is empty or can still take it
    static void assignToFreeGroup(int unit) {
        for (int group = 0; group < 7; group++) {
            int size = groupSize(group);
            // The unit's type, unitAttrs[0][0][unit], is passed to hasTypeAt for the check. Groups hold at most
            // 12, and if none qualifies the unit stays unassigned.
            if (size == 0 || size < 12 && AppCanvas.hasTypeAt(group, GameCanvas.unitAttrs[0][0][unit])) {
                // The unit is added on side 0, the same side that groupSize counts.
                GameCanvas.addToGroup(unit, 0, group);
                return;
            }
        }
    }

    /**
     * Shifts high into bits 8 to 15 and ORs in low, and the cast keeps 16 bits; high 1 and low 2
     * give 258.
     */
    static short packShort(int high, int low) {
        return (short) (high << 8 | low);
    }

    /**
     * Splits whole seconds into h:m:s with no zero padding; 3725 gives "1:2:5".
     */
    static String formatTime(long totalSeconds) {
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        return hours + ":" + minutes + ":" + seconds;
    }

    // Splits text into lines that fit the given pixel width, breaking at spaces where possible
    static Vector wrapText(String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int lastSpace = -1;
        int lineStart = 0;
        // Assumes about 15 pixels per character after a 10-pixel margin, so a width of 176 allows
        // (176 - 10) / 15 = 11 characters.
        int maxChars = (width - 10) / 15;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == ' ') {
                lastSpace = pos;
            }
            // A newline ends the line. lastSpace drops to 0, below the new lineStart, so the
            // earlier space is not used as a break point.
            if (text.charAt(pos) == '\n') {
                lines.addElement(line);
                line = "";
                lineStart = pos + 1;
                lastSpace = 0;
            } else if (line.length() < maxChars) {
                line = new StringBuffer().append(line).append(text.charAt(pos)).toString();
            } else if (lineStart < lastSpace) {
                String word = text.substring(lineStart, lastSpace);
                pos = lastSpace;
                lines.addElement(word);
                line = "";
                lineStart = pos + 1;
            } else {
                lines.addElement(line);
                line = new StringBuffer().append("").append(text.charAt(pos)).toString();
                lineStart = pos;
            }
        }
        if (line != "") {
            lines.addElement(line);
        }
        return lines;
    }

    static void idle() {}

    /**
     * Counts the occupied slots among side 0's 12 in the group; -1 marks an empty slot.
     */
    static int groupSize(int group) {
        int size = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (GameCanvas.groups[0][group][slot] != -1) {
                size++;
            }
        }
        return size;
    }

    /**
     * Draws every line from helpScroll to the end, 18 pixels apart and centred at x 88, half of
     * SCREEN_WIDTH.
     */
    static void drawHelpText(int top) {
        GameCanvas.graphics.setColor(255, 200, 0);
        for (int line = helpScroll; line < helpLines.length; line++) {
            GameCanvas.graphics.drawString(helpLines[line], 88, top + 18 * (line - helpScroll), Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Adds half the amount to the cell and each of its neighbours on the given layer
    static void addInfluence(int x, int y, int amount, int layer) {
        if (x >= 0 && x < AppCanvas.gridSize && y >= 0 && y < AppCanvas.gridSize) {
            // The dx/dy loop includes (0,0), so the centre gets half twice, the whole amount less
            // 1 if it is odd, while each in-grid neighbour gets half. Amount 10 at (0,0) adds 10
            // there and 5 to (1,0), (0,1) and (1,1).
            int half = amount >> 1;
            AppCanvas.cellData[x][y][layer] += half;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (x + dx >= 0 && y + dy >= 0 && x + dx < AppCanvas.gridSize && y + dy < AppCanvas.gridSize) {
                        AppCanvas.cellData[x + dx][y + dy][layer] += half;
                    }
                }
            }
            return;
        }
    }

    /**
     * Splits side 1's budget and income across the tasks in AppCanvas.aiTasks in two passes. The
     * first pass totals the costs, income and shares; the second rebuilds each task's results
     * vector with one element if the task is funded, and leaves it empty otherwise.
     */
    static void computeAllocations() {
        int required = 0;
        int granted = 0;
        int income = 0;
        int shareTotal = 0;
        int requestShareTotal = 0;
        GameCanvas.unmetDemand = 0;
        // Income sums unitStats[1][2] scaled by attackDamage[type][1] / maxHealth[type], over side
        // 1's units whose attribute 8 is not -1 and whose type is not 0. For example, 50 * 4 / 100
        // adds 2.
        for (int n = 0; n < GameCanvas.MAX_UNITS; n++) {
            if (GameCanvas.unitAttrs[1][8][n] != -1 && GameCanvas.unitAttrs[1][0][n] != 0) {
                income += GameCanvas.unitStats[1][2][n] * GameCanvas.attackDamage[GameCanvas.unitAttrs[1][0][n]][1] / GameCanvas.maxHealth[GameCanvas.unitAttrs[1][0][n]];
            }
        }
        for (int n = 0; n < AppCanvas.aiTasks.size(); n++) {
            ItemGroup alloc = (ItemGroup) AppCanvas.aiTasks.elementAt(n);
            // Types 0 to 7 add their price to required, and type 9 adds the cost of research item
            // amount at level researchLevels[amount][1]. Type 8 requests draw on income in list
            // order; one larger than what is left gets share 50 and adds its amount to
            // unmetDemand.
            switch (alloc.type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    required += GameCanvas.prices[alloc.type];
                    break;
                case 8:
                    if (alloc.amount > income - granted) {
                        alloc.share = 50;
                        GameCanvas.unmetDemand += alloc.amount;
                        break;
                    }
                    granted += alloc.amount;
                    break;
                case 9:
                    {
                        int index = alloc.amount;
                        required += GameCanvas.costTable[index][GameCanvas.researchLevels[index][1]];
                        break;
                    }
                default:
                    break;
            }
            // Type 8 shares are totalled apart because those tasks divide income, while all other
            // tasks divide the budget.
            if (alloc.type != 8) {
                shareTotal += alloc.share;
            } else {
                requestShareTotal += alloc.share;
            }
        }
        // How far the total cost exceeds side 1's budget; the value is negative when the budget
        // covers everything.
        GameCanvas.balance = required - GameCanvas.budget[1];
        Vector funded = new Vector();
        for (int n = 0; n < AppCanvas.aiTasks.size(); n++) {
            ItemGroup alloc = (ItemGroup) AppCanvas.aiTasks.elementAt(n);
            alloc.results = new Vector();
            switch (alloc.type) {
                case 0:
                    // Type 0 is checked against the whole budget rather than a share of it.
                    if (GameCanvas.budget[1] >= GameCanvas.prices[alloc.type]) {
                        alloc.results.addElement(new Boolean(true));
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // A task is funded when its share of the budget reaches the price. For
                    // example, share 30 of a total of 60 with budget 400 gives 200, which is
                    // enough for a price of 150.
                    if (alloc.share * GameCanvas.budget[1] / shareTotal >= GameCanvas.prices[alloc.type]) {
                        alloc.results.addElement(new Boolean(true));
                    }
                    break;
                case 8:
                    // A type 8 task gets an Integer holding its share of income, but only when
                    // that covers its amount. With requestShareTotal 0 no grant is made.
                    if (requestShareTotal == 0 || alloc.share * income / requestShareTotal < alloc.amount) {
                        break;
                    }
                    alloc.results.addElement(new Integer(alloc.share * income / requestShareTotal));
                    funded.addElement(alloc);
                    break;
                case 9:
                    {
                        int index = alloc.amount;
                        if (alloc.share * GameCanvas.budget[1] / shareTotal >= GameCanvas.costTable[index][GameCanvas.researchLevels[index][1]]) {
                            alloc.results.addElement(new Boolean(true));
                        }
                        break;
                    }
                case 10:
                case 11:
                case 12:
                    // Types 10 to 12 are always funded.
                    alloc.results.addElement(new Boolean(true));
                    break;
                default:
                    break;
            }
        }
    }

    static void showMap() {
        GameCanvas.changeState(2);
    }

    /**
     * Paints one building's influence onto AppCanvas.cellData. The strength is amount scaled by
     * the type's maxHealth as a percent, then weighted by a charTable entry chosen by side and
     * building type.
     */
    static void addBuildingInfluence(int index, int side, int x, int y, int amount) {
        // charTable rows come in blocks of 5 per side; offset picks the row within the block by
        // building type, and types not listed use row 0.
        int rowBase = side * 5;
        int strength = amount * GameCanvas.maxHealth[GameCanvas.buildingAttrs[side][0][index]] / 100;
        int offset = 0;
        switch (GameCanvas.buildingAttrs[side][0][index]) {
            case 3:
                offset = 1;
                break;
            case 4:
                offset = 2;
                break;
            case 5:
                offset = 3;
                break;
            case 6:
                offset = 2;
                if (side == 1) {
                    // Type 6 also adds amount * attackDamage[6][side] to layer 5 or 6, then to
                    // layer 3 or 1, with the layers chosen by side.
                    addInfluence(x, y, amount * GameCanvas.attackDamage[6][side], 5);
                } else {
                    addInfluence(x, y, amount * GameCanvas.attackDamage[6][side], 6);
                }
                addInfluence(x, y, amount * GameCanvas.attackDamage[6][side], side == 0 ? 3 : 1);
                break;
            case 7:
                offset = 2;
                break;
            default:
                break;
        }
        // Side 0 paints layer 4 and side 1 paints layer 2. For example, amount 100 with maxHealth
        // 50 gives strength 50 before the charTable weight.
        addInfluence(x, y, strength * AppCanvas.charTable[offset + rowBase][AppCanvas.damageIndex], side == 0 ? 4 : 2);
    }

    static void splashIdle() {}

    static void clearStatistics() {
        // Zeroes the first five entries of GameCanvas.stats.
        for (int n = 0; n < 5; n++) {
            GameCanvas.stats[n] = 0;
        }
    }

    /**
     * Sets the offscreen buffer to null before switching state. State 3 is entered with
     * frameBudget 10, and every other target with 100.
     */
    static void leaveSplash() {
        offscreenImage = null;
        offscreenGraphics = null;
        if (nextState == 3) {
            GameCanvas.frameBudget = 10L;
            GameCanvas.changeState(3);
        } else {
            GameCanvas.frameBudget = 100L;
            GameCanvas.changeState(nextState);
        }
    }

    /**
     * Closes the input before the connection. Any exception while closing is swallowed, and
     * System.gc is requested in every case. Calling it with nothing open does nothing.
     */
    static void closeConnection() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception ex) {}
        System.gc();
    }

    /**
     * Releases the offscreen buffer and goes to state 2 with frameBudget 100.
     */
    static void leaveMenu() {
        offscreenImage = null;
        offscreenGraphics = null;
        GameCanvas.frameBudget = 100L;
        GameCanvas.changeState(2);
    }

    static void updateSplash() {
        switch (splashState) {
            case 0:
                // With a target of 100, ten frames bring splashFade to 100, and the eleventh frame
                // switches to state 1.
                if (splashFade < splashFadeTarget) {
                    splashFade = Math.min(splashFade + 10, splashFadeTarget);
                } else {
                    splashState = 1;
                }
                return;
            case 2:
                // Once the fade-out has reached 0, the next frame calls leaveSplash.
                if (splashFade > 0) {
                    splashFade = Math.max(splashFade - 10, 0);
                } else {
                    leaveSplash();
                }
                return;
            case 3:
                splashIdle();
                break;
            default:
                break;
        }
    }

    static void handleScrollKeys() {
        // Reacts only when keyEvent is 32768 or 8192. Actions 1 and 2 scroll back by 5 toward 0,
        // and 5 and 6 scroll forward toward scrollMax.
        if (GameCanvas.keyEvent == 32768 || GameCanvas.keyEvent == 8192) {
            switch (GameCanvas.gameAction) {
                case 1:
                case 2:
                    if (scrollY >= 0) {
                        scrollY = Math.max(scrollY - 5, 0);
                    }
                    break;
                case 5:
                case 6:
                    if (scrollY <= scrollMax) {
                        scrollY = Math.min(scrollY + 5, scrollMax);
                    }
                    break;
                case 8:
                case 14:
                    // Actions 8 and 14 only start the fade-out; updateSplash switches to nextState
                    // once the fade reaches 0.
                    nextState = 3;
                    splashState = 2;
                    break;
                case 15:
                    nextState = returnState;
                    splashState = 2;
                    break;
                default:
                    break;
            }
        }
    }

    // Fades the menu in or out; once faded out, runs the pending action
    static void updateMenuFade() {
        switch (fadeState) {
            case 0:
                if (fadeLevel < fadeTarget) {
                    fadeLevel = Math.min(fadeLevel + 10, fadeTarget);
                } else {
                    fadeState = 1;
                }
                return;
            case 2:
                if (fadeLevel > 0) {
                    fadeLevel = Math.max(fadeLevel - 10, 0);
                } else if (pendingAction == -1) {
                    leaveMenu();
                } else {
                    fadeState = 1;
                    switch (pendingAction) {
                        case 0:
                            enterNickname();
                            break;
                        case 1:
                            showOnlineMenu();
                            break;
                        case 2:
                            showCampaigns();
                            break;
                        case 3:
                            {
                                downloadCampaign();
                                break;
                            }
                        case 4:
                            openHighscores();
                            break;
                        default:
                            break;
                    }
                }
                return;
            default:
                return;
        }
    }

    static void tickIdle() {}

    static void updateGroupScreen() {
        // The checks run in this order, so when both sides are defeated, state 12 is chosen.
        if (GameCanvas.isDefeated(0)) {
            GameCanvas.stopGame();
            GameCanvas.changeState(12);
            return;
        }
        if (GameCanvas.isDefeated(1)) {
            GameCanvas.stopGame();
            GameCanvas.changeState(13);
            return;
        }
        updateView();
        highlightGroup(selectedGroup);
    }

    static void handleGroupKeys() {
        if (GameCanvas.keyEvent == 32768 || GameCanvas.keyEvent == 8192) {
            switch (GameCanvas.gameAction) {
                case 1:
                case 2:
                    // Adding 6 before the modulo keeps a step back from group 0 non-negative, so
                    // it lands on group 6.
                    selectedGroup = (selectedGroup + 7 - 1) % 7;
                    break;
                case 5:
                case 6:
                    selectedGroup = (selectedGroup + 1) % 7;
                    break;
                case 8:
                case 14:
                    // Confirming selects the group and centres the view on the focus point that
                    // highlightGroup stored.
                    GameCanvas.selectGroup(selectedGroup);
                    GameCanvas.setViewCenter(focusX, focusY);
                    GameCanvas.changeState(3);
                    break;
                case 15:
                    GameCanvas.changeState(3);
                    break;
                default:
                    // Other keys are read as ASCII key codes: 35 ('#') stores the selection in the
                    // group, and 42 ('*') selects the group's units.
                    switch (GameCanvas.keyCode) {
                        case 35:
                            putSelectionInGroup();
                            break;
                        case 42:
                            selectGroupUnits();
                            break;
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                            // Digit keys pick a group; pressing the selected one again confirms it
                            if (selectedGroup == (GameCanvas.keyCode - 48) % 7) {
                                GameCanvas.selectGroup(selectedGroup);
                                GameCanvas.setViewCenter(focusX, focusY);
                                GameCanvas.changeState(3);
                                break;
                            }
                            // Digits map modulo 7, so '7' picks group 0, '8' group 1 and '9' group
                            // 2.
                            selectedGroup = (GameCanvas.keyCode - 48) % 7;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    static void updateDialog() {
        // The countdown runs only while an animation is active and a menu kind is set. When it
        // reaches 0, the menu kind decides what follows.
        if (AppCanvas.animFrame > 0 && AppCanvas.menuKind != 0 && --AppCanvas.animFrame == 0) {
            // Kind 5 carries out AppCanvas.closeAction, kinds 6 and 9 start a further animation,
            // kind 7 closes the dialog, and any other kind only clears menuKind.
            if (AppCanvas.menuKind == 5) {
                if (AppCanvas.closeAction == 5) {
                    quitToMenu();
                } else if (AppCanvas.closeAction == 4) {
                    continueGame();
                } else if (AppCanvas.closeAction == 2) {
                    restartMap();
                } else if (AppCanvas.closeAction == 3) {
                    surrender();
                } else if (AppCanvas.closeAction == 6) {
                    nextMap();
                    System.out.println(444444);
                }
            } else if (AppCanvas.menuKind == 6) {
                AppCanvas.startMenuAnim(AppCanvas.menuState, 4, 8);
            } else if (AppCanvas.menuKind == 9) {
                AppCanvas.startMenuAnim(AppCanvas.menuState, 4, 7);
            } else if (AppCanvas.menuKind == 7) {
                closeDialog();
            } else {
                AppCanvas.menuKind = 0;
            }
        }
    }

    static void handleMenuKeys() {
        // Input is ignored while a menu animation runs or when no menu is open (menuState 0), and
        // only keyEvent 32768 is handled.
        if (AppCanvas.animFrame > 0 && AppCanvas.menuKind != 0 || AppCanvas.menuState == 0) {
            return;
        }
        if (GameCanvas.keyEvent != 32768) {
            return;
        }
        // Action 1 moves the selection up and action 6 down; on row 5 they also scroll the help
        // text.
        if (GameCanvas.gameAction == 1) {
            AppCanvas.selectItem(menuIndex - 1);
            if (menuIndex == 5 && helpScroll > 0) {
                helpScroll--;
            }
        } else if (GameCanvas.gameAction == 6) {
            AppCanvas.selectItem(menuIndex + 1);
            // Scrolling stops once the last 6 lines, all the panel holds, are showing.
            if (menuIndex == 5 && helpScroll < helpLines.length - 6) {
                helpScroll++;
            }
        } else if (GameCanvas.gameAction != 8 && GameCanvas.gameAction != 14) {
            // Of the remaining actions, only 15 acts: it quits from the main menu (state 1) and
            // returns to the main menu from any other state.
            if (GameCanvas.gameAction == 15) {
                if (AppCanvas.menuState == 1) {
                    GameMidlet.instance.quit();
                } else {
                    backToMenu();
                }
            }
        } else if (AppCanvas.menuState == 1) {
            if (menuIndex == 0) {
                continueGame();
            } else if (menuIndex == 1) {
                // The statistics are cleared before the new-game menu opens.
                clearStatistics();
                showNewGame();
            } else if (menuIndex == 2) {
                showSettings();
            } else if (menuIndex == 3) {
                showAbout();
            } else if (menuIndex == 4) {
                helpScroll = 0;
                showHelp();
            } else if (menuIndex == 5) {
                AppCanvas.showHighsMenu();
            } else if (menuIndex == 6) {
                GameMidlet.instance.quit();
            }
        } else if (AppCanvas.menuState == 5) {
            if (menuIndex == 1) {
                // Each new-game choice first releases the map data and the minimap image, so the
                // next map has memory to load into.
                GameCanvas.mapData = null;
                AppCanvas.minimapImage = null;
                System.gc();
                // With no saved game the campaign starts from its first open mission; otherwise
                // the saved game is resumed.
                if (savedGameCount() == 0) {
                    GameCanvas.resetGame();
                } else {
                    resumeSavedCampaign();
                }
            } else if (menuIndex == 2) {
                GameCanvas.mapData = null;
                AppCanvas.minimapImage = null;
                System.gc();
                GameCanvas.newGame(); GameCanvas.markStarted();
            } else if (menuIndex == 3) {
                GameCanvas.mapData = null;
                AppCanvas.minimapImage = null;
                System.gc();
                // An empty profile name sends the player to nickname entry before the online menu.
                if (GameCanvas.profileName.length() == 0) {
                    enterNickname();
                } else {
                    showOnlineMenu();
                }
            }
        } else if (AppCanvas.menuState == 7) {
            AppCanvas.playMenuAction();
        } else if (AppCanvas.menuState == 8) {
            AppCanvas.onlineMenuAction();
        } else if (AppCanvas.menuState == 2 || AppCanvas.menuState == 4) {
            backToMenu();
        }
        // Checked after the dispatch above: in settings, actions 2 and 5 step the counter for row
        // menuIndex - 1 down or up, and row 4 also turns the music on or off.
        if (AppCanvas.menuState == 2) {
            if (GameCanvas.gameAction == 2) {
                if (menuIndex == 4) {
                    GameCanvas.musicOn = true;
                    GameCanvas.startMusic();
                }
                AppCanvas.adjustCounter(menuIndex - 1, -1);
            } else if (GameCanvas.gameAction == 5) {
                if (menuIndex == 4) {
                    GameCanvas.musicOn = false;
                    GameCanvas.stopMusic();
                }
                AppCanvas.adjustCounter(menuIndex - 1, 1);
            }
        } else if (AppCanvas.menuState == 3) {
            if (GameCanvas.gameAction == 2) {
                changePage(-1);
            } else if (GameCanvas.gameAction == 5 || GameCanvas.gameAction == 8 || GameCanvas.gameAction == 14) {
                changePage(1);
            }
        }
    }

    // Scrolls the map in the direction of the held keys, speeding up while keys stay held
    static void updateScrolling() {
        if (GameCanvas.isDefeated(0)) {
            GameCanvas.stopGame();
            GameCanvas.changeState(12);
            return;
        }
        if (GameCanvas.isDefeated(1)) {
            GameCanvas.stopGame();
            GameCanvas.changeState(13);
            return;
        }
        // Workers are updated on every frame of this screen, whether or not keys are held.
        updateWorkers();
        int moved = 0;
        // Each keysHeld bit scrolls by half the speed in one of eight directions, and several bits
        // can add up in one frame.
        if ((GameCanvas.keysHeld & 4) != 0) {
            GameCanvas.scrollBy(-(GameCanvas.scrollSpeed >> 1), 0);
            moved = 1;
        }
        if ((GameCanvas.keysHeld & 0x20) != 0) {
            GameCanvas.scrollBy(GameCanvas.scrollSpeed >> 1, 0);
            moved = 1;
        }
        if ((GameCanvas.keysHeld & 2) != 0) {
            GameCanvas.scrollBy(0, -(GameCanvas.scrollSpeed >> 1));
            moved = 1;
        }
        if ((GameCanvas.keysHeld & 0x40) != 0) {
            GameCanvas.scrollBy(0, GameCanvas.scrollSpeed >> 1);
            moved = 1;
        }
        if ((GameCanvas.keysHeld & 8) != 0) {
            GameCanvas.scrollBy(-(GameCanvas.scrollSpeed >> 1), -(GameCanvas.scrollSpeed >> 1));
            moved = 1;
        }
        if ((GameCanvas.keysHeld & 0x10) != 0) {
            GameCanvas.scrollBy(GameCanvas.scrollSpeed >> 1, -(GameCanvas.scrollSpeed >> 1));
            moved = 1;
        }
        if ((GameCanvas.keysHeld & 0x80) != 0) {
            GameCanvas.scrollBy(-(GameCanvas.scrollSpeed >> 1), GameCanvas.scrollSpeed >> 1);
            moved = 1;
        }
        if ((GameCanvas.keysHeld & 0x2000) != 0) {
            GameCanvas.scrollBy(GameCanvas.scrollSpeed >> 1, GameCanvas.scrollSpeed >> 1);
            moved = 1;
        }
        if (moved != 0) {
            // While moving, the speed grows by 30% per frame with integer rounding, capped at 24:
            // 8, 10, 13, 16, 20, 24. It drops back to 8 on a frame with no key.
            GameCanvas.scrollSpeed = 13 * GameCanvas.scrollSpeed / 10;
            if (GameCanvas.scrollSpeed > 24) {
                GameCanvas.scrollSpeed = 24;
            }
        } else {
            GameCanvas.scrollSpeed = 8;
        }
        // The view is clamped to the map, and the cursor takes whatever part of the scroll the
        // view could not.
        updateView();
    }

    static void handleConfirmKeys() {
        // Reacts only to keyEvent 32768: actions 8 and 14 confirm, while action 15 or the pound
        // key return to state 3.
        if (GameCanvas.keyEvent == 32768) {
            switch (GameCanvas.gameAction) {
                case 8:
                case 14:
                    confirmSelection();
                    break;
                case 15:
                    GameCanvas.changeState(3);
                    break;
                default:
                    if (GameCanvas.keyCode == GameCanvas.KEY_POUND) {
                        GameCanvas.changeState(3);
                    }
                    break;
            }
        }
    }

    static void updateWorkers() {
        // Guards against re-entering while the workers are being updated
        if (updatingWorkers) {
            return;
        }
        updatingWorkers = true;
        for (int n = 0; n < workerCount; n++) {
            // Finished workers stay in the array but are skipped.
            if (!workers[n].finished) {
                workers[n].update();
            }
        }
        updatingWorkers = false;
    }

    static boolean downloadCampaign() {
        // An entry coded "W" is refused without sending any request.
        if (((String) campaignFlagCodes.elementAt(AppCanvas.selectedItem)).compareTo("W") != 0) {
            // The request carries the URL-encoded profile name and campaignMapId.
            url = new StringBuffer().append("http://loc.publisher.example/yers/get.php?lang=en&phone=v600&nick=")
                    .append(AppCanvas.encodeQueryValue(GameCanvas.profileName)).append("&cmd=down&map=").append(campaignMapId).toString();
            try {
                if (!AppCanvas.openConnection(url)) {
                    return false;
                }
                DataInputStream stream = new DataInputStream(input);
                String status = AppCanvas.readInputLine();
                // The first character of the first response line is a status: '1' means the
                // campaign follows, '2' means it is refused for this player, and anything else
                // counts as a failure. An empty line throws and ends in the catch below.
                if (status.charAt(0) != '1') {
                    if (status.charAt(0) == '2') {
                        AppCanvas.showMessage("This campaign is not available for you!");
                    } else {
                        AppCanvas.showMessage("Unable to download!");
                    }
                    closeConnection();
                    return false;
                }
                // The old map data is released before the campaign is read from the stream.
                GameCanvas.mapData = null;
                AppCanvas.readCampaign(stream, false);
                GameCanvas.mapDownloaded = true;
                try {
                    stream.close();
                } catch (Exception ex) {}
                try {
                    input.close();
                } catch (Exception ex) {}
                input = null;
                System.gc();
                closeConnection();
                GameCanvas.campaignMode = true;
                GameCanvas.mapChanged = true;
                GameCanvas.currentLevel = -1;
                startDownloadedMap();
                // fadeState 2 with pendingAction 1 makes updateMenuFade open the online menu next.
                fadeState = 2;
                pendingAction = 1;
                return true;
            } catch (Exception ex) {
                // Any failure is printed, then falls through to closeConnection and a false
                // result.
                ex.printStackTrace();
            }
        } else {
            AppCanvas.showMessage("This campaign is not available for you!");
        }
        closeConnection();
        return false;
    }

    /**
     * Fills a 132-wide panel at x 22, leaving 22 on each side of the 176-pixel screen, with the
     * colour value halved, then outlines it in the full colour. The clip is narrowed to the
     * panel's inside and stays set after the method returns.
     */
    static void drawPanel(int top, int height, int color) {
        GameCanvas.graphics.setColor(color / 2);
        GameCanvas.graphics.fillRect(22, top, 132, height);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawRect(22, top, 132, height);
        GameCanvas.graphics.setClip(23, top + 1, 130, height - 2);
    }

    // A damaged headquarters is drawn with fewer parts, in proportion to its health
    static void drawHeadquarters(int x, int y, int index, int side) {
        int parts = 4;
        if (GameCanvas.buildingAttrs[side][3][index] < 127 && GameCanvas.buildingAttrs[side][4][index] == 0) {
            // Health 64 gives 64 * 4 / 127 = 2 parts. The scaling applies only while attribute 3
            // is below 127 and attribute 4 is 0.
            parts = GameCanvas.buildingAttrs[side][3][index] * 4 / 127;
        }
        drawHeadquartersParts(x, y, side, parts);
    }

    static void drawHeadquartersParts(int x, int y, int side, int parts) {
        // Uses image 31 for side 0 and image 39 for side 1.
        Image image = GameCanvas.getImage(side == 0 ? 31 : 39);
        if (image == null) {
            return;
        }
        int bodyPending = 1;
        for (int n = 0; n < 4; n++) {
            int part = DRAW_ORDER[n];
            if (part < parts) {
                // Parts with a negative layer value are drawn before the 48x48 body, and the rest
                // after it. The first part at or after the body draws the body just before itself.
                if (PART_OFFSETS[part * 3 + 2] >= 0 && bodyPending != 0) {
                    GameCanvas.drawClippedImage(GameCanvas.graphics, image, x - 24, y - 24, 0, 0, 48, 48);
                    bodyPending = 0;
                }
                drawPart(image, x, y, part);
            }
        }
        // If no front part was drawn, the body still has to appear. A 32x32 crop is drawn first,
        // then the whole body over it, so with 2 parts the two back corners end up under the body.
        if (bodyPending != 0) {
            GameCanvas.drawClippedImage(GameCanvas.graphics, image, x - 16, y - 16, 0, 0, 32, 32);
            GameCanvas.drawClippedImage(GameCanvas.graphics, image, x - 24, y - 24, 0, 0, 48, 48);
        }
    }

    static void drawPart(Image image, int x, int y, int part) {
        if (image == null) {
            return;
        }
        // Places the 24x24 cell at (48,0) of the sheet at the part's offset from the centre,
        // shifted up and left by 8.
        int partX = x + PART_OFFSETS[part * 3 + 0];
        int partY = y + PART_OFFSETS[part * 3 + 1];
        GameCanvas.drawClippedImage(GameCanvas.graphics, image, partX - 8, partY - 8, 48, 0, 24, 24);
    }

	static {
		// The headquarters is drawn as a body and four corner parts, back corners first.
		DRAW_ORDER = new int[]{0, 1, 2, 3};
		// Each triple is an x offset, a y offset and a layer, where -1 draws before the body and 1
		// after. Parts 0 and 1 sit at the top corners, parts 2 and 3 at the bottom.
		PART_OFFSETS = new int[]{-16, -16, -1, 16, -16, -1, -16, 16, 1, 16, 16, 1};
		// Tables that no screen reads.
		COLORS = OFFSETS = new int[0];
		// The game's texts, by the index the screens read.
		texts = new String[55];
		// Every entry starts empty, so unset indices read as "" rather than null.
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "";
		}
		texts[7] = "Headquarters";
		texts[8] = "Laboratory";
		texts[9] = "Factory";
		texts[10] = "Turret";
		texts[11] = "Power station";
		texts[22] = "Soldier";
		texts[23] = "Tank";
		texts[24] = "Not enough money!";
		texts[25] = "Too many units!";
		texts[26] = "Too many buildings!";
		texts[27] = "The population is at its limit!";
		texts[28] = "Build more power stations!";
		texts[12] = "Faster workers";
		texts[13] = "Faster mining";
		texts[14] = "Faster building";
		texts[15] = "Longer sight";
		texts[16] = "Longer range";
		texts[17] = "Stronger weapons";
		texts[18] = "Better armour";
		texts[19] = "Faster units";
		texts[29] = "Train worker";
		texts[30] = "Train soldier";
		texts[31] = "Train tank";
		texts[37] = "Best score";
		texts[38] = "Press 5";
		texts[39] = "Help";
		texts[40] = "Units built";
		texts[41] = "Units destroyed";
		texts[42] = "Buildings built";
		texts[43] = "Buildings destroyed";
		texts[44] = "Score";
		texts[45] = "Menu";
		texts[46] = "Victory!";
		texts[47] = "Defeat";
		texts[52] = "Build";
		texts[53] = "Campaign complete!";
		texts[54] = "Message";
		// 17 lines, so help scrolling stops at helpScroll 11.
		helpLines = new String[]{"Move the cursor with", "2, 4, 6, 8 and", "1, 3, 7, 9.", "5 selects a unit;", "5 again on a worker", "opens its build menu.",
				"5 on a building opens", "its menu. With units", "selected, 5 on the", "ground moves them", "and 5 on an enemy", "attacks.",
				"Workers mine ore", "and bring it home", "as money.", "0 shows the minimap,", "# the group map."};
	}

	/** Opens the text input for the nickname; the online menu follows once one is entered. */
	static void enterNickname() {
		AppCanvas.startInput();
	}

	/** The online menu: the server's campaigns, registration, highscores and buy info. */
	static void showOnlineMenu() {
		AppCanvas.showNetMenu();
	}

	static void showCampaigns() {
		AppCanvas.showCampaignList();
	}

	static void openHighscores() {
		AppCanvas.showRegHighs();
	}

	/** A campaign game kept in the saved progress counts as one saved game. */
	static int savedGameCount() {
		return GameCanvas.gameInProgress && GameCanvas.campaignMode && GameCanvas.missionIndex != -1 ? 1 : 0;
	}

	/** With a saved campaign game, New game - Campaign goes on with it. */
	static void resumeSavedCampaign() {
		continueGame();
	}

	static void backToMenu() {
		AppCanvas.showGameMenu();
	}

	/** Main menu row 1 opens the new-game menu: campaign, quick game, online. */
	static void showNewGame() {
		AppCanvas.showNewGameMenu();
	}

	static void showSettings() {
		AppCanvas.showSettingsMenu();
	}

	/** The about pages, typed out one after another. */
	static void showAbout() {
		AppCanvas.showBuyMenu();
		AppCanvas.aboutPage = 0;
		AppCanvas.initTypewriter(26, 56, 124, 90, AppCanvas.pages[0], 0x004000);
	}

	static void showHelp() {
		AppCanvas.showHelpMenu();
	}

	static void changePage(int delta) {
		// Stepping before the first page or past the last one returns to the menu instead, e.g.
		// delta 1 on the last page.
		int page = AppCanvas.aboutPage + delta;
		if (page < 0 || page >= AppCanvas.pages.length) {
			backToMenu();
			return;
		}
		AppCanvas.aboutPage = page;
		AppCanvas.setText(AppCanvas.pages[page]);
	}

	static void quitToMenu() {
		GameCanvas.stopGame();
		AppCanvas.resetScreen();
	}

	/** Goes back into the game that is loaded, as it was saved. */
	static void continueGame() {
		if (GameCanvas.gameInProgress) {
			GameCanvas.startThread();
			GameCanvas.markStarted();
		}
	}

	/** Starts the current map again: the same campaign mission, or a new quick game. */
	static void restartMap() {
		if (GameCanvas.campaignMode && GameCanvas.missionIndex != -1) {
			AppCanvas.initGame();
		} else {
			GameCanvas.newGame();
			GameCanvas.markStarted();
		}
	}

	static void surrender() {
		// The same state updateGroupScreen enters when side 0 is defeated.
		GameCanvas.changeState(12);
	}

	static void nextMap() {
		AppCanvas.initGame();
	}

	/** Closes the open dialog or section; the online menu stays, anything else goes back to the main menu. */
	static void closeDialog() {
		AppCanvas.closeBox();
		if (AppCanvas.menuState != 8) {
			backToMenu();
		}
	}

	static void confirmSelection() {
		GameCanvas.handleSelection();
	}

	/** Keeps the view on the map after a scroll; at an edge the cursor goes on instead of the view. */
	static void updateView() {
		// The map is mapSize tiles of 32 pixels and the view is 176x136, so on a 20-tile map viewX
		// stays within 0..464.
		int x = Math.max(0, Math.min(GameCanvas.viewX, (GameCanvas.mapSize << 5) - SCREEN_WIDTH));
		int y = Math.max(0, Math.min(GameCanvas.viewY, (GameCanvas.mapSize << 5) - 136));
		// A requested viewX of 470, clamped to 464, moves the cursor 6 pixels right; the cursor
		// itself stays within 0..175 and 0..135.
		GameCanvas.cursorX = Math.max(0, Math.min(GameCanvas.cursorX + GameCanvas.viewX - x, 175));
		GameCanvas.cursorY = Math.max(0, Math.min(GameCanvas.cursorY + GameCanvas.viewY - y, 135));
		GameCanvas.viewX = x;
		GameCanvas.viewY = y;
	}

	/** The group map follows the chosen group; fire then centres the play view on it. */
	static void highlightGroup(int group) {
		AppCanvas.setCurrentGroup(group);
		focusX = AppCanvas.avgX;
		focusY = AppCanvas.avgY;
	}

	/** '#' on the group map puts the selected units into the chosen group. */
	static void putSelectionInGroup() {
		AppCanvas.storeSelectionInCurrentGroup();
	}

	/** '*' on the group map selects the units of the chosen group. */
	static void selectGroupUnits() {
		AppCanvas.selectCurrentGroup();
	}

	/** Plays the campaign just downloaded. */
	static void startDownloadedMap() {
		AppCanvas.closeBox();
		GameCanvas.missionIndex = -1;
		GameCanvas.gameInProgress = false;
		GameCanvas.startLevel();
		GameCanvas.markStarted();
	}

	/** The beam between a worker and the building or unit it works on. */
	static void drawLink(int x, int y, int tx, int ty, int width) {
		GameCanvas.graphics.setColor(0x00FFFF);
		// Draws width parallel one-pixel lines, each shifted right by one more pixel at both ends.
		for (int i = 0; i < width; i++) {
			GameCanvas.graphics.drawLine(x + i, y, tx + i, ty);
		}
	}

	/** Ore glitters on the tiles that hold it. */
	static void drawTileEffect(int x, int y, int col, int row) {
		// A tile lights when blinkTick + col + row is a multiple of 8, so neighbouring tiles light
		// at different ticks.
		if ((GameCanvas.blinkTick + col + row) % 8 == 0) {
			GameCanvas.graphics.setColor(0xFFFFFF);
			GameCanvas.graphics.fillRect(x + 14, y + 14, 3, 3);
		}
	}
}
