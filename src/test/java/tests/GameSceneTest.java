package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Race type 0 (GameScene): the first race of the first stage. */
public class GameSceneTest {
    private static int screen() throws Exception {
        return Host.num("gameScene.screenState");
    }

    /** Starts the MIDlet and chooses New game, stage 1, with the racer. */
    private static void newGame(int racer) throws Exception {
        Host.start();
        Host.set("chosenRacer", (byte) racer);
        Host.newGame(0);
    }

    /** Steps through the loading (screen 1) to the intro, which waits for a key (screen 2). */
    private static void load() throws Exception {
        Host.stepToScreen("gameScene", 2, 200);
        assertTrue((Boolean) Host.get("gameScene.ready"));
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Host.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Whether the runner's body (columns 6..17, rows 0..21 of its 24x32 frame) shows the colour. */
    private static boolean runnerShows(short c) throws Exception {
        // Each 4-bit channel of the ARGB4444 short is widened to 8 bits by multiplying by 0x11:
        // for example 0xF4D4 gives 0xFF44DD44, the value checked on the icon strip.
        int argb = (c >> 12 & 15) * 0x11000000 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
        int x = Host.num("gameScene.spriteX");
        int y = Host.num("gameScene.spriteY");
        // Scans 12 columns by 22 rows, which is 264 pixels. Here i % 12 is the column and i / 12
        // is the row.
        for (int i = 0; i < 12 * 22; i++) {
            if (pixel(x + 6 + i % 12, y + i / 12) == argb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRacePlayedWithKeysRunsThroughItsDuelsToAScoreThatJoinsTheTotal() throws Exception {
        newGame(5);
        load();
        // the strip of race icons shows race 2's game (GameScreen, icon colour 0xF4D4) on the right
        assertEquals(0xFF44DD44, pixel(100, 75));
        Host.key(53);
        Host.step(1);
        assertEquals(5, screen()); // countdown

        // colorsTo is static, so it is read with get(null) on the MIDlet's class.
        short main = ((short[]) Host.midlet.getClass().getField("colorsTo").get(null))[10];
        boolean holding = false;
        boolean seen = false;
        int duels = 0;
        // The loop ends on the result screen (4). The 3000-frame cap makes a stuck race fail the
        // assertions below instead of hanging.
        for (int f = 0; f < 3000 && screen() != 4; f++) {
            int s = screen();
            if (s == 7 && !holding) { // run: hold 6 (faster)
                // Only the press is sent, so 6 stays held across frames until screen 8 starts;
                // that release is counted as one duel.
                Host.display().keyPressed(54);
                Host.sync();
                holding = true;
            } else if (s == 8 && holding) {
                Host.display().keyReleased(54);
                Host.sync();
                holding = false;
                duels++;
            } else if (s == 9) { // duel: tap 4 and 6 in turn
                Host.key(f % 2 == 0 ? 52 : 54);
            } else if (s == 11 && !seen) { // every duel was won
                int gaps = ((int[]) Host.get("gameScene.duelMarks")).length;
                assertEquals(gaps, duels);
                // Integer division: with 7 gaps, 30000 / 7 = 4285, and 4285 * 7 gives a score of
                // 29995.
                assertEquals(30000 / gaps * gaps, Host.num("gameScene.raceScore"));
                seen = true;
            }
            Host.step(1);
            // Checked after step(), so the pixels come from the frame just painted. The check runs
            // only on every 50th frame.
            if (s == 7 && f % 50 == 0) {
                assertTrue(runnerShows(main)); // the chosen racer's main colour
            }
        }
        assertTrue(seen);
        assertEquals(4, screen());
        int score = Host.num("gameScene.raceScore");
        assertTrue(score > 3000);
        Host.key(53);
        Host.step(2);
        assertNull(Host.get("gameScene"));
        assertEquals(score, ((int[]) Host.get("ranking"))[0]);
        assertNotNull(Host.get("gameScreen")); // race 2 is loading
    }

    @Test
    public void theKeySequenceEndsARaceWhileTheEmptyMeterPullsTheRunnerDown() throws Exception {
        newGame(0);
        load();
        Host.key(53);
        Host.stepToScreen("gameScene", 7, 100);
        // An empty meter has to start the pull-down on the next frame.
        Host.set("gameScene.meter", 0);
        Host.step(1);
        assertEquals(6, Host.num("gameScene.pendingPhase")); // the runner is pulled down to phase 6
        Host.endRace(true);
        Host.step(1);
        assertEquals(4, screen());
        Host.step(40); // the result screen runs on with the sheets it kept
        Host.key(53);
        Host.step(2);
        // 10000 is the score the winning key sequence gives.
        assertEquals(10000, ((int[]) Host.get("ranking"))[0]);
        assertEquals(11, Host.num("state"));
        assertNotNull(Host.get("gameScreen"));
    }
}
