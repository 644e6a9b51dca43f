/*
 * Drives the game through Host into stage 3's puzzle race and checks it by reading and setting the
 * screen's fields by name. Each test begins with toPuzzle, which leaves the puzzle in state 3.
 * From there, answer steps the map cursor one key frame at a time until its packed column and row
 * match a cell, and rank reads the player's running total. The tests check a win's time-based
 * score, the penalties of lost tries, a win after a loss, and that two landmarks on one row are
 * both painted.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Race type 3, the map puzzle: stage 3 plays it as its second race. */
public class PuzzleScreenTest {

    /** Starts stage 3, ends its first race (RaceScreen) with the win combo and plays the puzzle up to screen 3. */
    private static void toPuzzle() throws Exception {
        Host.start();
        Host.newGame(2);
        Host.stepToScreen("raceScreen", 2, 100);
        Host.key(53);
        Host.step(1);
        Host.endRace(true);
        Host.step(1);
        Host.key(53);
        Host.stepToScreen("puzzleScreen", 2, 100);
        Host.key(53);
        Host.step(1);
        // Every test relies on starting in state 3: a right answer leads to state 5, and a wrong
        // answer or the timer leads to state 6.
        assertEquals(3, Host.num("puzzleScreen.screenState"));
    }

    /** The 80x80 view as last painted. */
    private static int[] view() {
        int[] px = new int[80 * 80];
        // The view starts at (2, 2) on the screen image, so px is row-major with a scan length of
        // 80.
        Host.screen.getRGB(px, 0, 80, 2, 2, 80, 80);
        return px;
    }

    private static void key(int code) throws Exception {
        // A single frame follows each press, so the press is handled before the next field is
        // read.
        Host.key(code);
        Host.step(1);
    }

    /** Switches to the map, moves the cursor to the packed cell (column << 4 | row) and confirms it. */
    private static void answer(int cell) throws Exception {
        key(53);
        // The cursor packs the column in its high nibble and the row in its low one: key 54 steps
        // the column, then key 56 steps the row. For cell 0x21 the loops stop at column 2, row 1.
        while ((Host.num("puzzleScreen.cursor") >> 4) != cell >> 4) {
            key(54);
        }
        while ((Host.num("puzzleScreen.cursor") & 15) != (cell & 15)) {
            key(56);
        }
        key(53);
    }

    private static int rank() throws Exception {
        // ranking[0] is the player's total, to which each finished race adds its raceScore.
        return ((int[]) Host.get("ranking"))[0];
    }

    @Test
    public void theRightCellWinsWithAScoreThatFallsWithTheTimeUsed() throws Exception {
        toPuzzle();
        int before = rank();
        int[] first = view();
        key(52);
        assertFalse("turning changes the view", Arrays.equals(first, view()));
        // Letting 60 frames pass puts time on the clock, and the score formula below subtracts
        // that time.
        Host.step(60);

        answer(Host.num("puzzleScreen.targetCell"));
        assertEquals(5, Host.num("puzzleScreen.screenState"));
        // speed keeps one byte per try, lowest first: 2 marks a win and 1 a loss, as 0x0201 and
        // 0x010101 in the other tests show. Its top byte counts the tries already used.
        assertEquals("first try won", 2, Host.num("puzzleScreen.speed") & 0xff);
        int used = Host.num("puzzleScreen.scrollPosition");
        int score = Host.num("puzzleScreen.raceScore");
        // Worked case: used = 8192 gives (57344 >> 8) = 224, 224 * 100000 >> 8 = 87500, and 87500
        // / 10 = 8750, which lies within the range asserted next.
        assertEquals((((65536 - used) >> 8) * 100000 >> 8) / 10, score);
        assertTrue(score > 8000 && score < 9000);

        // From state 5, key 53 shows the result (state 4), and the next press adds raceScore to
        // the ranking.
        key(53);
        assertEquals(4, Host.num("puzzleScreen.screenState"));
        key(53);
        assertEquals(before + score, rank());
    }

    @Test
    public void theTimerAndTwoWrongCellsUseUpTheThreeTries() throws Exception {
        toPuzzle();
        int before = rank();
        // The test expects 20 points per unit between the packed target and the answer. A
        // timed-out try counts as targetCell * 20, and each answer one column off (XOR 0x10, 16
        // units) adds 320.
        int penalty = Host.num("puzzleScreen.targetCell") * 20;
        int frames = 0;
        // frames stops counting at 400, so a timer that never fires fails the next assertions
        // instead of looping forever.
        while (Host.num("puzzleScreen.screenState") == 3 && frames++ < 400) {
            Host.step(1);
        }
        assertEquals(6, Host.num("puzzleScreen.screenState"));
        assertEquals("30 s at 12 frames a second", 360, frames);
        for (int round = 1; round < 3; round++) {
            key(53);
            assertEquals("next try", 3, Host.num("puzzleScreen.screenState"));
            assertEquals(round, Host.num("puzzleScreen.speed") >>> 24);
            answer(Host.num("puzzleScreen.targetCell") ^ 0x10);
            assertEquals(6, Host.num("puzzleScreen.screenState"));
            penalty += 16 * 20;
        }
        assertEquals("three tries lost", 0x010101, Host.num("puzzleScreen.speed") & 0xffffff);
        key(53);
        assertEquals(4, Host.num("puzzleScreen.screenState"));
        assertEquals(penalty, Host.num("puzzleScreen.raceScore"));
        key(53);
        assertEquals(before + penalty, rank());
    }

    @Test
    public void aWinAfterALostTryKeepsThePointsOfTheLostTry() throws Exception {
        toPuzzle();
        answer(Host.num("puzzleScreen.targetCell") ^ 0x10);
        assertEquals("first try lost", 6, Host.num("puzzleScreen.screenState"));
        key(53);
        answer(Host.num("puzzleScreen.targetCell"));
        assertEquals("second try won", 0x0201, Host.num("puzzleScreen.speed") & 0xffff);
        // A second-try win is scaled by 75000 instead of 100000, and the 320 points of the lost
        // first try stay in the score.
        int bonus = ((65536 - Host.num("puzzleScreen.scrollPosition")) >> 8) * 75000 >> 8;
        assertEquals(16 * 20 + bonus / 10, Host.num("puzzleScreen.raceScore"));
    }

    @Test
    public void landmarksSharingARowWithTheLastOneDrawnAreDrawnToo() throws Exception {
        toPuzzle();
        // Unflipped board, from column 2 row 1 looking west: a 0xF660 landmark is drawn just
        // before a 0xF280 one on the same screen row. Continue reloads the board and the view.
        Host.set("puzzleScreen.boardFlip", 0);
        Host.set("puzzleScreen.targetCell", (byte) 0x21);
        Host.set("puzzleScreen.rotation", (byte) 0);
        // -6 is the left soft key; it opens the menu that Continue closes.
        Host.key(-6);
        Host.step(1);
        Host.choose("Continue");
        Host.step(1);
        int f660 = 0, f280 = 0;
        for (int p : view()) {
            // Alpha is masked off, so a single pixel of each landmark colour is enough to count as
            // drawn.
            f660 += (p & 0xffffff) == 0x888800 ? 1 : 0;
            f280 += (p & 0xffffff) == 0x006600 ? 1 : 0;
        }
        assertTrue(f660 > 0);
        assertTrue("the second landmark is drawn", f280 > 0);
    }
}
