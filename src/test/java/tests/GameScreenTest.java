/*
 * Plays and probes race type 1 through the Host harness, which reads, sets and calls the
 * mini-game's fields by name. Each test starts the MIDlet, picks stage 2 and steps to the waiting
 * screen before touching "gameScreen" fields, since reading them while that field is null fails.
 * The first test watches screenState, dir, swayPos and speed on every frame, presses keys from
 * them and sets a flag for each behaviour it sees. The other two force a late round into state 8,
 * and rebuild the course to check its midpoint spreads.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Race type 1 (GameScreen): stage 2's first race (levelPlan[1][0] == 1), played with keys to its result. */
public class GameScreenTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Every read goes through the current gameScreen object and is widened to int.
     */
    private static int n(String field) throws Exception {
        return Host.num("gameScreen." + field);
    }

    @Test
    public void playsTheRhythmAndLaneRaceToItsResult() throws Exception {
        Host.start();
        Host.newGame(1);
        // The course and the obstacles are random; a fixed seed makes the run repeatable.
        ((Random) Host.get("timerTask.random")).setSeed(5);
        Host.stepToScreen("gameScreen", 2, 200); // loaded, waiting for a key
        Host.key(53);

        boolean lamps = false, fast = false, mashed = false, laneChanged = false, crashed = false, blinked = false;
        boolean downhill = false, uphillAfterDownhill = false;
        int mashFrom = -1, mashSpeed = 0, lastDir = 2;
        // The loop stops at the result screen (4) or after 4000 frames; the flags are asserted
        // only after it ends.
        for (int i = 0; i < 4000 && n("screenState") != 4; i++) {
            int s = n("screenState");
            // Only the low four bits are kept; the presses below check values 1 and 2 as the
            // marker's two directions.
            int dir = n("dir") & 0xF;
            int sway = n("swayPos");
            int speed = n("speed");
            if (s == 6) {
                Object lamp = ((Object[]) Host.get("gameScreen.sprites2"))[10];
                // Sprite 10 of sprites2 is the lamp; frame 11 marks the green one.
                lamps |= lamp.getClass().getField("frameIndex").getInt(lamp) == 11; // green
            }
            if (s == 7) {
                fast |= speed >= 0xC000;
                // Mashing starts once, on the first frame after a turn of the marker once the
                // speed has reached 0xC000.
                if (fast && !mashed && mashFrom < 0 && dir != lastDir) {
                    mashFrom = i; // just turned: every press from here on is badly timed
                    mashSpeed = speed;
                }
                if (mashFrom >= 0) {
                    Host.key(LEFT);
                    Host.key(RIGHT);
                    // After 16 frames of LEFT and RIGHT on every frame, the speed must have fallen
                    // by more than 4000, e.g. from 49152 to below 45152.
                    if (i - mashFrom == 16) {
                        assertTrue("mashing slows the racer: " + mashSpeed + " -> " + speed, speed < mashSpeed - 4000);
                        mashed = true;
                        mashFrom = -1;
                    }
                } else if (dir == 2 && sway > 0x7FFF - 7000) {
                    Host.key(RIGHT); // the marker reaches the right end
                } else if (dir == 1 && sway < -0x7FFF + 7000) {
                    Host.key(LEFT);
                }
                if (downhill && n("tiltState") < 2) {
                    uphillAfterDownhill = true;
                    assertTrue("an uphill after a downhill uses the trackTable row picked at start (8..11)", (n("pathIndex") & 0xFFFF) >= 8);
                }
            } else if (mashFrom >= 0) {
                // A mash begun on one flat is not carried across other screens.
                mashFrom = -1; // the flat ended; try again on the next one
            }
            lastDir = dir;
            if (s == 9) {
                downhill = true;
                // Screen 9 counts as the downhill; laneY 1 or 29 counts as a lane change,
                // playerMode 3 as a crash and 4 as the blinking recovery.
                laneChanged |= n("laneY") == 1 || n("laneY") == 29;
                crashed |= n("playerMode") == 3;
                blinked |= n("playerMode") == 4;
                // Steering into obstacles stops after the first crash.
                if (!crashed) {
                    steerInto();
                }
            }
            Host.step(1);
        }
        assertTrue("red, amber and green lamps", lamps);
        assertTrue("timed presses raise the speed", fast);
        assertTrue("mashed on a flat", mashed);
        assertTrue("changed lane on the downhill", laneChanged);
        assertTrue("crashed into an obstacle", crashed);
        assertTrue("blinking recovery", blinked);
        assertTrue("an uphill after a downhill", uphillAfterDownhill);

        assertEquals("result screen", 4, n("screenState"));
        int score = n("raceScore");
        assertTrue("four or five digit score: " + score, score >= 1000 && score <= 99999);
        // In a new game the total after this race equals its score.
        Host.step(2);
        Host.key(53);
        Host.step(1);
        assertEquals(score, ((int[]) Host.get("ranking"))[0]);
    }

    /** From round 7 on the home speed would pass the top speed; the run into a downhill (state 8) still ends. */
    @Test
    public void theRunIntoADownhillEndsAtTheTopSpeedInLateRounds() throws Exception {
        Host.start();
        Host.newGame(1);
        Host.stepToScreen("gameScreen", 2, 200);
        Host.key(53);
        Host.stepToScreen("gameScreen", 7, 200);
        // progress 0x07 is round 7; changeScreen then forces the run into a downhill.
        Host.set("progress", (byte) 0x07);
        Host.call("gameScreen", "changeScreen", (byte) 8);
        for (int i = 0; i < 100 && n("screenState") == 8; i++) {
            Host.step(1);
        }
        assertTrue("state 8 ends", n("screenState") != 8);
        assertEquals(0x10000, n("speed"));
    }

    /** Each new point of the course lies within its generation's random spread of its two endpoints' average. */
    @Test
    public void theCourseSplitsEachSegmentAroundItsMidpoint() throws Exception {
        Host.start();
        Host.newGame(1); // round 0: three generations, spreads of 16384, 8192 and 4096
        ((Random) Host.get("timerTask.random")).setSeed(5);
        Host.stepToScreen("gameScreen", 2, 200);
        // Ten builds draw on one seeded random stream, so each spread is checked on several
        // courses.
        for (int build = 0; build < 10; build++) {
            Host.call("gameScreen", "buildSegments");
            int[] segments = (int[]) Host.get("gameScreen.segments");
            int[] heights = new int[9];
            // Each segment holds four ints; index 1 is its start height and the last one's index 3
            // its end, giving nine points 0..8.
            for (int k = 0; k < 8; k++) {
                heights[k] = segments[4 * k + 1];
            }
            heights[8] = segments[4 * 7 + 3];
            for (int k = 1; k < 8; k++) {
                // The lowest set bit gives the generation: k=4 averages points 0 and 8 within
                // 16384, k=2 and 6 within 8192, odd k within 4096.
                int step = k & -k;
                int average = (heights[k - step] + heights[k + step]) >> 1;
                assertTrue("point " + k + ": " + Arrays.toString(heights), Math.abs(heights[k] - average) <= 4096 * step);
            }
        }
    }

    /** Presses UP or DOWN towards the lane of the first obstacle still coming. */
    private static void steerInto() throws Exception {
        int[] notes = (int[]) Host.get("gameScreen.noteTable");
        // The note table, indexed by noteIndex clamped to its last entry, gives the lane to
        // compare with.
        int lane = notes[Math.min(n("noteIndex"), notes.length - 1)];
        for (int entry : (int[]) Host.get("gameScreen.lanes")) {
            // Negative entries are obstacles; their signed low byte is the x position, and only
            // the first one ahead of playerX is steered towards, one press per frame.
            if (entry < 0 && (byte) entry > n("playerX")) {
                int note = (byte) (entry >> 8);
                if (note != lane) {
                    Host.key(note < lane ? UP : DOWN);
                }
                return;
            }
        }
    }
}
