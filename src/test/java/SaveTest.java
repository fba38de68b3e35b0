/*
 * Checks that saveProgress and loadProgress round-trip a game. Each test builds or changes a game,
 * takes a text snapshot of the budgets, map cells and unit and building slots, saves, wipes the
 * game with newGame, loads and compares. The methods run in name order and share the record store
 * and static game state, so t4 continues the campaign mission that t3 saved. While a game is being
 * replaced, the test thread sets isPaused so the frame thread leaves the sides alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The progress saved on quitting and read back on the next start, then continued from the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * MIDP keypad codes for the digits 2 and 5, used as up and fire.
     */
    static final int UP = 50, FIRE = 53;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToMenu();
    }

    /** What a saved game has to bring back: the map, the units and buildings, the money and the fog. */
    static String snapshot() {
        StringBuffer b = new StringBuffer();
        b.append(GameCanvas.budget[0]).append(' ').append(GameCanvas.budget[1]).append(' ').append(mapSnapshot());
        for (int side = 0; side < 2; side++) {
            // Fifty slots are compared per side, so any field in them that a save loses changes
            // the string.
            for (int i = 0; i < 50; i++) {
                b.append(GameCanvas.unitStats[side][0][i]).append(',').append(GameCanvas.unitStats[side][1][i]).append(',')
                        .append(GameCanvas.unitAttrs[side][8][i]).append(',').append(GameCanvas.buildingAttrs[side][0][i]).append(',')
                        .append(GameCanvas.buildingAttrs[side][8][i]).append(',').append(GameCanvas.buildingStats[side][0][i]).append(';');
            }
        }
        return b.toString();
    }

    static String mapSnapshot() {
        StringBuffer b = new StringBuffer().append(GameCanvas.mapSize);
        for (int r = 0; r < GameCanvas.mapSize; r++) {
            for (int c = 0; c < GameCanvas.mapSize; c++) {
                // Each cell adds three marks: the low two bits of tileFlags, 'x' when getTileBits
                // is positive, and getLayerValue. A 32-wide map therefore gives 1024 groups after
                // the size.
                b.append(GameCanvas.tileFlags[r][c] & 3).append(GameCanvas.getTileBits(r, c) > 0 ? 'x' : '.').append(GameCanvas.getLayerValue(r, c));
            }
        }
        return b.toString();
    }

    /** The game is paused meanwhile, so that the frame thread does not judge the sides while the test thread replaces them. */
    static void quitAndRestart() throws Exception {
        GameCanvas.isPaused = true;
        // Saves while paused; newGame then discards the game in memory, so the load has to rebuild
        // it.
        AppCanvas.saveProgress();
        GameCanvas.newGame();
        // Overwrites the fresh game's budget, so a load that did not restore it cannot match the
        // snapshot by chance.
        GameCanvas.budget[0] = 1;
        // loadProgress returns true only when a game to continue was read; t1 and t6 show the
        // false case.
        assertTrue(AppCanvas.loadProgress());
        GameCanvas.isPaused = false;
    }

    @Test
    public void t1_anEmptyOrUnreadableStoreStartsAFreshGame() throws Exception {
        assertFalse(GameCanvas.gameInProgress);
        // A six-byte record that loadProgress must refuse without marking a game in progress.
        AppCanvas.recordStore.addRecord(new byte[]{0, 0, 0, 9, 1, 2}, 0, 6);
        assertFalse(AppCanvas.loadProgress());
        assertFalse(GameCanvas.gameInProgress);
        // Removes the record so later tests do not read it.
        AppCanvas.recordStore.deleteRecord(AppCanvas.firstRecordId());
    }

    @Test
    public void t2_aQuickGameComesBackAsItWasSaved() throws Exception {
        GameCanvas.newGame();
        // markStarted begins play of the new quick game, and state 3 is play, as t4 confirms
        // through logicLoopRunning.
        GameCanvas.markStarted();
        Emulator.waitForState(3);
        // Cleared so play no longer moves the units between the snapshot and the save.
        GameCanvas.gameActive = false;
        GameCanvas.budget[0] = 1234;
        // Changes the fog, so the map part of the snapshot differs from a fresh map.
        GameCanvas.setVisibilityCircle(3, 3, 2, 1);
        // The profile name is saved too and is checked apart from the snapshot.
        GameCanvas.profileName = "tester";
        String saved = snapshot();
        quitAndRestart();
        assertEquals(saved, snapshot());
        assertEquals("tester", GameCanvas.profileName);
    }

    @Test
    public void t2a_aQuickGameComesBackAtItsDifficulty() throws Exception {
        // The load must bring damageIndex back to the 3 given here.
        AppCanvas.resetMap(3);
        quitAndRestart();
        assertEquals(3, AppCanvas.damageIndex);
    }

    @Test
    public void t3_aCampaignMissionComesBackWithItsScripts() throws Exception {
        GameCanvas.isPaused = true;
        // Paused while initGame replaces the quick game with the first campaign mission.
        AppCanvas.initGame();
        GameCanvas.isPaused = false;
        // Campaign play opens in state 9, the message-box state that ScreensTest also uses.
        Emulator.waitForState(9);
        GameCanvas.gameActive = false;
        // Marks the first script done, so the load must restore each block's done flag and not
        // just the block count.
        AppCanvas.blocks[0].done = true;
        GameCanvas.budget[1] = 777;
        String saved = snapshot();
        int scripts = AppCanvas.blockCount;
        quitAndRestart();
        assertEquals(saved, snapshot());
        assertTrue(GameCanvas.campaignMode);
        assertEquals(scripts, AppCanvas.blockCount);
        assertTrue("the script stays done", AppCanvas.blocks[0].done);
    }

    @Test
    public void t4_theMenusContinueRowResumesTheSavedGame() throws Exception {
        String saved = mapSnapshot();
        // Returns to the menu, where the Continue row is now offered because a saved game exists.
        AppCanvas.resetScreen();
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return AppCanvas.menuState == 1 && AppCanvas.menuKind == 0;
            }
        });
        assertEquals("Continue is offered", 0, AppCanvas.getFirstSelectableRow());
        // Presses UP until the highlight reaches row 0, which is selectable now that Continue is
        // offered.
        while (GameLogic.menuIndex != 0) {
            Emulator.press(UP);
        }
        Emulator.press(FIRE);
        Emulator.waitForState(3);
        assertTrue(GameCanvas.logicLoopRunning);
        GameCanvas.gameActive = false;
        assertEquals("the same map and fog", saved, mapSnapshot());
        // The resumed game is the first campaign mission that t3 saved.
        assertEquals(0, GameCanvas.missionIndex);
        assertTrue(GameCanvas.campaignMode);
    }

    @Test
    public void t5_soundSetOffStaysOffAfterARestart() throws Exception {
        // Sets the sound option to off, the value the settings row writes in ScreensTest.
        AppCanvas.counters[3] = 1;
        // As at every start, before the saved settings are read.
        GameCanvas.musicOn = true;
        // Music plays before the quit, so the assertions show that the load itself turns it off.
        GameCanvas.startMusic();
        quitAndRestart();
        assertFalse(GameCanvas.musicOn);
        assertTrue(GameCanvas.bgmPlayer.getState() != javax.microedition.media.Player.STARTED);
    }

    @Test
    public void t6_theStatisticsOfAFinishedGameComeBack() throws Exception {
        // Paused while newGame replaces the campaign game left by t4.
        GameCanvas.isPaused = true;
        GameCanvas.newGame();
        GameCanvas.isPaused = false;
        GameCanvas.markStarted();
        Emulator.waitForState(3);
        GameCanvas.gameActive = false;
        // What the player built and destroyed in this game.
        GameCanvas.buildingCount[0] = 1;
        GameCanvas.unitsDestroyed[0] = 1;
        GameCanvas.buildingsDestroyed[0] = 1;
        // Removing every enemy unit finishes the game, which the wait for state 13 relies on.
        for (int i = 0; i < 50; i++) {
            if (GameCanvas.unitAttrs[1][8][i] != -1) {
                GameCanvas.dropUnit(i, 1);
            }
        }
        Emulator.waitForState(13);
        // Copied before the save because the lines below replace the array.
        int[] stats = GameCanvas.stats.clone();
        AppCanvas.saveProgress();
        // A zeroed array, so the equality below can only come from the load.
        GameCanvas.stats = new int[5];
        // A finished game leaves nothing to continue, yet the load still restores its statistics.
        assertFalse("nothing to continue", AppCanvas.loadProgress());
        assertArrayEquals(stats, GameCanvas.stats);
    }
}
