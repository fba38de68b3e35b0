/*
 * Plays one quick game through keys and direct calls, each test starting from the units,
 * buildings, money and view the previous one left, so name order matters: t01 runs before t01a,
 * since '_' sorts before 'a'. Units and buildings live in per-side arrays indexed
 * [side][field][slot], 50 slots a side, with field 8 set to -1 on a free slot, and a cell is 32
 * world units, its centre at (cell << 5) + 16. activeUnit, walk and the free-spot searches set
 * positions directly in these arrays, while pointAt and Emulator.press go through the view and the
 * keys. t13 ends the first game; t14 and t15 each start another and end it by the opponent's
 * defeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** A quick game, played through the keys; the logic ticks are run by the test so that every step can be checked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final int UP = 50, DOWN = 56, FIRE = 53, RIGHT = 54, LEFT = 52, BACK = -6, ZERO = 48, ONE = 49, POUND = 35;
    /**
     * Slot of the player's first worker, taken from the selection in t01 and again in t15.
     */
    static int worker;

    @BeforeClass
    public static void startAQuickGame() throws Exception {
        Emulator.startToMenu();
        startQuickGame();
    }

    /** New game, then Quick game, from the main menu. */
    static void startQuickGame() throws Exception {
        while (GameLogic.menuIndex != 1) {
            Emulator.press(UP);
        }
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitForState(3);
    }

    /**
     * No updateAi call here, so tests that need the opponent to act call it before each tick;
     * updateUnits also checks the mission scripts, as CampaignTest's t2 relies on.
     */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameCanvas.tickSoundCooldowns();
            GameCanvas.updateUnits();
        }
    }

    /** Scrolls the view so that the cursor stands on the world point. */
    static void pointAt(int x, int y) throws Exception {
        // Three painted frames let the canvas apply the new view before the point under the
        // cursor, view plus cursor offset, is checked.
        GameCanvas.setViewCenter(x, y);
        Emulator.waitFrames(3);
        assertEquals(x, GameCanvas.viewX + GameCanvas.cursorX);
        assertEquals(y, GameCanvas.viewY + GameCanvas.cursorY);
    }

    /** A free, explored spot for a building of the given size next to the unit: top-left cell, row first. */
    static int[] freeSpotNear(int unit, int size) {
        // Shifting by 5 turns world units into cells, e.g. x 100, y 70 is col 3, row 2. Rings of
        // distance 1 to 4 are scanned as whole squares, inner rings again each time, and the first
        // spot canPlaceBlock accepts is returned, so d 1 tries row 1, col 2 first.
        int row0 = GameCanvas.unitStats[0][1][unit] >> 5, col0 = GameCanvas.unitStats[0][0][unit] >> 5;
        for (int d = 1; d < 5; d++) {
            for (int row = row0 - d; row <= row0 + d; row++) {
                for (int col = col0 - d; col <= col0 + d; col++) {
                    if (GameCanvas.canPlaceBlock(row, col, size, size)) {
                        return new int[]{row, col};
                    }
                }
            }
        }
        throw new AssertionError("no free spot");
    }

    static int activeUnit(int side, int type) {
        // Placed on the worker's row, 40 units right for the player and 60 for the opponent, so
        // two such units stand 20 apart (t09). The true argument places it regardless of money, as
        // t12a shows, and bit 0 of field 11 is what t06 reads as on the map.
        int slot = GameCanvas.placeUnit(type, side, GameCanvas.unitStats[0][0][worker] + 40 + 20 * side, GameCanvas.unitStats[0][1][worker], true);
        GameCanvas.unitStats[side][11][slot] |= 1;
        GameCanvas.unitAttrs[side][3][slot] = 127;
        return slot;
    }

    @Test
    public void t01_theQuickGameStartsBothSidesAndTheLogicThread() throws Exception {
        // 32 cells plus 8 per step of the first settings counter: counter 1 gives 48.
        assertEquals(32 + (AppCanvas.counters[0] + 1) * 8, GameCanvas.mapSize);
        assertEquals(1, GameCanvas.liveUnits[0]);
        assertEquals(1, GameCanvas.liveUnits[1]);
        assertEquals(2200, GameCanvas.budget[0]);
        assertTrue(GameCanvas.logicLoopRunning);
        worker = GameCanvas.selectedUnits[0];
        assertEquals("the worker starts selected", 0, GameCanvas.unitAttrs[0][0][worker]);
        // From here the test runs the logic ticks itself, with the worker on open ground.
        GameCanvas.gameActive = false;
        putTheWorkerOnOpenGround();
    }

    /** The random map may start the worker anywhere: it is moved to open ground, with room on the right for activeUnit's units. */
    static void putTheWorkerOnOpenGround() {
        // Rows and columns 3 to mapSize - 7 are scanned for a cell whose 6 by 6 block, from two
        // cells up and left, is passable and whose layer value is 0, not ore as t08 reads it. The
        // block leaves three cells on the right for activeUnit's units, and revealUnitSight
        // updates the fog at the new place; with no such cell the worker stays put.
        for (int row = 3; row < GameCanvas.mapSize - 6; row++) {
            for (int col = 3; col < GameCanvas.mapSize - 6; col++) {
                if (GameCanvas.canMoveTo(row - 2, col - 2, 6, 6) && GameCanvas.getLayerValue(row, col) == 0) {
                    GameCanvas.unitStats[0][0][worker] = (short) ((col << 5) + 16);
                    GameCanvas.unitStats[0][1][worker] = (short) ((row << 5) + 16);
                    GameCanvas.revealUnitSight(worker, 0);
                    return;
                }
            }
        }
    }

    @Test
    public void t01a_theOpponentPlaysAtTheAiLevelTheSettingsShow() throws Exception {
        // The opponent's level must equal the second settings counter.
        assertEquals(AppCanvas.counters[1], GameCanvas.aiLevel);
    }

    @Test
    public void t02_heldKeysScrollTheMapFasterAndFaster() throws Exception {
        // Starting at the map's centre leaves room to scroll right. RIGHT is held for twelve
        // frames without release while scrollSpeed rises past 8; three frames after release it is
        // back at 8, having carried the cursor over 40 units.
        pointAt(GameCanvas.mapSize * 16, GameCanvas.mapSize * 16);
        int x = GameCanvas.viewX + GameCanvas.cursorX;
        GameMidlet.game.keyPressed(RIGHT);
        Emulator.waitFrames(12);
        assertTrue("speed grows while held", GameCanvas.scrollSpeed > 8);
        GameMidlet.game.keyReleased(RIGHT);
        Emulator.waitFrames(3);
        assertEquals(8, GameCanvas.scrollSpeed);
        assertTrue(GameCanvas.viewX + GameCanvas.cursorX > x + 40);
    }

    @Test
    public void t03_theMinimapAndTheGroupMapOpenAndClose() throws Exception {
        // ZERO opens the minimap, state 4, where LEFT moves its cursor 4 and FIRE returns to play;
        // POUND opens the group map, state 14.
        Emulator.press(ZERO);
        assertEquals(4, GameCanvas.currentState);
        int cursor = GameCanvas.minimapCursorX;
        Emulator.press(LEFT);
        assertEquals(cursor - 4, GameCanvas.minimapCursorX);
        Emulator.press(FIRE);
        assertEquals(3, GameCanvas.currentState);
        Emulator.press(POUND);
        assertEquals(14, GameCanvas.currentState);
        // The selected worker goes into group 1, whose units the map centres in its panel.
        Emulator.press(ONE);
        Emulator.press(POUND);
        Emulator.waitFor("the worker's mark in the middle of the map panel", new Emulator.Condition() {
            public boolean holds() {
                int[] pixel = new int[1];
                // Each poll reads one pixel of the emulated screen and masks off the alpha byte
                // before the colour compare.
                DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixel, 0, 1, 111, 102, 1, 1);
                return (pixel[0] & 0xFFFFFF) == 0x00FAFA;
            }
        });
        Emulator.press(BACK);
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void t04_fireOnTheGroundMovesTheSelectedWorker() throws Exception {
        // Field 5 is the unit's task, as these tests read it: 2 moving, 1 arrived, 0 free, 7
        // mining, 8 going to build, 9 building, 13 dying.
        int[] spot = freeSpotNear(worker, 1);
        int x = (spot[1] << 5) + 16, y = (spot[0] << 5) + 16;
        pointAt(x, y);
        Emulator.press(FIRE);
        assertEquals("moving", 2, GameCanvas.unitAttrs[0][5][worker]);
        // At most 40 ticks; arrival is accepted within 24 units on each axis.
        for (int i = 0; i < 40 && GameCanvas.unitAttrs[0][5][worker] == 2; i++) {
            tick(1);
        }
        assertTrue("arrived within its size", Math.abs(GameCanvas.unitStats[0][0][worker] - x) <= 24 && Math.abs(GameCanvas.unitStats[0][1][worker] - y) <= 24);
        assertEquals(1, GameCanvas.unitAttrs[0][5][worker]);
    }

    @Test
    public void t05_theWorkerBuildsWhatItsPanelOffers() throws Exception {
        // FIRE on the selected worker opens its build panel, state 5, and FIRE there takes the
        // first offer, putting the cursor in placing mode 5.
        pointAt(GameCanvas.unitStats[0][0][worker], GameCanvas.unitStats[0][1][worker]);
        Emulator.press(FIRE);
        assertEquals("the build panel", 5, GameCanvas.currentState);
        Emulator.press(FIRE);
        assertEquals(5, GameCanvas.cursorMode);
        int[] spot = freeSpotNear(worker, 2);
        // The two-cell spot is aimed at by its top-left corner; the price is taken when building
        // starts, and field 6 holds the new building's slot.
        pointAt(spot[1] << 5, spot[0] << 5);
        Emulator.press(FIRE);
        assertEquals("going to build", 8, GameCanvas.unitAttrs[0][5][worker]);
        tick(30);
        assertEquals("building", 9, GameCanvas.unitAttrs[0][5][worker]);
        int hq = GameCanvas.unitAttrs[0][6][worker];
        assertEquals(3, GameCanvas.buildingAttrs[0][0][hq]);
        assertEquals("the headquarters cost its price", 2200 - GameCanvas.prices[3], GameCanvas.budget[0]);
        // Progress set to 125 lets three build-step intervals bring it to 127, the finished value;
        // then the building counts as finished and the worker goes free.
        GameCanvas.buildingAttrs[0][3][hq] = 125;
        tick(3 * GameCanvas.buildStepTicks[3]);
        assertEquals(127, GameCanvas.buildingAttrs[0][3][hq]);
        assertEquals(1, GameCanvas.finishedCounts[0][3]);
        assertEquals("the worker is free again", 0, GameCanvas.unitAttrs[0][5][worker]);
    }

    /**
     * First occupied player building slot of the type among the 50; fails the test if there is
     * none.
     */
    static int ownBuilding(int type) {
        for (int i = 0; i < 50; i++) {
            if (GameCanvas.buildingAttrs[0][8][i] != -1 && GameCanvas.buildingAttrs[0][0][i] == type) {
                return i;
            }
        }
        throw new AssertionError("no building of type " + type);
    }

    @Test
    public void t06_theHeadquartersTrainsAWorker() throws Exception {
        // The worker moves 64 units, two cells, left so the cursor on the headquarters selects the
        // building rather than the worker on it.
        int hq = ownBuilding(3);
        GameCanvas.budget[0] = 5000;
        GameCanvas.unitStats[0][0][worker] -= 64;
        pointAt(GameCanvas.buildingStats[0][0][hq], GameCanvas.buildingStats[0][1][hq]);
        Emulator.press(FIRE);
        assertEquals("selected", hq, GameCanvas.ownSelectedBuilding);
        Emulator.press(FIRE);
        assertEquals("its menu", 6, GameCanvas.currentState);
        // The first menu entry trains a worker: its price is taken at once, task 1 is training,
        // and field 9 names the trainee's slot, not yet on the map; at progress 126 one training
        // step more finishes it.
        Emulator.press(FIRE);
        assertEquals(3, GameCanvas.currentState);
        assertEquals(5000 - GameCanvas.prices[0], GameCanvas.budget[0]);
        assertEquals("training", 1, GameCanvas.buildingAttrs[0][4][hq]);
        int trainee = GameCanvas.buildingAttrs[0][9][hq];
        assertEquals(0, GameCanvas.unitStats[0][11][trainee] & 1);
        GameCanvas.buildingAttrs[0][3][hq] = 126;
        tick(GameCanvas.trainStepTicks[0] + 1);
        assertEquals("trained and on the map", 1, GameCanvas.unitStats[0][11][trainee] & 1);
        assertEquals(2, GameCanvas.liveUnits[0]);
    }

    @Test
    public void t07_researchCostsItsPriceAndRaisesTheLevel() throws Exception {
        // Every player unit slot, free ones too, moves 64 units left so none covers the
        // headquarters; one or two FIREs reach its menu, as it may still be selected.
        int hq = ownBuilding(3);
        GameCanvas.buildingAttrs[0][3][hq] = 127;
        GameCanvas.budget[0] = 5000;
        for (int i = 0; i < 50; i++) {
            GameCanvas.unitStats[0][0][i] -= 64;
        }
        pointAt(GameCanvas.buildingStats[0][0][hq], GameCanvas.buildingStats[0][1][hq]);
        for (int i = 0; i < 2 && GameCanvas.currentState != 6; i++) {
            Emulator.press(FIRE);
        }
        assertEquals(6, GameCanvas.currentState);
        // RIGHT selects the second entry, research, priced at costTable[0][1]; once done, level 0
        // reaches 1 and worker move speed rises by 2.
        Emulator.press(RIGHT);
        Emulator.press(FIRE);
        assertEquals(3, GameCanvas.currentState);
        assertEquals(5000 - GameCanvas.costTable[0][1], GameCanvas.budget[0]);
        assertEquals("researching", 2, GameCanvas.buildingAttrs[0][4][hq]);
        int speed = GameCanvas.moveSpeeds[0][0];
        GameCanvas.buildingAttrs[0][3][hq] = 126;
        tick(GameCanvas.researchStepTicks[0] + 1);
        assertEquals(1, GameCanvas.researchLevels[0][0]);
        assertEquals("faster workers", speed + 2, GameCanvas.moveSpeeds[0][0]);
        // An opponent building of type 3, 96 units below, given task 2 with argument 1 sets bit
        // value 2 in researchMask[1] only, and removing it clears the opponent's mask.
        int lab = GameCanvas.placeUnit(3, 1, GameCanvas.buildingStats[0][0][hq], GameCanvas.buildingStats[0][1][hq] + 96, true);
        GameCanvas.setBuildingTask(2, lab, 1, 1, 0);
        assertEquals("the opponent's research is its own", 2, GameCanvas.researchMask[1] & 2);
        assertEquals(0, GameCanvas.researchMask[0] & 2);
        GameCanvas.removeBuilding(lab, 1);
        assertEquals(0, GameCanvas.researchMask[1]);
    }

    @Test
    public void t08_workersMineOreAndBringItHomeAsMoney() throws Exception {
        // Looks for the first ore cell, positive layer value, at level 0 with two columns to its
        // right and nothing of either side on its centre.
        int row = -1, col = -1;
        for (int r = 0; r < GameCanvas.mapSize && row < 0; r++) {
            for (int c = 0; c < GameCanvas.mapSize; c++) {
                int x = (c << 5) + 16, y = (r << 5) + 16;
                if (GameCanvas.getLayerValue(r, c) > 0 && GameCanvas.getCellLevel(r, c) == 0 && c + 2 < GameCanvas.mapSize
                        && GameCanvas.findUnitAt(x, y, 0) < 0 && GameCanvas.findBuildingAt(x, y, 0) < 0
                        && GameCanvas.findUnitAt(x, y, 1) < 0 && GameCanvas.findBuildingAt(x, y, 1) < 0) {
                    row = r;
                    col = c;
                    break;
                }
            }
        }
        // (col << 5) + 48 is the centre of the next cell right, so the worker stands beside the
        // ore; it is made visible and selected alone so FIRE on the ore means mining.
        GameCanvas.unitStats[0][0][worker] = (short) ((col << 5) + 48);
        GameCanvas.unitStats[0][1][worker] = (short) ((row << 5) + 16);
        GameCanvas.setVisibilityCircle(row, col, 3, 2);
        GameCanvas.selectSingle(worker);
        pointAt((col << 5) + 16, (row << 5) + 16);
        Emulator.press(FIRE);
        assertEquals("mining", 7, GameCanvas.unitAttrs[0][5][worker]);
        int budget = GameCanvas.budget[0];
        // Up to 400 ticks until the first delivery, which adds 30 money and 30 to harvestTotal.
        for (int i = 0; i < 400 && GameCanvas.budget[0] == budget; i++) {
            tick(1);
        }
        assertEquals("half of a full load arrives as money", budget + 30, GameCanvas.budget[0]);
        assertEquals(30, GameCanvas.harvestTotal[0]);
        // A cell takes three miners: sent together from the worker's start, each brings a load home in
        // little more than the 60 ticks a load takes.
        int[] miners = {worker, activeUnit(0, 0), activeUnit(0, 0)};
        // The three miners start from the same place with the cell's places cleared and reserved,
        // so FIRE aimed at the ore again sends them out together.
        GameCanvas.clearAllOwners();
        for (int m = 0; m < 3; m++) {
            GameCanvas.unitStats[0][0][miners[m]] = (short) ((col << 5) + 48);
            GameCanvas.unitStats[0][1][miners[m]] = (short) ((row << 5) + 16);
            GameCanvas.reserveSlot(miners[m]);
        }
        Emulator.press(FIRE);
        int loads = 0;
        // Bit m is set once miner m is seen moving with a load: 7 means all three, while bits 0
        // and 2 alone give 5. Both extra miners are dropped after, so t13a still counts one built
        // unit.
        for (int i = 0; i < 100 && loads != 7; i++) {
            tick(1);
            for (int m = 0; m < 3; m++) {
                loads |= GameCanvas.unitAttrs[0][5][miners[m]] == 2 ? 1 << m : 0;
            }
        }
        assertEquals("each miner carries a load home", 7, loads);
        GameCanvas.dropUnit(miners[1], 0);
        GameCanvas.dropUnit(miners[2], 0);
    }

    @Test
    public void t09_unitsFightTakeDamageDieAndAreRemoved() throws Exception {
        // Within 10 ticks the enemy loses health in whole hits of attackDamage[1][0] /
        // armorValues[1][1]: 12 over 3 gives 4 a hit, so a loss of 8 passes and 6 fails.
        int soldier = activeUnit(0, 1);
        int enemy = activeUnit(1, 1);
        GameCanvas.unitAttrs[0][5][soldier] = 1;
        int health = GameCanvas.unitStats[1][2][enemy];
        tick(10);
        int damage = GameCanvas.attackDamage[1][0] / GameCanvas.armorValues[1][1];
        assertTrue("hit", GameCanvas.unitStats[1][2][enemy] <= health - damage);
        assertEquals(0, (health - GameCanvas.unitStats[1][2][enemy]) % damage);
        // At health 1 the next hit starts dying, task 13, and counts one kill for the player;
        // eight ticks later the slot is freed.
        GameCanvas.unitStats[1][2][enemy] = 1;
        for (int i = 0; i < 20 && GameCanvas.unitAttrs[1][5][enemy] != 13; i++) {
            tick(1);
        }
        assertEquals("dying", 13, GameCanvas.unitAttrs[1][5][enemy]);
        assertEquals(1, GameCanvas.unitsDestroyed[0]);
        tick(8);
        assertEquals("removed", -1, GameCanvas.unitAttrs[1][8][enemy]);
        GameCanvas.dropUnit(soldier, 0);
    }

    /**
     * Sets the worker's target, fields 3 and 4, to a cell's centre and its task to moving, then
     * ticks until it stops moving, at most 300 ticks.
     */
    static void walk(int col, int row) {
        GameCanvas.unitStats[0][3][worker] = (short) ((col << 5) + 16);
        GameCanvas.unitStats[0][4][worker] = (short) ((row << 5) + 16);
        GameCanvas.unitAttrs[0][5][worker] = 2;
        GameCanvas.unitAttrs[0][4][worker] = 2;
        for (int i = 0; i < 300 && GameCanvas.unitAttrs[0][5][worker] == 2; i++) {
            tick(1);
        }
    }

    @Test
    public void t10_theFogFollowsWhatThePlayerSees() throws Exception {
        // The column is on the far side from the worker, 3 cells from the right edge or 2 from the
        // left.
        int col = (GameCanvas.unitStats[0][0][worker] >> 5) < GameCanvas.mapSize / 2 ? GameCanvas.mapSize - 3 : 2;
        // Two cells of the column, 12 rows apart, that nothing of the player's on the random map sees now.
        int row = 0;
        // Tile class 2 is seen now and 1 seen before, as the asserts read it; the loop moves down
        // until neither row is in sight, failing if the lower one would leave the map.
        while (GameCanvas.getTileClass(row, col) == 2 || GameCanvas.getTileClass(row + 12, col) == 2) {
            assertTrue("two cells out of sight", ++row + 12 < GameCanvas.mapSize);
        }
        int other = row + 12;
        walk(col, row);
        assertEquals("seen on arrival", 2, GameCanvas.getTileClass(row, col));
        walk(col, other);
        assertEquals("seen on arrival", 2, GameCanvas.getTileClass(other, col));
        assertEquals("seen before, out of sight now", 1, GameCanvas.getTileClass(row, col));
    }

    @Test
    public void t11_theComputerOpponentBuildsAndTrains() throws Exception {
        // Up to 600 AI-and-logic rounds until the opponent has a building; its unfinished ones are
        // then completed and counted by hand, and with 5000 money a further 300 rounds must add a
        // live unit.
        for (int i = 0; i < 600 && GameCanvas.liveBuildings[1] == 0; i++) {
            GameCanvas.updateAi();
            tick(1);
        }
        assertTrue("its headquarters under way", GameCanvas.liveBuildings[1] > 0);
        for (int i = 0; i < 50; i++) {
            if (GameCanvas.buildingAttrs[1][8][i] != -1 && GameCanvas.buildingAttrs[1][3][i] < 127) {
                GameCanvas.buildingAttrs[1][3][i] = 127;
                GameCanvas.finishedCounts[1][GameCanvas.buildingAttrs[1][0][i]]++;
            }
        }
        GameCanvas.budget[1] = 5000;
        int units = GameCanvas.liveUnits[1];
        for (int i = 0; i < 300 && GameCanvas.liveUnits[1] == units; i++) {
            GameCanvas.updateAi();
            tick(1);
        }
        assertTrue("a unit in training", GameCanvas.liveUnits[1] > units);
    }

    @Test
    public void t11a_theOpponentsSoldierThatHasLockedOnFightsWhileItsArmyIsSentOut() throws Exception {
        // Task 4 with field 6 naming the player's soldier locks the enemy onto it; over ten AI
        // rounds it must land a hit whatever updateAi orders its army.
        int soldier = activeUnit(0, 1);
        int enemy = activeUnit(1, 1);
        GameCanvas.unitAttrs[1][5][enemy] = 4;
        GameCanvas.unitAttrs[1][6][enemy] = (byte) soldier;
        int health = GameCanvas.unitStats[0][2][soldier];
        for (int i = 0; i < 10; i++) {
            GameCanvas.updateAi();
            tick(1);
        }
        assertTrue("hit", GameCanvas.unitStats[0][2][soldier] < health);
        GameCanvas.dropUnit(soldier, 0);
        GameCanvas.dropUnit(enemy, 1);
    }

    @Test
    public void t12_buildingRulesCheckMoneyUnitsAndPopulation() throws Exception {
        // checkBuildCost gives -1 without money, -2 at 50 live units and -3 with population full,
        // but 0 for building type 7 even then; popUsed is left full.
        GameCanvas.budget[1] = 50;
        assertEquals(-1, GameCanvas.checkBuildCost(1, 1));
        GameCanvas.budget[1] = 5000;
        byte units = GameCanvas.liveUnits[1];
        GameCanvas.liveUnits[1] = 50;
        assertEquals(-2, GameCanvas.checkBuildCost(0, 1));
        GameCanvas.liveUnits[1] = units;
        GameCanvas.popUsed[1] = GameCanvas.capacities[1];
        assertEquals(-3, GameCanvas.checkBuildCost(0, 1));
        assertEquals("buildings need no population", 0, GameCanvas.checkBuildCost(7, 1));
    }

    @Test
    public void t12a_theOpponentPaysForWhatItBuysAndKeepsWithinItsSlots() throws Exception {
        // A type-4 building at (16, 16) reaches over the map's edge and is removed. At one less
        // than its price, placeUnit with false refuses and takes nothing, while 60 calls with true
        // stop at 50, one per slot.
        int x = GameCanvas.unitStats[0][0][worker], y = GameCanvas.unitStats[0][1][worker];
        int edge = GameCanvas.placeUnit(4, 1, 16, 16, true);
        GameCanvas.removeBuilding(edge, 1);
        assertEquals("a building over the map's edge is removed", -1, GameCanvas.buildingAttrs[1][8][edge]);
        GameCanvas.budget[1] = GameCanvas.prices[4] - 1;
        assertEquals("refused", -1, GameCanvas.placeUnit(4, 1, x, y, false));
        assertEquals("nothing paid", GameCanvas.prices[4] - 1, GameCanvas.budget[1]);
        for (int i = 0; i < 60; i++) {
            GameCanvas.placeUnit(4, 1, x, y, true);
        }
        assertEquals("one per slot", 50, GameCanvas.liveBuildings[1]);
    }

    @Test
    public void t13_theGameMenuResumesAndSurrenders() throws Exception {
        // BACK opens the game menu, menuState 7, whose first entry resumes play; gameActive is
        // cleared again before surrendering through the third entry, which reaches state 12 with
        // the logic stopped, then FIRE reaches state 2.
        Emulator.press(BACK);
        assertEquals(7, AppCanvas.menuState);
        Emulator.press(FIRE);
        Emulator.waitForState(3);
        assertTrue("the logic thread runs again", GameCanvas.logicLoopRunning);
        GameCanvas.gameActive = false;
        Emulator.press(BACK);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitForState(12);
        assertFalse(GameCanvas.logicLoopRunning);
        Emulator.press(FIRE);
        Emulator.waitForState(2);
    }

    @Test
    public void t13a_unitsBuiltCountsTheTrainedWorkerButNotTheUnitsHandedOut() throws Exception {
        // stats[0] counts units built: the worker trained in t06 alone, since units placed through
        // activeUnit or the AI tests are not counted.
        assertEquals("the worker trained in t06", 1, GameCanvas.stats[0]);
    }

    @Test
    public void t14_aSideWithNothingLeftLosesAndTheWinnerScores() throws Exception {
        // A fresh quick game: the opponent is not defeated with its starting units, but is once
        // each live unit is dropped; state 13 follows, scoring builtValue[0] as the best quick
        // score.
        startQuickGame();
        GameCanvas.gameActive = false;
        assertFalse(GameCanvas.isDefeated(1));
        for (int i = 0; i < 50; i++) {
            if (GameCanvas.unitAttrs[1][8][i] != -1) {
                GameCanvas.dropUnit(i, 1);
            }
        }
        assertTrue(GameCanvas.isDefeated(1));
        Emulator.waitForState(13);
        assertEquals("the score is what the player built", GameCanvas.builtValue[0], GameCanvas.resourcesSpent[0]);
        assertEquals(GameCanvas.resourcesSpent[0], GameCanvas.bestQuickScore);
        Emulator.waitFor("the score to count up", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.displayedScore == GameCanvas.resourcesSpent[0];
            }
        });
        Emulator.press(FIRE);
        Emulator.waitForState(2);
    }

    @Test
    public void t15_theOpponentsHeadquartersFallingWhileItTrainsEndsInVictory() throws Exception {
        // A fresh quick game with the worker moved as in t01, then an opponent headquarters placed
        // finished next to it. It trains a unit placed with false, paid from the 5000, and is left
        // at health 1.
        startQuickGame();
        GameCanvas.gameActive = false;
        worker = GameCanvas.selectedUnits[0];
        putTheWorkerOnOpenGround();
        int[] spot = freeSpotNear(worker, 2);
        int hq = GameCanvas.placeUnit(3, 1, (spot[1] << 5) + 32, (spot[0] << 5) + 32, true);
        GameCanvas.buildingAttrs[1][3][hq] = 127;
        GameCanvas.finishedCounts[1][3]++;
        GameCanvas.budget[1] = 5000;
        GameCanvas.setBuildingTask(1, hq, 1, GameCanvas.placeUnit(0, 1, GameCanvas.buildingStats[1][0][hq], GameCanvas.buildingStats[1][1][hq], false), 1);
        GameCanvas.buildingStats[1][2][hq] = 1;
        int soldier = activeUnit(0, 1);
        // Task 5 sends the player's soldier at that headquarters, which must fall within 300 ticks
        // while training, taking finishedCounts for type 3 back to 0.
        GameCanvas.updateArmy(5, soldier, 0, hq, GameCanvas.buildingStats[1][0][hq], GameCanvas.buildingStats[1][1][hq], -1, -1);
        for (int i = 0; i < 300 && GameCanvas.buildingAttrs[1][8][hq] != -1; i++) {
            tick(1);
        }
        assertEquals("fallen while training", -1, GameCanvas.buildingAttrs[1][8][hq]);
        assertEquals(0, GameCanvas.finishedCounts[1][3]);
        GameCanvas.dropUnit(soldier, 0);
        // An opponent worker sent to mine a bare cell, with no headquarters left, must go idle
        // within 300 ticks.
        int miner = activeUnit(1, 0);
        int[] bare = freeSpotNear(worker, 1);
        GameCanvas.updateArmy(7, miner, 1, -1, (bare[1] << 5) + 16, (bare[0] << 5) + 16, -1, -1);
        for (int i = 0; i < 300 && GameCanvas.unitAttrs[1][5][miner] == 7; i++) {
            tick(1);
        }
        assertEquals("no ore and no headquarters: idle", 0, GameCanvas.unitAttrs[1][5][miner]);
        // With every opponent unit and building removed, the game must reach state 13, a victory.
        for (int i = 0; i < 50; i++) {
            if (GameCanvas.unitAttrs[1][8][i] != -1) {
                GameCanvas.dropUnit(i, 1);
            }
            if (GameCanvas.buildingAttrs[1][8][i] != -1) {
                GameCanvas.removeBuilding(i, 1);
            }
        }
        Emulator.waitForState(13);
    }
}
