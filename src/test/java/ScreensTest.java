/*
 * Drives the screens outside play with key presses: settings, statistics, help, about, a dialog,
 * the nickname input and a message box. The tests run in name order on one game, started in t1,
 * and each begins at the main menu the one before left. waitForMainMenu recognises that menu by
 * state 2 with menuState 1 and menuKind 0. openMainRow moves the highlight only downward, so it
 * reaches earlier rows by wrapping round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens outside play, each opened from its menu row and closed with its keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    /**
     * MIDP keypad codes for the digits 2, 8, 5, 6 and 4; BACK is the negative code these tests use
     * to leave a screen.
     */
    static final int UP = 50, DOWN = 56, FIRE = 53, RIGHT = 54, LEFT = 52, BACK = -6;

    static void openMainRow(int row) throws Exception {
        // Never ends if the row cannot be selected, so the row must be one the menu offers.
        while (GameLogic.menuIndex != row) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
    }

    static void waitForMainMenu() throws Exception {
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 2 && AppCanvas.menuState == 1 && AppCanvas.menuKind == 0;
            }
        });
    }

    @Test
    public void t1_settingsChangeTheQuickGameWithinTheirRanges() throws Exception {
        Emulator.startToMenu();
        openMainRow(2);
        assertEquals(2, AppCanvas.menuState);
        // counters[0] holds the quick game's map-size step.
        int size = AppCanvas.counters[0];
        Emulator.press(RIGHT);
        assertEquals(size + 1, AppCanvas.counters[0]);
        // Five more presses must stop at the last step rather than go past it.
        for (int i = 0; i < 5; i++) {
            Emulator.press(RIGHT);
        }
        assertEquals("the largest map size", AppCanvas.optionStepCounts[0] - 1, AppCanvas.counters[0]);
        // Two rows down is the difficulty row, where LEFT sets it to 1.
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(LEFT);
        assertEquals(1, AppCanvas.counters[2]);
        assertEquals("difficulty 1 spawns slower", 300, GameCanvas.minSpawnDelay);
        // The next row is sound: RIGHT turns it off and LEFT turns it on, each changing musicOn at
        // once.
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        assertEquals("sound off", 1, AppCanvas.counters[3]);
        assertFalse(GameCanvas.musicOn);
        Emulator.press(LEFT);
        assertTrue(GameCanvas.musicOn);
        Emulator.press(FIRE);
        waitForMainMenu();
        GameCanvas.newGame();
        // With the counter at its last step, optionStepCounts[0] - 1, the size is 32 + (counter +
        // 1) * 8; were there six steps, that would be 32 + 48 = 80.
        assertEquals(32 + AppCanvas.optionStepCounts[0] * 8, GameCanvas.mapSize);
    }

    @Test
    public void t2_statisticsShowTheLastGame() throws Exception {
        // A marker value that viewing the statistics must leave alone.
        GameCanvas.stats[1] = 7;
        // Opens About and leaves it at once, so its text is still partly typed when the statistics
        // open.
        openMainRow(3);
        Emulator.press(BACK);
        waitForMainMenu();
        openMainRow(5);
        assertEquals(4, AppCanvas.menuState);
        Emulator.waitFor("the statistics panel", new Emulator.Condition() {
            public boolean holds() {
                return AppCanvas.menuKind == 0;
            }
        });
        // pos is how far the text typing has got, and it must not move while the statistics panel
        // is shown.
        int typed = AppCanvas.pos;
        assertTrue("About's text is still being typed", typed < AppCanvas.textLength);
        Emulator.waitFrames(3);
        assertEquals("and not over the statistics", typed, AppCanvas.pos);
        Emulator.press(FIRE);
        waitForMainMenu();
        assertEquals(7, GameCanvas.stats[1]);
    }

    @Test
    public void t3_helpScrollsAndAboutTurnsItsPages() throws Exception {
        // Row 4 opens help, where each DOWN or UP moves helpScroll by one.
        openMainRow(4);
        assertEquals(6, AppCanvas.menuState);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        assertEquals(2, GameLogic.helpScroll);
        Emulator.press(UP);
        assertEquals(1, GameLogic.helpScroll);
        Emulator.press(BACK);
        waitForMainMenu();
        openMainRow(3);
        assertEquals(3, AppCanvas.menuState);
        Emulator.press(RIGHT);
        assertEquals(1, AppCanvas.aboutPage);
        Emulator.press(LEFT);
        assertEquals(0, AppCanvas.aboutPage);
        // One FIRE per page turns through all the pages and leaves About after the last one.
        for (int i = 0; i < AppCanvas.pages.length; i++) {
            Emulator.press(FIRE);
        }
        waitForMainMenu();
    }

    @Test
    public void t4_aDialogOpensScrollsAndCloses() throws Exception {
        // Opens dialog 3 over the main menu; its box grows frame by frame until boxHeight reaches
        // boxTargetHeight.
        AppCanvas.showBuyInfo();
        Emulator.waitFor("the dialog to open", new Emulator.Condition() {
            public boolean holds() {
                return AppCanvas.boxHeight == AppCanvas.boxTargetHeight && AppCanvas.boxTargetHeight > 0;
            }
        });
        assertEquals(2, GameCanvas.currentState);
        assertEquals(3, AppCanvas.currentDialog);
        Emulator.press(DOWN);
        assertTrue("the text scrolls", AppCanvas.boxTextScroll > 0);
        // BACK only sets the target height to 0, and the box then shrinks over several frames
        // before the main menu returns.
        Emulator.press(BACK);
        assertEquals(0, AppCanvas.boxTargetHeight);
        waitForMainMenu();
    }

    @Test
    public void t5_onlineWithoutANicknameAsksForOneFirst() throws Exception {
        // Row 1 opens the New game menu, whose third row leads to the input state 15 when there is
        // no nickname.
        openMainRow(1);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitForState(15);
        Emulator.press(UP);
        Emulator.press(RIGHT);
        assertEquals("11", AppCanvas.inputText);
        Emulator.press(LEFT);
        Emulator.press(UP);
        assertEquals("2", AppCanvas.inputText);
        Emulator.press(BACK);
        Emulator.waitForState(2);
        assertEquals("cancel keeps no nickname", "", GameCanvas.profileName);
    }

    @Test
    public void t6_aMessageBoxWaitsForAKeyAndReturns() throws Exception {
        // showTextDialog switches to state 9 at once, and a FIRE after a few frames returns to
        // state 2.
        GameCanvas.showTextDialog("Hello");
        assertEquals(9, GameCanvas.currentState);
        Emulator.waitFrames(5);
        Emulator.press(FIRE);
        assertEquals(2, GameCanvas.currentState);
    }
}
