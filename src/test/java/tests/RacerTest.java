/*
 * Checks the racer chooser. A choice made on the grid must show an alert, be saved in the OPT
 * record store and become the player's racer in the next game. Each grid tile must be painted in
 * its racer's main and shade colours from colorsTo.
 */
package tests;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RacerTest {
    @Test
    public void theChosenRacerIsKeptInOptAndRacesInTheNextGame() throws Exception {
        Host.start();
        Host.choose("Choose racer");
        Host.keys(-3, -1); // LEFT and UP wrap from the first cell to the last one
        Host.command("Select");
        assertEquals("Racer selected", ((Alert) Host.current()).getString());
        byte[] options = RecordStore.openRecordStore("OPT", false).getRecord(1);
        // Byte 1 of the OPT record holds the chosen racer: 8, the last of the nine racers 0 to 8.
        assertEquals(22, options[0]);
        assertEquals(8, options[1]);
        // The wait outlasts the alert, which must then give way to the menu with its entry still
        // selected.
        Thread.sleep(1800);
        assertEquals("Choose racer", ((List) Host.current()).getString(((List) Host.current()).getSelectedIndex()));

        // A fresh start must read the choice back from OPT into the grid selection's low nibble.
        Host.start();
        Host.choose("Choose racer");
        assertEquals(8, Host.num("gridScreen.selection") & 15);
        Host.command("Back");
        Host.newGame(0);
        // ranking holds pairs of score and racer, so ranking[1] is the player's racer.
        assertEquals(8, ((int[]) Host.get("ranking"))[1]);
        assertEquals(8, Host.num("playerRacer"));
    }

    @Test
    public void eachTileTakesItsRacersMainAndShadeColours() throws Exception {
        Host.start();
        Host.choose("Choose racer");
        Object grid = Host.get("gridScreen");
        // The host paints the grid with the same shared tile; the tiles are made once that paint is done.
        for (int i = 0; i < 200 && !(Boolean) Host.get("gridScreen.gridDrawn"); i++) {
            Thread.sleep(25);
        }
        Host.sync();
        short[] colors = (short[]) Host.midlet.getClass().getField("colorsTo").get(null);
        int[] pixel = new int[1];
        for (byte racer = 0; racer < 9; racer++) {
            Image tile = (Image) grid.getClass().getMethod("createTileImage", byte.class).invoke(grid, racer);
            // Row 5 of a tile is expected in the racer's main colour and row 20 in its shade.
            tile.getRGB(pixel, 0, 1, 25, 5, 1, 1);
            assertEquals(argb(colors[2 * racer]), pixel[0]);
            tile.getRGB(pixel, 0, 1, 25, 20, 1, 1);
            assertEquals(argb(colors[2 * racer + 1]), pixel[0]);
        }
    }

    private static int argb(short c) {
        // Each 4-bit channel is multiplied by 0x11 to widen it to 8 bits, so 0xF1A0 gives
        // 0xFF11AA00. The & 15 masks drop the sign bits that a negative short brings.
        return (c >> 12 & 15) * 0x11000000 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
    }
}
