package tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest {
    /** Leaves the race with the left soft key: the menu starts with Continue and "ADR" holds the race. */
    private static byte[] leave(int mode) throws Exception {
        // -6 is the left soft key.
        Host.key(-6);
        Host.step(1);
        assertEquals(1, Host.num("state"));
        assertEquals("Continue", ((List) Host.current()).getString(0));
        // With false, the store must already exist; leaving the race is what creates record 1.
        byte[] saved = RecordStore.openRecordStore("ADR", false).getRecord(1);
        assertEquals(22, saved[0]);
        // Mode 3 is used for the river race, 4 for the puzzle and 5 for the standings.
        assertEquals(mode, saved[132]); // after stage, progress, racer and the two int arrays
        return saved;
    }

    /** Ends the race with the 10000 key sequence: the result adds to the total. */
    private static void finish(String game, int total) throws Exception {
        Host.endRace(true);
        Host.step(1);
        assertEquals(4, Host.num(game + ".screenState"));
        Host.key(53);
        // Two frames let the result be added to the ranking total.
        Host.step(2);
        assertEquals(total, ((int[]) Host.get("ranking"))[0]);
    }

    @Test
    public void aRiverRaceLeftWhileLoadingAndInPlayContinuesWhereItWas() throws Exception {
        Host.start();
        Host.newGame(2); // stage 3 starts with the river race
        // Three frames in, the race is still loading when it is left.
        Host.step(3);
        byte[] saved = leave(3);
        assertEquals(2, saved[1]);
        Host.choose("Continue");
        Host.stepToScreen("raceScreen", 2, 300); // loading goes on, then waits for a key
        Host.key(53);
        Host.stepToScreen("raceScreen", 6, 300);
        Host.step(10);
        leave(3);
        Host.choose("Continue");
        Host.step(1);
        assertEquals(11, Host.num("state"));
        assertEquals(6, Host.num("raceScreen.screenState"));
        // After Continue, the race waits for a key before play goes on.
        assertTrue((Boolean) Host.get("raceScreen.visible")); // "Continue" and "Back" until a key
        Host.key(53);
        Host.step(1);
        finish("raceScreen", 10000);
    }

    @Test
    public void aPuzzleLeftInPlayIsRestoredWhenTheProgramStartsAgain() throws Exception {
        Host.start();
        Host.newGame(2); // the puzzle is the second race of stage 3
        Host.stepToScreen("raceScreen", 2, 300);
        Host.key(53);
        Host.step(1);
        // Losing the river race with 0 makes the puzzle win below bring the total to exactly
        // 10000.
        Host.endRace(false);
        Host.step(1);
        Host.key(53);
        Host.step(2);
        Host.stepToScreen("puzzleScreen", 2, 300);
        Host.key(53);
        Host.stepToScreen("puzzleScreen", 3, 10);
        Host.step(5);
        byte[] order = (byte[]) Host.get("puzzleScreen.pieceOrder");
        leave(4);

        // Starting again reuses the same home folder, so "ADR" still holds the puzzle.
        Host.start();
        assertEquals("Continue", ((List) Host.current()).getString(0));
        // 0x10 is race index 1 of round 0, the puzzle.
        assertEquals(0x10, Host.num("progress"));
        assertArrayEquals(order, (byte[]) Host.get("puzzleScreen.pieceOrder"));
        // start() leaves the timer running, so it is stopped before stepping by hand.
        Host.manual();
        Host.choose("Continue");
        Host.stepToScreen("puzzleScreen", 3, 300);
        Host.key(53);
        Host.step(1);
        finish("puzzleScreen", 10000);
    }

    @Test
    public void standingsLeftWithASoftKeyShowAgainWhenTheProgramStartsAgain() throws Exception {
        Host.start();
        Host.newGame(1); // stage 2: two rounds of four races, the first race of type 1
        // Race types in the order stage 2's first round plays them; each indexes the names below.
        int[] plan = {1, 0, 3, 2};
        for (int race = 0; race < 4; race++) {
            String game = new String[] {"gameScene", "gameScreen", "raceScreen", "puzzleScreen"}[plan[race]];
            Host.stepToScreen(game, 2, 300);
            Host.key(53);
            Host.step(1);
            // Each win adds 10000, so after race r the total is 10000 × (r + 1).
            finish(game, 10000 * (race + 1));
        }
        // State 16 is the standings shown after the round.
        assertEquals(16, Host.num("state"));
        int[] standings = (int[]) Host.get("standings");
        leave(5);

        Host.start();
        Host.manual();
        Host.choose("Continue");
        Host.step(1);
        assertEquals(16, Host.num("state"));
        assertEquals(0x31, Host.num("progress")); // race 4 of round 2 is next
        assertEquals(standings[1], ((int[]) Host.get("standings"))[1]);
        Host.key(53);
        Host.step(1);
        // The key moves progress on to race index 4 of round 2.
        assertEquals(0x41, Host.num("progress"));
        assertTrue(Host.get("raceScreen") != null); // levelPlan[1][4]
    }
}
