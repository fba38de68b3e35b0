import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Test helper: starts GameMidlet in MicroEmulator's headless host and drives it with keys. */
public class Emulator {

    /** Starts the MIDlet and waits until its canvas is the current screen. */
    public static void start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        waitFor("the canvas on screen", new Condition() {
            public boolean holds() {
                return GameMidlet.instance != null && Display.getDisplay(GameMidlet.instance).getCurrent() == GameMidlet.game;
            }
        });
    }

    /** Starts the MIDlet and waits for the main menu. */
    public static void startToMenu() throws Exception {
        start();
        waitForState(2);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return AppCanvas.menuState == 1 && AppCanvas.menuKind == 0;
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")");
            }
            Thread.sleep(20L);
        }
    }

    public static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.currentState == state;
            }
        });
    }

    /** Presses and releases a key as the device sends it, then waits until the game thread has taken it. */
    public static void press(int keyCode) throws Exception {
        waitFor("the menu to settle", new Condition() {
            public boolean holds() {
                return (GameCanvas.currentState != 2 || AppCanvas.menuKind == 0) && AppCanvas.boxHeight >= AppCanvas.boxTargetHeight;
            }
        });
        GameMidlet.game.keyPressed(keyCode);
        GameMidlet.game.keyReleased(keyCode);
        waitFor("the key to be taken", new Condition() {
            public boolean holds() {
                return GameCanvas.commandCount == 0;
            }
        });
        if (GameCanvas.running) {
            waitFrames(3);
            waitFor("the state change to finish", new Condition() {
                public boolean holds() {
                    return GameCanvas.busyCount == 0;
                }
            });
            waitFrames(1);
        }
    }

    /** Waits until the canvas has painted the given number of frames. */
    public static void waitFrames(int frames) throws Exception {
        final int end = GameCanvas.blinkTick + frames;
        waitFor(frames + " frames", new Condition() {
            public boolean holds() {
                return GameCanvas.blinkTick >= end;
            }
        });
    }
}
