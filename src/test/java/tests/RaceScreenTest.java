package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Race type 2 (RaceScreen): the river race, paddled with keys from loading to its result. */
public class RaceScreenTest {
    private static int race(String field) throws Exception {
        return Host.num("raceScreen." + field);
    }

    /**
     * Only the RGB part is compared; the alpha byte is masked off.
     */
    private static int pixel(int x, int y) {
        int[] argb = new int[1];
        Host.screen.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    /** Steers towards the wanted tilt (the same key twice turns), else paddles with 4 and 6 in turn. */
    private static void paddle(int wantedTilt) throws Exception {
        // Key 54 lowers the tilt and key 52 raises it. Flags bit 8 marks that key 52 came last.
        int tilt = race("tilt");
        boolean lastWasFour = (race("flags") & 8) != 0;
        Host.key(tilt > wantedTilt ? 54 : tilt < wantedTilt ? 52 : lastWasFour ? 54 : 52);
    }

    /** Distance in pixels from the craft's hit box to the nearer bank, over the box's rows. */
    private static int roomToBanks() throws Exception {
        // Positions and bank edges are 8.8 fixed point. Each tilt phase has four box values: [0]
        // is the x offset, [2] the width and [3] the height.
        int[] box = (int[]) Host.get("raceScreen.boxOffsets");
        int[] heights = (int[]) Host.get("raceScreen.heightmap");
        int[] position = (int[]) Host.get("raceScreen.position");
        int p = race("tiltPhase") * 4;
        // The box is placed relative to a point 19 px left of and above position. Example: x = 64
        // px and box[p] = 5 give left = 50 << 8.
        int left = position[0] - (19 << 8) + (box[p] << 8);
        int right = left + (box[p + 2] << 8);
        int room = Integer.MAX_VALUE;
        for (int row = (position[1] >> 8) - 19; row < (position[1] >> 8) - 19 + box[p + 3]; row++) {
            // The heightmap is a ring of 129 rows. Each row packs the left bank in its high 16
            // bits and the right bank in its low 16 bits. A negative room means the box overlaps a
            // bank.
            int edges = heights[Math.floorMod(race("scrollRow") + row, 129)];
            room = Math.min(room, Math.min(left - (edges >>> 16), (edges & 0xFFFF) - right));
        }
        return room >> 8;
    }

    /** Places a weir (type 12) on the craft's row with its left edge dx pixels left of the craft. */
    private static void weirBeside(int dx) throws Exception {
        int[] objects = (int[]) Host.get("raceScreen.objects");
        // Clearing every object keeps others out of the restart check.
        java.util.Arrays.fill(objects, 0);
        int[] position = (int[]) Host.get("raceScreen.position");
        // Each object takes four ints. The sign bit of [0] marks it in use and its low bits give
        // the type; [2] packs x in the high and y in the low 16 bits.
        objects[0] = 0x80000000 | 12;
        // Both halves are 8.8 fixed point, so x must stay below 256 px to fit. The weir sits 5 px
        // above the craft.
        objects[2] = (position[0] - (dx << 8)) << 16 | (position[1] - (5 << 8)) & 0xFFFF;
    }

    @Test
    public void aWeirHoldsTheCraftsRestartUnlessItsGapIsThere() throws Exception {
        Host.start();
        Host.newGame(2);
        Host.stepToScreen("raceScreen", 2, 100);
        Host.key(53);
        Host.stepToScreen("raceScreen", 6, 60);
        ((int[]) Host.get("raceScreen.position"))[0] = 64 << 8;
        Host.set("raceScreen.tilt", 0);
        Host.call("raceScreen", "changeScreen", (byte) 8); // the restart in the middle of the river
        weirBeside(20);
        Host.step(1);
        assertEquals("the weir's wall is at the restart point", 8, race("screenState"));
        // While held, speed stays at 800 px in 8.8 fixed point.
        assertEquals(800 << 8, race("speed"));
        weirBeside(47);
        Host.step(1);
        assertEquals("the gap is at the restart point", 6, race("screenState"));
    }

    @Test
    public void paddlesTheRiverToTheResultAndAddsTheScore() throws Exception {
        Host.start();
        Host.newGame(2); // levelPlan[2] opens with a RaceScreen race
        ((Random) Host.get("raceScreen.random")).setSeed(9); // the checks hold for other seeds too
        for (int i = 0; i < 100 && !(Boolean) Host.get("raceScreen.ready"); i++) {
            assertEquals(1, race("screenState"));
            Host.step(1);
        }
        assertEquals("waits for a key after loading", 2, race("screenState"));
        Host.key(53);
        Host.stepToScreen("raceScreen", 6, 60); // the lights count down to the race
        Host.key(54);
        Host.step(1);
        Host.key(54);
        Host.step(1);
        assertEquals("the same key twice turns", -15, race("tilt"));

        boolean postsAtTop = false, tapeShown = false, rock = false, boost = false;
        int nearestBank = 99;
        // The loop ends at the result (state 4), or after 3000 frames, when the assertion below
        // fails.
        for (int f = 0; f < 3000 && race("screenState") != 4; f++) {
            if (f % 3 == 0) {
                paddle(f < 300 ? -15 : 0); // first drift into the left bank, then paddle straight
            }
            Host.step(1);
            int state = race("screenState");
            if (state == 6 || state == 9) {
                int room = roomToBanks();
                // a rock beside the craft can push it a few pixels into the bank
                assertTrue("the banks bound the craft, off by " + room, room >= -8);
                nearestBank = Math.min(nearestBank, room);
            }
            int[] objects = (int[]) Host.get("raceScreen.objects");
            for (int i = 0; i < objects.length; i += 4) {
                // The y half is signed 8.8. Only objects on rows 0 to 114 count as seen.
                int y = (short) objects[i + 2] >> 8;
                if (objects[i] < 0 && (objects[i] & 0x10000000) == 0 && y >= 0 && y < 115) {
                    boost |= (objects[i] & 0x1F) == 7;
                    rock |= (objects[i] & 0x1F) >= 8 && (objects[i] & 0x1F) <= 11;
                }
            }
            int top = (short) ((int[]) Host.get("raceScreen.hitBox"))[2] >> 8;
            // Flag 0x80 without 0x100 marks the start posts and 0x100 the finish tape. They are
            // checked only while the top edge is in range.
            if ((race("flags") & 0x180) == 0x80 && top > -10 && top < 0) {
                for (int post = 0; post < 6; post++) {
                    // The posts are sampled 22 px apart on the top row, looking for pure red.
                    postsAtTop |= pixel(22 * post + 1, 0) == 0xFF0000;
                }
            }
            if ((race("flags") & 0x100) != 0 && top > 16 && top < 100) {
                int dashes = 0;
                for (int k = 0; k < 13; k++) {
                    // Thirteen samples 10 px apart; ten or more white ones count as the tape.
                    dashes += pixel(10 * k + 2, top + 4) == 0xFFFFFF ? 1 : 0;
                }
                tapeShown |= dashes >= 10;
            }
        }
        assertEquals("the river scrolled to the finish and the result", 4, race("screenState"));
        assertTrue("the start posts slide out at the top", postsAtTop);
        assertTrue("the finish tape shows", tapeShown);
        assertTrue("rocks and boost pads come down the river", rock && boost);
        assertTrue("the craft reached the bank, " + nearestBank + " px", nearestBank <= 1);

        int score = race("raceScore");
        assertTrue("score " + score, score > 0);
        Host.key(53);
        Host.step(1);
        assertEquals(13, Host.num("state"));
        assertEquals(score, ((int[]) Host.get("ranking"))[0]);
    }
}
