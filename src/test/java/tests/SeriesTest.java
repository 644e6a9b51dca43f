/*
 * Plays a whole stage of four races, one of each race type, ending each with Host.endRace so that
 * it is won or lost outright. playStage checks that race scores build up in ranking, that rivals
 * gain points near their expected rate and that the standings are sorted. It then moves on to the
 * result scene. The two tests check what follows: the podium with a new best saved in OPT and in
 * top scores, and the saved race record removed, or the loss scene with no new best.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class SeriesTest {
    /**
     * The races of stage 1 come in this order, and each name is also the field prefix used with
     * Host.
     */
    private static final String[] GAMES = {"gameScene", "gameScreen", "raceScreen", "puzzleScreen"};

    /**
     * Plays stage 1 (races of type 0, 1, 2, 3), each ended by a key sequence, and goes on from the standings
     * to the result scene; returns the standings.
     */
    private static int[] playStage(boolean win) throws Exception {
        Host.start();
        Host.newGame(0);
        for (int race = 0; race < 4; race++) {
            String game = GAMES[race];
            Host.stepToScreen(game, 2, 300);
            Host.key(53);
            Host.step(1);
            Host.endRace(win);
            Host.step(1);
            assertEquals(4, Host.num(game + ".screenState"));
            // A won race is worth exactly 10000 here and a lost one 0, so the totals below are
            // exact.
            assertEquals(win ? 10000 : 0, Host.num(game + ".raceScore"));
            Host.key(53);
            Host.step(2);
            // The race's screen object is released once the player leaves the result.
            assertNull(Host.get(game));
            // The player's total grows by one race score per race, so after the third race (index
            // 2) a win gives 30000.
            assertEquals(win ? 10000 * (race + 1) : 0, ((int[]) Host.get("ranking"))[0]);
        }
        assertEquals(16, Host.num("state"));
        Host.step(50); // the totals drop in, and no hideNotify sends the series to the menu
        assertEquals(16, Host.num("state"));
        int[] ranking = (int[]) Host.get("ranking");
        int[] standings = (int[]) Host.get("standings");
        for (int rank = 0; rank < 6; rank++) {
            int racer = ranking[2 * rank + 1];
            if (rank > 0) {
                // each rival gains (racer + 1) * 1000, plus or minus 500, a race
                assertTrue(Math.abs(ranking[2 * rank] - 4000 * (racer + 1)) <= 2000);
                // standings holds three ints per rank, with the score second, so this checks that
                // scores never rise down the table.
                assertTrue(standings[3 * rank - 2] >= standings[3 * rank + 1]);
            }
        }
        Host.key(53);
        Host.step(1);
        assertEquals(15, Host.num("state"));
        return standings;
    }

    @Test
    public void aStageWonRaceByRaceEndsOnThePodiumWithANewBestInTopScores() throws Exception {
        int[] standings = playStage(true);
        assertEquals(Host.num("playerRacer"), standings[0]);
        assertEquals(40000, standings[1]);
        assertNotNull(Host.get("frames")); // the podium, not the loss scene
        byte[] options = RecordStore.openRecordStore("OPT", false).getRecord(1);
        // Bytes 2 to 5 of the OPT record hold the best score as a big-endian int.
        assertEquals(40000, (options[2] & 255) << 24 | (options[3] & 255) << 16 | (options[4] & 255) << 8 | options[5] & 255);
        try {
            RecordStore.openRecordStore("ADR", false);
            throw new AssertionError("the finished stage is still saved");
        } catch (RecordStoreNotFoundException e) {
            // the saved race is gone
        }
        Host.key(53);
        Host.step(60);
        assertEquals(6, Host.num("state"));
        assertEquals(40000, ((int[]) Host.get("bestScores"))[0]);
        Host.key(53);
        Host.step(1);
        assertEquals(1, Host.num("state"));
    }

    @Test
    public void aStageLostRaceByRaceEndsOnTheLossSceneWithoutANewBest() throws Exception {
        int[] standings = playStage(false);
        // standings[15] and standings[16] are the racer and score of the sixth and last rank.
        assertEquals(Host.num("playerRacer"), standings[15]);
        assertEquals(0, standings[16]);
        assertNull(Host.get("frames")); // the loss scene
        Host.step(30);
        assertEquals(0, ((int[]) Host.get("bestScores"))[0]);
    }
}
