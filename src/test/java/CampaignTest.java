/*
 * Drives the campaign through the emulator's keys and the game's static fields, one emulator
 * session across all tests, each starting where the previous one left the game, which is why they
 * run in name order. startCampaign walks the main menu into the campaign. win and closeVictory end
 * a mission by running its last script action and leaving the score screen. startNextMission
 * chains these up to the next briefing. Across t1 to t6 mission indexes 0 to 4 are played: wins, a
 * defeat that repeats a mission, mission 3's clock-driven reinforcements, and the last victory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign: the intro story, a mission loaded with its briefing, its scripts, and the progress they make. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    static final int UP = 50, DOWN = 56, FIRE = 53;

    /**
     * Waits for state 2 with the main menu, the same check startToMenu makes. It then presses UP
     * until menuIndex is 1, New game as PlayTest names it; the loop has no bound of its own beyond
     * each press's timeout.
     */
    static void startCampaign() throws Exception {
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 2 && AppCanvas.menuState == 1 && AppCanvas.menuKind == 0;
            }
        });
        while (GameLogic.menuIndex != 1) {
            Emulator.press(UP);
        }
        // The second FIRE takes the row the submenu opens on, which leads to the intro, state 11.
        Emulator.press(FIRE);
        Emulator.press(FIRE);
    }

    /** The briefing closes on a key once it has been up for a moment. */
    static void dismissMessage() throws Exception {
        // A FIRE sent before the message has been up that moment would not close it.
        Thread.sleep(400L);
        Emulator.press(FIRE);
    }

    /**
     * With gameActive false the logic ticks stop, so nothing else moves the mission on while the
     * last action of the last script block is run directly; the tests rely on that action being
     * the win that leads to state 13.
     */
    static void win() throws Exception {
        GameCanvas.gameActive = false;
        AppCanvas.blocks[AppCanvas.blockCount - 1].runAction(AppCanvas.blocks[AppCanvas.blockCount - 1].actionCount - 1);
        Emulator.waitForState(13);
        closeVictory();
    }

    /** The victory screen closes on a key once its score has counted up. */
    static void closeVictory() throws Exception {
        // Bounded only by waitFor's 20-second timeout, so a score that never reaches
        // resourcesSpent[0] fails the test here.
        Emulator.waitFor("the score", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.displayedScore == GameCanvas.resourcesSpent[0];
            }
        });
        Emulator.press(FIRE);
    }

    /** Campaign from the main menu, past the intro, up to the next mission's briefing. */
    static void startNextMission() throws Exception {
        // After a win the campaign entry resumes at the next unwon mission, and after a defeat at
        // the same one; ten painted frames of the intro pass before one FIRE, which must end in
        // the briefing, state 9.
        startCampaign();
        Emulator.waitForState(11);
        Emulator.waitFrames(10);
        Emulator.press(FIRE);
        Emulator.waitForState(9);
    }

    @Test
    public void t1_theIntroStoryLeadsToTheFirstMissionAndItsBriefing() throws Exception {
        // Starts the emulator session that every later test reuses.
        Emulator.startToMenu();
        startCampaign();
        Emulator.waitForState(11);
        Emulator.waitFor("the intro's second scene", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.introScene == 1 && GameCanvas.sceneFrame > 4;
            }
        });
        // FIRE during the intro's second scene must lead straight to state 9.
        Emulator.press(FIRE);
        Emulator.waitForState(9);
        // previousState 3 shows the briefing stands over the play state, which dismissing it
        // returns to.
        assertEquals("the briefing over the mission", 3, GameCanvas.previousState);
        assertEquals(0, GameCanvas.missionIndex);
        assertEquals(GameCanvas.missionBriefings[0], GameCanvas.briefingText);
        // Mission 0 loads a map 32 cells on a side, with three of the player's units alive.
        assertEquals(32, GameCanvas.mapSize);
        assertEquals(3, GameCanvas.liveUnits[0]);
        dismissMessage();
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void t2_aScriptFiresItsActionsOnceItsConditionsHold() throws Exception {
        // With the logic ticks stopped, the updateUnits call below is the only run of the goal
        // script until gameActive is set again.
        GameCanvas.gameActive = false;
        StageScript goal = AppCanvas.blocks[0];
        assertEquals("build an HQ, 3 power stations, a laboratory and 2 factories", 4, goal.conditionCount);
        // finishedCounts[side][type] counts finished buildings by type: three of type 7 and one of
        // type 4 leave the goal one condition short, so play stays in state 3; the headquarters
        // condition must already hold from the start.
        GameCanvas.finishedCounts[0][7] = 3;
        GameCanvas.finishedCounts[0][4] = 1;
        GameCanvas.updateUnits();
        assertEquals("one factory is missing", 3, GameCanvas.currentState);
        // With the factories counted and the logic thread let go, it reaches state 13 through the
        // goal script and then ends its loop; done is read only after that, once the thread no
        // longer runs the script.
        GameCanvas.finishedCounts[0][5] = 2;
        GameCanvas.gameActive = true;
        Emulator.waitForState(13);
        Emulator.waitFor("the logic thread, which ran the goal script, to end", new Emulator.Condition() {
            public boolean holds() {
                return !GameCanvas.logicLoopRunning;
            }
        });
        assertTrue(goal.done);
    }

    @Test
    public void t3_victoryMarksTheMissionDoneAndTheNextStartGoesOn() throws Exception {
        // Runs on the victory screen t2 left up: mission 0's win is counted and its score kept as
        // best score.
        assertEquals(1, GameCanvas.missionsWon[0]);
        assertEquals(GameCanvas.resourcesSpent[0], GameCanvas.bestScores[0]);
        closeVictory();
        startNextMission();
        assertEquals("the second mission", 1, GameCanvas.missionIndex);
        assertEquals(GameCanvas.missionBriefings[1], GameCanvas.briefingText);
    }

    @Test
    public void t4_afterADefeatTheSameMissionComesAgain() throws Exception {
        // Forcing state 12 with the logic stopped loses the mission; one FIRE leaves it, and the
        // campaign then starts mission 1 again since it was not won.
        dismissMessage();
        GameCanvas.gameActive = false;
        GameCanvas.changeState(12);
        Emulator.press(FIRE);
        startNextMission();
        assertEquals(1, GameCanvas.missionIndex);
    }

    @Test
    public void t5_mission4sReinforcementsArriveWhenItsClockRunsOut() throws Exception {
        // Missions 1 and 2 are won through their last script action, each followed by the next
        // briefing.
        for (int mission = 1; mission < 3; mission++) {
            assertEquals(mission, GameCanvas.missionIndex);
            dismissMessage();
            win();
            startNextMission();
        }
        assertEquals(3, GameCanvas.missionIndex);
        // Mission 3 shows a second message after its briefing, so state 9 comes again and needs
        // its own dismissal.
        dismissMessage();
        Emulator.waitForState(9);
        dismissMessage();
        int soldiers = GameCanvas.finishedCounts[0][1];
        // One second left makes the clock run out during the wait; its script adds four soldiers,
        // type 1, e.g. 2 before gives 6 after, and the mission ends in victory.
        GameCanvas.timeLeftMillis = 1000L;
        Emulator.waitForState(13);
        assertEquals("four soldiers in the mission's region", soldiers + 4, GameCanvas.finishedCounts[0][1]);
        closeVictory();
        startNextMission();
    }

    @Test
    public void t6_theFifthVictoryCompletesTheCampaign() throws Exception {
        // The fifth victory leads to state 17, and one FIRE there back to state 2.
        assertEquals(4, GameCanvas.missionIndex);
        dismissMessage();
        win();
        Emulator.waitForState(17);
        Emulator.press(FIRE);
        Emulator.waitForState(2);
    }
}
