/*
 * Starts the MIDlet in the headless emulator and checks that its canvas is on screen and the game
 * thread is still alive half a second later.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void theMidletShowsTheGameCanvasAndRunsTheGameThread() throws Exception {
        Emulator.start();
        assertSame(GameMidlet.game, Display.getDisplay(GameMidlet.instance).getCurrent());
        Thread.sleep(500L);
        assertTrue(GameCanvas.gameThread.isAlive());
    }
}
