/*
 * Runs the game as a MIDlet and holds the one GameCanvas, passing platform lifecycle calls on to
 * static GameCanvas and AppCanvas methods. While started is false, startApp shows the canvas and
 * sets up the screen; once it is true, startApp resumes the game instead. pauseApp hides the
 * canvas. destroyApp saves progress and shuts the game down before telling the platform the MIDlet
 * has ended. The three static key helpers map between raw key codes, remapped codes and
 * game-action numbers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    public static final int screenWidth = 208;
    public static final int screenHeight = 176;
    /**
     * Shared through static access; the constructor replaces it each time a GameMidlet is built.
     */
    public static GameCanvas game;
    Display display;
    /**
     * startApp reads this to choose between first display and resume.
     */
    public static boolean started;
    public static GameMidlet instance;

    static {
        // The collection runs first, so the printed free memory is measured after garbage is
        // reclaimed at class load.
        Runtime.getRuntime().gc();
        System.out.println("M::begin mem=" + Runtime.getRuntime().freeMemory());
    }

    public GameMidlet() {
        this.display = Display.getDisplay(this);
        game = new GameCanvas(this);
        instance = this;
    }

    public void destroyApp(boolean unconditional) {
        // Progress is saved before shutdown and before notifyDestroyed reports the MIDlet as
        // ended.
        AppCanvas.saveProgress();
        GameCanvas.shutdown();
        notifyDestroyed();
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public void quit() {
        GameCanvas.releaseMusic();
        // Image groups are released only while a game is in progress; music is released in every
        // case.
        if (GameCanvas.gameInProgress) {
            GameCanvas.releaseImages(GameCanvas.loadedGroup);
            GameCanvas.releaseImages(GameCanvas.COMMON_IMAGES);
        }
        destroyApp(false);
    }

    public void run() {
        try {
            // Any Exception from the loop is swallowed, which ends the thread quietly.
            GameCanvas.gameLoop();
        } catch (Exception exc) {
        }
    }

    public void showScreen(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    public void startApp() {
        if (!started) {
            showScreen(game);
            GameCanvas.initScreen();
        } else {
            GameCanvas.resumeGame();
        }
    }

    /**
     * Remaps -6 to -21, -7 to -22, -5 to -20, -2 to -6, -3 to -2 and -4 to -5; -1 and every other
     * code pass through unchanged. For example, raw -2 becomes -6, which minisoyoGameAction then
     * turns into 6.
     */
    public static int minisoyoKeyConvert(int key) {
        if (key == -6) {
            return -21;
        } else if (key == -7) {
            return -22;
        } else if (key == -5) {
            return -20;
        } else if (key == -1) {
            return -1;
        } else if (key == -2) {
            return -6;
        } else if (key == -3) {
            return -2;
        } else if (key == -4) {
            return -5;
        } else {
            return key;
        }
    }

    /**
     * Takes a remapped code or a plain key code. -21, -22 and any unknown code give 0, so those
     * keys carry no game action.
     */
    public static int minisoyoGameAction(int keyCode) {
        if (keyCode == -21) {
            return 0;
        } else if (keyCode == -22) {
            return 0;
        } else if (keyCode == -20 || keyCode == 53) {
            return 8;
        } else if (keyCode == -1 || keyCode == 50) {
            return 1;
        } else if (keyCode == -6 || keyCode == 56) {
            return 6;
        } else if (keyCode == -2 || keyCode == 52) {
            return 2;
        } else if (keyCode == -5 || keyCode == 54) {
            return 5;
        } else if (keyCode == 35) {
            return 12;
        } else if (keyCode == 42) {
            return 11;
        } else if (keyCode == 57) {
            return 10;
        } else if (keyCode == 55) {
            return 9;
        } else {
            return 0;
        }
    }

    /**
     * Reverses minisoyoGameAction for actions 1, 2, 5, 6 and 8 to 12. For actions that two codes
     * share, it returns the negative code, so 8 gives -20 rather than 53; any other action gives
     * 0.
     */
    public static int minisoyoKeyCode(int gameAction) {
        if (gameAction == 1) {
            return -1;
        } else if (gameAction == 6) {
            return -6;
        } else if (gameAction == 2) {
            return -2;
        } else if (gameAction == 5) {
            return -5;
        } else if (gameAction == 8) {
            return -20;
        } else if (gameAction == 9) {
            return 55;
        } else if (gameAction == 10) {
            return 57;
        } else if (gameAction == 11) {
            return 42;
        } else if (gameAction == 12) {
            return 35;
        } else {
            return 0;
        }
    }
}
