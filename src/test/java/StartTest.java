/*
 * Follows one game start from launch to quit. It checks the states the canvas passes through, what
 * gets painted, the main menu's moves, the music, pausing on hide and the save on quit. The
 * methods run in name order and share one game started by t1, so each begins where the last left
 * off, and t5 ends the game thread. Two background threads poll static GameCanvas fields during
 * the start: one records each change of currentState, the other what is shown at each blinkTick
 * change, both until state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starting the game: splash, title, main menu, music, pause and quit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static final int UP = 50, DOWN = 56, FIRE = 53, RIGHT = 54, LEFT = 52, BACK = -6;

    @Test
    public void t1_theSplashesAndTheTitleLeadToTheMainMenu() throws Exception {
        final Vector states = new Vector();
        Thread watcher = new Thread() {
            public void run() {
                // Polls until state 2 is reached, keeping a state only when it differs from the
                // last one kept and only once GameMidlet.instance exists.
                while (GameCanvas.currentState != 2 || states.isEmpty()) {
                    Integer s = new Integer(GameCanvas.currentState);
                    if (GameMidlet.instance != null && (states.isEmpty() || !states.lastElement().equals(s))) {
                        states.addElement(s);
                    }
                    Thread.yield();
                }
                // Appends a final 2, which may follow a 2 recorded just before the loop ended.
                states.addElement(new Integer(2));
            }
        };
        watcher.start();
        Emulator.startToMenu();
        // A bounded wait, so a watcher that never sees state 2 cannot hang the test.
        watcher.join(1000L);
        // The regex collapses repeated trailing 2s, turning [0, -1, 1, 2, 2] into [0, -1, 1, 2].
        assertEquals("[0, -1, 1, 2]", states.toString().replaceAll("(, 2)+\\]", ", 2]"));
        assertEquals(1, AppCanvas.menuState);
        assertFalse("no saved game to continue", GameCanvas.gameInProgress);
    }

    /** What each paint shows until the main menu: the state, and in the title the loading bar's progress. */
    static final Vector painted = new Vector();

    /**
     * Starts before t1 launches the game, so the first paints are not missed.
     */
    @BeforeClass
    public static void watchThePaints() {
        new Thread() {
            public void run() {
                // tick begins at 0, so nothing is recorded until blinkTick first changes.
                for (int tick = 0; GameCanvas.currentState != 2; Thread.yield()) {
                    if (GameCanvas.blinkTick != tick) {
                        tick = GameCanvas.blinkTick;
                        // In state 1 the loading progress is part of the entry, so each bar
                        // position counts as a separate entry.
                        String shown = GameCanvas.currentState == 1 ? "1 " + GameCanvas.loadProgress : "" + GameCanvas.currentState;
                        // Duplicates are kept out, leaving one entry for each distinct state or
                        // bar position.
                        if (!painted.contains(shown)) {
                            painted.addElement(shown);
                        }
                    }
                }
            }
        }.start();
    }

    @Test
    public void t1a_eachSplashAndTheTitleWithItsMovingBarArePainted() throws Exception {
        // Besides the two splashes, the title with the loading bar at two places at least.
        assertTrue(painted.toString(), painted.contains("0") && painted.contains("-1") && painted.size() > 3);
    }

    @Test
    public void t2_theMainMenuMovesOpensAndGoesBack() throws Exception {
        // Row 1 is highlighted first because row 0, Continue, cannot be selected without a saved
        // game.
        assertEquals(1, GameLogic.menuIndex);
        Emulator.press(DOWN);
        assertEquals(2, GameLogic.menuIndex);
        // Two UPs from 2 go to 1, then wrap past row 0 to the last row, 6.
        Emulator.press(UP);
        Emulator.press(UP);
        assertEquals("Continue is skipped without a saved game", 6, GameLogic.menuIndex);
        // DOWN from 6 wraps back to 1, New game.
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals("New game opens its menu", 5, AppCanvas.menuState);
        Emulator.press(BACK);
        assertEquals(1, AppCanvas.menuState);
    }

    @Test
    public void t3_musicPlaysInTheMenuUntilItIsTurnedOff() throws Exception {
        assertEquals(Player.STARTED, GameCanvas.bgmPlayer.getState());
        // DOWN and FIRE open row 2, the settings, where three DOWNs reach the sound row.
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals("settings", 2, AppCanvas.menuState);
        for (int i = 0; i < 3; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(RIGHT);
        assertFalse(GameCanvas.musicOn);
        // musicOn changes on the key itself, but the player is checked only after a few frames.
        Emulator.waitFrames(3);
        assertTrue(GameCanvas.bgmPlayer.getState() != Player.STARTED);
        Emulator.press(LEFT);
        assertTrue(GameCanvas.musicOn);
        // Turning sound back on restarts the player at once.
        assertEquals(Player.STARTED, GameCanvas.bgmPlayer.getState());
        Emulator.press(BACK);
    }

    @Test
    public void t4_playPausesWhenHiddenAndItsResumeKeyResumes() throws Exception {
        // Hiding and showing the canvas in the menu leaves it running.
        GameMidlet.game.hideNotify();
        GameMidlet.game.showNotify();
        assertFalse("the menu resumes by itself", GameCanvas.isPaused);
        // FIRE opens New game, then DOWN and FIRE start play in state 3.
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitForState(3);
        GameMidlet.game.hideNotify();
        GameMidlet.game.showNotify();
        assertTrue("play stays paused", GameCanvas.isPaused);
        GameMidlet.game.keyPressed(FIRE);
        assertEquals("keys other than resume are dropped", 0, GameCanvas.commandCount);
        // While play is paused, BACK is the resume key and returns to play.
        Emulator.press(BACK);
        assertFalse(GameCanvas.isPaused);
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void t5_quitSavesTheProgressAndEndsTheGame() throws Exception {
        // During play BACK opens the game menu, which is menuState 7.
        Emulator.press(BACK);
        assertEquals("the game menu", 7, AppCanvas.menuState);
        // UP then FIRE picks the row that quits to the main menu, saving on the way.
        Emulator.press(UP);
        Emulator.press(FIRE);
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return AppCanvas.menuState == 1 && AppCanvas.menuKind == 0;
            }
        });
        // BACK at the main menu ends the application, and the wait below lets gameThread finish.
        Emulator.press(BACK);
        Emulator.waitFor("the game thread to end", new Emulator.Condition() {
            public boolean holds() {
                return !GameCanvas.gameThread.isAlive();
            }
        });
        // Exactly one record holds the saved progress.
        assertEquals(1, AppCanvas.recordStore.getNumRecords());
    }
}
