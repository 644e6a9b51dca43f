package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class InstructionsTest {
    private static String text() {
        Form form = (Form) Host.current();
        assertEquals("Instructions", form.getTitle());
        return ((StringItem) form.get(0)).getText();
    }

    private static String keyName(int gameAction) throws Exception {
        Canvas canvas = (Canvas) Host.get("canvas");
        // Key names come from the canvas, so the expected text follows the host's key mapping.
        return canvas.getKeyName(canvas.getKeyCode(gameAction));
    }

    @Test
    public void aTopicWalksThroughItsPagesAndDemosBackToThePanels() throws Exception {
        Host.start();
        Host.manual();
        Host.choose("Instructions");
        Host.keys(-4, -4); // the third panel: the lane runner
        Host.command("Select");
        assertTrue(text().startsWith("Run to the finish line."));
        Host.command("Next"); // the two empty pages after it are skipped
        String keys = text();
        assertTrue(keys, keys.startsWith("Press " + keyName(Canvas.RIGHT) + " to run faster and " + keyName(Canvas.LEFT)));
        // A leftover '%' would mean a placeholder in the text was not filled in.
        assertTrue(keys, keys.indexOf('%') < 0);

        Host.command("Next");
        assertEquals(Host.get("canvas"), Host.current());
        int frames = 0;
        // Counts the steps until a Form replaces the demo canvas, with at most 200 steps.
        while (!(Host.current() instanceof Form) && frames++ < 200) {
            Host.step(1);
            Host.sync();
        }
        // frames++ also counts the step on which the form appeared.
        assertEquals(76, frames); // the demo's last hint pair starts at tick 75
        assertTrue(text().startsWith("When a rival runs up beside you, press " + keyName(Canvas.LEFT)));

        Host.command("Back"); // back from the page after a demo shows the demo again
        assertEquals(Host.get("canvas"), Host.current());
        // -7 is the right soft key.
        Host.key(-7); // the right soft key goes back from a demo
        Host.step(1);
        assertTrue(text().startsWith("Press "));
    }
}
