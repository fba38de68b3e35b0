/*
 * Plays the online menu against a local Python server that the game's HTTP requests reach as their
 * proxy, all tests on one emulator session in name order, since each leaves the menus where the
 * next expects them. The proxy port is fixed before the MIDlet starts, but the server starts only
 * in t2, so t1 sees each request fail. pickOnlineRow and pickListRow move a selection with DOWN or
 * UP and confirm, openDialog waits for a dialog box to finish growing, and text rejoins a wrapped
 * message so it can be compared whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Online play through the game's own requests, against the stand-in server of stubs/ reached as the HTTP proxy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static final int UP = 50, DOWN = 56, FIRE = 53, RIGHT = 54, BACK = -6;
    /**
     * The server process, started in t2 and destroyed once the class is done.
     */
    static Process server;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind that same port later.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // Set before the MIDlet starts, so the game's HTTP requests made in this JVM go to
        // localhost on that port.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        Emulator.startToMenu();
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.destroy();
        }
    }

    static void startServer() throws Exception {
        // Blocks until the script writes its first line, error output included since the streams
        // are merged, so no request is sent before the server has started.
        server = new ProcessBuilder("python3", "stubs/game_server.py", "" + port).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    static void pickOnlineRow(int row) throws Exception {
        // The online menu is menuState 8 with no box open; the loop fails once six DOWN presses
        // have not reached the row, so an unreachable row cannot hang the test.
        Emulator.waitFor("the online menu", new Emulator.Condition() {
            public boolean holds() {
                return AppCanvas.menuState == 8 && AppCanvas.boxTargetHeight == 0;
            }
        });
        for (int n = 0; GameLogic.menuIndex != row; n++) {
            assertTrue("reaching row " + row, n < 6);
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
    }

    static void pickListRow(int row) throws Exception {
        // One step toward the row per press: from row 3 to row 1 it presses UP twice.
        while (AppCanvas.selectedItem != row) {
            Emulator.press(AppCanvas.selectedItem < row ? DOWN : UP);
        }
        Emulator.press(FIRE);
    }

    /** The lines of a text, joined again after the dialog wrapped them. */
    static String text(java.util.Vector lines) {
        // Each line gets a trailing space, then everything but word characters, '!' and ',' is
        // removed, spaces included: lines "Registered as" and "11" give "Registeredas11", as t4
        // expects.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            b.append(lines.elementAt(i)).append(' ');
        }
        return b.toString().replaceAll("[^\\w!,]", "");
    }

    static void openDialog(int type) throws Exception {
        // A dialog counts as open once it is current and its box has grown to full height; the 400
        // ms sleep gives it the same moment before a key that dismissMessage allows.
        Emulator.waitFor("dialog " + type, new Emulator.Condition() {
            public boolean holds() {
                return AppCanvas.currentDialog == type && AppCanvas.boxTargetHeight > 0 && AppCanvas.boxHeight == AppCanvas.boxTargetHeight;
            }
        });
        Thread.sleep(400L);
    }

    @Test
    public void t1_withoutTheServerEachRequestSaysItFailedAndTheMenuStaysUsable() throws Exception {
        // FIRE, DOWN, DOWN, FIRE from the main menu reaches state 15; UP, RIGHT and FIRE there
        // leave profileName as "11", the name t4 registers.
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitForState(15);
        Emulator.press(UP);
        Emulator.press(RIGHT);
        Emulator.press(FIRE);
        assertEquals("11", GameCanvas.profileName);
        // With no server listening, row 1's request ends in message dialog 5; closing it shrinks
        // the box to 0 and keeps menuState 8, so the menu still takes keys.
        pickOnlineRow(1);
        openDialog(5);
        assertTrue(text(AppCanvas.messageLines), text(AppCanvas.messageLines).startsWith("Unabletoopen"));
        Emulator.press(FIRE);
        assertEquals(0, AppCanvas.boxTargetHeight);
        assertEquals(8, AppCanvas.menuState);
    }

    @Test
    public void t2_aCampaignForRegisteredPlayersIsRefusedWithStatus2() throws Exception {
        // With the server up, row 1 lists four campaigns with flag codes F, A, N and W; the
        // second, flag A, is refused with the message asserted, and closing it returns to list
        // dialog 1.
        startServer();
        pickOnlineRow(1);
        openDialog(1);
        assertEquals(4, AppCanvas.campaignCount);
        assertEquals("[F, A, N, W]", GameLogic.campaignFlagCodes.toString());
        pickListRow(1);
        openDialog(5);
        assertEquals("Thiscampaignisnotavailableforyou!", text(AppCanvas.messageLines));
        Emulator.press(FIRE);
        assertEquals("back to the list", 1, AppCanvas.currentDialog);
    }

    @Test
    public void t3_aWCampaignIsRefusedWithoutARequest() throws Exception {
        // url is cleared so any request made for the fourth campaign, flag W, would leave it set;
        // it must stay null while dialog 5 still appears, and BACK then returns to the online
        // menu.
        GameLogic.url = null;
        pickListRow(3);
        openDialog(5);
        assertEquals("no request was made", null, GameLogic.url);
        Emulator.press(FIRE);
        Emulator.press(BACK);
    }

    @Test
    public void t4_registrationMakesTheNickKnown() throws Exception {
        // Row 2 opens dialog 0, where FIRE sends the registration; the answer names the profile
        // set in t1.
        pickOnlineRow(2);
        openDialog(0);
        Emulator.press(FIRE);
        openDialog(5);
        assertEquals("Registeredas11", text(AppCanvas.messageLines));
        Emulator.press(FIRE);
        Emulator.press(BACK);
    }

    @Test
    public void t5_theListShowsACampaignsInfo() throws Exception {
        // RIGHT on the list opens info dialog 2 for the selected campaign, filled from the
        // server's answer; BACK returns to list dialog 1, which t6 picks from.
        pickOnlineRow(1);
        openDialog(1);
        Emulator.press(RIGHT);
        openDialog(2);
        assertEquals("Build", AppCanvas.campaignType);
        assertEquals("Stub", AppCanvas.author);
        assertEquals(0, AppCanvas.downloads);
        Emulator.press(BACK);
        openDialog(1);
    }

    @Test
    public void t6_aDownloadedCampaignIsPlayedAndItsScoreSubmitted() throws Exception {
        // Picking row 0 downloads the campaign and goes straight to play, state 3, in campaign
        // mode with missionIndex -1 and the server's map id 101.
        pickListRow(0);
        Emulator.waitForState(3);
        assertTrue(GameCanvas.campaignMode);
        assertEquals(-1, GameCanvas.missionIndex);
        assertEquals(101, GameLogic.campaignMapId);
        assertEquals(32, GameCanvas.mapSize);
        // changeState runs on the test thread with the logic stopped and returns only after the
        // score request is answered: the state is already 9 when it returns.
        GameCanvas.gameActive = false;
        GameCanvas.changeState(13);
        assertEquals("the server's answer", 9, GameCanvas.currentState);
        assertTrue(text(GameCanvas.dialogLines), text(GameCanvas.dialogLines).startsWith("Congratulation!"));
        // After the answer has been up 400 ms FIRE returns to state 13; entering 13 again submits
        // the score a second time and gets the "Sorry, your score" answer, which t7 closes.
        Thread.sleep(400L);
        Emulator.press(FIRE);
        assertEquals(13, GameCanvas.currentState);
        GameCanvas.changeState(13);
        assertTrue(text(GameCanvas.dialogLines), text(GameCanvas.dialogLines).startsWith("Sorry,yourscore"));
    }

    @Test
    public void t7_afterTheOnlineGameTheOnlineMenuTakesKeys() throws Exception {
        // messageStartTime marks when that answer went up; once 300 ms have passed FIRE closes it,
        // the victory screen is closed as in the campaign, and the online menu must still open the
        // list of four.
        Emulator.waitFor("the answer to have been up a moment", new Emulator.Condition() {
            public boolean holds() {
                return System.currentTimeMillis() - GameCanvas.messageStartTime > 300L;
            }
        });
        Emulator.press(FIRE);
        CampaignTest.closeVictory();
        pickOnlineRow(1);
        openDialog(1);
        assertEquals(4, AppCanvas.campaignCount);
    }
}
