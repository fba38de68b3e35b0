/*
 * Loads each image pack, the splash pictures, the sound bank and every campaign mission through
 * the game's own loaders, then checks what those loaders left in the static tables. The image test
 * pairs each id array with the .dat file at the same position, so the two arrays must stay in
 * step. The map test feeds a hand-built stream straight to the map reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every resource under /res/ read through the code that reads it in the game. */
public class ResourcesTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before all tests, which then call the loaders directly instead of driving the
        // game with keys.
        Emulator.startToMenu();
    }

    @Test
    public void everyImagePackHoldsAnImageForEachIdItsStatesDraw() throws Exception {
        int[][] packs = {GameCanvas.COMMON_IMAGES, GameCanvas.MENU_IMAGES, GameCanvas.INTRO_GAME_IMAGES, GameCanvas.GAME_IMAGES, GameCanvas.INTRO_IMAGES};
        String[] files = {"common", "menu", "intro_game", "game", "intro"};
        for (int p = 0; p < packs.length; p++) {
            GameCanvas.loadImages(packs[p], "/res/" + files[p] + ".dat");
            for (int i = 0; i < packs[p].length; i++) {
                // A null slot means the pack's id list names an image its .dat file did not fill
                // in.
                assertNotNull(files[p] + " id " + packs[p][i], AppCanvas.iconImages[packs[p][i]]);
            }
        }
        assertEquals("unit sprites hold two frames of the unit's size", 2 * GameCanvas.unitSizes[1], AppCanvas.iconImages[29].getWidth());
        String[] splashes = {"logo1", "logo2", "logo", "img054"};
        for (int i = 0; i < splashes.length; i++) {
            assertNotNull(splashes[i], AppCanvas.loadImage("/res/" + splashes[i] + ".png"));
        }
    }

    @Test
    public void soundsMusicTablesAndFontAreRead() throws Exception {
        GameCanvas.openResource("/res/s.dat");
        for (int i = 0; i < 6; i++) {
            // Each call returns the next record of the open resource, whose first four bytes must
            // be a RIFF container header.
            byte[] sound = GameCanvas.readResource();
            assertEquals("RIFF", new String(sound, 0, 4));
        }
        GameCanvas.closeResource();
        assertNotNull("09.mid makes the menu's music player", GameCanvas.bgmPlayer);
        assertEquals(0, GameCanvas.sine(0));
        // The value at 64 is 127 << 9 = 65024, and at 192 it is the negative of that.
        assertEquals(127 << 9, GameCanvas.sine(64));
        assertEquals(-(127 << 9), GameCanvas.sine(192));
        // The last charMap entry must map to its own index.
        assertEquals(GameCanvas.charMap.length - 1, GameCanvas.charMap[GameCanvas.charMap.length - 1]);
    }

    @Test
    public void everyCampaignMissionLoadsBothSidesAndItsScripts() throws Exception {
        for (int mission = 0; mission < 5; mission++) {
            AppCanvas.loadCampaign(mission, false);
            assertTrue("mission " + mission + " map", GameCanvas.mapSize >= 32);
            for (int side = 0; side < 2; side++) {
                // A side counts as loaded when it has at least one building or unit.
                assertTrue("mission " + mission + " side " + side, GameCanvas.liveBuildings[side] + GameCanvas.liveUnits[side] > 0);
            }
            assertTrue("mission " + mission + " scripts", AppCanvas.blockCount > 0);
            assertTrue("mission " + mission + " ore", GameCanvas.entryCount > 0);
            assertNotNull(GameCanvas.levelTitle);
        }
        // A five-byte stream passed straight to readMap; the expected row shows the order in which
        // one byte's cells are unpacked into tileFlags[0].
        AppCanvas.readMap(new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[]{4, (byte) 0xE4, (byte) 0xE4, (byte) 0xE4, (byte) 0xE4})));
        assertEquals("each map byte holds cells 0, 1, 2, 3", "[0, 1, 2, 3]", java.util.Arrays.toString(GameCanvas.tileFlags[0]));
    }
}
